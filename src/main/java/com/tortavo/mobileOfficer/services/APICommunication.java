package com.tortavo.mobileOfficer.services;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tortavo.mobileOfficer.app_data.AppConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Sends the JSON requests of SentryCommunication through the application's request queue. Every
 * request carries the stored auth token once there is one.
 */
public class APICommunication {

    private static final String LOG_TAG = "APICommunication";
    private Context context;

    public APICommunication(Context context) {
        this.context = context;
    }

    public void jsonObjectGetRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Log.d(LOG_TAG, "GET " + url);
        // Sent once, with the queue's 30 second timeout.
        ApplicationController.getInstance().addToRequestQueue(createRequest(Request.Method.GET, url, null, listener, errorListener));
    }

    public void jsonObjectPostRequest(String url, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String tag) {
        Log.d(LOG_TAG, "POST " + url);
        JsonObjectRequest request = createRequest(Request.Method.POST, url, params, listener, errorListener);
        // Sent once, like the untagged queue method does, but under the caller's tag.
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), 0, 1f));
        ApplicationController.getInstance().addToRequestQueue(request, tag);
    }

    public void jsonObjectPostRequestWithRetry(String url, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String tag) {
        Log.d(LOG_TAG, "POST with retry " + url);
        ApplicationController.getInstance().addToRequestQueueWithRetry(createRequest(Request.Method.POST, url, params, listener, errorListener), tag);
    }

    public void jsonObjectDeleteRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Log.d(LOG_TAG, "DELETE " + url);
        ApplicationController.getInstance().addToRequestQueue(createRequest(Request.Method.DELETE, url, null, listener, errorListener));
    }

    /**
     * The token is read when the request is sent, so a request made right after login already
     * carries the new one. The JSON content type of a body comes from JsonObjectRequest itself.
     */
    private JsonObjectRequest createRequest(int method, String url, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return new JsonObjectRequest(method, url, params, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                String authToken = context.getSharedPreferences(AppConstants.MPS_MOBILE_PREFERENCES, Context.MODE_PRIVATE).getString(AppConstants.AUTH_TOKEN, "");
                if (!authToken.equals("")) {
                    headers.put("Authorization", "Token token=" + authToken);
                }
                return headers;
            }
        };
    }
}
