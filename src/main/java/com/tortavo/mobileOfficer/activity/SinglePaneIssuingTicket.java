/*
 * Shows an editable form for one violation passed in by intent, lets the officer correct plate and
 * vehicle fields by hand or by scanning a PDF417 barcode, and then requests a ticket. onCreate
 * fills the spinners from resource arrays and from the violation, spinner listeners cache the
 * chosen codes and ids, and the create button copies the form into the violation before
 * onGenerateTicketClicked sends a generate_ticket event and a mobile confirmation through
 * SentryCommunication. The response handlers, for request type 1, store any returned violation
 * state and open N5PrintTicketActivity. A local broadcast receiver, registered only between
 * onResume and onPause, shows server messages or closes the screen when this violation is deleted.
 */
package com.tortavo.mobileOfficer.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.logentries.android.AndroidLogger;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.barcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.barcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;
import com.tortavo.mobileOfficer.common.MyLocationLocator;
import com.tortavo.mobileOfficer.common.SentryCommunication;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SentryCallbacks so the SentryCommunication objects built with this activity as
 * argument can report back through onSuccessResponse and onErrorResponse, each tagged with the
 * request type that was sent.
 */
public class SinglePaneIssuingTicket extends AppCompatActivity implements SentryCommunication.SentryCallbacks {
    private String LOG_TAG = "SinglePaneIssuingTicket";
    /**
     * Same text as the extra key that onCreate reads with a literal, so senders that use this
     * constant reach the same extra.
     */
    public static final String VIOLATION_DETAIL = "violationDetail";
    public static final String POSITION = "position";
    /**
     * The model being edited; the create button writes the form into it and launchTicketActivity
     * hands it on, so its contents at that moment are what the print screen receives.
     */
    ViolationDataModel violationDetail;
    Spinner spinnerExpirationMonth, spinnerExpirationYear, spinnerLicensePlateStateCode,
            spinnerVehicleMakeCode, spinnerBodyType, spinnerVehicleMakeYear, spinnerRegType;
    TextView txtSpinnerViolationReason;
    /**
     * Filled from getSelectedItemId of the registration-type and body-type spinners; with an
     * ArrayAdapter that id equals the selected position.
     */
    int v_reg_type_id = 0;
    int v_body_type_id = 0;
    /**
     * Cached by the spinner listeners and left empty until a listener has run at least once.
     */
    String vehicleMakeCode = "";
    String licenseStateCode = "", licenseStateId = "";
    /**
     * Filled in onCreate from resource arrays. State codes and state ids are read at the same
     * spinner position, and violation reason keys and values at the same index, so each pair of
     * arrays must keep the same order and length.
     */
    List<String> vehicleMakeCodeList = new ArrayList<String>(),
                stateIdList = new ArrayList<>(),
                stateCodeList = new ArrayList<>(),
                violationReasonKeyList = new ArrayList<>(),
                violationReasonValueList = new ArrayList<>();
    DatabaseHelper dbHelper;
    EditText edtLicensePlateNo;
    int position;
    LocalBroadcastManager localBroadcastManager;
    Button btnCreateTicket;
    Button btnScanBarcode;
    ProgressDialog loadinDialog;
    SharedPreferences prefs;
    SentryCommunication sentryCommunication;
    Toolbar mToolbar;
    public AndroidLogger androidLogger;
    /**
     * Handles local broadcasts while the activity is in the foreground; it needs violationDetail
     * and androidLogger, both set in onCreate before onResume registers it.
     */
    private BroadcastReceiver violationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ViolationBroadcastReceiver", "onReceive()");
            try {
                // A broadcast with the SENTRY_MESSAGE action and a message extra only shows that
                // text in a dialog.
                if(intent.getAction()!=null && intent.getAction().equals("com.tortavo.officer.SENTRY_MESSAGE") && intent.hasExtra("message")) {
                    String message = intent.getExtras().getString("message");
                    Log.d("ViolationBroadcastReceiver", "onReceive() has new message");
                    showMessageDialog(message);
                }else if(intent.hasExtra("delete_violation")){
                    ViolationDataModel item = (ViolationDataModel) intent.getExtras().getSerializable("delete_violation");
                    if(item.getViolationId().equalsIgnoreCase(violationDetail.getViolationId()))
                        finish();
                }
            }catch(Exception e){
                e.printStackTrace();
                androidLogger.error(e.getLocalizedMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issuing_ticket_details_singlepane);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The receiver and sendViolationConfirmation both log through this logger, so it has to
        // exist before either of them can run.
        androidLogger = AndroidLogger.getLogger(getApplicationContext(),
                getResources().getString(R.string.logentries_token), false);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // getExtras must not be null here; a missing violationDetail extra only leads to the else
        // branch at the end, which finishes the activity.
        violationDetail = (ViolationDataModel) getIntent().getExtras().getSerializable("violationDetail");
        position = getIntent().getIntExtra("position", 0);
        dbHelper = DatabaseHelper.getInstance(SinglePaneIssuingTicket.this);
        prefs = getSharedPreferences("MPS_MOBILE_PREFERENCES", MODE_PRIVATE);
        if (violationDetail != null) {
            btnCreateTicket = (Button) findViewById(R.id.btnCreateTicket);
            String[] stateCodesArray = getResources().getStringArray(R.array.state_codes_key);
            stateCodeList = Arrays.asList(stateCodesArray);
            String[] stateIdsArray = getResources().getStringArray(R.array.state_codes_id);
            stateIdList = Arrays.asList(stateIdsArray);
            String[] violationReasonKeysArray = getResources().getStringArray(R.array.violation_reasons_all_key);
            violationReasonKeyList = Arrays.asList(violationReasonKeysArray);
            edtLicensePlateNo = (EditText) findViewById(R.id.edtLicensePlateNo);
            edtLicensePlateNo.setText(violationDetail.getLicensePlateNumber());
            String[] violationReasonValuesArray = getResources().getStringArray(R.array.violation_reasons_all_values);
            violationReasonValueList = Arrays.asList(violationReasonValuesArray);
            spinnerLicensePlateStateCode = (Spinner) findViewById(R.id.spinnerLicensePlateStateCode);
            // Keeps the cached state code and state id in step with the spinner, using the
            // selected position as the index into both resource lists.
            spinnerLicensePlateStateCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    licenseStateCode = stateCodeList.get(position);
                    licenseStateId = stateIdList.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spinnerExpirationYear = (Spinner) findViewById(R.id.spinnerExpirationYear);
            spinnerExpirationMonth = (Spinner) findViewById(R.id.spinnerExpirationMonth);
            spinnerVehicleMakeYear = (Spinner) findViewById(R.id.spinnerVehicleMakeYear);
            spinnerVehicleMakeYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            String[] vehicleMakeCode_keyArray = getResources().getStringArray(R.array.vehicle_make_code_key);
            vehicleMakeCodeList = Arrays.asList(vehicleMakeCode_keyArray);
            spinnerVehicleMakeCode = (Spinner) findViewById(R.id.spinnerVehicleMakeCode);
            spinnerVehicleMakeCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    vehicleMakeCode = vehicleMakeCodeList.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spinnerRegType = (Spinner) findViewById(R.id.spinnerRegType);
            spinnerRegType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // getSelectedItemId reads the same selection as the position argument, so the
                    // id follows each pick.
                    v_reg_type_id = (int) spinnerRegType.getSelectedItemId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spinnerBodyType = (Spinner) findViewById(R.id.spinnerBodyType);
            spinnerBodyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    v_body_type_id = (int) spinnerBodyType.getSelectedItemId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            txtSpinnerViolationReason = (TextView) findViewById(R.id.spinnerViolationReason);
            // The first offense code picks the reason: when it is not among the keys, the model's
            // first code is swapped for 250-50-B and that key's index is used instead.
            txtSpinnerViolationReason.setText(violationDetail.getViolationReasonsArrayList().get(0));
            int vioReasonIndex = violationReasonKeyList.indexOf(violationDetail.getParkingOffenseCodeArrayList().get(0));
            if(vioReasonIndex == -1){
                vioReasonIndex = violationReasonKeyList.indexOf("250-50-B");
                violationDetail.removeParkingOffenseCode(violationDetail.getParkingOffenseCodeArrayList().get(0));
                violationDetail.addParkingOffenseCode("250-50-B");
            }
            // Replaces the text taken from the model's reason list with the value stored at the
            // key's index in the paired values array.
            txtSpinnerViolationReason.setText(violationReasonValueList.get(vioReasonIndex));
            btnCreateTicket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the plate text, the state spinner's item text and the reason text are
                    // required; the other spinners are copied as they stand.
                    if (!edtLicensePlateNo.getText().toString().equals("") &&
                            !spinnerLicensePlateStateCode.getSelectedItem().toString().equals("") &&
                            !txtSpinnerViolationReason.getText().toString().equals("") &&
                            !spinnerLicensePlateStateCode.getSelectedItem().toString().equals("")) {
                        violationDetail.setLicensePlateExpirationYear(spinnerExpirationYear.getSelectedItem().toString());
                        violationDetail.setLicensePlateExpirationMonth(spinnerExpirationMonth.getSelectedItem().toString());
                        violationDetail.setLicensePlateNumber(edtLicensePlateNo.getText().toString());
                        violationDetail.setLicensePlateStateCode(licenseStateCode);
                        violationDetail.setLicensePlateStateId(licenseStateId);
                        violationDetail.setVehicleMakeYear(spinnerVehicleMakeYear.getSelectedItem().toString());
                        violationDetail.setVehicleMakeCode(vehicleMakeCode);
                        violationDetail.setVehicleRegistrationType(spinnerRegType.getSelectedItem().toString());
                        violationDetail.setVehicleRegistrationTypeId(v_reg_type_id);
                        violationDetail.setVehicleBodyType(spinnerBodyType.getSelectedItem().toString());
                        violationDetail.setVehicleBodyTypeId(v_body_type_id);
                        // Disabled so repeated taps do not send a second request; this screen
                        // finishes once a type 1 response arrives, and the button is not
                        // re-enabled here.
                        btnCreateTicket.setEnabled(false);
                        onGenerateTicketClicked();
                    } else {
                        Log.d(LOG_TAG, "Not all fields are filled");
                        Toast.makeText(SinglePaneIssuingTicket.this, "All fields marked with (*) are mandatory!", Toast.LENGTH_LONG).show();
                    }

                }
            });
            btnScanBarcode = (Button) findViewById(R.id.btnScanBarcode);
            btnScanBarcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The scanner gets an array holding one PDF417 recognizer and is told to show
                    // no dialog after scanning; 1337 is the request code onActivityResult checks.
                    Intent intent = new Intent(SinglePaneIssuingTicket.this, BarcodeScannerActivity.class);
                    RecognizerSettings[] sett = setupSettingsArray();
                    intent.putExtra("EXTRAS_RECOGNIZER_SETTINGS_ARRAY", sett);
                    intent.putExtra("EXTRAS_SHOW_DIALOG_AFTER_SCAN", false);
                    startActivityForResult(intent, 1337);
                }
            });
            // Preselection runs after the listeners are attached, so the cached codes and ids
            // follow these starting values as well as the officer's later picks; state and make
            // code are looked up in the resource lists, the rest by adapter text.
            spinnerLicensePlateStateCode.setSelection(stateCodeList.indexOf(violationDetail.getLicensePlateStateCode()));
            spinnerExpirationYear.setSelection(((ArrayAdapter<String>) spinnerExpirationYear.getAdapter()).getPosition(violationDetail.getLicensePlateExpirationYear()));
            spinnerExpirationMonth.setSelection(((ArrayAdapter<String>) spinnerExpirationMonth.getAdapter()).getPosition(violationDetail.getLicensePlateExpirationMonth()));
            spinnerRegType.setSelection(((ArrayAdapter<String>) spinnerRegType.getAdapter()).getPosition(violationDetail.getVehicleRegistrationType()));
            spinnerBodyType.setSelection(((ArrayAdapter<String>) spinnerBodyType.getAdapter()).getPosition(violationDetail.getVehicleBodyType()));
            spinnerVehicleMakeCode.setSelection(vehicleMakeCodeList.indexOf(violationDetail.getVehicleMakeCode()));
            spinnerVehicleMakeYear.setSelection(((ArrayAdapter<String>) spinnerVehicleMakeYear.getAdapter()).getPosition(violationDetail.getVehicleMakeYear()));
        }
        else{
            finish();
        }
    }

    /**
     * Sets requestType to 1 before sending, since sendNewEventRequest forwards that field and both
     * response handlers treat type 1 as the ticket request. The plate state goes out as the state
     * id rather than the code. A JSONException is logged and the event is still sent with whatever
     * keys were put before it.
     */
    private void onGenerateTicketClicked() {
        Log.d(LOG_TAG, "In onGenerateTicketClicked()");
        requestType = 1;
        JSONObject eventParam = new JSONObject();
        String event = "generate_ticket";
        try{
            eventParam.put("event", event);
            eventParam.put("plate_number", violationDetail.getLicensePlateNumber());
            eventParam.put("plate_state_code", violationDetail.getLicensePlateStateId());
            eventParam.put("violation_number", violationDetail.getViolationNumber());
        }catch(JSONException ex){
            Log.e(LOG_TAG, "JSON EXCEPTION IN LOGIN");
            ex.printStackTrace();
        }
        sendNewEventRequest(violationDetail, eventParam);
    }

    /**
     * Builds the single-entry recognizer array for the scanner; onActivityResult keeps only
     * Pdf417ScanResult entries, which matches this setting.
     */
    private RecognizerSettings[] setupSettingsArray() {
        Pdf417RecognizerSettings sett = new Pdf417RecognizerSettings();
        sett.setUncertainScanning(false);
        sett.setNullQuietZoneAllowed(true);

        return new RecognizerSettings[] { sett };
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1337) {
            if(resultCode == RESULT_OK && data != null) {
                Parcelable[] resultArray =
                        data.getParcelableArrayExtra("EXTRAS_RECOGNITION_RESULT_LIST");
                BaseRecognitionResult[] baseRecognitionResults = new BaseRecognitionResult[
                        resultArray.length];
                // System.arraycopy checks each element's runtime type, so every parcel must be a
                // BaseRecognitionResult or the copy throws ArrayStoreException.
                System.arraycopy(resultArray, 0, baseRecognitionResults, 0, resultArray.length);

                Log.d("onScanningDone", "onScanningDone");
                for(BaseRecognitionResult baseResult : baseRecognitionResults) {
                    if(baseResult instanceof Pdf417ScanResult) {
                        Pdf417ScanResult result = (Pdf417ScanResult) baseResult;
                        String barcodeData = result.getStringData();
                        Log.d(LOG_TAG, "Barcode data length = "+barcodeData.length()+" Barcode data = "+barcodeData);
                        // Data shorter than 232 characters or not starting with @ is rejected with
                        // a toast and the loop moves on to the next result.
                        if(barcodeData.length()<232 || !barcodeData.startsWith("@")){
                            Toast invalidtoast = Toast.makeText(this,"The barcode you are trying to scan is invalid.",Toast.LENGTH_LONG);
                            invalidtoast.setGravity(Gravity.CENTER,0,0);
                            View view = invalidtoast.getView();
                            // Null where the system draws text toasts itself (Robolectric; targets of Android 11+).
                            if (view != null) view.setBackgroundColor(getResources().getColor(R.color.color_mps_red));
                            invalidtoast.show();
                            continue;
                        }
                        // Whitespace is stripped first so a tag, its value and the next tag form
                        // one run the patterns can match even when the raw data has line breaks
                        // between them.
                        barcodeData = barcodeData.replaceAll("\\s","");
                        Log.d(LOG_TAG, "Barcode Data ==== "+barcodeData);

                        // Each field lies between a start tag and an end tag in the barcode data
                        String tagBegin = "VAK";
                        String tagEnd = "VAL";
                        // Pattern.quote makes the tags literal and the lazy group stops at the
                        // first end tag after the start tag, so VAKABCVAL yields ABC. Each loop
                        // keeps the last match, and no match leaves the field as an empty string.
                        Pattern p = Pattern.compile(Pattern.quote(tagBegin) + "(.*?)" + Pattern.quote(tagEnd));
                        Matcher m = p.matcher(barcodeData);
                        String makeCode_VAK = "";
                        String makeYear_ZVA = "";
                        String bodyType_ZVC = "";
                        String regType_RAL = "";
                        String year_RAG = "";
                        String month_RAG = "";
                        while(m.find()) {
                            makeCode_VAK = (m.group(1));
                            System.out.println("Found Make Code == " + makeCode_VAK);
                        }
                        tagBegin = "ZVA";
                        tagEnd = "ZVB";
                        p = Pattern.compile(Pattern.quote(tagBegin) + "(.*?)" + Pattern.quote(tagEnd));
                        m = p.matcher(barcodeData);
                        while(m.find()) {
                            makeYear_ZVA = (m.group(1));
                            System.out.println("Found Make Year == " + makeYear_ZVA);
                        }
                        tagBegin = "ZVC";
                        tagEnd = "ZVD";
                        p = Pattern.compile(Pattern.quote(tagBegin) + "(.*?)" + Pattern.quote(tagEnd));
                        m = p.matcher(barcodeData);
                        while(m.find()) {
                            bodyType_ZVC = (m.group(1));
                            System.out.println("Found Body Type == " + bodyType_ZVC);
                        }
                        // A body type containing SD becomes SEDAN; any other text is kept as read
                        // and is then looked up by text in the body-type adapter.
                        if(bodyType_ZVC.contains("SD")){
                            bodyType_ZVC = "SEDAN";
                        }
                        tagBegin ="RAL";
                        tagEnd = "RAM";
                        p = Pattern.compile(Pattern.quote(tagBegin) + "(.*?)" + Pattern.quote(tagEnd));
                        m = p.matcher(barcodeData);
                        while(m.find()) {
                            regType_RAL = (m.group(1));
                            System.out.println("Found Reg Type == " + regType_RAL);
                        }
                        // Every registration type that does not contain PAS, including an empty
                        // one when the tag was not found, becomes OTHER.
                        if(regType_RAL.contains("PAS")){
                            regType_RAL = "PASSENGER";
                        }else{
                            regType_RAL = "OTHER";
                        }
                        // This field ends at the RAL tag. Its first four characters become the
                        // year and the next two the month, e.g. "202403" gives year "2024" and
                        // month "03"; a match shorter than six characters is skipped.
                        tagBegin ="RAG";
                        tagEnd = "RAL";
                        p = Pattern.compile(Pattern.quote(tagBegin) + "(.*?)" + Pattern.quote(tagEnd));
                        m = p.matcher(barcodeData);
                        while(m.find()) {
                            String regExp_RAG = (m.group(1));
                            if (regExp_RAG.length() < 6) continue;
                            year_RAG = regExp_RAG.substring(0,4);
                            month_RAG = regExp_RAG.substring(4,6);
                            System.out.println("Found Reg Exp == " + year_RAG+"/"+month_RAG);
                        }
                        tagBegin = "RAM";
                        // The plate runs from RAM to the first ZV after it; each match overwrites
                        // the plate field, so the last one found stays.
                        tagEnd = "ZV";
                        p = Pattern.compile(Pattern.quote(tagBegin) + "(.*?)" + Pattern.quote(tagEnd));
                        m = p.matcher(barcodeData);
                        while(m.find()) {
                            edtLicensePlateNo.setText(m.group(1));
                            System.out.println("Found Make Code == " + makeCode_VAK);
                        }
                        // Only the make code is looked up in the resource key list; the other
                        // scanned values are matched against the adapter entries by their text.
                        int vmCodeListIndex = vehicleMakeCodeList.indexOf(makeCode_VAK);

                        spinnerVehicleMakeCode.setSelection(vmCodeListIndex);
                        spinnerVehicleMakeYear.setSelection(((ArrayAdapter<String>) spinnerVehicleMakeYear.getAdapter()).getPosition(makeYear_ZVA));
                        spinnerBodyType.setSelection(((ArrayAdapter<String>) spinnerBodyType.getAdapter()).getPosition(bodyType_ZVC));
                        spinnerRegType.setSelection(((ArrayAdapter<String>) spinnerRegType.getAdapter()).getPosition(regType_RAL));
                        spinnerExpirationYear.setSelection(((ArrayAdapter<String>) spinnerExpirationYear.getAdapter()).getPosition(year_RAG));
                        spinnerExpirationMonth.setSelection(((ArrayAdapter<String>) spinnerExpirationMonth.getAdapter()).getPosition(month_RAG));
                        // After a scan the state spinner is set to the adapter entry New York,
                        // whatever the barcode holds.
                        spinnerLicensePlateStateCode.setSelection(((ArrayAdapter<String>) spinnerLicensePlateStateCode.getAdapter()).getPosition("New York"));
                    }
                }
            }
        }
    }
    /**
     * Shows the progress dialog, sends the event with the current requestType, then sends a
     * confirmation for the same violation id on its own request; each response handler calls
     * hideProgressDialog.
     */
    public void sendNewEventRequest(ViolationDataModel violationDetail, JSONObject eventParam) {
        showProgressDialog();
        sentryCommunication = new SentryCommunication(this);
        sentryCommunication.sendNewEventRequest(requestType, violationDetail.getViolationId(), eventParam);
        sendViolationConfirmation(violationDetail.getViolationId());
    }

    private void sendViolationConfirmation(String violationId){
        // Builds {"mobile_confirmation": {"violations": [id], "location": {latitude, longitude},
        // "registration_id": ...}}, with registration_id read from the stored USER_EMAIL_ID and
        // empty when that key is absent.
        MyLocationLocator locationLocator = new MyLocationLocator(this);
        JSONObject mobileConfirmationObject = new JSONObject();
        JSONObject jsonParam = new JSONObject();
        JSONObject locationObject = new JSONObject();
        JSONArray violationArray = new JSONArray();
        violationArray.put(violationId);
        try{
            mobileConfirmationObject.put("violations", violationArray);
            locationObject.put("latitude", locationLocator.getCurrentLatitude());
            locationObject.put("longitude", locationLocator.getCurrentLongitude());
            mobileConfirmationObject.put("location", locationObject);
            mobileConfirmationObject.put("registration_id", getApplication().getSharedPreferences("MPS_MOBILE_PREFERENCES", MODE_PRIVATE).getString("USER_EMAIL_ID", ""));
            jsonParam.put("mobile_confirmation", mobileConfirmationObject);
            Log.d(LOG_TAG, "Violation Object ====> " + jsonParam.toString());
            androidLogger.info("MobileConfirmationRequest:"+ jsonParam.toString()+" :: User:"+getSharedPreferences("MPS_MOBILE_PREFERENCES", MODE_PRIVATE).getString("USER_EMAIL_ID", "Not Found"));
        } catch (JSONException e) {
            e.printStackTrace();
            androidLogger.error("MobileCrash:"+e.getMessage());
        }

        // Sent as type 7 on a separate SentryCommunication even when building the JSON failed, in
        // which case jsonParam may lack mobile_confirmation or parts of it.
        new SentryCommunication(this).sendMobileConfirmation(7, jsonParam);
    }

    /**
     * Request type passed with the next event; onGenerateTicketClicked sets it to 1 before each
     * ticket request.
     */
    int requestType;

    @Override
    public void onSuccessResponse(JSONObject jsonObject, int responseRequestType) {
        hideProgressDialog();
        if(responseRequestType == 1){
            try {
                JSONObject violationObject = jsonObject.getJSONObject("violation");
                if(violationObject.has("state")){
                    String violationState = violationObject.getString("state");
                    // Deleting and then adding the violation stores it again, now with the form
                    // edits and the returned state.
                    dbHelper.deleteViolation(violationDetail.getViolationId());
                    violationDetail.setViolationState(violationState);
                    dbHelper.addViolationToTable(violationDetail);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even when parsing fails or no state is returned, so every type 1 success leads
            // to the print screen.
            launchTicketActivity();
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError, int responseRequestType) {
        Log.d(LOG_TAG, "Error = "+volleyError);
        String message = "Your request failed. Please check your internet connection and try that again.";
        if(volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            volleyError = new VolleyError(new String(volleyError.networkResponse.data));
            message = volleyError.getMessage();
        }
        NetworkResponse networkResponse = volleyError.networkResponse;
        try {
            // The parse only serves an indented debug log; a body that is not JSON, or the default
            // message, just logs a JSONException.
            JSONObject jsonObject = new JSONObject(message);
            Log.d(LOG_TAG, jsonObject.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.d(LOG_TAG, volleyError.toString());
        hideProgressDialog();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        // A failed type 1 request still opens the print screen with the locally edited violation
        // data.
        if(responseRequestType == 1){
            launchTicketActivity();
        }
    }

    private void launchTicketActivity(){
        // The edited violation travels under ticketDetails, and finishing right after the start
        // means Back from the print screen does not return to this form.
        Intent ticketIntent  = new Intent(this, N5PrintTicketActivity.class);
        ticketIntent.putExtra("ticketDetails", violationDetail);
        startActivity(ticketIntent);
        finish();
    }

    private void showProgressDialog(){
        loadinDialog = new ProgressDialog(SinglePaneIssuingTicket.this, ProgressDialog.THEME_HOLO_LIGHT);
        loadinDialog.setMessage("Please wait");
        loadinDialog.show();
    }

    /**
     * Expects showProgressDialog to have run first, since loadinDialog is only assigned there.
     */
    private void hideProgressDialog() { loadinDialog.dismiss(); }

    /**
     * The blank lines around the message give it space inside the dialog; OK only dismisses it.
     */
    private void showMessageDialog(String message){
        new AlertDialog.Builder(this)
                .setMessage("\n"+message+"\n")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(R.drawable.icon_info)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here and removal in onPause are paired, so the receiver only handles
        // broadcasts while this screen is in the foreground.
        localBroadcastManager.registerReceiver(violationBroadcastReceiver,
                new IntentFilter("com.tortavo.officer.SENTRY_MESSAGE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        localBroadcastManager.unregisterReceiver(violationBroadcastReceiver);
    }
}
