/*
 * Shows a violation passed in through the intent and lets the officer record whether a ticket was
 * issued, then reports the outcome to the server through SentryCommunication. Tapping issued sends
 * a generated_ticket event (request code 2) and then a notify event (code 3); tapping not issued
 * opens a reason dialog that sends a miss or unissuable event (code 3). Each event send is
 * followed by a mobile confirmation carrying the device location (code 7). Server replies arrive
 * through the SentryCallbacks methods. These share one progress dialog and, once the server
 * reports a final state, delete the local violation row and finish with RESULT_OK.
 */
package com.tortavo.mobileOfficer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.logentries.android.AndroidLogger;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.AppConstants;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;
import com.tortavo.mobileOfficer.common.Conversions;
import com.tortavo.mobileOfficer.common.MyLocationLocator;
import com.tortavo.mobileOfficer.common.SentryCommunication;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Receives all SentryCommunication replies; the request code (2, 3 or 7) tells the callbacks which
 * request a reply belongs to.
 */
public class PalisadesTicketActivity extends Activity implements SentryCommunication.SentryCallbacks {

    private static final String LOG_TAG = "Palisades Ticket Activity";

    String requestString;
    private final static String URL = "https://njcourts.judiciary.state.nj.us:444/eticket/eTicketingWebRouter/services/EticketingServices";

    LocalBroadcastManager localBroadcastManager;
    ViolationDataModel violationDetails;
    ProgressDialog loadinDialog;
    SentryCommunication sentryCommunication;
    AndroidLogger androidLogger ;
    String contactingServer = "Sending ticket details to server. Please wait...";
    /**
     * Set before the generated_ticket event goes out, so later taps on the issued button skip that
     * event; it is an instance field, so it resets whenever a new instance of this activity is
     * created.
     */
    boolean ticketGeneratedSent = false;
    /**
     * When true, the screen first tries to open another installed app by its package name; it is
     * cleared only if that app's launch intent was found.
     */
    boolean isGoToInfocop;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_palisades_ticket_singlepane);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        androidLogger = AndroidLogger.getLogger(this, getResources().getString(R.string.logentries_token), false);

        // The violation arrives as a serializable extra; if it is missing, neither button gets a
        // listener and the screen cannot be completed.
        violationDetails = (ViolationDataModel) getIntent().getSerializableExtra("ticketDetails");

        // getExtras() is dereferenced directly, so the launching intent must carry extras.
        isGoToInfocop  = getIntent().getExtras().getBoolean("GOTOINFOCOP") ;

        if(isGoToInfocop) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.njeticket.tablet");
            // getLaunchIntentForPackage returns null when the package is not installed, so the
            // user only gets a toast in that case.
            if (launchIntent != null) {
                isGoToInfocop = false ;
                startActivity(launchIntent);//null pointer check in case package name was not found
            } else {
                Toast.makeText(this, "Please install infocop app to issue ticket!!",Toast.LENGTH_LONG).show();
            }
        }

        if(violationDetails != null){

            findViewById(R.id.btnTicketIssued).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The generated_ticket event goes out first, then notify, so one tap can queue
                    // two event requests and two mobile confirmations.
                    sendTicketGeneratedEvent();

                    Log.d("ViolationDetailsFragment Ticket has been issued", "ViolationDetailsFragment Ticket has been issued");

                    // The notify body is built by the shared static helper below, so this screen
                    // and the other sender produce the same field set.
                    JSONObject params = notifyParams(violationDetails, Conversions.convertLocalTimeToUTC(30));

                    androidLogger.info(violationDetails.getViolationId() + " State = 'notify' :Building Post Body : " + params.toString());

                    sendNewEventRequest(violationDetails, params, 3) ;
                }
            }) ;

            findViewById(R.id.btnTicketNotIssued).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReasonDialog();
                }
            }) ;
        }
    }

    /**
     * The notify event with the issued ticket's fields; N5PrintTicketActivity sends it too.
     */
    static JSONObject notifyParams(ViolationDataModel violationDetails, String paymentDueDate) {
        JSONObject params = new JSONObject() ;
        try {
            params.put("event", "notify") ;
            params.put("payment_due_date", paymentDueDate) ;
            params.put("license_plate_number", violationDetails.getLicensePlateNumber());
            // Joins year and month with a slash, so year Y and month M give "Y/M".
            params.put("plate_registration_expiration", violationDetails.getLicensePlateExpirationYear()+"/"+violationDetails.getLicensePlateExpirationMonth()) ;
            params.put("plate_state_code", violationDetails.getLicensePlateStateCode()) ;
            params.put("vehicle_make", violationDetails.getVehicleMakeCode()) ;
            params.put("vehicle_year", violationDetails.getVehicleMakeYear()) ;
            params.put("vehicle_registration_type", violationDetails.getVehicleRegistrationType()) ;
            params.put("vehicle_body_type", violationDetails.getVehicleBodyType()) ;
            // Only the first parking offense code in the list is reported as the violation reason.
            params.put("violation_reason", violationDetails.getParkingOffenseCodeArrayList().get(0)) ;
        } catch (JSONException e) {
            Log.e("ViolationDetailFragment", "JSON EXCEPTION IN LOGIN") ;
            e.printStackTrace();
        }
        return params;
    }

    /**
     * sending ticket generated event
     */
    public void sendTicketGeneratedEvent(){

        //to avoid duplicate posting of event
        if(!ticketGeneratedSent) {

            ticketGeneratedSent = true;

            JSONObject params = new JSONObject();
            String eventParam = "generated_ticket";
            try {
                params.put("event", eventParam);
                params.put("plate_number", violationDetails.getLicensePlateNumber());
                // Here the state id is sent under plate_state_code, whereas notifyParams sends the
                // state code under that same key.
                params.put("plate_state_code", violationDetails.getLicensePlateStateId());
                params.put("violation_number", violationDetails.getViolationNumber());
            } catch (JSONException e) {
                Log.e(LOG_TAG, "JSON EXCEPTION IN LOGIN");
                e.printStackTrace();
                androidLogger.error("MobileCrash:" + e.getMessage());
            }

            sendNewEventRequest(violationDetails, params, 2);
        }
    }

    /**
     * Builds the not-issued dialog: a spinner of reasons plus a free-text box used only for the
     * "other" entry. The submit handler decides the event type from the reason.
     */
    private void showReasonDialog(){

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ticket_issued);
        dialog.setCancelable(true);

        final EditText edtReason = (EditText) dialog.findViewById(R.id.edtReason);
        final Spinner spinnerReason = (Spinner) dialog.findViewById(R.id.spinnerReason);
        // Starting at position 0 means the text box stays hidden until the other-reason index is
        // chosen.
        spinnerReason.setSelection(0);
        spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // showing/hiding edittext
                if(position == AppConstants.OTHER_REASON_INDEX ){
                    edtReason.setVisibility(EditText.VISIBLE);
                }else{
                    edtReason.setVisibility(EditText.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Button btnTicketReasonSubmit = (Button) dialog.findViewById(R.id.btnTicketReasonSubmit);
        btnTicketReasonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String reason = "";
                String toastMessage = "Please select a reason.";
                // For the other-reason entry the typed text is the reason, and an empty box
                // triggers the enter-a-reason toast instead of the select-a-reason one.
                if(spinnerReason.getSelectedItemPosition() == AppConstants.OTHER_REASON_INDEX ){
                    reason = edtReason.getText().toString();
                    toastMessage = "Please enter a reason.";
                }else{
                    reason = spinnerReason.getSelectedItem().toString();
                }

                Log.d("ViolationDetailsFragment spinner reason = ", reason);

                // "Vehicle Departed" maps to a miss event. Any other non-empty reason maps to
                // unissuable. An empty reason shows a centred toast and leaves the dialog open.
                if (!reason.equals("") && reason.equals("Vehicle Departed")) {
                    buildNewEventParam("miss", reason);
                    dialog.dismiss();
                } else if (!reason.equals("")) {
                    buildNewEventParam("unissuable", reason);
                    dialog.dismiss();
                } else {
                    Toast toast = Toast.makeText(PalisadesTicketActivity.this, toastMessage, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    View view = toast.getView();
                    // Null where the system draws text toasts itself (Robolectric; targets of Android 11+).
                    if (view != null) view.setBackgroundColor(getResources().getColor(R.color.color_mps_red));
                    toast.show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Wraps an event name and the officer's reason as notes and sends them with request code 3,
     * the same code as notify.
     */
    private void buildNewEventParam(String event, String notes){

        JSONObject params = new JSONObject();
        try {
            params.put("event", event);
            params.put("notes", notes);
        } catch (JSONException e) {
            Log.e("ViolationDetailFragment", "JSON EXCEPTION IN LOGIN");
            e.printStackTrace();
            androidLogger.error("MobileCrash:"+e.getMessage());

        }

        sendNewEventRequest(violationDetails, params, 3);
    }

    /**
     * Shows the shared progress dialog, sends the event for this violation id, and then sends the
     * mobile confirmation. The field keeps only the latest SentryCommunication instance.
     */
    private void sendNewEventRequest(ViolationDataModel violationDetails, JSONObject params, int requestCode) {

        showProgressDialog(contactingServer);

        sentryCommunication = new SentryCommunication(this);
        sentryCommunication.sendNewEventRequest(requestCode, violationDetails.getViolationId(), params);

        sendViolationConfirmation(violationDetails.getViolationId());

    }

    /**
     * Builds
     * {"mobile_confirmation":{"violations":[id],"location":{latitude,longitude},"registration_id":...}}.
     * The registration id is the stored USER_EMAIL_ID preference, or an empty string when that
     * preference is unset.
     */
    private void sendViolationConfirmation(String violationId) {

        MyLocationLocator locationLocator = new MyLocationLocator(this);

        JSONObject mobileConfirmationObject = new JSONObject();
        JSONObject jsonParam = new JSONObject();
        JSONObject locationObject = new JSONObject();
        JSONArray violationArray = new JSONArray();
        violationArray.put(violationId);

        try {
            mobileConfirmationObject.put("violations", violationArray);
            locationObject.put("latitude", locationLocator.getCurrentLatitude());
            locationObject.put("longitude", locationLocator.getCurrentLongitude());
            mobileConfirmationObject.put("location", locationObject);

            mobileConfirmationObject.put("registration_id", getApplication().getSharedPreferences("MPS_MOBILE_PREFERENCES", MODE_PRIVATE).getString("USER_EMAIL_ID", ""));

            jsonParam.put("mobile_confirmation", mobileConfirmationObject);

            Log.d(LOG_TAG, "Violation Object ====> " + jsonParam.toString());

            androidLogger.info("MobileConfirmationRequest:"+jsonParam.toString() + " :: User:" + getSharedPreferences("MPS_MOBILE_PREFERENCES", MODE_PRIVATE).getString("USER_EMAIL_ID", "Not Found"));

        } catch (JSONException e) {
            e.printStackTrace();
            androidLogger.error("MobileCrash:"+e.getMessage());
        }

        // Request code 7 lets onSuccessResponse skip the body of the confirmation reply.
        new SentryCommunication(this).sendMobileConfirmation(7, jsonParam);

    }

    @Override
    public void onSuccessResponse(JSONObject response, int requestCode) {
        // The dialog is hidden on the first reply of any code, including the code 7 confirmation,
        // even if other requests are still pending.
        hideProgressDialog();
        Log.d(LOG_TAG, "New Event Response ==== " + response.toString());


        if (requestCode != 7) {

            try {
                JSONObject violation = response.getJSONObject("violation");
                int violationId = response.getJSONObject("violation").getInt("id");

                // Only the notified, unissued and missed states close the screen; any other state
                // leaves it open for further action.
                if (violation.getString("state").equals("notified") || violation.getString("state").equals("unissued") || violation.getString("state").equals("missed")) {

                     DatabaseHelper dbHelper =  DatabaseHelper.getInstance(this) ;
                     // The local row is deleted using the id returned by the server, not the id
                     // held in violationDetails.
                     dbHelper.deleteViolation(String.valueOf(violationId)) ;

                    setResult(RESULT_OK);
                    finish();

                }


            } catch (JSONException e) {
                e.printStackTrace();
                androidLogger.error("MobileCrash:"+e.getMessage());
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error, int requestCode) {

        String reason = "Your request failed. Please check your internet connection and try that again.";

        // When the server sent a body, that body text replaces the generic message. For example, a
        // body of "Violation not found" becomes the toast text and is logged along with the user's
        // stored email.
        if(error.networkResponse!=null && error.networkResponse.data!=null){
            VolleyError newError = new VolleyError(new String(error.networkResponse.data));
            error=newError;
            reason = newError.getMessage();
            androidLogger.error("Violation:NewEvent:Failure :: ID:"+violationDetails.getViolationId()+":: Reason :"+ reason + " :: User:" + getSharedPreferences("MPS_MOBILE_PREFERENCES", MODE_PRIVATE).getString("USER_EMAIL_ID", "Not Found"));

        }

        NetworkResponse networkResponse = error.networkResponse;
        Log.d(LOG_TAG, error.toString());

        hideProgressDialog();


        // A failed generated_ticket request (code 2) still deletes the local violation and closes
        // the screen. Failures of any other code only show the reason as a toast.
        if(requestCode == 2) {
            DatabaseHelper dbHelper =  DatabaseHelper.getInstance(this) ;
            dbHelper.deleteViolation(violationDetails.getViolationId()) ;

            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(PalisadesTicketActivity.this, reason, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Lazily creates one progress dialog, reuses it across requests and updates its message;
     * show() is skipped if it is already visible.
     */
    private void showProgressDialog(String msg) {

        if (loadinDialog == null) {

            loadinDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        }
        loadinDialog.setMessage(msg);

        if (!loadinDialog.isShowing())
            loadinDialog.show();
    }

    private void hideProgressDialog() {
        loadinDialog.dismiss();
    }


    /**
     * Posts the request string as a UTF-8 text/xml body with a SOAPAction header and returns the
     * response body. It returns null if any exception occurs, because that exception is caught and
     * only printed.
     */
    public String getResponseByXML(String URL, String request) {

        HttpPost httpPost1 = new HttpPost(URL);

        StringEntity entity = null;
        HttpResponse response;
        HttpClient client;

        String response_string = null;

        try {
            entity = new StringEntity(request, "UTF-8");
            entity.setContentType("text/xml;charset=UTF-8");
            httpPost1.addHeader("Content-Type", "text/xml;charset=UTF-8");
            httpPost1.addHeader("SOAPAction", "markTicketIssuedAndServed");
            httpPost1.setEntity(entity);
            client = new DefaultHttpClient();
            response = client.execute(httpPost1);
            response_string = EntityUtils.toString(response.getEntity());
            Log.d("request", response_string);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response_string;
    }

    /**
     * Only logs the response; nothing is parsed from it.
     */
    private void parseXML(String responseXML) throws XmlPullParserException, IOException {
        Log.d("XML Response ==== ", responseXML);
    }

    /**
     * Back is swallowed without calling super, so the screen can close only through the finish
     * calls in the response callbacks.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(PalisadesTicketActivity.this, "Please complete processing this violation to exit the screen. Click either 'Ticket Issued' or 'Ticket not issued'.", Toast.LENGTH_SHORT).show();
    }


    /**
     * Runs the XML post off the main thread using the requestString field, then passes the result
     * to parseXML on the main thread.
     */
    private class AsyncCallWS extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            Log.i(LOG_TAG, "doInBackground sending request");

            String responseStr = getResponseByXML(URL, requestString);

            Log.d("ResponseInXML", responseStr);

            return responseStr;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i(LOG_TAG, "onPostExecute");
            try {
                parseXML(result);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i(LOG_TAG, "onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i(LOG_TAG, "onProgressUpdate");
        }
    }


    private void showMessageDialog(String msg) {

        AlertDialog alertDialog = new AlertDialog.Builder(
                this).setMessage("\n" + msg +"\n").setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setIcon(R.drawable.icon_info).show();

    }

    /**
     * Shows any message broadcast under the sentry-message action in an alert dialog; messages
     * without a "message" extra are ignored.
     */
    private BroadcastReceiver violationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "onReceive()");
            try {
                if (intent.getAction() != null && intent.getAction().equals("com.tortavo.officer.SENTRY_MESSAGE")) {
                    if (intent.hasExtra("message")) {

                        String sentryMsg = intent.getExtras().getString("message");
                        Log.d(LOG_TAG, "onReceive() has new message");


                        showMessageDialog(sentryMsg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                androidLogger.error(e.getLocalizedMessage());


            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Registering in onResume and unregistering in onPause means sentry messages are shown
        // only while this screen is in the foreground.
        localBroadcastManager.registerReceiver(violationBroadcastReceiver, new IntentFilter("com.tortavo.officer.SENTRY_MESSAGE"));

    }

    @Override
    protected void onPause() {
        super.onPause();
        localBroadcastManager.unregisterReceiver(violationBroadcastReceiver);
    }
}
