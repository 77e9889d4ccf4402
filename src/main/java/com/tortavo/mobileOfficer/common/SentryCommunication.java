/*
 * Builds requests for the server's REST API and sends them through APICommunication or the shared
 * ApplicationController queue. Responses are reported to the SentryCallbacks that the constructing
 * Context must implement. Most endpoints are on a host named after the officer's subdomain, read
 * from the "MPS_MOBILE_PREFERENCES" shared preferences under "OFFICER_SUBDOMAIN"; login and logout
 * use a fixed login host. A caller sends with a requestType of its choosing and gets the same
 * value back in onSuccessResponse or onErrorResponse, so one callback object can tell several
 * outstanding requests apart.
 */
package com.tortavo.mobileOfficer.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortavo.mobileOfficer.app_data.MeterGroupModel;
import com.tortavo.mobileOfficer.services.APICommunication;
import com.tortavo.mobileOfficer.services.ApplicationController;
import com.tortavo.mobileOfficer.services.MultipartRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request made through this instance gets listeners of its own (listenerFor), which report its
 * response back with that request's requestType.
 */
public class SentryCommunication implements Response.Listener<JSONObject>, Response.ErrorListener {

	/**
	 * The context itself, cast to the callback interface; all results are delivered here.
	 */
	SentryCallbacks sentryCallbacks;
	/**
	 * Used for shared preferences, for the device ID lookup and to construct each
	 * APICommunication.
	 */
	Context context;
	/**
	 * The type of the most recent send; in a listener made by listenerFor, the type of its own
	 * request, under which the response is reported.
	 */
	int requestType;

	/**
	 * Implemented by the Context passed to the constructor; requestType is the value the caller
	 * gave when sending.
	 */
	public interface SentryCallbacks {
		void onErrorResponse(VolleyError error, int requestType);
		void onSuccessResponse(JSONObject response, int requestType);
	}

	/**
	 * The context must implement SentryCallbacks, otherwise the cast throws ClassCastException
	 * here.
	 */
	public SentryCommunication(Context context){
		this.context = context;
		sentryCallbacks = (SentryCallbacks) context;
	}

	//Login request
	public void sendLoginRequest(String email, String password, String app_version, int requestType){
		this.requestType = requestType;
		// Body shape is {"user":{"email","password"},"registration":{...}}, where registration_id
		// reuses the email and device_id is the Android secure ID.
		JSONObject params = new JSONObject();
		JSONObject userParams = new JSONObject();
		JSONObject registrationParams = new JSONObject();
		try {
			userParams.put("email", email);
			userParams.put("password",password);
			params.put("user",userParams);

			registrationParams.put("registration_id", email);
			registrationParams.put("app_name", "Officer");
			registrationParams.put("device_os", "Android");
			registrationParams.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			registrationParams.put("app_version", app_version);
			params.put("registration", registrationParams);

		} catch (JSONException e) {
			// On a JSONException the request is still sent with whatever fields were added before
			// the failure.
			Log.e("SentryCommunication", "JSON EXCEPTION IN LOGIN");
			e.printStackTrace();
		}
		// Only the registration part is logged, so the password is not written to the log.
		Log.d("SentryCommunication","LOGIN REQUEST JSON STRING ===== "+registrationParams.toString());
		APICommunication com = new APICommunication(context);
		String URL = "https://login.parking.example/api/v1/tokens.json";
		// Two separate listener instances are made, one for success and one for error, both
		// carrying this requestType; login goes through the retrying POST.
		com.jsonObjectPostRequestWithRetry(URL, params, listenerFor(requestType), listenerFor(requestType),"LOGIN");
	}

	//Logout request
	public void sendLogoutRequest(int requestType){
		this.requestType = requestType;
		SharedPreferences pref = context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
		APICommunication com = new APICommunication(context);
		// The stored auth token becomes the path segment; with none stored, the empty default
		// gives a path ending in "tokens/.json".
		String URL = "https://login.parking.example/api/v1/tokens/"+pref.getString("AUTH_TOKEN","")+".json";
		com.jsonObjectDeleteRequest(URL, listenerFor(requestType), listenerFor(requestType));
	}

	//Meter groups request
	public void sendMeterGroupsRequest(int requestType){
		this.requestType = requestType;
		String URL, officer_sub_domain;
		SharedPreferences pref = context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
		officer_sub_domain = pref.getString("OFFICER_SUBDOMAIN","");
		// An empty stored subdomain is not checked and goes into the host name as is.
		URL = "https://"+officer_sub_domain+".parking.example/api/v1/meter_groups.json";
		APICommunication com = new APICommunication(context);
		com.jsonObjectGetRequest(URL,listenerFor(requestType), listenerFor(requestType));
	}

	//Meters Request
	public void sendMetersRequest(int requestType, String officerSubdomain, int groupID){
		this.requestType = requestType;
		String URL;
		// Here the subdomain comes from the caller rather than from preferences, and groupID is
		// inserted as a decimal number.
		URL = "https://"+officerSubdomain+".parking.example/api/v1/meter_groups/"+groupID+"/meters.json";
		APICommunication com = new APICommunication(context);
		com.jsonObjectGetRequest(URL,listenerFor(requestType), listenerFor(requestType));
	}

	//Virtual Devices request
	public void sendVirtualDevicesRequest(int requestType, String officerSubdomain){
		this.requestType = requestType;
		String URL;
		URL = "https://"+officerSubdomain+".parking.example/api/v1/virtual_devices.json";
		APICommunication com = new APICommunication(context);
		com.jsonObjectGetRequest(URL,listenerFor(requestType), listenerFor(requestType));
	}

	//Add new event to the created violation.
	public void sendNewEventRequest(int requestType, String violationDevUID, JSONObject params ){
		String URL;
		this.requestType = requestType;
		SharedPreferences pref = context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);

		Log.d("SentryCommunication","Request params ======================== "+params.toString());
		APICommunication com = new APICommunication(context);
		// violationDevUID goes into the path as given; the caller builds the whole body in params.
		URL = String.format("https://%s.parking.example/api/v1/violations/%s/new_event.json", pref.getString("OFFICER_SUBDOMAIN", ""), violationDevUID);
		com.jsonObjectPostRequest(URL, params, listenerFor(requestType), listenerFor(requestType), "new event");
	}

	//Create New Manual Violation
	public void sendCreateManualViolationRequest(int requestType, JSONObject params ){
		String URL;
		this.requestType = requestType;
		SharedPreferences pref = context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);

		APICommunication com = new APICommunication(context);
		URL = String.format("https://%s.parking.example/api/v1/violations.json", pref.getString("OFFICER_SUBDOMAIN", ""));
		com.jsonObjectPostRequest(URL, params, listenerFor(requestType), listenerFor(requestType), "CREATE");
	}

	//Post Picture
	public void postPictureForViolation(final int requestType, int violationID, String picutreFilePath){

		this.requestType = requestType;
		String URL;
		SharedPreferences pref = context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
		// violationID fills a %d slot, so this endpoint takes the numeric ID, whereas
		// sendNewEventRequest takes a string UID.
		URL = String.format("https://%s.parking.example/api/v1/violations/%d/picture.json", pref.getString("OFFICER_SUBDOMAIN",""), violationID);
		File file = new File(picutreFilePath);
		String filename = file.getName();
		// Form fields sent with the file: a fixed picture type and the file's base name.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("violation_picture[picture_type]", "ViolationPicture");
		map.put("violation_picture[file_name]", filename);
		// This request uses its own anonymous listeners, which capture the final requestType,
		// instead of listenerFor; the success listener receives raw text and converts it to a
		// JSONObject.
		MultipartRequest multipartRequest = new MultipartRequest(context, URL, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				sentryCallbacks.onErrorResponse(error, requestType);
			}
		}, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					sentryCallbacks.onSuccessResponse(new JSONObject(response), requestType);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, file, map);
		// Queued directly on the application's shared queue under the "POST_PICTURE" tag rather
		// than through APICommunication.
		ApplicationController.getInstance().addToRequestQueue(multipartRequest, "POST_PICTURE");
	}

	//Send Mobile Confirmation
	public void sendMobileConfirmation(int requestType, JSONObject params){
		String URL;
		this.requestType = requestType;
		SharedPreferences pref = context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
		APICommunication com = new APICommunication(context);
		URL = String.format("https://%s.parking.example/api/v1/mobile_confirmations.json", pref.getString("OFFICER_SUBDOMAIN",""));
		// Confirmations go through the retrying POST, as login does.
		com.jsonObjectPostRequestWithRetry(URL, params, listenerFor(requestType), listenerFor(requestType),"CONFIRM");
	}

	//Fetch Missing Violations
	public void sendFetchViolationRequest(int requestType, JSONObject params){
		String URL;
		this.requestType = requestType;
		SharedPreferences pref = context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
		APICommunication com = new APICommunication(context);
		URL = String.format("https://%s.parking.example/api/v1/violations/pull_missing.json", pref.getString("OFFICER_SUBDOMAIN",""));
		com.jsonObjectPostRequest(URL, params, listenerFor(requestType), listenerFor(requestType),"FETCH");
	}

	//Get all Today's Violations for the officer
	public void getTodaysViolations(int requestType) {
		this.requestType = requestType;
		SharedPreferences pref = context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
		String officer_sub_domain = pref.getString("OFFICER_SUBDOMAIN", "");
		String URL = String.format("https://%s.parking.example/api/v1/violations.json?my_violations_only=true", officer_sub_domain);
		APICommunication com = new APICommunication(context);
		com.jsonObjectGetRequest(URL, listenerFor(requestType), listenerFor(requestType));
	}

	//Post Enforced zones changes
	public void postMeterGroupSelectionChanges(int requestType, ArrayList<MeterGroupModel>meterGroupModels){
		this.requestType = requestType;
		JSONArray jsonArray = new JSONArray();
		JSONObject params = new JSONObject();
		try {
			// Body is {"area_id":[group IDs in list order]}; an empty list sends an empty array,
			// and a null list throws NullPointerException, which the JSONException catch does not
			// handle.
			for(int i=0; i<meterGroupModels.size(); i++){
				jsonArray.put(i,meterGroupModels.get(i).getGroupId());
			}
			params.put("area_id",jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String URL;
		SharedPreferences pref = context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
		URL = String.format("https://%s.parking.example/api/v1/enforcing_parking_areas.json",pref.getString("OFFICER_SUBDOMAIN",""));
		APICommunication com = new APICommunication(context);
		// Retrying POST with an empty tag string.
		com.jsonObjectPostRequestWithRetry(URL, params, listenerFor(requestType), listenerFor(requestType), "");
	}

	//Get Violation Reasons from the Server
	public void getViolationReasons(int requestType) {
		this.requestType = requestType;
		SharedPreferences pref = context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
		String officer_sub_domain = pref.getString("OFFICER_SUBDOMAIN", "");
		String URL = String.format("https://%s.parking.example/api/v1/violation_reasons.json", officer_sub_domain);
		APICommunication com = new APICommunication(context);
		com.jsonObjectGetRequest(URL, listenerFor(requestType), listenerFor(requestType));
	}

	//Get Near by Devices
	public void getNearByDevicesRequest(int requestType){
        this.requestType = requestType;
        SharedPreferences pref = context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
        // Both coordinates must be stored as numbers: a missing key gives "" and
        // Double.parseDouble throws NumberFormatException before any request is made.
        Double lat = Double.parseDouble(pref.getString("MUNICIPALITY_LATITUDE","")); 
        Double longi = Double.parseDouble(pref.getString("MUNICIPALITY_LONGITUDE",""));
        // Locale.US keeps '.' as the decimal separator whatever the device language. %f writes six
        // decimals, e.g. 43.65 becomes "43.650000", and the distance is always 1.
        String URL = String.format(Locale.US, "https://%s.parking.example/api/v1/nearby_devices.json?latitude=%f&longitude=%f&distance=%d",pref.getString("OFFICER_SUBDOMAIN",""),lat ,longi,1);
        APICommunication com = new APICommunication(context);
        Log.d("SentryCommunication","Near by devices request "+URL);
        com.jsonObjectGetRequest(URL, listenerFor(requestType), listenerFor(requestType));
    }

	/**
	 * A listener for one request only, so that a later send through this instance cannot change
	 * the type its response is reported under.
	 */
	private SentryCommunication listenerFor(int requestType){
		// The new instance shares this context, so it reports to the same callbacks.
		SentryCommunication listener = new SentryCommunication(context);
		listener.requestType = requestType;
		return listener;
	}

	/**
	 * Volley calls this on the error listener made by listenerFor; it only forwards to the
	 * Context's callbacks.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		sentryCallbacks.onErrorResponse(error, requestType);
	}

	/**
	 * Volley calls this on the success listener made by listenerFor with the parsed JSON body; it
	 * only forwards it.
	 */
	@Override
	public void onResponse(JSONObject response) {
		sentryCallbacks.onSuccessResponse(response, requestType);
	}
}
