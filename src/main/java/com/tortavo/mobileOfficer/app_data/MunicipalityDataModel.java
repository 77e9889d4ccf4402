/*
 * Carries one municipality's id, name, subdomain and coordinates, filled from a JSON object or
 * through setters. The caller stores distanceFromCurrentLocation after building the object.
 * Equality and hashing depend on subDomain alone, so subDomain must be set before the object is
 * compared or placed in a hash-based collection.
 */
package com.tortavo.mobileOfficer.app_data;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds the data for municipalities list.
 */
public class MunicipalityDataModel implements Serializable {
    private int municipalityId;
    private String municipalityName;
    private double latitude;
    private String subDomain;
    private double longitude;
    private double distanceFromCurrentLocation;


    public MunicipalityDataModel(JSONObject jsonObject, Context context) {
        try {
            municipalityId = jsonObject.getInt("id");
            municipalityName = jsonObject.getString("name");
            subDomain = jsonObject.getString("subdomain");
            // isNull is true both for a missing key and for a JSON null. Only latitude is tested,
            // so longitude is parsed whenever latitude is present, and a missing longitude then
            // throws JSONException.
            if (!jsonObject.isNull("latitude")) {
                latitude = Double.parseDouble(jsonObject.getString("latitude"));
                longitude = Double.parseDouble(jsonObject.getString("longitude"));
            } else {
                latitude = 0;
                longitude = 0;
            }
        } catch (JSONException e) {
            // The exception is only printed, so the object keeps whatever fields were assigned
            // before the failing key.
            e.printStackTrace();
        }
    }

    public MunicipalityDataModel() {

    }


    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMunicipalityName() {
        return municipalityName;
    }

    public void setMunicipalityName(String municipalityName) {
        this.municipalityName = municipalityName;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public double getDistanceFromCurrentLocation() {
        return distanceFromCurrentLocation;
    }

    public int getMunicipalityId() {
        return municipalityId;
    }

    public void setMunicipalityId(int municipalityId) {
        this.municipalityId = municipalityId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setDistanceFromCurrentLocation(double distanceFromCurrentLocation) {
        this.distanceFromCurrentLocation = distanceFromCurrentLocation;
    }

    @Override
    public int hashCode() {
        // Like equals, this depends on subDomain alone, which must be non-null.
        return this.subDomain.hashCode();
    }

    /**
     * Two entries with subdomain "north" but different ids or names are equal. A null subDomain on
     * this object throws NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof MunicipalityDataModel) {
            if (this.subDomain.equals(((MunicipalityDataModel) obj).subDomain)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public String toString() {
        // The name is what any widget rendering items through toString displays; it is null until
        // set.
        return municipalityName;
    }
}
