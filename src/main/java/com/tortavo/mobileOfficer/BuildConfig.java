package com.tortavo.mobileOfficer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tortavo.mobileOfficer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.0.33";
  public static final String PUBNUB_PUB_KEY = "YOUR_PUBNUB_PUBLISH_KEY";
  public static final String PUBNUB_SUB_KEY = "YOUR_PUBNUB_SUBSCRIBE_KEY";
  public static final String PDF417_LICENSE_KEY = "YOUR_PDF417_LICENSE_KEY";
  public static final String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";
  public static final String URL_LOGIN = "https://login.parkingapi.example/api/v1/tokens.json";
  public static final String URL_POST_VIOLATION_PICTURE = "https://%s.parkingapi.example/api/v1/violations/%d/picture.json";
  public static final String URL_VIOLATION_DETAILS = "https://%s.parkingapi.example/api/v1/violations/%d.json";
  public static final String URL_VIOLATION_REASONS = "https://%s.parkingapi.example/api/v1/violation_reasons.json";
  public static final String URL_CREATE_VIOLATION = "https://%s.parkingapi.example/api/v1/violations.json";
  public static final String URL_MOBILE_CONFIRMATIONS = "https://%s.parkingapi.example/api/v1/mobile_confirmations.json";
  public static final String URL_NEAR_BY_DEVICES = "https://%s.parkingapi.example/api/v1/nearby_devices.json?latitude=%f&longitude=%f&distance=%d";
  public static final String URL_VIRTUAL_DEVICES = "https://%s.parkingapi.example/api/v1/virtual_devices.json";
  public static final String URL_VIOLATION_NEW_EVENT = "https://%s.parkingapi.example/api/v1/violations/%s/new_event.json";
  public static final String URL_PULL_MISSING_VIOLATIONS = "https://%s.parkingapi.example/api/v1/violations/pull_missing.json";
  public static final String URL_TODAYS_VIOLATIONS = "https://%s.parkingapi.example/api/v1/violations.json?my_violations_only=true";
  public static final String URL_METER_GROUPS = "https://%s.parkingapi.example/api/v1/meter_groups.json";
  public static final String URL_UPDATE_METER_GROUPS = "https://%s.parkingapi.example/api/v1/enforcing_parking_areas.json";
  public static final String URL_METERS = "https://%s.parkingapi.example/api/v1/meter_groups/%d/meters.json";
  public static final String URL_ALL_METERS = "https://%s.parkingapi.example/api/v1/meters.json";
  public static final String URL_LOGOUT = "https://login.parkingapi.example/api/v1/tokens/%s.json";
}
