package com.tortavo.mobileOfficer.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.logentries.android.AndroidLogger;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;
import com.tortavo.mobileOfficer.common.SentryCommunication;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity representing a list of snoozed violations. The list of items is a
 * {@link SnoozedViolationListFragment}.
 * <p/>
 * This activity implements the {@link SnoozedViolationListFragment.Callbacks}
 * interface to listen for un-snooze clicks.
 */
public class SnoozedViolationListActivity extends AppCompatActivity
        implements SnoozedViolationListFragment.Callbacks,
        SentryCommunication.SentryCallbacks {

    /**
     * Request-type code passed to SentryCommunication and handed back in the response callbacks.
     * onSuccessResponse only acts when the code it receives equals this value.
     */
    public static final int UN_SNOOZE = 10;

    String LOG_TAG = "SnoozedViolationListActivity";
    ProgressDialog loadinDialog;
    SentryCommunication sentryCommunication;
    AndroidLogger androidLogger; // Log to Logentries
    int requestType;
    DatabaseHelper dbHelper;
    Toolbar mToolbar;
    SnoozedViolationListFragment snoozedViolationListFragment;

    /**
     * The violation from the most recent un-snooze click. onErrorResponse may remove it, so it must
     * be set before the request goes out. Only one is tracked, and a later click replaces it.
     */
    ViolationDataModel unSnoozingViolation;
    LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snoozed_violation);


        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Set the navigation drawer icon to the arrow to indicate that the user can back by clicking on it.
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Get DatabaseHelper instance
        dbHelper = DatabaseHelper.getInstance(this);
        // LocalBroadcastManager used to register the violation receiver in onResume()
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Get LogEntries AndroidLogger object
        androidLogger = AndroidLogger.getLogger(getApplicationContext(), getResources().getString(R.string.logentries_token), false);

        // Set up the {@link SnoozedViolationListFragment}.
        snoozedViolationListFragment = (SnoozedViolationListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.snoozed_violation_list);

        // getListView() needs the fragment's view to exist already, so this call must come after
        // the fragment is found.
        snoozedViolationListFragment.setActivateOnItemClick(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.snooze_violation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_violations_list) {
            Intent i = new Intent(this, ViolationListActivity.class);
            // CLEAR_TOP makes an existing ViolationListActivity in the task come forward and
            // finishes the activities above it, instead of stacking a new copy.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

        // The super result is returned even when the item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered in onResume and unregistered in onPause, so broadcasts only reach this
        // activity while it is in the foreground. The two calls must stay paired.
        localBroadcastManager.registerReceiver(violationBroadcastReceiver, new IntentFilter("com.tortavo.officer.SENTRY_MESSAGE"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        localBroadcastManager.unregisterReceiver(violationBroadcastReceiver);
    }

    @Override
    public void onUnSnoozeClicked(ViolationDataModel violationDataModel, int position) {
        Log.d(LOG_TAG, "(onUnSnoozeClicked) Before. currentSelectedPosition=" + position);
        Log.d(LOG_TAG, "(onUnSnoozeClicked) Before. position=" + position);

        unSnoozingViolation = violationDataModel;

        // requestType is set before sendNewEventRequest because that method passes the field to
        // SentryCommunication.
        requestType = UN_SNOOZE;
        Log.d(LOG_TAG, "In onUnSnoozeClicked()");

        String eventParam = "un_snooze";

        JSONObject params = new JSONObject();
        try {
            params.put("event", eventParam);
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "JSON EXCEPTION IN ViolationListActivity");
            ex.printStackTrace();
        }
        // Make request to the API
        sendNewEventRequest(violationDataModel, params);
    }

    /****************************************************************************************
     *
     *  This method sends a NEW EVENT REQUEST to the server
     *  depending on the eventParam.
     *
     */
    public void sendNewEventRequest(ViolationDataModel violationDetail, JSONObject eventParam) {
        // Execute newEventRequest asynchronously.
        sentryCommunication = new SentryCommunication(this);
        // The request runs asynchronously. The dialog shown next is hidden by onSuccessResponse or
        // onErrorResponse.
        sentryCommunication.sendNewEventRequest(requestType, violationDetail.getViolationId(), eventParam);

        showProgressDialog("Loading. Please wait!!!");
    }

    @Override
    public void onSuccessResponse(JSONObject jsonObject, int requestType) {
        // The dialog is hidden before parsing, so a JSONException below cannot leave it on screen.
        hideProgressDialog();
        if (requestType == UN_SNOOZE) {
            try {
                JSONObject violationJSON = jsonObject.getJSONObject("violation");
                ViolationDataModel snoozedViolation = new ViolationDataModel(violationJSON);

                // Deletes by the id in the server response, not by unSnoozingViolation. The
                // refresh then reloads from the database and highlights row 0.
                dbHelper.deleteSnoozedViolation(snoozedViolation.getViolationId());
                snoozedViolationListFragment.refreshFragment(0, true);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError, int requestType) {
        // When the server answered with an error, the violation is removed from the list anyway.
        Toast.makeText(this, "Invalid violation", Toast.LENGTH_SHORT).show();

        // Drops the violation from both the on-screen list and the database, using the violation
        // saved in onUnSnoozeClicked. Without an answer (timeout, no network) it stays snoozed.
        if (volleyError.networkResponse != null) {
            snoozedViolationListFragment.deleteViolation(unSnoozingViolation);
            // delete local database by violationID
            dbHelper.deleteSnoozedViolation(unSnoozingViolation.getViolationId());
        }

        hideProgressDialog();
    }

    private void showProgressDialog(String message) {
        // Each call creates a new dialog, and loadinDialog keeps only the latest one.
        loadinDialog = new ProgressDialog(this);
        loadinDialog.setMessage(message);
        loadinDialog.show();
    }

    private void hideProgressDialog() {
        // loadinDialog is null if a response arrives before any dialog was shown.
        if (loadinDialog != null) {
            loadinDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, ViolationListActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        // The list activity is started first, then super.onBackPressed() finishes this one.
        super.onBackPressed();
    }
    /**
     *  Broadcast Receiver
     *  Handles SENTRY_MESSAGE broadcasts carrying either a new violation
     *  or a message to show.
     */
    private BroadcastReceiver violationBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "onReceive()");
            try {
                // If an intent carries both extras, new_violation is handled and message is
                // ignored.
                if (intent.getAction() != null && intent.getAction().equals("com.tortavo.officer.SENTRY_MESSAGE") && intent.hasExtra("new_violation")) {
                    Bundle bundle = intent.getExtras();
                    ViolationDataModel newViolation = (ViolationDataModel) bundle.getSerializable("new_violation");

                    Log.d(LOG_TAG, "onReceive() has new_violation");

                    // Remove the violation from the local snoozed violations
                    if(dbHelper.checkIfSnoozedViolationIsPresent(newViolation.getViolationId()))
                        dbHelper.deleteSnoozedViolation(newViolation.getViolationId());

                    // Update SnoozedViolationListFragment
                    snoozedViolationListFragment.refreshFragment(0, true);

                }
                else if (intent.getAction() != null && intent.getAction().equals("com.tortavo.officer.SENTRY_MESSAGE") && intent.hasExtra("message")) {
                    Bundle bundle = intent.getExtras();
                    String message = bundle.getString("message");

                    Log.d(LOG_TAG, "onReceive() has new message");

                    // Show the message
                    showMessageDialog(message);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                // Log to Logentries cloud
                androidLogger.error(e.getLocalizedMessage());
            }
        }
    };

    // New Dialog Alert
    private void showMessageDialog(String message) {
        new AlertDialog.Builder(this)
                .setMessage("\n" + message  + "\n")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(R.drawable.icon_info)
                .show();
    }
}
