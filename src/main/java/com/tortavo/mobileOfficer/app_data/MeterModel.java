/*
 * Carries one meter's id, name, coordinates, type, installation status, group id, spot counts,
 * address and its list of MeterSpotModel spots. An instance comes from a JSON object, from copying
 * another meter, or from an empty object plus setters. During JSON parsing the meter id and group
 * id are read before the spots, because each spot is built with both. The spot list is an
 * ArrayList of mutable objects, so the copy constructor and clone share the spot objects, and
 * clone shares the list itself too.
 */
package com.tortavo.mobileOfficer.app_data;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to hold the meter model data,
 */
public class MeterModel implements Serializable, Cloneable {

    private int meterId;
    private String friendlyName;
    private double latitude;
    private double longitude;
    private String friendlyType;
    private String installationStatus;
    private int spotsAvailable;
    private int meterGroupId;
    private int totalSpots;

    private String addressStreet;
    private String addressCity;
    private String addressState;
    private String addressPostalCode;
    /**
     * Starts as an empty list, so getSpotsArray returns a non-null list unless setSpotsArray is
     * given null.
     */
    private ArrayList<MeterSpotModel> spotsArray = new ArrayList<MeterSpotModel>();


    /**
     * Builds a new list but adds the same MeterSpotModel objects. Adding or removing spots on the
     * copy leaves the source list alone, while changing a spot is seen through both meters.
     */
    public MeterModel(MeterModel noMeterModel) {
        this.meterId = noMeterModel.meterId;
        this.friendlyName = noMeterModel.friendlyName;
        this.latitude = noMeterModel.latitude;
        this.longitude = noMeterModel.longitude;
        this.friendlyType = noMeterModel.friendlyType;
        this.installationStatus = noMeterModel.installationStatus;
        this.meterGroupId = noMeterModel.meterGroupId;
        this.totalSpots = noMeterModel.totalSpots;
        this.spotsAvailable = 3;
        for (int i = 0; i < noMeterModel.spotsArray.size(); i++) {
            this.spotsArray.add(noMeterModel.spotsArray.get(i));
        }
    }

    /**
     * Sets nothing, so the result matches the no-arg constructor: every field keeps its default
     * and the spot list is empty.
     */
    public MeterModel(Context context) {

    }


    public int getMeterId() {
        return meterId;
    }

    public void setMeterId(int meterId) {
        this.meterId = meterId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getFriendlyType() {
        return friendlyType;
    }

    public void setFriendlyType(String friendlyType) {
        this.friendlyType = friendlyType;
    }

    public String getInstallationStatus() {
        return installationStatus;
    }

    public void setInstallationStatus(String installationStatus) {
        this.installationStatus = installationStatus;
    }

    public int getSpotsAvailable() {
        return spotsAvailable;
    }

    public void setSpotsAvailable(int spotsAvailable) {
        this.spotsAvailable = spotsAvailable;
    }

    public int getMeterGroupId() {
        return meterGroupId;
    }

    public void setMeterGroupId(int meterGroupId) {
        this.meterGroupId = meterGroupId;
    }

    public int getTotalSpots() {
        return totalSpots;
    }

    public void setTotalSpots(int totalSpots) {
        this.totalSpots = totalSpots;
    }

    public String getAddressStreet() {
        return addressStreet;
    }

    public void setAddressStreet(String addressStreet) {
        this.addressStreet = addressStreet;
    }

    public String getAddressCity() {
        return addressCity;
    }

    public void setAddressCity(String addressCity) {
        this.addressCity = addressCity;
    }

    public String getAddressState() {
        return addressState;
    }

    public void setAddressState(String addressState) {
        this.addressState = addressState;
    }

    public String getAddressPostalCode() {
        return addressPostalCode;
    }

    public void setAddressPostalCode(String addressPostalCode) {
        this.addressPostalCode = addressPostalCode;
    }

    public ArrayList<MeterSpotModel> getSpotsArray() {
        return spotsArray;
    }

    public void setSpotsArray(ArrayList<MeterSpotModel> spotsArray) {
        this.spotsArray = spotsArray;
    }

    /**
     * Keys are read in order, and a JSONException on any of them stops parsing and leaves the
     * later fields at their defaults.
     */
    public MeterModel(JSONObject jsonObject) {


        try {
            meterId = jsonObject.getInt("id");
            friendlyName = jsonObject.getString("friendly_name");
            // org.json's getString returns the text "null" for a JSON null, which this check
            // catches so that 0.0 is stored. For example, "40.7" becomes 40.7, and null becomes
            // 0.0. A missing key throws JSONException, and non-numeric text throws an uncaught
            // NumberFormatException.
            if (!jsonObject.getString("latitude").contentEquals("null")) {
                latitude = Double.parseDouble(jsonObject.getString("latitude"));
            } else {
                latitude = 0.0;
            }
            if (!jsonObject.getString("longitude").contentEquals("null")) {
                longitude = Double.parseDouble(jsonObject.getString("longitude"));
            } else {
                longitude = 0.0;
            }
            friendlyType = jsonObject.getString("friendly_type");
            installationStatus = jsonObject.getString("installation_status");
            // A meter carries either "meter_group_id" or "parking_lot_id", and both land in
            // meterGroupId. If neither is present, the getInt call throws JSONException.
            if (jsonObject.has("meter_group_id")) {
                meterGroupId = jsonObject.getInt("meter_group_id");
            } else {
                meterGroupId = jsonObject.getInt("parking_lot_id");
            }
            totalSpots = jsonObject.getInt("spot_capacity");
            // "spots" is optional. Each spot is built with meterId and meterGroupId, so those must
            // be assigned above before this loop runs.
            if (jsonObject.has("spots")) {
                JSONArray spotsJsonArray = jsonObject.getJSONArray("spots");
                for (int i = 0; i < spotsJsonArray.length(); i++) {
                    JSONObject spotJSON = spotsJsonArray.getJSONObject(i);
                    MeterSpotModel meterSpotModel = new MeterSpotModel(spotJSON, meterId, meterGroupId);
                    spotsArray.add(meterSpotModel);
                }
            }
            // When "spots_available" is absent, the field keeps its default of 0.
            if (jsonObject.has("spots_available")) {
                spotsAvailable = jsonObject.getInt("spots_available");
            }

        } catch (JSONException e) {
            // The exception is only printed, so the caller gets a partly filled meter with no sign
            // that parsing stopped.
            e.printStackTrace();
        }
    }

    public MeterModel() {

    }

    @Override
    public String toString() {
        // Returns null when no friendly name was set.
        return getFriendlyName();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow: the clone and the original hold the same spotsArray list, so adding
        // or removing spots through one changes the other.
        MeterModel clone = (MeterModel) super.clone();
        return clone;
    }


}
