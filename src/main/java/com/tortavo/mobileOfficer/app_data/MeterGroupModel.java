/*
 * Carries one meter group's address, SMS flag, access point, grace periods, fines, tax text and
 * device count. An instance is filled either from a JSON object, whose keys are read in a fixed
 * order, or from an empty object through the setters. Coordinates, hourly rate and distance are
 * never read from JSON and must be set by the caller. Equality and hashing use groupId alone,
 * toString gives the group name for display, and clone returns a field-by-field copy. Every field
 * is a primitive or a String, so Serializable and clone need no special handling.
 */
package com.tortavo.mobileOfficer.app_data;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to hold the meter groups model data.
 */
public class MeterGroupModel implements Serializable, Cloneable {
    private String addressStreet1;
    private String addressStreet2;
    private String city;
    private String state;
    private String postalCode;
    private double latitude;
    private double longitude;
    private String type;
    private boolean sendSMSNotification;
    private String accessPointIP;
    private int violationTowGracePeriod;
    private int parkingInitGracePeriod;
    private int parkingViolationGracePeriod;
    private int parkingMaximumDurationMinutes;
    private int parkingNoFineCost;
    private int parkingTicketFullFine;
    private int parkingTicketReducedFine;
    private String rateTaxText;
    private double distanceFromCurrentLocation;
    private int groupId;
    private String groupName;
    private int ratePerHour;
    private int municipalityId;
    private int countOfDevices;

    /**
     * Stored as the text "false" or "true" rather than a boolean, so callers must compare strings,
     * and a freshly built group starts as "false".
     */
    private String isMeterGroupSelected = "false";

    /**
     * Keys are read one at a time, and the first missing or wrongly typed key throws
     * JSONException, which skips all later assignments. For example, if "city" is absent, groupId,
     * groupName and both street fields are set, while city and every field after it keep their
     * defaults of null, 0 or false.
     */
    public MeterGroupModel(JSONObject meterGroupData, Context context) {
        try {
            groupId = meterGroupData.getInt("id");
            groupName = meterGroupData.getString("name");
            addressStreet1 = meterGroupData.getString("address_street_1");
            addressStreet2 = meterGroupData.getString("address_street_2");
            city = meterGroupData.getString("city");
            state = meterGroupData.getString("state");
            postalCode = meterGroupData.getString("postal_code");


            // getString turns a JSON number such as 5 into "5" before parsing. A non-numeric value
            // throws NumberFormatException, which the JSONException handler below does not catch,
            // so it propagates out of the constructor.
            countOfDevices = Integer.parseInt(meterGroupData.getString("count_of_devices"));
            type = meterGroupData.getString("type");
            // org.json's getBoolean accepts a JSON boolean or the strings "true" and "false" in
            // any case; any other value throws JSONException.
            sendSMSNotification = meterGroupData.getBoolean("send_sms_notifications");
            accessPointIP = meterGroupData.getString("access_point_ip");
            violationTowGracePeriod = meterGroupData.getInt("violation_tow_grace_period");
            // JSON keys are case-sensitive, so these upper-case names must match the payload
            // exactly, unlike the lower-case keys above.
            parkingInitGracePeriod = meterGroupData.getInt("PARKING_INIT_GRACE_PERIOD");
            parkingViolationGracePeriod = meterGroupData.getInt("PARKING_VIOLATION_GRACE_PERIOD");
            parkingMaximumDurationMinutes = meterGroupData.getInt("PARKING_MAXIMUM_DURATION_MINUTES");
            parkingNoFineCost = meterGroupData.getInt("PARKING_NOFINE_COST");
            parkingTicketFullFine = meterGroupData.getInt("PARKING_TICKET_FULL_FINE");
            parkingTicketReducedFine = meterGroupData.getInt("PARKING_TICKET_REDUCED_FINE");
            rateTaxText = meterGroupData.getString("RATE_TAX_TEXT");
        } catch (JSONException e) {
            // The exception is only printed, so the caller receives a partly filled object and
            // cannot tell that parsing stopped early.
            e.printStackTrace();
        }

    }

    /**
     * Leaves every field at its Java default, except isMeterGroupSelected, which is "false"; the
     * object is meant to be filled through the setters.
     */
    public MeterGroupModel() {

    }

    public int getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getAddressStreet1() {
        return addressStreet1;
    }

    public String getAddressStreet2() {
        return addressStreet2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    /**
     * The JSON constructor never sets latitude or longitude, so both read 0.0 until setLatitude
     * and setLongitude are called.
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getType() {
        return type;
    }

    public boolean isSendSMSNotification() {
        return sendSMSNotification;
    }

    public String getAccessPointIP() {
        return accessPointIP;
    }

    public int getViolationTowGracePeriod() {
        return violationTowGracePeriod;
    }

    public int getParkingInitGracePeriod() {
        return parkingInitGracePeriod;
    }

    public int getParkingViolationGracePeriod() {
        return parkingViolationGracePeriod;
    }

    public int getParkingMaximumDurationMinutes() {
        return parkingMaximumDurationMinutes;
    }

    public int getParkingNoFineCost() {
        return parkingNoFineCost;
    }

    public int getParkingTicketFullFine() {
        return parkingTicketFullFine;
    }

    public int getParkingTicketReducedFine() {
        return parkingTicketReducedFine;
    }

    public String getRateTaxText() {
        return rateTaxText;
    }

    public int getCountOfDevices() {
        return countOfDevices;
    }

    /**
     * Not read from JSON, so it stays 0 until setRatePerHour is called.
     */
    public int getRatePerHour() {
        return ratePerHour;
    }

    public void setRatePerHour(int ratePerHour) {
        this.ratePerHour = ratePerHour;
    }

    /**
     * Only setDistanceFromCurrentLocation writes this field; it is 0.0 until the caller has worked
     * out and stored a distance.
     */
    public double getDistanceFromCurrentLocation() {
        return distanceFromCurrentLocation;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setAddressStreet1(String addressStreet1) {
        this.addressStreet1 = addressStreet1;
    }

    public void setAddressStreet2(String addressStreet2) {
        this.addressStreet2 = addressStreet2;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setCountOfDevices(int countOfDevices) {
        this.countOfDevices = countOfDevices;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSendSMSNotification(boolean sendSMSNotification) {
        this.sendSMSNotification = sendSMSNotification;
    }

    public void setAccessPointIP(String accessPointIP) {
        this.accessPointIP = accessPointIP;
    }

    public void setViolationTowGracePeriod(int violationTowGracePeriod) {
        this.violationTowGracePeriod = violationTowGracePeriod;
    }

    public void setParkingInitGracePeriod(int parkingInitGracePeriod) {
        this.parkingInitGracePeriod = parkingInitGracePeriod;
    }

    public void setParkingViolationGracePeriod(int parkingViolationGracePeriod) {
        this.parkingViolationGracePeriod = parkingViolationGracePeriod;
    }

    public void setParkingMaximumDurationMinutes(int parkingMaximumDurationMinutes) {
        this.parkingMaximumDurationMinutes = parkingMaximumDurationMinutes;
    }

    public void setParkingNoFineCost(int parkingNoFineCost) {
        this.parkingNoFineCost = parkingNoFineCost;
    }

    public void setParkingTicketFullFine(int parkingTicketFullFine) {
        this.parkingTicketFullFine = parkingTicketFullFine;
    }

    public void setParkingTicketReducedFine(int parkingTicketReducedFine) {
        this.parkingTicketReducedFine = parkingTicketReducedFine;
    }

    public void setRateTaxText(String rateTaxText) {
        this.rateTaxText = rateTaxText;
    }

    public void setDistanceFromCurrentLocation(double distanceFromCurrentLocation) {
        this.distanceFromCurrentLocation = distanceFromCurrentLocation;
    }

    @Override
    public int hashCode() {
        // Like equals, this depends on groupId alone.
        return this.groupId;
    }

    /**
     * Only groupId is compared. Two groups with id 12 but different names or fines are therefore
     * equal, and a HashSet keeps whichever was added first. Two objects built with the no-arg
     * constructor both have id 0 and so are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof MeterGroupModel) {
            if (this.groupId == ((MeterGroupModel) obj).groupId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Returns groupName, which is null for an object built with the no-arg constructor or when
        // "name" failed to parse. Any widget that renders items through toString shows this text.
        return groupName;
    }

    public String getIsMeterGroupSelected() {
        return isMeterGroupSelected;
    }

    public void setIsMeterGroupSelected(String isMeterGroupSelected) {
        this.isMeterGroupSelected = isMeterGroupSelected;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies each field. Since the fields are primitives and immutable Strings,
        // the copy shares nothing that can change, and changing it leaves the original untouched.
        MeterGroupModel clone = (MeterGroupModel) super.clone();
        return clone;
    }

}
