/*
 * Signs an officer in and preloads parking data before moving on to the violation list screen.
 * onCreate clears the last session's tables and refills the credential fields from preferences.
 * The sign-in button calls sendLoginRequest, and every reply comes back through onSuccessResponse
 * or onErrorResponse. parseResponse uses the shared requestType field to pick the step: the login
 * reply is saved to preferences, then meter groups are fetched, then meters for each group, then
 * virtual devices, after which all meters are stored and launchNextActivity runs. requestCount
 * counts the per-group meter requests still unanswered, so virtual devices are requested only
 * after the last one.
 */
package com.tortavo.mobileOfficer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.logentries.android.AndroidLogger;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.MeterGroupModel;
import com.tortavo.mobileOfficer.app_data.MeterModel;
import com.tortavo.mobileOfficer.common.SentryCommunication;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives SentryCommunication callbacks for every request it starts and moves from one request to
 * the next from inside parseResponse.
 */
public class LaunchActivity extends Activity implements SentryCommunication.SentryCallbacks
{
    //Defining all the request types for communication
    public static final int LOGIN=0;
    /**
     * These codes are passed to SentryCommunication and stored in requestType, and parseResponse
     * switches on requestType rather than on the responseType handed back to the callbacks.
     */
    private static final int METER_GROUP=5;
    private static final int METERS=10;
    private static final int VIRTUAL_DEVICES=11;
    private static final int ALL_METERS=15;


    String LOG_TAG = "Launch Activity";

    EditText edtUserName, edtPassword;
    Button btnSignIn;
    Switch switchRememberMe;
    ProgressBar progressBar;

    /**
     * saveToPreferences and launchNextActivity test these as case-sensitive substrings of the
     * notification report name, together with the lower-case literal "nj".
     */
    String PALISADES_PARK = "NJ";
    String CEDARHURST="CHNY";
    String HARTFORD="HART";
    /**
     * rememberMe is replaced in onCreate by the stored REMEMBER_ME flag, and autoLogin is written
     * as AUTO_LOGIN on each successful login.
     */
    boolean rememberMe = true;
    boolean autoLogin  = false;
    /**
     * Both are filled by saveToPreferences from the municipality whose id equals the user's
     * municipality_id, and homeSubDomain is sent with the meters and virtual devices requests.
     */
    String homeSubDomain;
    String notificationReportName;
    /**
     * Set just before each request is sent, so it names the kind of reply parseResponse should
     * expect next.
     */
    int requestType;

    Context context;

    private String strUsername;
    private String strPassword = "";

    /**
     * Both lists grow across several responses: meterModelArrayList collects meters from every
     * METERS reply plus the virtual devices, and all of it is written to the table in one call.
     */
    ArrayList<MeterGroupModel> meterGroupArrayList = new ArrayList<>();
    ArrayList<MeterModel> meterModelArrayList = new ArrayList<>();

    /**
     * Incremented once for each meters request sent and decremented for each meters reply, so it
     * reaching zero marks the last reply.
     */
    int requestCount=0;
    /**
     * Parking-area ids from the login reply, used to mark the matching meter groups as selected.
     */
    ArrayList<Integer> enforcedAreas = new ArrayList<>();

    /**
     * A new instance is created for each request, and this field holds only the most recent one.
     */
    SentryCommunication sentryCommunication;
    private DatabaseHelper dbHelper;
    AndroidLogger androidLogger;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // If the package lookup fails, the version label is left unset and start-up continues.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            ((TextView)findViewById(R.id.txtAppVersion)).setText(String.format("Version Code: %s\nVersion Name: %s\nEnvironment: %s\nGoogle Project ID: %s",pInfo.versionCode,pInfo.versionName,getString(R.string.ENVIRONMENT), "YOUR_GOOGLE_PROJECT_ID"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        context=getApplicationContext();

        // The helper comes from getInstance, so this activity works on the same database helper
        // that getInstance hands to other callers.
        dbHelper    = DatabaseHelper.getInstance(this);

        //To Clear all the data which might have been created in the last session.
        dbHelper.deleteAllDataInTables();

        Log.d(LOG_TAG,"Google Project ID = YOUR_GOOGLE_PROJECT_ID");
        androidLogger= AndroidLogger.getLogger(context,getResources().getString(R.string.logentries_token),false);

        progressBar     = (ProgressBar) findViewById(R.id.progressBar);

        //Sign In Button
        btnSignIn = (Button) findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The username is lower-cased before sending, so the USER_EMAIL_ID saved later is
                // lower-case; the password is sent exactly as typed.
                sendLoginRequest(edtUserName.getText().toString().toLowerCase(), edtPassword.getText().toString());
            }
        });

        //If "Remember Me" - Enabled => Username and Password EditFields are filled and same is highlighted.
        switchRememberMe = (Switch)findViewById(R.id.switchRememberMe);
        edtUserName=(EditText) findViewById(R.id.edtUsername);
        edtPassword=(EditText) findViewById(R.id.edtPassword);
        // The same preferences file name is used throughout this activity. REMEMBER_ME defaults to
        // true, so on a first launch the switch is checked and both fields get the empty default.
        SharedPreferences prefs = getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
        rememberMe = prefs.getBoolean("REMEMBER_ME",true);
        if (rememberMe)
        {
            edtUserName.setText(prefs.getString("USER_EMAIL_ID",""));
            edtPassword.setText(prefs.getString("USER_PASSWORD",""));
            Log.d(LOG_TAG, "Officer ID = "+prefs.getString("OFFICER_ID",""));
            switchRememberMe.setChecked(true);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    //Login Request : Called on clicking of SIGN IN button available on UI
    public void sendLoginRequest(String username,String password)
    {
        // Only exactly empty fields are rejected, so a value made of spaces such as "  " still
        // passes and is sent.
        if(!username.equals("") && !password.equals(""))
        {
            // Disables the sign-in button until hideProgress runs on an error or when the next
            // screen opens.
            showProgress();
            strUsername = username;
            strPassword = password;
            requestType = LOGIN;
            // Resetting the counter makes a new login start its meter bookkeeping from zero.
            requestCount = 0;
            PackageInfo packageInfo = null;
            try
            {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                sentryCommunication=new SentryCommunication(this);
                // The app's versionName is sent with the credentials, and LOGIN is the request
                // type expected back.
                sentryCommunication.sendLoginRequest(username,password,packageInfo.versionName,LOGIN);

            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            Toast.makeText(this,"All fields are mandatory!", Toast.LENGTH_LONG).show();
        }

    }

    //Handling of all types of responses(all requestType commands).
    public void parseResponse(JSONObject jsonResponse)
    {

        try
        {
            Log.d(LOG_TAG, "Response === "+jsonResponse.toString());
            // Success is judged only by the absence of an "error" key in the body, not by any
            // status code.
            if(!jsonResponse.has("error"))          // Success Case
            {
                switch (requestType)
                {
					//LOGIN – It results the authorization token for further communication.
                    case LOGIN:
                        androidLogger.info("Login:Success :: UserEmail:"+strUsername);
                        // A false result means saveToPreferences has already shown a dialog and
                        // hidden the progress, so the request chain stops here.
                        boolean shouldContinue = saveToPreferences(jsonResponse);
                        if(shouldContinue)
                        {
                            getMeterGroups();
                        }
                        break;

                    case METER_GROUP:
                        Log.d(LOG_TAG, "Meter groups Response === "+jsonResponse.toString(4));
                        // If "meter_groups" is missing, get throws JSONException and the outer
                        // catch shows the generic error dialog.
                        JSONArray jsonArray=(JSONArray)jsonResponse.get("meter_groups");

                        for (int i=0;i<jsonArray.length();i++)
                        {

                            JSONObject jsonData = jsonArray.getJSONObject(i);
                            MeterGroupModel meterGroups = new MeterGroupModel(jsonData, LaunchActivity.this);
                            boolean isSelected =false;
                            // Linear search of the login's area ids; for example, with
                            // enforcedAreas [3, 7], group 7 is marked "true" and group 5 "false".
                            // The flag is stored as a string.
                            for (int j=0;j<enforcedAreas.size();j++)
                            {
                                if(enforcedAreas.get(j).intValue()==meterGroups.getGroupId() )
                                {
                                    meterGroups.setIsMeterGroupSelected("true");
                                    isSelected = true;
                                    break;
                                }
                            }

                            if(!isSelected)
                            {
                                meterGroups.setIsMeterGroupSelected("false");
                            }

                            meterGroupArrayList.add(meterGroups);

                        }
                        // Groups are written to the table only when at least one was received.
                        if (meterGroupArrayList.size()>0)
                        {
                            dbHelper.addMeterGroupDataModelToTable(meterGroupArrayList);
                        }
                        // getMeters raises requestCount once per group. With no groups the count
                        // stays 0, so virtual devices are requested at once; with 3 groups the
                        // third METERS reply brings it back to 0 and triggers them.
                        getMeters();
                        if (requestCount==0)
                        {
                            getAllVirtualDevices();
                        }
                        break;


                    case METERS:
                        // The decrement comes before parsing, so the count takes this reply into
                        // account even when its contents fail to parse.
                        requestCount--;
                        String strMeter ="Meter Response";
                        Log.d(strMeter, jsonResponse.toString());
                        JSONArray metersJsonArray = null;
                        // This inner catch handles a bad meters reply and shows the dialog itself,
                        // so the outer catch is not reached for it.
                        try
                        {
                            metersJsonArray=(JSONArray)jsonResponse.get("meters");
                            for (int i=0;i<metersJsonArray.length();i++)
                            {
                                JSONObject jsonObject = metersJsonArray.getJSONObject(i);
                                MeterModel meters = new MeterModel(jsonObject);
                                meterModelArrayList.add(meters);
                            }

                            if (requestCount==0)
                            {
                                getAllVirtualDevices();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            androidLogger.error("MobileCrash:"+e.getMessage());
                            hideProgress();
                            showErrorDialog("Oops, Some unknown error occurred. Please try again.");
                        }
                        break;

                    // The all-meters reply is only logged; nothing is stored or requested
                    // afterwards.
                    case ALL_METERS:
                        Log.d(LOG_TAG, "Meters Response === "+jsonResponse.toString(4));
                        break;

                    // Virtual devices are parsed into the same MeterModel type and appended to the
                    // meters already collected. The combined list is then written in one call and
                    // the next screen opens, and any JSONException here goes to the outer catch.
                    case VIRTUAL_DEVICES:
                        JSONArray virtualDevicesJsonArray = null;

                            virtualDevicesJsonArray=(JSONArray)jsonResponse.get("virtual_devices");
                            for (int i=0;i<virtualDevicesJsonArray.length();i++)
                            {
                                JSONObject jsonObject = virtualDevicesJsonArray.getJSONObject(i);
                                MeterModel meters = new MeterModel(jsonObject);
                                meterModelArrayList.add(meters);
                            }
                            dbHelper.addMeterToTable(meterModelArrayList);
                            launchNextActivity();

                        break;

                }
            }

            else //Error Case
            {
                // A server-supplied error_message always takes precedence. Otherwise the code is
                // compared with equals against strings, so only a string error_code such as "401"
                // matches, and any other value keeps the default text.
                JSONObject object=jsonResponse.getJSONObject("error");
                String errorText = "Could not connect to server. Please try again later.";
                if(object.has("error_message"))
                {
                    errorText =(String) object.get("error_message");
                }
                else
                {
                    // If neither error_message nor error_code is present, get throws JSONException
                    // and the outer catch shows the generic message instead.
                    if (object.get("error_code").equals("401"))
                    {
                        errorText = "Invalid Credentials";
                    }
                    else if (object.get("error_code").equals("403"))
                    {
                        errorText = "Server error. Please try again later";
                    }
                    else if (object.get("error_code").equals("502"))
                    {
                        errorText = "Server error. Please try again later";
                    }

                }
                hideProgress();
                showErrorDialog(errorText);
            }

        } catch (JSONException e) {
            // Any JSONException from parsing either branch ends here, with the progress hidden and
            // the generic message shown.
            e.printStackTrace();
            androidLogger.error("MobileCrash:"+e.getMessage());
            hideProgress();
            showErrorDialog("Oops, Some unknown error occurred. Please try again.");
        }
    }

    private void showErrorDialog(String message)
    {
        // The Retry listener is empty, so the button only dismisses the dialog, and the user signs
        // in again with the re-enabled button below.
        new AlertDialog.Builder(LaunchActivity.this)
                .setMessage(
                        "\n" +
                                message +
                                "\n")
                .setPositiveButton("Retry", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                })
                .setIcon(R.drawable.icon_info)
                .show();


        btnSignIn.setEnabled(true);
        // Every error shown in a dialog is also sent to the remote logger together with the
        // username entered.
        androidLogger.error("ErrorResponse :: Username:"+strUsername+" :: Reason:"+message);
    }

    private void launchNextActivity()
    {
        hideProgress();
        Intent intent = new Intent(this, ViolationListActivity.class);
        // The first matching substring wins, so a name containing both "NJ" and "HART" maps to
        // palisades; matching is case-sensitive apart from the extra "nj" test.
        if (notificationReportName.contains(PALISADES_PARK) || notificationReportName.contains("nj"))
        {
            intent.putExtra("NotificationReportName","palisades");
        }
        else if (notificationReportName.contains(CEDARHURST))
        {
            intent.putExtra("NotificationReportName","cedarhurst");
        }
        else if (notificationReportName.contains(HARTFORD))
        {
            intent.putExtra("NotificationReportName","hartford");
        }
        else
        {
            intent.putExtra("NotificationReportName","");
        }

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        // Finishing removes the login screen from the back stack, so pressing back on the next
        // screen does not return to it.
        finish();
    }


    //Shared Preference file creation(Its helpful to store user information,which can be accessed anywhere in app).
    public boolean saveToPreferences(JSONObject jsonObject)
    {
        // Changes go into one editor and are saved only by the commit further down.
        SharedPreferences prefs = getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        try
        {
            // Without a "token" key nothing is written and control falls through to the
            // report-name check, which fails while notificationReportName is still null.
            if(jsonObject.has("token"))
            {
                // A missing "user" object or a non-integer area id throws JSONException, which
                // leads to the catch at the end.
                JSONObject userObject=jsonObject.getJSONObject("user");

                if (userObject.has("enforcing_parking_areas"))
                {
                    JSONArray array = userObject.getJSONArray("enforcing_parking_areas");
                    for(int index=0;index< array.length();index++)
                    {
                        enforcedAreas.add(array.getInt(index));
                    }
                }

                // The loop stops at the first allowed role, and that role alone sets IS_PEO. For
                // example, roles [csr, parking_enforcement_officer] stop at csr and store false.
                // If there is no "roles" key, the check is skipped and IS_PEO is not written.
                if (userObject.has("roles"))
                {
                    boolean allow=false;
                    JSONArray rolesJSONArray = userObject.getJSONArray("roles");
                    int i = 0;
                    while ( i < rolesJSONArray.length())
                    {
                        JSONObject roleJSONObject = rolesJSONArray.getJSONObject(i);
                        String role = roleJSONObject.getString("name");
                        if (role.equalsIgnoreCase("parking_enforcement_officer") || role.equalsIgnoreCase("admin") || role.equalsIgnoreCase("csr") || role.equalsIgnoreCase("session_voider"))
                        {
                            allow = true;
                            if (role.equalsIgnoreCase("parking_enforcement_officer"))
                            {
                                editor.putBoolean("IS_PEO",true);
                            }
                            else
                            {
                                editor.putBoolean("IS_PEO",false);
                            }
                            break;
                        }
                        i++;
                    }
                    if (!allow)
                    {
                        // Returning here skips the commit, so nothing from this login is saved.
                        showErrorDialog("You are not authorized to log into this application!");
                        hideProgress();
                        return false;
                    }
                }

                editor.putInt("USER_ID",userObject.getInt("id"));
                editor.putString("OFFICER_ID",userObject.getString("badge_number"));
                int municipality_id = userObject.getInt("municipality_id");
                // The stored values are read before they are overwritten below. A different
                // username (case ignored) or password clears OFFICER_SIGN_CAPTURED, and that
                // includes the case where the password was previously stored as empty.
                if (!prefs.getString("USER_EMAIL_ID","").equalsIgnoreCase(strUsername) || !prefs.getString("USER_PASSWORD","").equals(strPassword))
                {
                    editor.putBoolean("OFFICER_SIGN_CAPTURED",false);
                }

                editor.putString("USER_EMAIL_ID",strUsername);
                // The username is always saved, but the password is kept only when the remember-me
                // switch is checked.
                editor.putString("USER_PASSWORD",switchRememberMe.isChecked() ? strPassword : "");
                editor.putString("AUTH_TOKEN",jsonObject.getString("token"));
                Log.d(LOG_TAG, "Remember me checked==================="+String.valueOf(switchRememberMe.isChecked()));
                editor.putBoolean("REMEMBER_ME",switchRememberMe.isChecked());
                editor.putBoolean("AUTO_LOGIN",autoLogin);
                // The loop does not break, so if the id appears more than once the last match
                // wins. If none matches, homeSubDomain and notificationReportName keep their
                // earlier values.
                if (jsonObject.has("municipalities"))
                {
                    JSONArray municipalityJsonArray = jsonObject.getJSONArray("municipalities");
                    for(int i=0;i<municipalityJsonArray.length();i++)
                    {
                        JSONObject tempJson=municipalityJsonArray.getJSONObject(i);
                        if(tempJson.getInt("id")==municipality_id)
                        {
                            Log.d(LOG_TAG, "Home Municipality = "+tempJson.getString("name"));
                            editor.putString("OFFICER_SUBDOMAIN",tempJson.getString("subdomain"));
                            editor.putString("OFFICER_MUNICIPALITY",tempJson.getString("name"));
                            homeSubDomain = tempJson.getString("subdomain");
                            notificationReportName = tempJson.getString("notification_report_name");
                            if (tempJson.has("latitude"))
                            {
                                editor.putString("MUNICIPALITY_LATITUDE", tempJson.getString("latitude"));
                            }
                            if (tempJson.has("longitude"))
                            {
                                editor.putString("MUNICIPALITY_LONGITUDE", tempJson.getString("longitude"));
                            }
                        }
                    }
                }
                // commit writes synchronously and runs before the report-name check, so
                // preferences stay saved even when that check then rejects the login.
                editor.commit();
            }

            // The check is case-sensitive: for example, "HART_REPORT" is accepted, while "hart" is
            // rejected because it contains none of the substrings.
            if (notificationReportName != null && (notificationReportName.contains(PALISADES_PARK) || notificationReportName.contains(CEDARHURST) || notificationReportName.contains(HARTFORD) || notificationReportName.contains("nj")))
            {
                return true;
            }
            else
            {
                showErrorDialog("Notification report name is Mandatory!");
                hideProgress();
                return false;
            }


        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "token key not found");
            androidLogger.error("MobileCrash:"+e.getMessage());
            showErrorDialog("Oops, Some unknown error occurred. Please try again.");
            hideProgress();
            return false;
        }
    }


    //Builds the all-meters URL and sets the request type; no request is sent
    private void getAllMeters()
    {
        SharedPreferences prefs = getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
        String URL=String.format("https://%s.parking.example/api/v1/meters.json", prefs.getString("OFFICER_SUBDOMAIN", ""));
        requestType=ALL_METERS;
    }


    //This method will run for getting the meter groups from the server
    private void getMeterGroups()
    {
        // requestType is set before sending, so the reply is parsed as meter groups.
        requestType=METER_GROUP;
        sentryCommunication=new SentryCommunication(this);
        sentryCommunication.sendMeterGroupsRequest(requestType);

    }


    //This method will run for getting the meters from the server
    private void getMeters()
    {
        // One request is sent per group, each through a new SentryCommunication and each tagged
        // METERS, and requestCount rises by one after each send.
        for (MeterGroupModel meterGroupModel:meterGroupArrayList)
        {
            requestType=METERS;
            sentryCommunication=new SentryCommunication(this);
            sentryCommunication.sendMetersRequest(requestType,homeSubDomain,meterGroupModel.getGroupId());
            requestCount++;
        }

    }


    //This method will run for getting the virtual devices from the server
    private void getAllVirtualDevices()
    {

            // homeSubDomain must already have been set by saveToPreferences; otherwise a null
            // subdomain is sent.
            requestType=VIRTUAL_DEVICES;
            sentryCommunication=new SentryCommunication(this);
            sentryCommunication.sendVirtualDevicesRequest(requestType,homeSubDomain);


    }

    /**
     * Paired with hideProgress: the button stays disabled while requests are running.
     */
    void showProgress()
    {
        progressBar.setVisibility(View.VISIBLE);
        btnSignIn.setEnabled(false);
    }

    void hideProgress()
    {
        btnSignIn.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSuccessResponse(JSONObject reponse, int responseType)
    {
        try {
            // The responseType argument is not used; parseResponse dispatches on the requestType
            // field. If the indented toString throws, the exception is only logged and the
            // response is not parsed.
            Log.d(LOG_TAG, "Success Response in Sentry Callback ===== "+reponse.toString(4));
            parseResponse(reponse);
        } catch (JSONException e) {
            e.printStackTrace();
            androidLogger.error("MobileCrash:" + e.getMessage());
        }
    }

    @Override
    public void onErrorResponse(VolleyError error, int responseType)
    {
        // The raw error is logged with the username before being turned into a message for the
        // user.
        androidLogger.error("ErrorResponse :: Username:"+strUsername+" :: Reason:"+error);

        // This default message is kept for ParseError and for any error type not tested below.
        String message = "Oops, Some unknown error occurred. Please try again.";
        // In Volley, NoConnectionError is a subclass of NetworkError, so it has to be tested here,
        // before the NetworkError branch, to get the network timeout text.
        if (error instanceof TimeoutError || error instanceof NoConnectionError)
        {

            message = getString(R.string.error_network_timeout);
        }
        else if (error instanceof AuthFailureError)
        {

            Log.d(LOG_TAG,"Error Response == "+error.toString());
            message = "Invalid Credentials. Please check your user email and password and try again";
        }
        else if (error instanceof ServerError) {
            // The whole response body, decoded as a String, becomes the message shown in the
            // dialog.
            error = new VolleyError(new String(error.networkResponse.data));
            message = error.getMessage();
            Log.d(LOG_TAG, "Error Response == "+error.toString());
        }
        else if (error instanceof NetworkError) {
            Log.d(LOG_TAG, "Error Response == "+error.toString());
            // A network failure may come without any server response
            if (error.networkResponse != null)
            {
                // When the failure carries a body, its text replaces the default message.
                error = new VolleyError(new String(error.networkResponse.data));
                message = error.getMessage();
            }
        }
        else if (error instanceof ParseError) {
            Log.d(LOG_TAG, "Error Response == "+error.toString());
        }

        // Every failure path ends by re-enabling sign-in and showing the dialog.
        hideProgress();
        showErrorDialog(message);

    }
}
