/*
 * Updates the local violation table from server data by two paths. onHandleIntent subscribes to a
 * Pubnub channel named after the stored user email. Each message goes through
 * saveViolationAndSendNotification, which stores, deletes or only confirms a violation, or shows a
 * text alert, and then posts a notification and a local broadcast of the same intent.
 * onHandleIntent also starts a two-minute loop that sends every stored violation id to the server;
 * the reply comes back in onSuccessResponse as request type 8 and is saved by
 * saveFetchedViolationsAndSendNotification. Confirmations go out as request type 7, posted to the
 * same handler, which unSubscribeFromPubnub clears.
 */
package com.tortavo.mobileOfficer.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.VolleyError;
import com.logentries.android.AndroidLogger;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.activity.LaunchActivity;
import com.tortavo.mobileOfficer.activity.ViolationListActivity;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;
import com.tortavo.mobileOfficer.common.MyLocationLocator;
import com.tortavo.mobileOfficer.common.SentryCommunication;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SentryCommunication reports each reply through onSuccessResponse or onErrorResponse, passing
 * back the request type given when the request was sent: 7 for confirmations and 8 for fetches.
 */
public class NewViolationIntentService extends IntentService implements SentryCommunication.SentryCallbacks {

    /**
     * Bound clients receive this binder and use it to reach this instance, for example to call
     * unSubscribeFromPubnub.
     */
    private final IBinder mBinder = new LocalBinder();
    public static final String TAG = "NewViolationIntentService";
    AndroidLogger androidLogger;
    /**
     * Created while the service is constructed, so it is tied to the constructing thread's looper.
     * Every confirmation and polling runnable runs on that thread, and
     * removeCallbacksAndMessages(null) in unSubscribeFromPubnub drops all of them at once.
     */
    Handler handler = new Handler();
    /**
     * Compared case-insensitively through isOneOf; a violation push whose state matches any of
     * these deletes the stored row.
     */
    String statesToDelete[] = {"generating_ticket" ,"claimed","voided","missed"};

    public static final int NOTIFICATION_ID = 516;

    /**
     * Assigned in onHandleIntent. unSubscribeFromPubnub dereferences it, so that method may only
     * be called after a client has been created here.
     */
    Pubnub pubnub;

    public NewViolationIntentService() {
        // The name passed to super becomes the name of the IntentService worker thread.
        super(NewViolationIntentService.class.getName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent() Intent service started.");
        // A new logger is obtained on each intent; the subscribe callbacks and handler runnables
        // use whichever logger was set last.
        androidLogger  = AndroidLogger.getLogger(this,getResources().getString(R.string.logentries_token),false);

        try {
            // Only PubnubException is caught. If it is thrown, neither the subscription nor the
            // polling loop starts, but the wake lock below is still released.
            pubnub = new Pubnub("YOUR_PUBNUB_PUBLISH_KEY", "YOUR_PUBNUB_SUBSCRIBE_KEY");
        /*
         * Subscribing to a channel
         */
            SharedPreferences sharedPreferences = this.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
            // The channel is the stored user email, or the empty string when no email has been
            // saved.
            pubnub.subscribe(sharedPreferences.getString("USER_EMAIL_ID",""), new Callback() {

                        @Override
                        public void connectCallback(String channel, Object message) {
                            Log.d(TAG, "SUBSCRIBE : CONNECT on channel:" + channel + " : "
                                            + message.getClass() + " : " + message.toString()
                            );
                            // Connect and disconnect events also go to the remote log; reconnect
                            // and error events are only written to logcat.
                            androidLogger.info(TAG+" SUBSCRIBE : CONNECT on channel:"+channel+" : " + message.getClass() + " : " + message.toString());
                        }

                        @Override
                        public void disconnectCallback(String channel, Object message) {
                            Log.d(TAG, "SUBSCRIBE : DISCONNECT on channel:" + channel + " : "
                                            + message.getClass() + " : " + message.toString()
                            );

                            androidLogger.info(TAG+" SUBSCRIBE : DISCONNECT on channel:"+channel+" : " + message.getClass() + " : " + message.toString());

                        }

                        @Override
                        public void reconnectCallback(String channel, Object message) {
                            Log.d(TAG, "SUBSCRIBE : RECONNECT on channel:" + channel + " : "
                                            + message.getClass() + " : " + message.toString()
                            );
                        }

                        @Override
                        public void successCallback(String channel, Object message) {
                            Log.d(TAG,
                                    "SUBSCRIBE : SUCCESS MESSAGE on channel " + channel + " : "
                                            + message.getClass() + " : " + message.toString()
                            );

                            androidLogger.info("MESSAGE RECEIVED on channel:"+channel+" : " + message.getClass() + " : " + message.toString());

                            try {
                                // Any exception from handling one message is logged here,
                                // including a message that is not a JSONObject or lacks a required
                                // field, so later messages are still delivered.
                                saveViolationAndSendNotification(message);
                            }  catch (Exception e) {
                                androidLogger.info("MobileCrash :: "+e.getMessage());

                            e.printStackTrace();
                        }
                    }


                        @Override
                        public void errorCallback(String channel, PubnubError error) {
                            Log.d(TAG,
                                    "SUBSCRIBE : ERROR on channel " + channel + " : "
                                            + error.toString()
                            );
                        }
                    }
            );
            // Each call of onHandleIntent posts its own self-repeating poll to the handler.
            fetchViolationsInTheBackground();
        } catch (PubnubException e) {
            Log.d(TAG, e.toString());
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        NewViolationBroadcastReceiver.completeWakefulIntent(intent);

    }

    /**
     * Dispatches on push_type. For "violation", the state decides the branch. A new,
     * admin-approved id that is not yet stored is added, notified, broadcast and confirmed. A new
     * id that is already stored is only confirmed. A state listed in statesToDelete removes the
     * row. For "message", only a notification and a broadcast are sent. Field read errors
     * propagate to the subscribe callback.
     */
    private void saveViolationAndSendNotification(Object sentryMessageObject) throws Exception
    {
        Log.d(TAG,"saveViolationAndSendNotification()");
        String push_type;

        // The cast throws ClassCastException for any other message type, and the caller's catch
        // logs it.
        JSONObject sentryMessageJSONObject = (JSONObject) sentryMessageObject;

        // A missing push_type leaves the empty string, which matches neither branch below, so
        // nothing is stored or shown.
        push_type = "";
        if(sentryMessageJSONObject.has("push_type"))
            push_type = sentryMessageJSONObject.getString("push_type");
        String userEmail;

        SharedPreferences sharedPreferences = getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
        // The fallback text only ever appears in log lines.
        userEmail = sharedPreferences.getString("USER_EMAIL_ID","User email Id not Found");

        //Preparing the intent that needs to be sent.
        Intent notificationIntent;
        // With a non-empty AUTH_TOKEN the intent targets ViolationListActivity with the
        // SENTRY_MESSAGE action; otherwise it targets LaunchActivity with no action. The same
        // intent is later used both for the notification and for the local broadcast.
        if(!sharedPreferences.getString("AUTH_TOKEN","").equals("")){
            notificationIntent = new Intent(getApplicationContext(), ViolationListActivity.class);
            notificationIntent.setAction("com.tortavo.officer.SENTRY_MESSAGE");
        }else{
            notificationIntent = new Intent(getApplicationContext(), LaunchActivity.class);
        }
        // SINGLE_TOP reuses an instance already on top of the task instead of starting a second
        // one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);

        // Worked case: state "New", admin_approved false and an id that is not stored passes none
        // of the three conditions below, so the push is ignored.
        if(push_type.equalsIgnoreCase("violation")){

            ViolationDataModel violationDataModel = new ViolationDataModel(sentryMessageJSONObject);
            // getString and getBoolean throw JSONException when state or admin_approved is absent,
            // which abandons the whole message before any database change.
            String violationState = sentryMessageJSONObject.getString("state");
            Boolean isAdminApproved = sentryMessageJSONObject.getBoolean("admin_approved");
            Log.d(TAG, "violationState ========================="+"                    ============= "+violationState);
            String violationId =  sentryMessageJSONObject.getString("id");
            Log.d("IntentService === ", violationId +" - " + sentryMessageJSONObject.getString("meter_address"));

            //If the violation is "new" and is already not present in the database, save it.
            if(violationState.equalsIgnoreCase("new") && !(databaseHelper.checkIfViolationIsPresent(violationId)) && isAdminApproved)
            {
                // Any snoozed copy of the same id is removed before the fresh row is added.
                if(databaseHelper.checkIfSnoozedViolationIsPresent(violationId))
                    databaseHelper.deleteSnoozedViolation(violationId); // Delete the snoozed violation from the table.

                androidLogger.info("PushNotification:NewViolation :: ID:"+violationId+" :: User:"+userEmail+" :: LicenseState:"+violationDataModel.getLicensePlateStateCode());
                notificationIntent.putExtra("new_violation", violationDataModel);
                Log.d(TAG, "Preparing to send notification...: " + sentryMessageJSONObject);

                // Only a positive return value counts as stored; the notification, broadcast and
                // confirmation all depend on it.
                if (databaseHelper.addViolationToTable(violationDataModel) > 0) {
                    //Send a notification to the current Android system via our notification manager.
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // The violation id is the request code, so each violation gets its own pending intent.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, Integer.parseInt(violationDataModel.getViolationId()), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The content intent's request code comes from Integer.parseInt of the id, so
                    // the id must parse as an int or the exception reaches the subscribe callback
                    // after the row is already stored.
                    Notification notification = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.icon_88)
                            .setContentTitle("New Violation(s) received")
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(violationDataModel.toString()))
                            .setContentText(violationDataModel.toString())
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .build();
                    // Every notification from this service uses id 0, so each one replaces the
                    // previous one in the shade.
                    mNotificationManager.notify(0, notification);
                    Log.d(TAG, "Notification sent successfully.. Sending broadcast now..");
                    // Listeners receive the same intent, carrying the new_violation extra.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);//ATTN:Broadcasting.

                    // Sent only after the row is stored, so the server is never told about a
                    // violation that failed to save.
                    sendViolationConfirmation(violationId);

                } else {
                    androidLogger.info("DatabaseOperationFailed:NewViolation :: ID:"+violationId+" :: User:"+userEmail);
                    Log.d(TAG, "Adding violation " + violationDataModel.getViolationId() + " to  the database failed.");
                }
            }
            //If the violation is "new" and is already present in the database, just confirm it again.
            else if(violationState.equalsIgnoreCase("new") && (databaseHelper.checkIfViolationIsPresent(violationDataModel.getViolationId())))
            {
                // A repeated "new" push for a stored id only repeats the confirmation; nothing in
                // the database changes.
                sendViolationConfirmation(violationId);
                Log.d(TAG, "Violation already present. Sending confirmation");
                androidLogger.info("ViolationAlreadyExist Just sending confirmation :: ID:"+violationId+" :: User:"+userEmail);
            }
            //If the violation is in one of the closed states, delete it from the database.
            else if(isOneOf(violationState,statesToDelete))
            {
                // Reached for any deletion state whether or not the push was admin-approved; for
                // example "Voided" matches "voided".
                androidLogger.info("PushNotification:DeleteViolation :: ID:"+violationId+" :: User:"+userEmail);
                Log.d(TAG, "Violation " + violationDataModel.getViolationId() + " has been "+violationState+". So deleting it.");
                notificationIntent.putExtra("delete_violation", violationDataModel);

                // The broadcast goes out only when a row was actually deleted, so deleting an
                // unknown id stays silent.
                if (databaseHelper.deleteViolation(violationId) > 0) {
                    Log.d(TAG, "Violation " + violationDataModel.getViolationId() + " has been deleted. SEnding broadcast..");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);//ATTN:Broadcasting.
                }
            }

        }else if(push_type.equalsIgnoreCase("message")){

            // message_text is required and throws JSONException when absent.
            String message = sentryMessageJSONObject.getString("message_text");
            androidLogger.info("PushNotification:New Message ::"+message);
            notificationIntent.putExtra("message",message);
            Log.d(TAG, "Preparing to send notification...: " + message);

            //Send a notification to the current Android system via our notification manager.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Request code 0 is also used by the fetch path. With FLAG_UPDATE_CURRENT, a matching
            // pending intent takes this intent's extras.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle("New alert received")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("New message received"))
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .build();
            mNotificationManager.notify(0, notification);
            Log.d(TAG, "Notification sent successfully.. Sending broadcast now..");
            LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);//ATTN:Broadcasting.
        }

    }

    /**
     * Builds
     * {"mobile_confirmation":{"violations":[id],"location":{"latitude","longitude"},"registration_id":email}}
     * and sends it as request type 7. The work is posted to the handler, so it runs on the
     * handler's thread after this method has returned.
     */
    private void sendViolationConfirmation(String violationId)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // A new locator is created for each confirmation, and the coordinates are read
                // from it right away.
                MyLocationLocator locationLocator = new MyLocationLocator(NewViolationIntentService.this);
                JSONObject mobileConfirmationObject = new JSONObject();
                JSONObject jsonParam = new JSONObject();
                JSONObject locationObject = new JSONObject();
                JSONArray violationArray = new JSONArray();

                violationArray.put(violationId);
                try {
                    mobileConfirmationObject.put("violations",violationArray);
                    locationObject.put("latitude", locationLocator.getCurrentLatitude());
                    locationObject.put("longitude", locationLocator.getCurrentLongitude());
                    mobileConfirmationObject.put("location", locationObject);
                    // registration_id is the stored user email, or the empty string if none has
                    // been saved.
                    mobileConfirmationObject.put("registration_id", getApplication().getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE).getString("USER_EMAIL_ID", ""));
                    jsonParam.put("mobile_confirmation",mobileConfirmationObject);
                    Log.d(TAG,"Violation Object ====> "+jsonParam.toString());
                    androidLogger.info("MobileConfirmationRequest:"+jsonParam.toString()+" :: User:"+getSharedPreferences("MPS_MOBILE_PREFERENCES",Context.MODE_PRIVATE).getString("USER_EMAIL_ID","Not Found"));
                } catch (JSONException e) {
                    // If a put fails, the request below is still sent, carrying only the fields
                    // added before the failure.
                    e.printStackTrace();
                    androidLogger.error("MobileCrash:"+e.getMessage());
                }
                //Send the confirmation request to Sentry server
                new SentryCommunication(NewViolationIntentService.this).sendMobileConfirmation(
                        7,
                        jsonParam);

            }
        };
        // Posting means the confirmation can be dropped if unSubscribeFromPubnub clears the
        // handler first.
        handler.post(runnable);
    }

    /**
     * Schedules a runnable that sends all stored violation ids to the server every 120000 ms, that
     * is two minutes. The reply is handled in onSuccessResponse case 8.
     */
    private void fetchViolationsInTheBackground()
    {
        Runnable runnableViolationFetchTimer  = new Runnable() {
            @Override
            public void run() {

                /* Declaring, initializing all the Objects, Strings that are needed in the upcoming lines of code.*/
                JSONObject violationObject = new JSONObject();
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(NewViolationIntentService.this);
                // With an empty table the request carries "violations":[].
                ArrayList<String> violationsArrayList = databaseHelper.getAllViolationIds();
                JSONArray violationsArray = new JSONArray(violationsArrayList);

                try {
                    violationObject.put("violations",violationsArray);
                    Log.d(TAG,"violationObject == "+violationObject.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                androidLogger.info("FetchViolationsRequest :: User:"+getSharedPreferences("MPS_MOBILE_PREFERENCES",Context.MODE_PRIVATE).getString("USER_EMAIL_ID","Not Found")+" :: Params:"+violationObject.toString());
                // Request type 8 routes the reply to saveFetchedViolationsAndSendNotification.
                new SentryCommunication(NewViolationIntentService.this).sendFetchViolationRequest(8, violationObject);

                // The runnable posts itself again, so polling goes on until the handler's
                // callbacks are removed.
                handler.postDelayed(this, 120000L);// Poll again after two minutes
            }
        };

        handler.postDelayed(runnableViolationFetchTimer,120000L); // First poll after two minutes


    }

    /**
     * Expects a reply with a "violations" array. Each element is stored, and only the elements
     * that are stored produce a notification and a broadcast. A JSONException on element ii stops
     * the loop, and elements before it stay stored.
     */
    private void saveFetchedViolationsAndSendNotification(JSONObject fetchJsonObject)
    {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);

        try {
            JSONArray violationsArray = fetchJsonObject.getJSONArray("violations");
            Log.d(TAG,"saveFetchedViolationsAndSendNotification()");
            for(int ii=0; ii<violationsArray.length();ii++)
            {

                JSONObject fetchViolationJson = violationsArray.getJSONObject(ii);

                // A fresh intent for each element, so extras from one violation do not carry over
                // to the next.
                Intent fetchNotificationIntent = new Intent(getApplicationContext(), ViolationListActivity.class);

                ViolationDataModel violationAlertDataModel = new ViolationDataModel(fetchViolationJson);
                if (databaseHelper.addViolationToTable(violationAlertDataModel) > 0) { // Notify only when the violation was stored.
                    fetchNotificationIntent.putExtra("fetched_violation", violationAlertDataModel);

                    fetchNotificationIntent.setAction("com.tortavo.officer.SENTRY_MESSAGE");
                    //Send a notification to the current Android system via our notification manager.
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Request code 0 and the same component and action for every element:
                    // FLAG_UPDATE_CURRENT leaves the pending intent holding the extras of the last
                    // stored violation.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, fetchNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.app_icon)
                            .setContentTitle("New Violation fetched")
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(violationAlertDataModel.toString()))
                            .setContentText(violationAlertDataModel.toString())
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .build();
                    // Id 0 again, so after a batch the shade shows only the last stored violation.
                    mNotificationManager.notify(0, notification);
                    Log.d(TAG, "Notification sent successfully.. Sending broadcast now..");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(fetchNotificationIntent);//ATTN:Broadcasting.
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            androidLogger.error("MobileCrash:"+e.getMessage());
        }

    }

    /**
     * Leaves the user's channel and every other channel, clears all pending polls and
     * confirmations from the handler, and stops the service. Requires pubnub to be set by a prior
     * onHandleIntent.
     */
    public   void unSubscribeFromPubnub()
    {
        Log.d(TAG, "unSubscribeFromPubnub()");
        SharedPreferences sharedPreferences = this.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);

        pubnub.unsubscribe(sharedPreferences.getString("USER_EMAIL_ID",""));
        pubnub.unsubscribeAll(); // Unsubscribes from all channels.
        handler.removeCallbacksAndMessages(null); // Ends the two-minute pull_missing polling.
        stopSelf();
    }

    /**
     * Returned from onBind; getService gives clients in the same process direct access to this
     * service.
     */
    public class LocalBinder extends Binder {
        public NewViolationIntentService getService() {
            // Return this instance so clients can call public methods
            return NewViolationIntentService.this;
        }
    }

    @Override
    public void onSuccessResponse(JSONObject jsonObject, int requestType) {

        Log.d(TAG,"Response = "+jsonObject.toString());
        // Request types other than 7 and 8 are only logged.
        switch(requestType)
        {
            case 7: // mobile confirmation
                Log.d(TAG, "Mobile Confirmation Response ==== " + jsonObject.toString());
                androidLogger.info("MobileConfirmationResponse:"+jsonObject.toString()+" :: User:"+getSharedPreferences("MPS_MOBILE_PREFERENCES",Context.MODE_PRIVATE).getString("USER_EMAIL_ID","Not Found"));
                Log.d(TAG, jsonObject.toString());
                break;
            case 8: // fetch violations
                Log.d(TAG, "Mobile Fetch Response ==== " + jsonObject.toString());
                androidLogger.info("PollingMobileFetchResponse:"+jsonObject.toString()+" :: User:"+getSharedPreferences("MPS_MOBILE_PREFERENCES",Context.MODE_PRIVATE).getString("USER_EMAIL_ID","Not Found"));
                Log.d(TAG, jsonObject.toString());
                // Parse the response and add it to the database.
                saveFetchedViolationsAndSendNotification(jsonObject);

                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError, int requestType) {
        // Only errors that carry a response body are logged; timeouts and failures with no
        // response body pass without a trace.
        if(volleyError.networkResponse!=null && volleyError.networkResponse.data!=null) {
            // The body bytes are decoded with the platform default charset and wrapped in a
            // VolleyError, and its message is read back as the error text.
            VolleyError error = new VolleyError(new String(volleyError.networkResponse.data));
            String errorCode = error.getMessage();
            switch (requestType) {
                case 7: // mobile confirmation
                    androidLogger.error("Violation:Confirmation:Failure :: Reason :" + errorCode + " :: User:" + getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE).getString("USER_EMAIL_ID", "Not Found"));
                    break;

                case 8: // fetch violations
                    androidLogger.error("Violation:Fetch:Failure :: Reason :" + errorCode + " :: User:" + getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE).getString("USER_EMAIL_ID", "Not Found"));
                    break;

            }
        }
    }
        /**
         * Case-insensitive membership test; with no params it returns false. Example: "Claimed"
         * against statesToDelete returns true.
         */
        boolean isOneOf(String stringToCheck, String... params)
        {
            for(String string : params)
                if(string.equalsIgnoreCase(stringToCheck))
                    return true;
            return false;
        }
}
