package com.tortavo.mobileOfficer.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Starts from the device's last known position and keeps it current from location updates while
 * this object lives. Until any position is known, the coordinates and distances are 0.
 */
public class MyLocationLocator implements LocationListener {

    private static final String LOG_TAG = "MyLocationLocator";
    private Location currentLocation;

    public MyLocationLocator(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS first, then the network provider. A provider the app has no permission for is
        // skipped, so a device without location permission still gets 0 values.
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            if (!locationManager.getAllProviders().contains(provider)) {
                continue;
            }
            try {
                Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                if (currentLocation == null && lastKnownLocation != null) {
                    currentLocation = lastKnownLocation;
                }
                locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.d(LOG_TAG, "No permission for the " + provider + " provider");
            }
        }
        Log.d(LOG_TAG, "Current location = " + currentLocation);
    }

    public double getCurrentLatitude() {
        return currentLocation == null ? 0 : currentLocation.getLatitude();
    }

    public double getCurrentLongitude() {
        return currentLocation == null ? 0 : currentLocation.getLongitude();
    }

    /**
     * Distance in metres from the current position to the given point.
     */
    public double getDistance(double latitude, double longitude) {
        if (currentLocation == null) {
            return 0;
        }
        float[] results = new float[1];
        Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), latitude, longitude, results);
        return results[0];
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
