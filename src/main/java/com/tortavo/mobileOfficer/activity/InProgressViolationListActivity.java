/*
 * Lists the locally stored violations whose state is not "new", opens a detail screen when one is
 * tapped, and lets the officer clear one or all of them. Clearing posts a "miss" event, or a
 * "reset" event when the violation was issued within the last hour, through SentryCommunication. A
 * successful response deletes the violation the server names from the database and refreshes the
 * list fragment. While the screen is resumed, a local broadcast receiver refreshes the list for
 * each incoming violation, dropping any snoozed copy of it first, and shows pushed text messages
 * in a dialog.
 */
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

import com.android.volley.VolleyError;
import com.logentries.android.AndroidLogger;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;
import com.tortavo.mobileOfficer.common.Conversions;
import com.tortavo.mobileOfficer.common.SentryCommunication;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity representing a list of In - Progress Violations. The activity
 * presents a list of items, which when touched, lead to a
 * {@link SinglePaneViolationDetailsActivity} representing
 * item details.
 * <p/>
 */

public class InProgressViolationListActivity extends AppCompatActivity implements
		InProgressViolationListFragment.Callbacks, SentryCommunication.SentryCallbacks {

	/**
	 * Taken from the inflated layout in onCreate, not created here; every list refresh goes
	 * through it.
	 */
	InProgressViolationListFragment inProgressViolationListFragment;
	/**
	 * Replaced by a fresh instance on each request, so only the latest one is held.
	 */
	SentryCommunication sentryCommunication;
	String LOG_TAG = InProgressViolationListActivity.class.getSimpleName();
	/**
	 * Read from the launching intent's "NotificationReportName" extra and forwarded to the detail
	 * screen under a different key, "mNotificationReportName".
	 */
	String mNotificationReportName;
	private DatabaseHelper dbHelper;
	LocalBroadcastManager localBroadcastManager;
	private Toolbar mToolbar;
	String contactingServer = "Sending ticket details to server. Please wait...";
	/**
	 * Created lazily by showProgressDialog and reused for every later request.
	 */
	ProgressDialog loadingDialog;
	AndroidLogger androidLogger;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_progress_violation);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		dbHelper = DatabaseHelper.getInstance(this);

		// Broadcast manager used to register the receiver in onResume
		localBroadcastManager =  LocalBroadcastManager.getInstance(this);

		// Remote logger used by the catch blocks below to report exceptions; its token comes from
		// string resources.
		androidLogger = AndroidLogger.getLogger(getApplicationContext(), getResources().getString(R.string.logentries_token), false);

		inProgressViolationListFragment = ((InProgressViolationListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.in_progress_violation_list));

		inProgressViolationListFragment.setActivateOnItemClick(true);
		// The activity must be started with extras, because getExtras() is dereferenced directly;
		// a missing report name simply leaves the field null.
		mNotificationReportName = getIntent().getExtras().getString("NotificationReportName");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.in_progress_violation, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();

		if (id == R.id.action_violations_list) {
			Intent i = new Intent(InProgressViolationListActivity.this, ViolationListActivity.class);
			// If a ViolationListActivity is already in the back stack, the activities above it,
			// this one included, are finished instead of a new copy being stacked.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}else if(id == R.id.action_clear_all) {
			// Sends one event request per in-progress violation; rows disappear only as each
			// success response arrives.
			deleteAllInProgressViolations();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only while the screen is resumed and is removed again in
		// onPause, so broadcasts arriving in the background are not seen here.
		localBroadcastManager.registerReceiver(violationBroadcastReceiver, new IntentFilter("com.tortavo.officer.SENTRY_MESSAGE"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		localBroadcastManager.unregisterReceiver(violationBroadcastReceiver);
	}

	// Receives new violations and messages
	private BroadcastReceiver violationBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(LOG_TAG, "onReceive()");
			try {
				if (intent.getAction() != null && intent.getAction().equals("com.tortavo.officer.SENTRY_MESSAGE")) {
					// A broadcast is handled as either a new violation or a message, never both;
					// "new_violation" wins when both extras are present.
					if (intent.hasExtra("new_violation")) {
						ViolationDataModel newViolation = (ViolationDataModel) intent.getExtras().getSerializable("new_violation");

						Log.d(LOG_TAG, "onReceive() has new_violation");
						// A violation that arrives again is taken out of the snoozed table so it
						// no longer counts as snoozed.
						if (dbHelper.checkIfSnoozedViolationIsPresent(newViolation.getViolationId())) {
							dbHelper.deleteSnoozedViolation(newViolation.getViolationId());
						}
						inProgressViolationListFragment.refreshFragment(0, true);
					}else if(intent.hasExtra("message")){
						String message = intent.getExtras().getString("message");
						Log.d(LOG_TAG, "onReceive() has new message");
						showMessageDialog(message);
					}
				}
			}catch (Exception e){
				// Any failure, such as a missing extra or a bad cast, is logged rather than
				// allowed to escape onReceive.
				e.printStackTrace();
				androidLogger.error(e.getLocalizedMessage());
			}
		}
	};

	private void showMessageDialog(String message) {
		// The message is padded with blank lines above and below in the dialog.
		new AlertDialog.Builder(this).setMessage("\n" + message + "\n")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setIcon(R.drawable.icon_info).show();
	}

	@Override
	public void onViolationClicked(ViolationDataModel violationDataModel, int position) {
		Log.d(LOG_TAG, "Selected Violation ==== " + violationDataModel.toString());
		// start activity
		Intent detailIntent = new Intent(InProgressViolationListActivity.this, SinglePaneViolationDetailsActivity.class);
		// pass in the extras from the incoming violation intent
		detailIntent.putExtra("mNotificationReportName", mNotificationReportName);
		detailIntent.putExtra("violationDetail", violationDataModel);
		startActivity(detailIntent);
	}

	/**
	 * This method is called when a particular Violation that is in progress,
	 * clear button is pressed.
	 */
	@Override
	public void onClearViolationClicked(ViolationDataModel violationDataModel) {
		// Send a miss or reset event for the matching in-progress violation.
		ArrayList<ViolationDataModel> inProgressViolationsArrayList = getAllInProgressViolations();
		// An empty in-progress list sends nothing.
		if( inProgressViolationsArrayList.size() > 0 ){
			for(ViolationDataModel violationData : inProgressViolationsArrayList){
				// IDs are matched case-insensitively, and the loop breaks on the first match, so
				// at most one event is sent per click.
				if( violationData.getViolationId().equalsIgnoreCase(violationDataModel.getViolationId() ) ){
					// Example: issued 90 minutes ago gives 5400 s, which is over 3600, so "miss"
					// is sent; issued 20 minutes ago gives 1200 s, so "reset" is sent.
					if(!checkIfRecent(violationDataModel)) {
						buildNewEventParam("miss", "Cleared by PEO", violationDataModel);
					}else {
						buildNewEventParam("reset", "Reset by PEO", violationDataModel);
					}
					break;
				}
			}
		}
	}

	private void deleteAllInProgressViolations(){
		final ArrayList<ViolationDataModel> inProgressViolationsArrayList = getAllInProgressViolations();
		for(ViolationDataModel violationData : inProgressViolationsArrayList){
			if(!checkIfRecent(violationData)) {
				buildNewEventParam("miss", "Cleared by PEO", violationData);
			}else {
				buildNewEventParam("reset", "Reset by PEO", violationData);
			}
		}
		// Only the local copy is emptied; the database rows stay until their success responses
		// delete them.
		inProgressViolationsArrayList.clear();
	}

	private ArrayList<ViolationDataModel> getAllInProgressViolations(){
		ArrayList<ViolationDataModel> inProgressViolationsArrayList = new ArrayList<ViolationDataModel>();
		ArrayList<ViolationDataModel> allViolations = dbHelper.getAllViolations();
		for(ViolationDataModel violationData : allViolations){
			// Stored violations must have a non-null state; the comparison ignores case, so "NEW"
			// is excluded too.
			if(!violationData.getViolationState().equalsIgnoreCase("new")){
				inProgressViolationsArrayList.add(violationData);
			}
		}
		return inProgressViolationsArrayList;
	}

	/**
	 * This method checks if the violation was issued within the last hour.
	 *
	 * @param violation
	 * @return boolean value true/false
	 */
	private boolean checkIfRecent(ViolationDataModel violation) {
		// Exactly 3600 s still counts as recent, and an issue time in the future gives a negative
		// difference, which also counts as recent.
		boolean isRecent = false;

		String violationTimeStamp = violation.getIssuedAt();
		// Seconds since the issue time; at most 3600 counts as recent.
		long timeDiffInSeconds = (System.currentTimeMillis() - Conversions.convertTimeStringToMilliseconds(violationTimeStamp)) / 1000;
		//Check if diff > 1 hr
		if(timeDiffInSeconds > 3600)
			isRecent = false;
		else
			isRecent = true;
		return isRecent;
	}

	private void buildNewEventParam(String eventName, String notes, final ViolationDataModel violationDetail) {

		// The request body is {"event": eventName, "notes": notes}; if building it fails, the
		// request is still sent with whatever was put.
		JSONObject params = new JSONObject();
		try {
			params.put("event", eventName);
			params.put("notes", notes);
		} catch (JSONException ex) {
			Log.e("ViolationDetailFragment", "JSON EXCEPTION IN LOGIN");
			ex.printStackTrace();
			androidLogger.error("MobileCrash:" + ex.getMessage());
		}
		// 11: new event request type
		sendNewEventRequest(violationDetail, params, 11);
	}

	public void sendNewEventRequest(ViolationDataModel violationDetail, JSONObject eventParam, int requestType) {
		// Sends the new event request to the server; the response is
		// delivered to this activity's callbacks.
		showProgressDialog(contactingServer);
		// This activity is passed as the callback target, so the response arrives in
		// onSuccessResponse or onErrorResponse with the same requestType.
		sentryCommunication = new SentryCommunication(this);
		sentryCommunication.sendNewEventRequest(requestType, violationDetail.getViolationId(), eventParam);
	}

	@Override
	public void onSuccessResponse(JSONObject response, int requestType) {
		hideProgressDialog();
		Log.d(LOG_TAG, "New Event Response ==== " + response.toString());
		try {
			// The server's response must contain violation.id; the row deleted is the one the
			// server names, not the local model passed in.
			int violationId = response.getJSONObject("violation").getInt("id");
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
			// The numeric id is turned into a string to match the stored violation IDs.
			dbHelper.deleteViolation(String.valueOf(violationId));
			inProgressViolationListFragment.refreshFragment(0, true);
		} catch (JSONException e) {
			e.printStackTrace();
			androidLogger.error("MobileCrash:"+e.getMessage());
		}
	}

	@Override
	public void onErrorResponse(VolleyError error, int requestType) {
		// On error the dialog is only dismissed; the violation stays in the database and in the
		// list.
		hideProgressDialog();
	}


	private void showProgressDialog(String message) {
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(this,
					ProgressDialog.THEME_HOLO_LIGHT);
		}
		loadingDialog.setMessage(message);
		// Overlapping requests, as from "clear all", reuse the dialog that is already showing
		// instead of showing it again.
		if (!loadingDialog.isShowing())
			loadingDialog.show();

	}

	private void hideProgressDialog() {
		// Relies on showProgressDialog having run first; every response follows a request that
		// created the dialog.
		loadingDialog.dismiss();
	}
}
