/*
 * Holds public static final constants and nothing else, so other classes read them by name and no
 * instance is ever needed. Most are String keys whose value is the constant's own name, and a few
 * are fixed values sent to or compared with outside data. Because each is a compile-time constant,
 * the compiler copies its value into every class that uses it. Changing a value therefore only
 * takes effect once those classes are rebuilt as well.
 */
package com.tortavo.mobileOfficer.app_data;

/**
 * This class hold's all the application constants for example SharedPreference keys, server urls etc.
 */
public class AppConstants {

    /**
     * A single fixed address, so pointing the app at another server means editing this value and
     * rebuilding.
     */
    public static final String LOGIN_URL = "https://quality.backend.example/api/v1/tokens.json";



    //LogEntries token
    public static final String LOGENTRIES_TOKEN = "YOUR_LOGENTRIES_TOKEN";

    //Shared preference name
    public static final String MPS_MOBILE_PREFERENCES = "MPS_MOBILE_PREFERENCES";

    //Currently Android is used on this field.
    public static final String APP_OS = "Android";
    /**
     * The value is the constant's own name rather than a version number, so it works as a lookup
     * key, not as version data.
     */
    public static final String APP_VERSION = "APP_VERSION";
    public static final String GOOGLE_PROJECT_ID_PRODUCTION = "YOUR_GOOGLE_PROJECT_ID_PRODUCTION";
    public static final String GOOGLE_PROJECT_ID_STAGING = "YOUR_GOOGLE_PROJECT_ID_STAGING";
    public static final String GOOGLE_PROJECT_ID_QUALITY = "YOUR_GOOGLE_PROJECT_ID_QUALITY";

    public static final String VENDOR_ID = "YOUR_VENDOR_ID";

    //Shared preference key constants.
    public static final String AUTO_LOGIN = "AUTO_LOGIN";
    public static final String AUTH_TOKEN = "AUTH_TOKEN";
    public static final String REGISTRATION_ID = "REGISTRATION_ID";
    public static final String USER_ID = "USER_ID";
    public static final String USER_EMAIL_ID = "USER_EMAIL_ID";
    public static final String REMEMBER_ME = "REMEMBER_ME";
    public static final String USER_PASSWORD = "USER_PASSWORD";

    public static final String MPS_AGENCY_ID = "YOUR_AGENCY_ID";
    public static final String CASE_TYPE_CODE = "P";
    public static final String MPS_LOGON_ID = "YOUR_LOGON_ID";

    //Static data constants
    public static final String AOC_USERNAME = "YOUR_AOC_USERNAME";
    public static final String AOC_PASSWORD = "YOUR_AOC_PASSWORD";
    public static final String APPLICATION_ID = "ETICKET";
    public static final String MESSAGE_KEY = "data";

    public static final String APP_NAME = "Officer";

    public static final String IS_PEO = "IS_PEO";

    /**
     * This is the only int constant here; all the others are Strings.
     */
    public static final int OTHER_REASON_INDEX = 9;
    /**
     * These keys also use their own name as their value, so two constants can only collide if they
     * share a name.
     */
    public static final String IS_METER_GROUP_SELECTED = "IS_METER_GROUP_SELECTED";
    public static final String OFFICER_MUNICIPALITY = "OFFICER_MUNICIPALITY";
    public static final String OFFICER_SUBDOMAIN = "OFFICER_SUBDOMAIN";
    public static final String OFFICER_ID = "OFFICER_ID";
    public static final String OFFICER_SIGN_CAPTURED = "OFFICER_SIGN_CAPTURED";
    public static final String MUNICIPALITY_LATITUDE = "MUNICIPALITY_LATITUDE";
    public static final String MUNICIPALITY_LONGITUDE = "MUNICIPALITY_LONGITUDE";
    public static final String MUNICIPALITY_NOTIFICATION_REPORT_NAME = "MUNICIPALITY_NOTIFICATION_REPORT_NAME";
}
