/*
 * Holds one parking violation as a serializable record that comes from one of two places: the JSON
 * constructor, which reads a fixed set of keys from a server object, or the no-argument
 * constructor followed by setters. Everything stays in plain fields and two string lists, and
 * getters return exactly what was stored, apart from two setters that turn a "N" flag into text
 * booleans. The JSON path reads keys in a set order and stops at the first JSONException, so
 * fields after a missing key keep their defaults. toString sums up the record using the first
 * stored reason.
 */
package com.tortavo.mobileOfficer.app_data;

import android.util.Log;

import com.tortavo.mobileOfficer.common.Conversions;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is a primitive, a String or an ArrayList of String, so the whole record can be
 * written out by Java serialization.
 */
public class ViolationDataModel implements Serializable
{
    private String violationId;
    private String violationBadgeNumber;
    /**
     * Stays null unless the JSON key "court_id" or setCourtID fills it.
     */
    private String courtID = null;
    private String issuedAt;
    private String ticketPrefix;
    /**
     * These vehicle and plate fields start as empty text, so getters return "" rather than null
     * when nothing is set; the JSON constructor fills only the plate number and plate state code
     * among them.
     */
    private String ticketNumber="";
    private String licensePlateNumber="";
    private String licensePlateStateCode="";
    private String licensePlateExpirationYear="";
    private String licensePlateExpirationMonth="";
    private String vehicleMakeCode="";
    private String vehicleMakeYear="";
    private String violationNumber;
    private String violationSpotName;
    private String location;
    private double latitude;
    private double longitude;
    private String subDomain;
    private String violationFee;
    private String paymentDueDate;
    private int meterId;
    private String violationImageURL;
    private String violationImageURL_Medium;
    /**
     * Defaults to approved; the JSON path replaces this with "admin_approved".
     */
    private boolean isApproved = true;
    private String approvalRejectedReason = "";
    private int vehicleRegistrationTypeId;
    private int vehicleBodyTypeId;
    private String vehicleRegistrationType ="";
    private String vehicleBodyType="";
    private String violationState;
    private String violationMeterAddress;
    private String remarks="";
    /**
     * Defaults to true and is changed only through setInFrontOf.
     */
    private boolean inFrontOf=true;
    private String licensePlateStateId="";
    private int meterGroupId;
    /**
     * After either text-flag setter runs, this and commercialLicenseInd hold "true" or "false";
     * before that they hold "".
     */
    private String courtAppearanceNeeded="";
    private String vehicleColor="";
    private String commercialLicenseInd ="";
    private String vehicleBodyCode ="";


    /**
     * Both lists start empty; the JSON constructor appends exactly one entry to each, so they are
     * never null unless a setter passes null.
     */
    private ArrayList<String> parkingOffenseCodeArrayList = new ArrayList<String>();
    private ArrayList<String> violationReasonsArrayList = new ArrayList<String>();

    public ViolationDataModel()
    {

    }

    /**
     * Keys are read one by one, and a missing or mistyped key throws JSONException, caught below,
     * leaving this and every later field at its default. A meter_id or coordinate string that is
     * not a number throws NumberFormatException instead, which this catch does not handle, so it
     * leaves the constructor.
     */
    public ViolationDataModel(JSONObject jsonObject)
    {
        try
        {
            isApproved = jsonObject.getBoolean("admin_approved");
            // "approval_note" is optional; without it the reason is empty text, never null.
            if (jsonObject.has("approval_note"))
                approvalRejectedReason = jsonObject.getString("approval_note");
            else
                approvalRejectedReason = "";

            violationSpotName = jsonObject.getString("spot_name");
            courtID = jsonObject.getString("court_id");

            // org.json's getString turns a JSON null into the text "null", so the check is by
            // text; for example "40.71" gives 40.71 and null gives 0.
            if(!jsonObject.getString("meter_latitude").contentEquals("null"))
                latitude = Double.valueOf(jsonObject.getString("meter_latitude"));
            else
                latitude = 0;

            if(!jsonObject.getString("meter_longitude").contentEquals("null"))
            longitude = Double.valueOf(jsonObject.getString("meter_longitude"));
            else
                longitude = 0;

            // "subdomain" is optional and, if absent, subDomain stays null because it has no
            // default.
            if(jsonObject.has("subdomain"))
                subDomain = jsonObject.getString("subdomain");

            ticketPrefix = jsonObject.getString("ticket_prefix");
            issuedAt = jsonObject.getString("issued_timestamp");

            // The id may arrive either as a number or as a string
            Object violationIdObject = jsonObject.get("id");

            // An integer id such as 1234 becomes "1234"; any other type, such as a long or a
            // string, is taken through its own toString.
            if( violationIdObject instanceof Integer)
                violationId = String.format("%d", (Integer)violationIdObject);
            else
                violationId = violationIdObject.toString();


            Object meterIdObject = jsonObject.get("meter_id");

            // An integer is read directly; otherwise the value is read as text and parsed, so "57"
            // gives 57.
            if( meterIdObject instanceof Integer)
                meterId = jsonObject.getInt("meter_id");
            else
            {
                meterId = Integer.parseInt(jsonObject.getString("meter_id"));
            }

            Log.d("ViolationDataModel violation id = ",violationId);

            // Each list receives one value from the server and may gain more through the add
            // methods.
            parkingOffenseCodeArrayList.add(jsonObject.getString("municipality_parking_offense_code"));
            violationNumber = jsonObject.getString("violation_number");
            violationReasonsArrayList.add(jsonObject.getString("violation_reason"));

            Object violationFeeObject = jsonObject.get("violation_fee");

            // An integer fee of 25 becomes "25"; a decimal or string fee keeps org.json's text
            // form, such as "25.5".
            if( violationFeeObject instanceof Integer)
                violationFee = String.format("%d", jsonObject.getInt("violation_fee"));

            else
                violationFee = jsonObject.getString("violation_fee");

            location = jsonObject.getString("location");

            paymentDueDate = jsonObject.getString("payment_due_date");
            violationImageURL = jsonObject.getString("best_picture");
            violationImageURL_Medium = jsonObject.getString("best_picture_medium");

            violationMeterAddress = jsonObject.getString("meter_address");
            violationState = jsonObject.getString("state");
            licensePlateNumber = jsonObject.getString("plate_number");
            licensePlateStateCode = jsonObject.getString("plate_state");

        }
        catch (JSONException e)
        {
            // The error is only printed, so callers get a partly filled object with no signal that
            // parsing stopped early.
            e.printStackTrace();
        }
    }

    public boolean isApproved() {
        return isApproved;
    }

    public void setApproved(boolean approved) {
        isApproved = approved;
    }

    public String getApprovalRejectedReason() {
        return approvalRejectedReason;
    }

    public void setApprovalRejectedReason(String approvalRejectedReason) {
        this.approvalRejectedReason = approvalRejectedReason;
    }

    /**
     * After JSON parsing this is always text, whatever type the server sent.
     */
    public String getViolationId()
    {
        return violationId;
    }

    public String getSubDomain() {
        return subDomain;
    }



    /**
     * 0 when never set, and also when JSON parsing stopped before "meter_id".
     */
    public int getMeterId() {
        return meterId;
    }

    public String getIssuedAt()
    {
        return issuedAt;
    }

    public String getCourtID()
    {
        return courtID;
    }
    public String getTicketPrefix()
    {
        return ticketPrefix;
    }
    public String getViolationNumber()
    {
        return violationNumber;
    }

    public String getViolationSpotName()
    {
        return violationSpotName;
    }

    public String getLocation()
    {
        return location;
    }

    public String getViolationFee()
    {
        return violationFee;
    }

    public String getPaymentDueDate()
    {
        return paymentDueDate;
    }

    /**
     * 0 means either an equator coordinate or a JSON null; the two are not told apart.
     */
    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    /**
     * No JSON key feeds the badge number, so this setter is its only source.
     */
    public void setViolationBadgeNumber(String violationBadgeNumber) {
        this.violationBadgeNumber = violationBadgeNumber;
    }

    public void setTicketPrefix(String ticketPrefix) {
        this.ticketPrefix = ticketPrefix;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }


    public String getLicensePlateNumber() {
        return licensePlateNumber;
    }

    public void setLicensePlateNumber(String licensePlateNumber) {
        this.licensePlateNumber = licensePlateNumber;
    }

    public String getLicensePlateStateCode() {
        return licensePlateStateCode;
    }

    public void setLicensePlateStateCode(String licensePlateStateCode) {
        this.licensePlateStateCode = licensePlateStateCode;
    }

    public String getLicensePlateExpirationYear() {
        return licensePlateExpirationYear;
    }

    public void setLicensePlateExpirationYear(String licensePlateExpirationYear) {
        this.licensePlateExpirationYear = licensePlateExpirationYear;
    }

    public String getLicensePlateExpirationMonth() {
        return licensePlateExpirationMonth;
    }

    public void setLicensePlateExpirationMonth(String licensePlateExpirationMonth) {
        this.licensePlateExpirationMonth = licensePlateExpirationMonth;
    }


    public String getCourtAppearanceNeeded() {
        return courtAppearanceNeeded;
    }

    /**
     * Only an exact "N" maps to "false"; "Y", "n", "" and any other text map to "true", and a null
     * argument throws NullPointerException.
     */
    public void setCourtAppearanceNeeded(String courtAppearanceNeeded) {
        if(courtAppearanceNeeded.equals("N")){
            this.courtAppearanceNeeded = "false";
        }
        else{
            this.courtAppearanceNeeded = "true";
        }

    }

    public String getVehicleBodyCode() {
        return vehicleBodyCode;
    }

    public void setVehicleBodyCode(String vehicleBodyCode) {
        this.vehicleBodyCode = vehicleBodyCode;
    }

    public String getVehicleColor() {
        return vehicleColor;
    }

    public void setVehicleColor(String vehicleColor) {
        this.vehicleColor = vehicleColor;
    }

    public String getVehicleMakeCode() {
        return vehicleMakeCode;
    }

    public void setVehicleMakeCode(String vehicleMakeCode) {
        this.vehicleMakeCode = vehicleMakeCode;
    }

    public String getCommercialLicenseInd() {
        return commercialLicenseInd;
    }

    public void setCommercialLicenseInd(String commercialLicenseInd) {
        // Same mapping as setCourtAppearanceNeeded: exact "N" gives "false", everything else gives
        // "true".
        if(commercialLicenseInd.equals("N")){
            this.commercialLicenseInd = "false";
        }
        else{
            this.commercialLicenseInd = "true";
        }

    }

    public String getVehicleMakeYear(){
        return vehicleMakeYear;
    }
    public void setVehicleMakeYear(String vehicleMakeYear){
        this.vehicleMakeYear = vehicleMakeYear;
    }


    public void setViolationId(String violationId) {
        this.violationId = violationId;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    /**
     * Stores the raw timestamp; toString passes it through Conversions.convertUTCToLocalTime with
     * the "TICKET" argument before showing it.
     */
    public void setIssuedAt(String issuedAt) {
        this.issuedAt = issuedAt;
    }

    public void setCourtID(String courtID) {
        this.courtID = courtID;
    }

    public void setViolationNumber(String violationNumber) {
        this.violationNumber = violationNumber;
    }

    public void setViolationSpotName(String violationSpotName) {
        this.violationSpotName = violationSpotName;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setViolationFee(String violationFee) {
        this.violationFee = violationFee;
    }

    public void setPaymentDueDate(String paymentDueDate) {
        this.paymentDueDate = paymentDueDate;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMeterId(int meterId) {
        this.meterId = meterId;
    }

    public String getViolationImageURL() {
        return violationImageURL;
    }

    public void setViolationImageURL(String violationImageURL) {
        this.violationImageURL = violationImageURL;
    }

    public String getViolationImageURL_Medium() {
        return violationImageURL_Medium;
    }

    public void setViolationImageURL_Medium(String violationImageURL_Medium) {
        this.violationImageURL_Medium = violationImageURL_Medium;

    }

    public String getViolationBadgeNumber() {
        return violationBadgeNumber;
    }

    public String getVehicleRegistrationType() {
        return vehicleRegistrationType;
    }

    public void setVehicleRegistrationType(String vehicleRegistrationType) {
        this.vehicleRegistrationType = vehicleRegistrationType;
    }

    public String getVehicleBodyType() {
        return vehicleBodyType;
    }

    public void setVehicleBodyType(String vehicleBodyType) {
        this.vehicleBodyType = vehicleBodyType;
    }

    /**
     * An object without an issue time or a reason, such as one built with the no-argument
     * constructor, shows "null" in their place.
     */
    @Override
    public String toString() {
        // Only the first reason is shown even when the list holds several; the others are left
        // out.
        return String.format("A parking violation with ID = %s and NUMBER = %s occurred at %s for spot %s because of the reason %s",
                violationId, violationNumber, issuedAt == null ? null : Conversions.convertUTCToLocalTime(issuedAt,"TICKET"), violationSpotName,
                violationReasonsArrayList.isEmpty() ? null : violationReasonsArrayList.get(0));
    }

    /**
     * Returns the live list, so changes made by the caller show up in this object.
     */
    public ArrayList<String> getParkingOffenseCodeArrayList() {
        return parkingOffenseCodeArrayList;
    }

    /**
     * Keeps the given list itself, so later add and remove calls change the caller's list too.
     */
    public void setParkingOffenseCodeArrayList(ArrayList<String> parkingOffenseCodeArrayList) {
        this.parkingOffenseCodeArrayList = parkingOffenseCodeArrayList;
    }

    /**
     * Duplicates are allowed, since it appends without checking.
     */
    public void addParkingOffenseCode(String offenseCode)
    {
        parkingOffenseCodeArrayList.add(offenseCode);
    }

    /**
     * Removes only the first equal entry and does nothing if there is none.
     */
    public void removeParkingOffenseCode(String offenseCode)
    {
        parkingOffenseCodeArrayList.remove(offenseCode);
    }

    /**
     * Removes by position and shifts later codes down; an index out of range throws.
     */
    public void removeParkingOffenseCode(int index)
    {
        parkingOffenseCodeArrayList.remove(index);
    }

    /**
     * Returns the live list.
     */
    public ArrayList<String> getViolationReasonsArrayList() {
        return violationReasonsArrayList;
    }

    public void setViolationReasonsArrayList(ArrayList<String> violationReasonsArrayList) {
        this.violationReasonsArrayList = violationReasonsArrayList;
    }

    /**
     * Appends without checking, so the same reason can appear twice.
     */
    public void addViolationReason(String violationReason)
    {
        violationReasonsArrayList.add(violationReason);
    }

    public void removeViolationReason(String violationReason)
    {
        // A String argument selects the remove-by-value overload, dropping only the first match.
        violationReasonsArrayList.remove(violationReason);
    }

    /**
     * Removes by position. An index out of range throws.
     */
    public void removeViolationReason(int index)
    {
        violationReasonsArrayList.remove(index);
    }

    /**
     * Both type ids default to 0 and are set only here, never from JSON.
     */
    public int getVehicleRegistrationTypeId() {
        return vehicleRegistrationTypeId;
    }

    public void setVehicleRegistrationTypeId(int vehicleRegistrationTypeId) {
        this.vehicleRegistrationTypeId = vehicleRegistrationTypeId;
    }

    public int getVehicleBodyTypeId() {
        return vehicleBodyTypeId;
    }

    public void setVehicleBodyTypeId(int vehicleBodyTypeId) {
        this.vehicleBodyTypeId = vehicleBodyTypeId;
    }

    /**
     * Filled from the JSON key "state".
     */
    public String getViolationState() {
        return violationState;
    }

    public void setViolationState(String violationState) {
        this.violationState = violationState;
    }

    public String getViolationMeterAddress() {
        return violationMeterAddress;
    }

    public void setViolationMeterAddress(String violationMeterAddress) {
        this.violationMeterAddress = violationMeterAddress;
    }


    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * True unless a caller sets it otherwise.
     */
    public boolean isInFrontOf() {
        return inFrontOf;
    }

    public void setInFrontOf(boolean inFrontOf) {
        this.inFrontOf = inFrontOf;
    }

    public String getLicensePlateStateId() {
        return licensePlateStateId;
    }

    /**
     * Separate from licensePlateStateCode, which the JSON path fills; this id is set only through
     * this setter.
     */
    public void setLicensePlateStateId(String licensePlateStateId) {
        this.licensePlateStateId = licensePlateStateId;
    }

    /**
     * Separate from meterId and never read from JSON, so it stays 0 until set.
     */
    public int getMeterGroupId() {
        return meterGroupId;
    }

    public void setMeterGroupId(int meterGroupId) {
        this.meterGroupId = meterGroupId;
    }



}
