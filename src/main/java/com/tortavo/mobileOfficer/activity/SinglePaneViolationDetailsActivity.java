/*
 * Shows one violation passed in the launching intent and lets the officer issue a ticket, snooze
 * it, or report that it could not be issued. Each action stores a numeric request type in a field,
 * builds a JSON event and sends it through SentryCommunication together with a location
 * confirmation. A progress dialog then stays up until onSuccessResponse or onErrorResponse, which
 * branch on that request type. On success the local database is updated through DatabaseHelper,
 * and the screen usually finishes or moves on to another ticket screen. A local broadcast
 * receiver, registered only between onResume and onPause, shows server messages and closes the
 * screen when this violation is deleted elsewhere.
 */
package com.tortavo.mobileOfficer.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SinglePaneViolationDetailsActivity extends AppCompatActivity
        implements SentryCommunication.SentryCallbacks {
    /**
     * Intent extra key. It is used both for reading the violation here and for passing it on to
     * SinglePaneIssuingTicket.
     */
    public static final String VIOLATION_DETAIL = "violationDetail";
    public static final String POSITION = "position";
    private String LOG_TAG = SinglePaneViolationDetailsActivity.class.getSimpleName();
    Button btnIssueTicket, btnCouldNotIssue, btnSnoozeViolation;
    EditText edtRemarks;
    /**
     * Created by showProgressDialog only after a request is sent, and dismissed from the response
     * callbacks.
     */
    ProgressDialog loadinDialog;
    int position;
    String mNotificationReportName;
    Toolbar mToolbar;

    /**
     * Shared routing code: 1 generates a ticket, 3 reports a miss or an unissuable violation, and
     * 9 snoozes. It is set just before sendNewEventRequest and passed to SentryCommunication, so
     * the callbacks can tell which action the response answers.
     */
    int requestType;
    SentryCommunication sentryCommunication;
    ViolationDataModel violationDetail;
    SharedPreferences prefs;
    DatabaseHelper dbHelper;
    public AndroidLogger androidLogger;
    LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlepane_violation_details);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);


        // The violation arrives as a Serializable extra. If it is absent, none of the views or
        // button listeners below are set up.
        violationDetail = (ViolationDataModel) getIntent().getExtras().getSerializable(VIOLATION_DETAIL);
        // Selects which ticketing flow the issue button uses. It is compared with
        // equalsIgnoreCase, so it must be present in the extras.
        mNotificationReportName = getIntent().getExtras().getString("mNotificationReportName");
        // Defaults to 0 when the launcher did not supply a position. It is only read back in a log
        // line.
        position = getIntent().getIntExtra(POSITION, 0);
        prefs = getSharedPreferences("MPS_MOBILE_PREFERENCES", MODE_PRIVATE);
        dbHelper = DatabaseHelper.getInstance(this);
        // Remote logger used below for confirmation payloads and caught exceptions. Its token
        // comes from a string resource.
        androidLogger = AndroidLogger.getLogger(getApplicationContext(), getResources().getString(R.string.logentries_token), false);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);


        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (violationDetail != null) {

            TextView txtViolationSubDomain = ((TextView) findViewById(R.id.txtViolationSubDomain));
            txtViolationSubDomain.setText(Html.fromHtml(String.format(
                    getString(R.string.violation_detail_municipality),
                    prefs.getString("OFFICER_MUNICIPALITY", ""))));

            TextView txtViolationIssuedAt = ((TextView) findViewById(R.id.txtViolationIssuedAt));
            txtViolationIssuedAt.setText(Html.fromHtml(String.format(
                    getString(R.string.violation_detail_issued_at),
                    Conversions.convertUTCToLocalTime(violationDetail.getIssuedAt(), ""))));

            TextView txtViolationNumber = ((TextView) findViewById(R.id.txtViolationNumber));
            txtViolationNumber.setText(Html.fromHtml(String.format(
                    getString(R.string.violation_detail_violation_no),
                    violationDetail.getViolationNumber())));

            TextView txtViolationSpotId = ((TextView) findViewById(R.id.txtViolationSpotId));
            txtViolationSpotId.setText(Html.fromHtml(String.format(
                    getString(R.string.violation_detail_spot_id),
                    violationDetail.getViolationSpotName())));

            TextView txtViolationOffenseCode = ((TextView) findViewById(R.id.txtViolationOffenseCode));
            // Shows only the first offense code, so the list must hold at least one entry.
            txtViolationOffenseCode.setText(Html.fromHtml(String.format(
                    getString(R.string.violation_detail_offense_code),
                    violationDetail.getParkingOffenseCodeArrayList().get(0))));

            TextView txtViolationLocation = ((TextView) findViewById(R.id.txtViolationLocation));
            // Location and meter address go into one HTML-formatted value, with a line break
            // between them.
            txtViolationLocation.setText(Html.fromHtml(String.format(
                    getString(R.string.violation_detail_location),
                    violationDetail.getLocation() + "<br>" + violationDetail.getViolationMeterAddress())));


            edtRemarks = (EditText) findViewById(R.id.edtRemarks);
            // Pre-fills the remarks with any earlier rejection reason. launchTicketIssuingActivity
            // drops this text again if the officer leaves it unchanged.
            edtRemarks.setText(violationDetail.getApprovalRejectedReason());
            btnCouldNotIssue = (Button) findViewById(R.id.btnCouldNotIssueTicket);
            btnIssueTicket = (Button) findViewById(R.id.btnIssueTicket);
            btnSnoozeViolation = (Button) findViewById(R.id.btnSnoozeViolation);

            btnIssueTicket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The report name picks the flow. One value opens the in-app issuing screen.
                    // The other needs an external app installed, found through the package
                    // manager, before the generate_ticket event is sent. Any other name makes the
                    // click do nothing.
                    if (mNotificationReportName.equalsIgnoreCase("cedarhurst")) {
                        launchTicketIssuingActivity();
                    } else if (mNotificationReportName.equalsIgnoreCase("palisades")) {
                        Intent infoCopIntent = getPackageManager().getLaunchIntentForPackage("com.njeticket.tablet");
                        if (infoCopIntent != null) {
                            onGenerateTicketClicked();
                        } else {
                            Toast.makeText(SinglePaneViolationDetailsActivity.this, "Please install infocop app to issue ticket!!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            btnSnoozeViolation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSnoozeClicked();
                }
            });

            btnCouldNotIssue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showReasonDialog();
                }
            });
            // A violation in state "new" has not been claimed yet, so all three action buttons
            // stay disabled. Any other state enables them.
            if (!violationDetail.getViolationState().equals("new")) {
                btnIssueTicket.setEnabled(true);
                btnCouldNotIssue.setEnabled(true);
                btnSnoozeViolation.setEnabled(true);
            } else {
                Log.d(LOG_TAG, "Ticket hasn't been claimed yet");
                btnIssueTicket.setEnabled(false);
                btnCouldNotIssue.setEnabled(false);
                btnSnoozeViolation.setEnabled(false);
            }
        }
    }


    /**
     * Hands the violation, with the officer's remarks, to the in-app issuing screen and finishes,
     * so going back does not return here. For example, if the remarks still read exactly the
     * pre-filled rejection reason (ignoring case), they are sent as an empty string.
     */
    private void launchTicketIssuingActivity() {
        Intent detailIntent = new Intent(SinglePaneViolationDetailsActivity.this, SinglePaneIssuingTicket.class);
        String remarks = edtRemarks.getText().toString();
        if (remarks.equalsIgnoreCase(violationDetail.getApprovalRejectedReason())) {
            remarks = "";
        }
        violationDetail.setRemarks(remarks);
        detailIntent.putExtra(VIOLATION_DETAIL, violationDetail);
        startActivity(detailIntent);
        finish();
    }

    /**
     * Request type 1. The event carries the plate number, plate state and violation number. On
     * both success and error, the response handlers finish by opening PalisadesTicketActivity.
     */
    private void onGenerateTicketClicked() {
        Log.d(LOG_TAG, "In onGenerateTicketClicked()");
        requestType = 1;
        String eventParam = "generate_ticket";
        JSONObject params = new JSONObject();
        try {
            params.put("event", eventParam);
            params.put("plate_number", violationDetail.getLicensePlateNumber());
            params.put("plate_state_code", violationDetail.getLicensePlateStateId());
            // If a put fails, the exception is only logged and the partly built params are still
            // sent.
            params.put("violation_number", violationDetail.getViolationNumber());
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "JSON EXCEPTION IN LOGIN");
            ex.printStackTrace();
        }
        sendNewEventRequest(violationDetail, params);
    }

    /**
     * Request type 9. The event carries only its name. The snoozed violation returned by the
     * server is handled in onSuccessResponse.
     */
    private void onSnoozeClicked() {
        Log.d(LOG_TAG, "(onSnoozeClicked) Before. position=" + position);
        requestType = 9;
        Log.d(LOG_TAG, "In onSnoozeClicked()");
        String eventParam = "snooze";
        JSONObject params = new JSONObject();
        try {
            params.put("event", eventParam);
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "JSON EXCEPTION IN ViolationListActivity");
            ex.printStackTrace();
        }
        sendNewEventRequest(violationDetail, params);
    }


    /**
     * Common send path for all three actions. The requestType field must already be set, because
     * it is read here. A new SentryCommunication with this activity as callback is created per
     * call, and the progress dialog is shown after both requests are queued.
     */
    private void sendNewEventRequest(ViolationDataModel violationDetail, JSONObject eventParam) {
        sentryCommunication = new SentryCommunication(this);
        sentryCommunication.sendNewEventRequest(requestType, violationDetail.getViolationId(), eventParam);
        // Each event is followed by a separate mobile confirmation for the same violation id.
        sendViolationConfirmation(violationDetail.getViolationId());
        showProgressDialog();

    }

    /**
     * Builds
     * {"mobile_confirmation":{"violations":[id],"location":{"latitude":..,"longitude":..},"registration_id":email}}
     * and sends it with request type 7. The registration id is the stored USER_EMAIL_ID, or an
     * empty string when none is saved. The payload is sent even if building it threw partway
     * through.
     */
    private void sendViolationConfirmation(String violationId) {
        MyLocationLocator locationLocator = new MyLocationLocator(SinglePaneViolationDetailsActivity.this);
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
            SharedPreferences sharedPreferences = getApplication().getSharedPreferences("MPS_MOBILE_PREFERENCES", MODE_PRIVATE);
            mobileConfirmationObject.put("registration_id", sharedPreferences.getString("USER_EMAIL_ID", ""));
            jsonParam.put("mobile_confirmation", mobileConfirmationObject);
            Log.d(LOG_TAG, "Violation Object ====> " + jsonParam.toString());
            // Logs the full payload with the user email. "Not Found" stands in when the preference
            // is missing.
            androidLogger.info("MobileConfirmationRequest:" + jsonParam.toString() + " :: User:" + getSharedPreferences("MPS_MOBILE_PREFERENCES", MODE_PRIVATE).getString("USER_EMAIL_ID", "Not Found"));
        } catch (JSONException e) {
            e.printStackTrace();
            androidLogger.error("MobileCrash:" + e.getMessage());
        }
        new SentryCommunication(this).sendMobileConfirmation(7, jsonParam);
    }


    private void showProgressDialog() {
        loadinDialog = new ProgressDialog(SinglePaneViolationDetailsActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        loadinDialog.setMessage("Please wait");
        loadinDialog.show();
    }

    /**
     * Assumes showProgressDialog has already created the dialog.
     */
    private void hideProgressDialog() {
        loadinDialog.dismiss();
    }

    /**
     * Dialog for the "could not issue" button. The spinner picks a preset reason, and the
     * free-text field is shown only for the "other" entry. On submit, the reason is mapped to an
     * event name and the dialog closes. An empty reason keeps the dialog open and shows a centered
     * toast instead.
     */
    private void showReasonDialog() {
        final Dialog reasonDialog = new Dialog(SinglePaneViolationDetailsActivity.this);
        reasonDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reasonDialog.setContentView(R.layout.dialog_ticket_issued);
        reasonDialog.setCancelable(true);
        final EditText edtReason = (EditText) reasonDialog.findViewById(R.id.edtReason);
        final Spinner spinnerReason = (Spinner) reasonDialog.findViewById(R.id.spinnerReason);
        // Starts on the first entry, so the text field begins hidden unless that entry is the
        // "other" one.
        spinnerReason.setSelection(0);
        spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 9 is the free-text "other" reason
                if (pos == AppConstants.OTHER_REASON_INDEX) {
                    edtReason.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the field's space in the layout, so the
                    // dialog does not resize when it toggles.
                    edtReason.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button btnTicketReasonSubmit = (Button) reasonDialog.findViewById(R.id.btnTicketReasonSubmit);
        btnTicketReasonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String reason;
                // This message applies to preset entries. It is replaced below when the free-text
                // entry is selected.
                String toastMessage = "Please select a reason.";
                if (spinnerReason.getSelectedItemPosition() == AppConstants.OTHER_REASON_INDEX) {
                    reason = edtReason.getText().toString();
                    toastMessage = "Please enter a reason.";
                } else {
                    reason = spinnerReason.getSelectedItem().toString();
                }

                // Example: "Vehicle Departed" sends event "miss". Any other non-empty reason sends
                // "unissuable". The "other" entry with empty text shows "Please enter a reason."
                // and leaves the dialog open.
                if (!reason.equals("") && reason.equals("Vehicle Departed")) {  // The user chose a reason
                    buildNewEventParam("miss", reason);
                    reasonDialog.dismiss();
                } else if (!reason.equals("")) {
                    buildNewEventParam("unissuable", reason);
                    reasonDialog.dismiss();
                } else {
                    Toast toast = Toast.makeText(SinglePaneViolationDetailsActivity.this, toastMessage, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    View toastView = toast.getView();
                    // Null where the system draws text toasts itself (Robolectric; targets of Android 11+).
                    if (toastView != null) toastView.setBackgroundColor(getResources().getColor(R.color.color_mps_red));
                    toast.show();
                }
            }
        });
        reasonDialog.show();
    }

    /**
     * Request type 3. The chosen reason goes into the event as notes.
     */
    private void buildNewEventParam(String eventName, String notes) {
        JSONObject params = new JSONObject();
        try {
            params.put("event", eventName);
            params.put("notes", notes);
        } catch (JSONException ex) {
            Log.e("ViolationDetailFragment", "JSON EXCEPTION IN LOGIN");
            ex.printStackTrace();
            androidLogger.error("MobileCrash:" + ex.getMessage());
        }
        requestType = 3;
        sendNewEventRequest(violationDetail, params);
    }

    /**
     * Dismisses the progress dialog first, then branches on the request type the callback reports.
     * A missing "violation" object in a type 9 or type 3 response is caught by the outer handler
     * and only logged.
     */
    @Override
    public void onSuccessResponse(JSONObject jsonObject, int requestType) {
        hideProgressDialog();
        try {
            if (requestType == 9) {
                JSONObject violationJSON = jsonObject.getJSONObject("violation");
                // The server's copy replaces the local row. It is removed from the violation table
                // and stored as snoozed before the screen closes.
                ViolationDataModel snoozedViolation = new ViolationDataModel(violationJSON);
                dbHelper.deleteViolation(snoozedViolation.getViolationId());
                dbHelper.addSnoozedViolationToTable(snoozedViolation);
                finish();
            } else if (requestType == 3) {
                JSONObject violationJSON = jsonObject.getJSONObject("violation");
                int id = jsonObject.getJSONObject("violation").getInt("id");
                // The local row is deleted and RESULT_OK returned only for states notified,
                // unissued or missed. Any other state leaves the screen open with the dialog
                // dismissed.
                if (violationJSON.getString("state").equals("notified") || violationJSON.getString("state").equals("unissued") || violationJSON.getString("state").equals("missed")) {

                    dbHelper.deleteViolation(String.valueOf(id));
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                // Every type other than 9 and 3 lands here, including type 1, which then continues
                // below.
                hideProgressDialog();
            }
            // For a generated ticket, the local row is rewritten with the server's state by
            // deleting it and re-adding it. The ticket screen opens even when the response cannot
            // be parsed.
            if (requestType == 1) {
                try {
                    JSONObject violationObject = jsonObject.getJSONObject("violation");
                    if (violationObject.has("state")) {
                        String state = violationObject.getString("state");
                        dbHelper.deleteViolation(violationDetail.getViolationId());
                        violationDetail.setViolationState(state);
                        dbHelper.addViolationToTable(violationDetail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                launchTicketActivity();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError, int requestType) {
        Log.d(LOG_TAG, "Error = " + volleyError);
        String message = "Your request failed. Please check your internet connection and try that again.";
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            // Rebuilding the error from the raw body makes getMessage return the server's text.
            volleyError = new VolleyError(new String(volleyError.networkResponse.data));
            message = volleyError.getMessage();
        }
        NetworkResponse networkResponse = volleyError.networkResponse;
        try {
            JSONObject jsonObject = new JSONObject(message);
            Log.d(LOG_TAG, jsonObject.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, volleyError.toString());
        hideProgressDialog();
        if (requestType == 1) {
            launchTicketActivity();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Opens the ticket screen with the violation and a flag set to true, then finishes this one.
     */
    private void launchTicketActivity() {
        Intent ticketIntent = new Intent(this, PalisadesTicketActivity.class);
        ticketIntent.putExtra("ticketDetails", violationDetail);
        ticketIntent.putExtra("GOTOINFOCOP", true);
        startActivity(ticketIntent);
        finish();
    }

    /**
     * Blank lines around the message give it vertical padding inside the alert.
     */
    private void showMessageDialog(String message) {
        new AlertDialog.Builder(this).
                setMessage("\n" + message + "\n").
                setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).
                setIcon(R.drawable.icon_info).
                show();
    }


    /**
     * The filter registered in onResume matches only the SENTRY_MESSAGE action. So the delete
     * branch only runs for intents with that action but no "message" extra. Exceptions are caught
     * and sent to the remote logger so a bad broadcast cannot crash the screen.
     */
    private BroadcastReceiver violationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ViolationBroadcastReceiver", "onReceive()");
            try {
                if (intent.getAction() != null && intent.getAction().equals("com.tortavo.officer.SENTRY_MESSAGE") && intent.hasExtra("message")) {
                    String message = intent.getExtras().getString("message");
                    Log.d("ViolationBroadcastReceiver", "onReceive() has new message");
                    showMessageDialog(message);
                } else if (intent.hasExtra("delete_violation")) {
                    ViolationDataModel deleteViolation = (ViolationDataModel) intent.getExtras().getSerializable("delete_violation");
                    // Closes the screen only when the deleted violation matches the one shown,
                    // comparing ids without regard to case.
                    if (deleteViolation.getViolationId().equalsIgnoreCase(violationDetail.getViolationId())) {
                        onBackPressed();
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
        // Registered here and removed in onPause, so messages that arrive while the screen is in
        // the background are not received.
        localBroadcastManager.registerReceiver(violationBroadcastReceiver, new IntentFilter("com.tortavo.officer.SENTRY_MESSAGE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        localBroadcastManager.unregisterReceiver(violationBroadcastReceiver);
    }
}
