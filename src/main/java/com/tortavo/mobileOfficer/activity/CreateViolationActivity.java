/*
 * Collects the details of a manual parking violation, sends them to the server, and walks the
 * result through a fixed chain of requests that ends in a ticket screen. Vehicle fields come from
 * spinners, either set by hand or filled from a PDF417 barcode scan that is parsed in
 * onActivityResult. The violation reason comes from a list fetched from the server in onCreate,
 * and the spot from a dialog built from meters in the local database. Requests go out through a
 * new SentryCommunication per call. onSuccessResponse dispatches on the request code it receives:
 * create leads to an optional picture post, then claim, then generate ticket, then the ticket
 * activity. Choosing the "No parking meter" spot first fetches nearby devices to find a virtual
 * meter for the create call.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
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
import com.microblink.view.CameraEventsListener;
import com.microblink.view.NotSupportedReason;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.MeterModel;
import com.tortavo.mobileOfficer.app_data.MeterSpotModel;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;
import com.tortavo.mobileOfficer.app_data.ViolationReasonsDataModel;
import com.tortavo.mobileOfficer.common.Conversions;
import com.tortavo.mobileOfficer.common.MyLocationLocator;
import com.tortavo.mobileOfficer.common.NetworkManager;
import com.tortavo.mobileOfficer.common.SentryCommunication;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateViolationActivity extends AppCompatActivity implements SentryCommunication.SentryCallbacks, CameraEventsListener {

    private static final String LOG_TAG = "CreateViolationActivity";
    /**
     * Request codes handed to SentryCommunication and matched again in onSuccessResponse and
     * onErrorResponse; claim and onGenerateTicket use 0 and 1, so these constants must stay clear
     * of those values and of each other.
     */
    public static final int CREATE = 3;
    public static final int VIOLATION_REASONS = 9;
    /**
     * Code for the nearby-devices lookup that only the "No parking meter" path sends; its response
     * is parsed by parseVirtualDeviceResponse.
     */
    private static final int NEAR_BY_DEVICES = 20;
    public static final int POST_PICTURE = 6;

    /**
     * Set just before each outgoing request: 3 for create, 6 for picture, 0 for claim, 1 for
     * generate ticket. getVirtualMeter leaves it at CREATE, so the create call sent later from
     * parseVirtualDeviceResponse carries the create code.
     */
    int requestType;
    /**
     * Meter id of the spot last tapped in the spot dialog, kept as a string and sent as
     * "device_id" for every spot except "No parking meter".
     */
    String spotId;

    /**
     * Replaced by a fresh instance before every request, so it only ever refers to the most recent
     * call.
     */
    SentryCommunication sentryCommunication;
    /**
     * Static so the static calculateDistance can reach it; each onCreate replaces it, so it refers
     * to the latest instance of this activity.
     */
    static MyLocationLocator myLocationLocator;
    AndroidLogger androidLogger;

    LocalBroadcastManager localBroadcastManager;

    //region [CAMERA]
    // Activity request codes (used for onActivityResult)
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    /**
     * The only type getOutputMediaFile accepts; any other value makes it return null.
     */
    private static final int MEDIA_TYPE_IMAGE = 1000;
    /**
     * File the camera app is told to write into. It is saved and restored across recreation, and
     * onResume previews it while it is non-null; both failed-capture branches clear it.
     */
    private Uri createdFileUri;

    // Directory name to store captured images and videos
    private static final String IMAGE_DIRECTORY_NAME = "MPSViolationPictures";

    /**
     * Set by previewCapturedImage; when it is non-null, a successful create posts the picture
     * before claiming, otherwise claim follows directly.
     */
    String finalImageToBeUploadedToServer;
    //endregion

    /********** Vehicle Details Fields *********/
    Toolbar mToolbar;
    Spinner spinnerLicensePlateStateCode;
    Spinner spinnerExpirationYear;
    Spinner spinnerExpirationMonth;
    Spinner spinnerVehicleMakeYear;
    Spinner spinnerVehicleMakeCode;
    Spinner spinnerRegType;
    Spinner spinnerBodyType;
    /**
     * A TextView used in place of a spinner: tapping it opens the reasons dialog, and only a pick
     * in that dialog sets its text, which the create check needs to be non-empty.
     */
    TextView txtSpinnerViolationReason;
    /**
     * Also a TextView; it shows the chosen spot name, and the exact text "No parking meter" (any
     * case) sends creation down the virtual-meter path.
     */
    TextView edtSpotID;

    /**
     * Filled from getSelectedItemId of their spinners, so they hold whatever id the spinner's
     * adapter reports for the selection, not a value looked up elsewhere.
     */
    int vehicleRegistrationTypeId = 0, vehicleBodyTypeId = 0;
    /**
     * Taken from vehicleMakeCodeList at the selected position, so that string array must line up
     * item for item with the make spinner's entries.
     */
    String vehicleMakeCode = "";
    String violationReason = "";

    /**
     * At most one progress dialog is referenced at a time; showProgressDialog dismisses the old
     * one before it replaces this field.
     */
    ProgressDialog loadinDialog;

    EditText edtLicensePlateNo;

    EditText edtRemarks;

    Button btnCreateTicket;
    Button btnScanBarcode;
    Button btnTicketNotIssued;

    ImageButton imgViolationPicture1;

    private SpotsListAdapter spotsListAdapter;
    private Dialog spotsListDialog;
    private Dialog violationReasonDialog;

    /**
     * Filled together from the same spinner position: the code is checked on create and stored in
     * the model, while the id is what goes to the server as "plate_state_code".
     */
    String licenseStateCode = "";
    String licenseStateId = "";

    /**
     * Read from the launching intent; it picks which extra vehicle fields go into the create
     * request and which ticket activity opens at the end.
     */
    private String mNotificationReportName;

    /**
     * Both state lists are views over resource string arrays and are indexed by spinner position.
     */
    List<String> vehicleMakeCodeList = new ArrayList<>();
    List<String> stateCodeList = new ArrayList<>();
    List<String> stateIdList = new ArrayList<>();
    ArrayList<ViolationReasonsDataModel> violationReasonArrayList = new ArrayList<>();

    DatabaseHelper dbHelper;

    ArrayList<Integer> selectedMeterGroupIds = new ArrayList<>();

    /**
     * Accumulates form values, the chosen offense code and reason, and the fields returned by the
     * create response; the whole object is handed to the ticket activity.
     */
    private ViolationDataModel violationDetail = new ViolationDataModel();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_violation_singlepane);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);

        // Shows a back arrow in the toolbar and routes it through onBackPressed, so both exits
        // return to the violation list the same way.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        dbHelper = DatabaseHelper.getInstance(this);
        myLocationLocator = new MyLocationLocator(this);

        mNotificationReportName  = getIntent().getStringExtra("NotificationReportName");

        // Sends the first network request; the reasons arrive later in onSuccessResponse, so the
        // reasons dialog lists nothing if it is opened before that response lands.
        getViolationReasons();

        selectedMeterGroupIds = dbHelper.getSelectedMeterGroups();

        androidLogger = AndroidLogger.getLogger(this, getResources().getString(R.string.logentries_token), false);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        final Button btnScanBarcode = (Button) findViewById(R.id.btnScanBarcode);

        edtLicensePlateNo = (EditText) findViewById(R.id.edtLicensePlateNo);
        imgViolationPicture1 = (ImageButton) findViewById(R.id.imgViolationPicture1);
        imgViolationPicture1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureImage();
            }
        });

        // The code and id arrays are read in parallel at the spinner position, so both must match
        // the spinner's entries in length and order.
        String stateCodeArray[] = getResources().getStringArray(R.array.state_codes_key);
        stateCodeList = Arrays.asList(stateCodeArray);
        String stateIdArray[] = getResources().getStringArray(R.array.state_codes_id);
        stateIdList = Arrays.asList(stateIdArray);

        spinnerLicensePlateStateCode = (Spinner) findViewById(R.id.spinnerLicensePlateStateCode);
        // The listener is attached after this call, but a spinner reports its selection once it is
        // first laid out, which is what first fills licenseStateCode and licenseStateId.
        spinnerLicensePlateStateCode.setSelection(1);
        spinnerLicensePlateStateCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                licenseStateCode = stateCodeList.get(i);
                licenseStateId = stateIdList.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerExpirationYear = (Spinner) findViewById(R.id.spinnerExpirationYear);
        spinnerExpirationMonth = (Spinner) findViewById(R.id.spinnerExpirationMonth);
        spinnerVehicleMakeYear = (Spinner)findViewById(R.id.spinnerVehicleMakeYear);

        String vehicleMakeCodeArray[] = getResources().getStringArray(R.array.vehicle_make_code_key);
        vehicleMakeCodeList = Arrays.asList(vehicleMakeCodeArray);
        spinnerVehicleMakeCode = (Spinner) findViewById(R.id.spinnerVehicleMakeCode);
        spinnerVehicleMakeCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                vehicleMakeCode = vehicleMakeCodeList.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerRegType = (Spinner) findViewById(R.id.spinnerRegType);
        spinnerRegType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Uses the adapter's item id rather than the position argument i, so the stored id
                // depends on how the spinner's adapter assigns ids.
                vehicleRegistrationTypeId = (int) spinnerRegType.getSelectedItemId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerBodyType = (Spinner) findViewById(R.id.spinnerBodyType);
        spinnerBodyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                vehicleBodyTypeId = (int) spinnerBodyType.getSelectedItemId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        txtSpinnerViolationReason = (TextView) findViewById(R.id.spinnerViolationReason);
        txtSpinnerViolationReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openViolationReasonsDialog();
            }
        });

        edtSpotID = (TextView) findViewById(R.id.edtSpotID);
        edtSpotID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSpotsDialog();
            }
        });

        edtRemarks = (EditText) findViewById(R.id.edtRemarks);
        // Resets the window's soft-input mode on touch, so the system decides whether to show the
        // keyboard; returning false lets the EditText still handle the touch itself.
        edtRemarks.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                return false;
            }
        });

        btnCreateTicket = (Button) findViewById(R.id.btnCreateTicket);
        btnCreateTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If all fields are set proceed with creating the ticket.
                if (!edtLicensePlateNo.getText().toString().equals("") &&
                        !licenseStateCode.equals("") &&
                        !spinnerBodyType.getSelectedItem().toString().equals("") &&
                        !txtSpinnerViolationReason.getText().toString().equals("") &&
                        !edtSpotID.getText().toString().equals("")
                        ) {

                    // Expiration is copied into the model only when at least one part is set, and
                    // then both parts are copied, so one of them may be an empty string.
                    if(!spinnerExpirationYear.getSelectedItem().toString().equals("") || !spinnerExpirationMonth.getSelectedItem().toString().equals("") ) {
                        violationDetail.setLicensePlateExpirationYear(spinnerExpirationYear.getSelectedItem().toString());
                        violationDetail.setLicensePlateExpirationMonth(spinnerExpirationMonth.getSelectedItem().toString());
                    }

                    violationDetail.setLicensePlateNumber(edtLicensePlateNo.getText().toString());
                    violationDetail.setLicensePlateStateCode(licenseStateCode);
                    violationDetail.setVehicleMakeYear(spinnerVehicleMakeYear.getSelectedItem().toString());
                    violationDetail.setVehicleMakeCode(vehicleMakeCode);
                    violationDetail.setVehicleRegistrationType(spinnerRegType.getSelectedItem().toString());
                    violationDetail.setVehicleRegistrationTypeId(vehicleRegistrationTypeId);
                    violationDetail.setVehicleBodyType(spinnerBodyType.getSelectedItem().toString());
                    violationDetail.setVehicleBodyTypeId(vehicleBodyTypeId);
                    violationDetail.setViolationSpotName(edtSpotID.getText().toString());
                    violationDetail.setRemarks(edtRemarks.getText().toString());
                    // Issue time and payment due date both come from
                    // Conversions.convertLocalTimeToUTC, with arguments 0 and 30.
                    violationDetail.setIssuedAt(Conversions.convertLocalTimeToUTC(0));
                    violationDetail.setPaymentDueDate(Conversions.convertLocalTimeToUTC(30));

                    // The model filled above is used later for the ticket screen, while the
                    // request body itself is rebuilt from the widgets inside
                    // sendCreateViolationRequest.
                    sendCreateViolationRequest();

                } else {

                    Log.d(LOG_TAG, "Not all fields are filled");

                    // On a failed check, the user email saved in preferences and the current field
                    // values go to the remote logger before the toast appears.
                    String userEmail = getSharedPreferences("MPS_MOBILE_PREFERENCES", MODE_PRIVATE).getString("USER_EMAIL_ID", "");
                    androidLogger.error(userEmail + "Not all fields are filled while creating manual ticket");
                    androidLogger.error(userEmail + "License plate No :" + edtLicensePlateNo.getText() + "Body type : " + spinnerBodyType.getSelectedItem().toString() + "Violation reason : " + txtSpinnerViolationReason.getText() + "Spot id :" + edtSpotID.getText());
                    Toast.makeText(CreateViolationActivity.this, "All fields are mandatory!", Toast.LENGTH_LONG).show();
                }
            }
        });



        btnScanBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Scan only certain types of documents
                Intent intent = new Intent(CreateViolationActivity.this, BarcodeScannerActivity.class);
                // Limits the scanner to PDF417 and asks it not to show its own dialog; the result
                // returns under request code 1337 in onActivityResult.
                RecognizerSettings[] sett = setupSettingsArray();
                intent.putExtra("EXTRAS_RECOGNIZER_SETTINGS_ARRAY", sett);
                intent.putExtra("EXTRAS_SHOW_DIALOG_AFTER_SCAN", false);
                startActivityForResult(intent, 1337);

            }
        });

        HorizontalScrollView hv = (HorizontalScrollView) findViewById(R.id.violationPicturesScrollView);
        hv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On press, the picture strip stops its parent from taking the gesture, so
                // horizontal swipes scroll the pictures; on release the parent may intercept
                // again.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle HorizontalScrollView touch events.
                v.onTouchEvent(event);
                // The touch was already handed to the strip on the line above, so returning true
                // marks it as consumed.
                return true;
            }
        });

    }

    /**
     * Result handling is split: the VIOLATION_REASONS response reaches onSuccessResponse, which
     * appends the reasons through addViolationReasonsToList.
     */
    private void getViolationReasons() {

        sentryCommunication = new SentryCommunication(this);
        sentryCommunication.getViolationReasons(VIOLATION_REASONS);
    }

    /**
     * Builds the single PDF417 recognizer setting used by the scanner, with uncertain scanning off
     * and a null quiet zone allowed.
     */
    private RecognizerSettings[] setupSettingsArray() {
        Pdf417RecognizerSettings sett = new Pdf417RecognizerSettings();
        sett.setUncertainScanning(false);
        sett.setNullQuietZoneAllowed(true);
        return new RecognizerSettings[] {sett};
    }

    /**
     * Rebuilds the list on every call: a "No parking meter" entry first, then each spot of each
     * meter in the local database, sorted by the number in the spot name.
     */
    void openSpotsDialog() {

        ArrayList<MeterSpotModel> spotsArrayList = new ArrayList<>();
        ArrayList<MeterModel> tempMeterArrayList =  dbHelper.getAllMeters();

        // Add Virtual Meter
        MeterSpotModel noSpot = new MeterSpotModel("No parking meter");
        spotsArrayList.add(noSpot);

        for (MeterModel meter : tempMeterArrayList) {
            for (MeterSpotModel spotModel : meter.getSpotsArray()) {
                spotsArrayList.add(spotModel);
            }
        }

        // Collections.sort is stable and a name with no digits counts as 0, so "No parking meter"
        // stays ahead of every spot whose number is positive.
        Collections.sort(spotsArrayList, DistanceComparator.ascending(DistanceComparator.SORT_BY_SPOT));
        // The adapter keeps this same list object and changes it in place when the search text is
        // filtered.
        spotsListAdapter = new SpotsListAdapter(this, spotsArrayList);
        spotsListDialog = new Dialog(this);
        spotsListDialog.setContentView(R.layout.municipalities_dialog);
        spotsListDialog.setTitle("Select a spot...");
        spotsListDialog.setCancelable(true);

        ListView lstSpots = (ListView) spotsListDialog.findViewById(R.id.lstTitle);
        lstSpots.setAdapter(spotsListAdapter);
        // The search box below does the filtering by calling the adapter's own filter method on
        // every change.
        lstSpots.setTextFilterEnabled(true);

        EditText edtSearchBar = (EditText) spotsListDialog.findViewById(R.id.edtSearchBar);
        edtSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                spotsListAdapter.filter(cs.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        //now that the dialog is set up, it's time to show it
        spotsListDialog.show();
    }

    /**
     * The displayed strings are built in the same order as violationReasonArrayList, so a tapped
     * position indexes straight back into the model list.
     */
    void openViolationReasonsDialog() {

        violationReasonDialog = new Dialog(this);
        final ArrayList<String> violationReasons = new ArrayList<>();
        for (ViolationReasonsDataModel model : violationReasonArrayList) {
            violationReasons.add(model.getExternal_description());
        }

        ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter(this,
                android.R.layout.simple_list_item_1,
                violationReasons));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Replaces the first offense code and reason instead of appending, so picking
                // again swaps the chosen reason rather than adding a second one.
                if(violationDetail.getParkingOffenseCodeArrayList().size() > 0) {
                    violationDetail.removeParkingOffenseCode(0);
                    violationDetail.removeViolationReason(0);
                }

                // The statute code is what sendCreateViolationRequest sends as "violation_reason";
                // the description goes to the model and the external description is shown.
                violationDetail.addParkingOffenseCode(violationReasonArrayList.get(i).getStatute_code());
                violationDetail.addViolationReason(violationReasonArrayList.get(i).getDescription());
                txtSpinnerViolationReason.setText(violationReasonArrayList.get(i).getExternal_description());
                violationReasonDialog.dismiss();


            }
        });

        violationReasonDialog.setContentView(listView);
        violationReasonDialog.setTitle("Select the violation reason(s)...");
        violationReasonDialog.setCancelable(true);

        //now that the dialog is set up, it's time to show it
        violationReasonDialog.show();
        violationReasonDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });
    }

    /**
     * Compares two objects depending on the criteria chosen
     */
    enum DistanceComparator implements Comparator<MeterSpotModel> {
        /**
         * Keeps only digits and dots from each spot name, treats an empty result as 0, and
         * compares the parsed numbers by subtraction. For "Spot 7" against "A12", 7 - 12 = -5, so
         * "Spot 7" sorts first.
         */
        SORT_BY_SPOT {

            @Override
            public int compare(MeterSpotModel v1, MeterSpotModel v2) {
                String str1 = v1.getName();
                String str2 = v2.getName();
                str1 = str1.replaceAll("[^\\d.]", "");
                str2 = str2.replaceAll("[^\\d.]", "");
                if (str1.equals(""))
                    str1 = "0";
                if (str2.equals(""))
                    str2 = "0";
                int spot1 = Integer.parseInt(str1);
                int spot2 = Integer.parseInt(str2);
                return spot1 - spot2;
            }
        };

        /**
         * Reverses any comparator by swapping its arguments.
         */
        public static Comparator<MeterSpotModel> descending(final Comparator<MeterSpotModel> other) {
            return new Comparator<MeterSpotModel>() {
                public int compare(MeterSpotModel v1, MeterSpotModel v2) {
                    return other.compare(v2, v1);
                }
            };
        }

        /**
         * Passes arguments through unchanged, so sorting with it gives the wrapped comparator's
         * own order; openSpotsDialog sorts this way.
         */
        public static Comparator<MeterSpotModel> ascending(final Comparator<MeterSpotModel> other) {
            return new Comparator<MeterSpotModel>() {
                public int compare(MeterSpotModel v1, MeterSpotModel v2) {
                    return other.compare(v1, v2);
                }
            };
        }

        /**
         * Tries each option in turn and returns the first non-zero result; with no options every
         * pair compares as equal.
         */
        public static Comparator<MeterSpotModel> getComparator(final DistanceComparator... multipleOptions) {
            return new Comparator<MeterSpotModel>() {
                public int compare(MeterSpotModel v1, MeterSpotModel v2) {
                    for (DistanceComparator option : multipleOptions) {
                        int result = option.compare(v1, v2);
                        if (result != 0) {
                            return result;
                        }
                    }
                    return 0;
                }
            };
        }

    }

    /*============================================================================================================*/

    /**
     * This method creates the violation on the server by passing the violation details including the first
     * selected violation reason in the violationOffenceCode array as param for "violation_reason"
     */
    private void sendCreateViolationRequest() {
        // The dialog shows before either branch; the virtual-meter branch shows it again, which
        // dismisses the first through showProgressDialog.
        showProgressDialog();

        requestType = CREATE;

        // Only the exact spot text "No parking meter" (any case) takes the nearby-devices path,
        // which finishes in parseVirtualDeviceResponse.
        if (edtSpotID.getText().toString().equalsIgnoreCase("No parking meter")) {
            getVirtualMeter();
        } else {

            JSONObject violationDetails = new JSONObject();
            try {
                violationDetails.put("license_plate_number", edtLicensePlateNo.getText().toString());
                // Year and month joined with a slash, e.g. "2025" and "03" give "2025/03"; with
                // both spinners blank the value is just "/".
                violationDetails.put("plate_registration_expiration", spinnerExpirationYear.getSelectedItem().toString() + "/" + spinnerExpirationMonth.getSelectedItem().toString());
                violationDetails.put("plate_state_code", licenseStateId);
                violationDetails.put("vehicle_make", vehicleMakeCode);
                String spotName = edtSpotID.getText().toString();
                violationDetails.put("remarks", edtRemarks.getText().toString());
                violationDetails.put("spot_name", spotName);
                // Sends the first offense code, with the literal text "null" replaced by "NA";
                // this relies on at least one code having been picked.
                if (violationDetail.getParkingOffenseCodeArrayList().get(0).equalsIgnoreCase("null")) {
                    violationDetails.put("violation_reason", "NA");
                } else {
                    violationDetails.put("violation_reason", violationDetail.getParkingOffenseCodeArrayList().get(0));
                }

                // spotId is the meter id stored when the spot row was tapped in the spot dialog.
                violationDetails.put("device_id", spotId);

                // Only "cedarhurst" and "palisades" send body type, model year and registration
                // type; "hartford" adds nothing and every other name gets only the common fields.
                if (mNotificationReportName.equalsIgnoreCase("cedarhurst") || mNotificationReportName.equalsIgnoreCase("palisades")) {
                    violationDetails.put("vehicle_body_type", spinnerBodyType.getSelectedItem().toString());
                    violationDetails.put("vehicle_year", spinnerVehicleMakeYear.getSelectedItem().toString());
                    violationDetails.put("vehicle_registration_type", spinnerRegType.getSelectedItem().toString());
                } else if (mNotificationReportName.equalsIgnoreCase("hartford")) {

                }

            } catch (JSONException ex) {
                // A JSONException here is logged and the request still goes out with whatever keys
                // were already put.
                Log.e("CreateViolationActivity", "JSON EXCEPTION IN LOGIN");
                ex.printStackTrace();
                androidLogger.error("MobileCrash:" + ex.getMessage());
            }

            Log.d(LOG_TAG, "CREATE VIOLATION POST BODY ===== " + violationDetails.toString());

            // While offline only a toast is shown and no request is made.
            if (NetworkManager.isOnline(this)) {
                sentryCommunication = new SentryCommunication(this);
                sentryCommunication.sendCreateManualViolationRequest(requestType, violationDetails);
            } else {
                Toast.makeText(this, getResources().getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void getVirtualMeter() {
        // Replaces the dialog shown by sendCreateViolationRequest with a new one.
        showProgressDialog();
        sentryCommunication = new SentryCommunication(this);
        sentryCommunication.getNearByDevicesRequest(NEAR_BY_DEVICES);
    }

    /**
     * Takes the first device in "nearby_devices" whose friendly type is "VirtualDevice" and
     * friendly name "No Meter", both compared ignoring case. If no device matches, or the array is
     * missing, no create request is sent.
     */
    private void parseVirtualDeviceResponse(JSONObject jsonObject) {

        Log.d(LOG_TAG, jsonObject.toString());
        MeterModel virtualMeter = null;

        try {
            if (jsonObject.has("nearby_devices")) {
                JSONArray jsonArray = jsonObject.getJSONArray("nearby_devices");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject deviceObject = jsonArray.getJSONObject(i);
                    MeterModel meter = new MeterModel(deviceObject);
                    if (meter.getFriendlyType().equalsIgnoreCase("VirtualDevice")
                            && meter.getFriendlyName().equalsIgnoreCase("No Meter")) {
                        virtualMeter = meter;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (virtualMeter != null) {
            JSONObject violationDetails = new JSONObject();
            try {
                violationDetails.put("license_plate_number", edtLicensePlateNo.getText().toString());
                violationDetails.put("plate_registration_expiration", spinnerExpirationYear.getSelectedItem().toString() + "/" + spinnerExpirationMonth.getSelectedItem().toString());
                violationDetails.put("plate_state_code", licenseStateId);
                violationDetails.put("vehicle_make", vehicleMakeCode);
                violationDetails.put("remarks", edtRemarks.getText().toString());
                // The spot name is fixed at "SPOT_1" and the device id comes from the virtual
                // meter, not from the spot dialog.
                violationDetails.put("spot_name", "SPOT_1");
                violationDetails.put("violation_reason", violationDetail.getParkingOffenseCodeArrayList().get(0));

                violationDetails.put("device_id", virtualMeter.getMeterId());

                if (mNotificationReportName.equalsIgnoreCase("cedarhurst") || mNotificationReportName.equalsIgnoreCase("palisades")) {
                    violationDetails.put("vehicle_body_type", spinnerBodyType.getSelectedItem().toString());
                    violationDetails.put("vehicle_year", spinnerVehicleMakeYear.getSelectedItem().toString());
                    violationDetails.put("vehicle_registration_type", spinnerRegType.getSelectedItem().toString());
                } else if (mNotificationReportName.equalsIgnoreCase("hartford")) {

                }

            } catch (JSONException ex) {
                Log.e("CreateViolationActivity", "JSON EXCEPTION IN LOGIN");
                ex.printStackTrace();
                androidLogger.error("MobileCrash:" + ex.getMessage());
            }

            Log.d(LOG_TAG, "CREATE VIOLATION POST BODY ===== " + violationDetails.toString());

            // requestType is still CREATE from sendCreateViolationRequest, so this response is
            // routed to the CREATE case like a normal create.
            if (NetworkManager.isOnline(this)) {
                sentryCommunication = new SentryCommunication(this);
                sentryCommunication.sendCreateManualViolationRequest(requestType, violationDetails);
            } else {
                Toast.makeText(this, getResources().getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only "cedarhurst", "palisades" and "hartford" produce an intent. For palisades
     * "ticketDetails" is put twice under the same key, so the second put replaces the first.
     * Request code 2 is handled in onActivityResult.
     */
    private void launchTicketActivity() {
        Intent ticketIntent = null;

        if (mNotificationReportName.equalsIgnoreCase("cedarhurst")) {
            ticketIntent = new Intent(CreateViolationActivity.this, N5PrintTicketActivity.class);

        } else if (mNotificationReportName.equalsIgnoreCase("palisades")) {
            ticketIntent = new Intent(CreateViolationActivity.this, PalisadesTicketActivity.class);
            ticketIntent.putExtra("ticketDetails", violationDetail);
            ticketIntent.putExtra("GOTOINFOCOP", true);
        } else if (mNotificationReportName.equalsIgnoreCase("hartford")) {
            ticketIntent = new Intent(CreateViolationActivity.this, HartfordTicketActivity.class);
        }

        ticketIntent.putExtra("ticketDetails", violationDetail);
        // When the ticket activity returns RESULT_OK, onActivityResult finishes this activity with
        // RESULT_OK as well.
        startActivityForResult(ticketIntent, 2);

    }

    private void showProgressDialog() {
        // Each call dismisses the dialog shown before, then creates a new one and replaces the
        // reference, so hideProgressDialog always dismisses the one on screen.
        hideProgressDialog();
        loadinDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        // The same message is shown for every step of the chain, including the virtual meter
        // lookup.
        loadinDialog.setMessage("Creating new violation. Please wait");
        loadinDialog.show();
    }

    private void hideProgressDialog() {
        // No dialog exists when the reasons request sent from onCreate fails.
        if (loadinDialog != null) {
            loadinDialog.dismiss();
        }
    }

    //Claim
    public void claim() {
        // Code 0 makes a successful claim response call onGenerateTicket, which continues the
        // chain.
        requestType = 0;
        JSONObject params = new JSONObject();
        try {
            params.put("event", "claim");
        } catch (JSONException ex) {
            Log.e("CreateViolationActivity", "JSON EXCEPTION IN LOGIN");
            ex.printStackTrace();
        }
        sendNewEventRequest(violationDetail, params);
    }

    //Generate Ticket
    public void onGenerateTicket() {
        // Code 1 makes a successful response hide the dialog and open the ticket activity; a
        // failed one also opens it, from onErrorResponse.
        requestType = 1;
        JSONObject params = new JSONObject();
        try {
            params.put("event", "generate_ticket");
            // The violation number here comes from the create response, which stores it in the
            // model.
            params.put("violation_number", violationDetail.getViolationNumber());
        } catch (JSONException ex) {
            Log.e("CreateViolationActivity", "JSON EXCEPTION IN LOGIN");
            ex.printStackTrace();
            androidLogger.error("MobileCrash:" + ex.getMessage());
        }
        sendNewEventRequest(violationDetail, params);
    }

    /**
     * Sends the event for the violation id that the create response stored; the request code used
     * is the requestType field, not a parameter.
     */
    public void sendNewEventRequest(ViolationDataModel violationDetail, JSONObject eventParam) {
        sentryCommunication = new SentryCommunication(this);
        sentryCommunication.sendNewEventRequest(requestType, violationDetail.getViolationId(), eventParam);
    }

    /**
     * Appends to the existing list without clearing it. A parse error stops at the failing element
     * and keeps the reasons added before it; a missing "violation_reasons" key adds none.
     */
    private void addViolationReasonsToList(JSONObject jsonObject) {

        try {
            JSONArray jsonArray = jsonObject.getJSONArray("violation_reasons");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject reasonObject = jsonArray.getJSONObject(i);
                ViolationReasonsDataModel reasonsDataModel = new ViolationReasonsDataModel(reasonObject);
                violationReasonArrayList.add(reasonsDataModel);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult in VIolationDetailFragment");
        Log.d(LOG_TAG, "Request Code ==== " + String.valueOf(requestCode));

        // Code 1337 is the barcode scan, 2 the ticket activity and
        // CAMERA_CAPTURE_IMAGE_REQUEST_CODE the camera; any other code with RESULT_OK finishes
        // this activity.
        switch (requestCode) {
            // Barcode Scan Response Received
            case 1337:
                if (resultCode == RESULT_OK && data != null) {
                    Parcelable[] resultArray = data.getParcelableArrayExtra("EXTRAS_RECOGNITION_RESULT_LIST");
                    BaseRecognitionResult[] baseRecognitionResults = new BaseRecognitionResult[resultArray.length];
                    // Copies the Parcelable array into a BaseRecognitionResult array so each
                    // element can be type-checked below.
                    System.arraycopy(resultArray, 0, baseRecognitionResults, 0, resultArray.length);

                    Log.d("onScanningDone", "onScanningDone");

                    /** for all recognition results, find the one that has valid data */
                    for (BaseRecognitionResult baseResult : baseRecognitionResults) {
                        if (baseResult instanceof Pdf417ScanResult) {
                            Pdf417ScanResult result = (Pdf417ScanResult) baseResult;
                            String barcodeData = result.getStringData();
                            Log.d(LOG_TAG, "Barcode data length = " + barcodeData.length() + " Barcode data = " + barcodeData);

                            // Data shorter than 232 characters or not starting with "@" is
                            // rejected with a centred red toast, and the loop moves on to the next
                            // result.
                            if(barcodeData.length() < 232 || !barcodeData.startsWith("@")) {
                                Toast toast = Toast.makeText(this, "The barcode you are trying to scan is invalid.", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                View view = toast.getView();
                                //To change the Background of Toast
                                // Null where the system draws text toasts itself (Robolectric; targets of Android 11+).
                                if (view != null) view.setBackgroundColor(getResources().getColor(R.color.color_mps_red));
                                toast.show();

                                continue;
                            }

                            // All whitespace is removed first, so a marker split by a line break
                            // still matches the searches below.
                            barcodeData = barcodeData.replaceAll("\\s","");
                            Log.d(LOG_TAG, "Barcode Data ==== " + barcodeData);
                            String pattern1 = "VAK";
                            String pattern2 = "VAL";

                            String makeCode = "";
                            String makeYear = "";
                            String bodType = "";
                            String regType = "";
                            String regExpMonth = "";
                            String regExpYear = "";

                            // Each field is the shortest text between a start marker and an end
                            // marker; the loop keeps the last match. For "xVAKABCVALy" the make
                            // code becomes "ABC".
                            Pattern p = Pattern.compile(Pattern.quote(pattern1) + "(.*?)" + Pattern.quote(pattern2));
                            Matcher m = p.matcher(barcodeData);
                            while(m.find()) {
                                makeCode = m.group(1);
                                System.out.println("Found Make Code == " + makeCode);
                            }

                            pattern1 = "ZVA";
                            pattern2 = "ZVB";

                            p = Pattern.compile(Pattern.quote(pattern1) + "(.*?)" + Pattern.quote(pattern2));
                            m = p.matcher(barcodeData);
                            while(m.find()) {
                                makeYear = m.group(1);
                                System.out.println("Found Make Year == " + makeYear);
                            }

                            pattern1 = "ZVC";
                            pattern2 = "ZVD";

                            p = Pattern.compile(Pattern.quote(pattern1) + "(.*?)" + Pattern.quote(pattern2));
                            m = p.matcher(barcodeData);
                            while(m.find()) {
                                bodType = m.group(1);
                                System.out.println("Found Body Type == " + bodType);
                            }

                            // Turns a body type containing "SD" into "SEDAN", so it can match a
                            // spinner entry; every other value is passed on as found.
                            if(bodType.contains("SD")) {
                                bodType = "SEDAN";
                            }

                            pattern1 = "RAL";
                            pattern2 = "RAM";

                            p = Pattern.compile(Pattern.quote(pattern1) + "(.*?)" + Pattern.quote(pattern2));
                            m = p.matcher(barcodeData);
                            while(m.find()) {
                                regType = m.group(1);
                                System.out.println("Found Reg Type == " + regType);
                            }

                            // A registration type containing "PAS" becomes "PASSENGER"; other
                            // values stay as found.
                            if(regType.contains("PAS")) {
                                regType = "PASSENGER";
                            }

                            pattern1 = "RAG";
                            pattern2 = "RAL";

                            // Needs at least six characters between the markers; a shorter match is
                            // skipped. Characters 0 to 3 are the year and characters 4 to 5 are the
                            // month, as in "YYYYMM".
                            p = Pattern.compile(Pattern.quote(pattern1) + "(.*?)" + Pattern.quote(pattern2));
                            m = p.matcher(barcodeData);
                            while(m.find()) {
                                String regExp = m.group(1);
                                if (regExp.length() < 6) continue;
                                // For the text "20240615", the year is "2024" and the month "06";
                                // characters after the sixth are ignored.
                                regExpYear = regExp.substring(0, 4);
                                regExpMonth = regExp.substring(4, 6);
                                System.out.println("Found Reg Exp == " + regExpYear + "/" + regExpMonth);
                            }

                            // The plate number is whatever lies between "RAM" and the next "ZV";
                            // each match overwrites the field, so the last one wins.
                            pattern1 = "RAM";
                            pattern2 = "ZV";

                            p = Pattern.compile(Pattern.quote(pattern1) + "(.*?)" + Pattern.quote(pattern2));
                            m = p.matcher(barcodeData);
                            while(m.find()) {
                                edtLicensePlateNo.setText(m.group(1));
                                System.out.println("Found Make Code == " + makeCode);
                            }

                            // Looks the make code up in the same array that the make spinner's
                            // listener reads, so the selected entry and vehicleMakeCode match.
                            int index = vehicleMakeCodeList.indexOf(makeCode);
                            spinnerVehicleMakeCode.setSelection(index);

                            // ArrayAdapter.getPosition returns -1 for a value not in the adapter,
                            // so each spinner is set only when the parsed text equals an entry
                            // exactly.
                            spinnerVehicleMakeYear.setSelection(((ArrayAdapter)spinnerVehicleMakeYear.getAdapter()).getPosition(makeYear));
                            spinnerBodyType.setSelection(((ArrayAdapter)spinnerBodyType.getAdapter()).getPosition(bodType));
                            spinnerRegType.setSelection(((ArrayAdapter) spinnerRegType.getAdapter()).getPosition(regType));
                            spinnerExpirationYear.setSelection(((ArrayAdapter)spinnerExpirationYear.getAdapter()).getPosition(regExpYear));
                            spinnerExpirationMonth.setSelection(((ArrayAdapter) spinnerExpirationMonth.getAdapter()).getPosition(regExpMonth));
                            // The state spinner is always moved to its "New York" entry, whatever
                            // the barcode holds; its listener then updates the state code and id.
                            spinnerLicensePlateStateCode.setSelection(((ArrayAdapter)spinnerLicensePlateStateCode.getAdapter()).getPosition("New York"));

                            // The model is also filled here, but the create button writes make,
                            // year, body and registration type again from the spinners, and
                            // expiration too when set.
                            violationDetail.setVehicleMakeYear(makeYear);
                            violationDetail.setVehicleMakeCode(makeCode);
                            violationDetail.setVehicleBodyType(bodType);
                            violationDetail.setVehicleRegistrationType(regType);
                            violationDetail.setLicensePlateExpirationMonth(regExpMonth);
                            violationDetail.setLicensePlateExpirationYear(regExpYear);
                        }
                    }
                } else {
                    // A cancelled or failed scan only logs remotely; the form keeps its values.
                    androidLogger.error("BarcodeScanning:Failed");
                }
                break;
            // Complete Ticket Activity Return
            case 2:
                // Passes the ticket screen's success up to whoever started this activity and
                // closes it.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            // Picture Capture Image Intent Return
            case CAMERA_CAPTURE_IMAGE_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    previewCapturedImage();
                }
                else if (resultCode == RESULT_CANCELED) {
                    createdFileUri = null; // no picture was taken, so onResume has none to preview
                    Toast.makeText(getApplicationContext(), "User cancelled image capture", Toast.LENGTH_SHORT).show();
                } else {
                    // Any result other than OK or cancelled also clears the URI, so onResume does
                    // not preview a file that was never written.
                    createdFileUri = null;
                    Toast.makeText(getApplicationContext(), "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Any unlisted request code that returns RESULT_OK closes this activity with the
                // same result.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();

                }
                break;
        }
    }

    /**
     * Works only after some instance has run onCreate, since the static locator is set there.
     */
    public static double calculateDistance(double lati, double longi) {
        return myLocationLocator.getDistance(lati, longi);
    }

    @Override
    public void onSuccessResponse(JSONObject jsonObject, int requestType) {

        try {
            // Pretty-prints the response with an indent of 4; this and the getters below can throw
            // JSONException, which is caught at the end.
            Log.d(LOG_TAG, jsonObject.toString(4));
            // The picture post counts as done on success, and the chain moves on to claim.
            if (requestType == POST_PICTURE) {
                claim();
            } else {
                // Responses are routed by the request code they were sent with: 0 is claim, 1 is
                // generate ticket, and POST_PICTURE is checked first.
                switch (requestType) {
                    case 0: {
                        onGenerateTicket();
                    }
                    break;
                    case 1: {
                        hideProgressDialog();
                        launchTicketActivity();
                    }
                    break;
                    case CREATE: {
                        // Any missing key among the getters below throws, and the exception is
                        // caught below, which stops the chain before claim.
                        JSONObject violationJSON = jsonObject.getJSONObject("violation");
                        int id = violationJSON.getInt("id");
                        Log.d(LOG_TAG, "Successfully created violation = " + jsonObject.toString());
                        violationDetail.setViolationId(String.valueOf(id));
                        violationDetail.setViolationFee("" + violationJSON.getInt("violation_fee"));
                        violationDetail.setTicketNumber(violationJSON.getString("violation_number"));
                        violationDetail.setViolationNumber(violationJSON.getString("violation_number"));
                        violationDetail.setTicketPrefix(violationJSON.getString("ticket_prefix"));
                        // The due date is computed again from the time the response arrives,
                        // replacing the value set on the create click.
                        violationDetail.setPaymentDueDate(Conversions.convertLocalTimeToUTC(30));
                        violationDetail.setLocation(violationJSON.getString("location"));
                        violationDetail.setViolationMeterAddress(violationJSON.getString("meter_address"));
                        // A captured picture is posted first and claim follows its response;
                        // without a picture claim runs at once.
                        if (finalImageToBeUploadedToServer != null) {
                            postPictureToViolaion(id);
                        } else {
                            claim();
                        }
                    }
                    break;
                    case VIOLATION_REASONS:
                        addViolationReasonsToList(jsonObject);
                        break;
                    case NEAR_BY_DEVICES:
                        // Hides the lookup dialog, then parses the devices, which may send the
                        // create request.
                        hideProgressDialog();
                        parseVirtualDeviceResponse(jsonObject);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            androidLogger.error("MobileCrash:" + e.getMessage());
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError, int requestType) {
        Log.d(LOG_TAG, "Error = " + volleyError);
        // The default text is kept unless the server sent a body, in which case that body, decoded
        // as a string, becomes the message.
        String message = "Your request failed. Please check your internet connection and try that again.";

        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            volleyError = new VolleyError(new String(volleyError.networkResponse.data));
            message = volleyError.getMessage();
        }

        // Create failures and every other failure are logged in separate formats with the user
        // email from preferences, or "Not Found" when none is saved.
        if (requestType == CREATE) {
            androidLogger.error("Violation" + ":Create:" + "Failure" + " :: Reason :" + message + " :: User:" + getSharedPreferences("MPS_MOBILE_PREFERENCES", MODE_PRIVATE).getString("USER_EMAIL_ID", "Not Found"));
        } else {
            androidLogger.error("Violation" + ":NewEvent:" + "Failure" + " :: ID:" + violationDetail.getViolationId() + ":: Reason:" + message + " :: User:" + getSharedPreferences("MPS_MOBILE_PREFERENCES", MODE_PRIVATE).getString("USER_EMAIL_ID", "Not Found"));
        }

        NetworkResponse networkResponse = volleyError.networkResponse;
        try {
            // The message is pretty-printed only when it is JSON; otherwise the parse error, for
            // example on the default text, goes to the remote log.
            Log.d(LOG_TAG, new JSONObject(message).toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
            androidLogger.error("MobileCrash:" + e.getMessage());
        }
        Log.d(LOG_TAG, volleyError.toString());
        hideProgressDialog();

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        // A failed generate-ticket request still opens the ticket screen with the violation data
        // gathered so far.
        if (requestType == 1) {
            launchTicketActivity();
        }
    }

    /**
     * Its success response goes to claim, and a failure is logged by onErrorResponse as a NewEvent
     * failure with the violation id.
     */
    private void postPictureToViolaion(int violationID) {

        requestType = POST_PICTURE;
        sentryCommunication = new SentryCommunication(this);
        sentryCommunication.postPictureForViolation(requestType, violationID, finalImageToBeUploadedToServer);

    }

    @Override
    public void onBackPressed() {
        // Starts the violation list with CLEAR_TOP, which removes activities above an existing
        // list instance in the task, then lets super finish this one.
        Intent i = new Intent(this, ViolationListActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        super.onBackPressed();
    }

    /**
     * The scanner camera callbacks below only write debug logs.
     */
    @Override
    public void onAutofocusStarted(Rect[] rects) {
        Log.d(LOG_TAG, "onAutofocusStarted");
    }

    @Override
    public void onCameraPreviewStarted() {
        Log.d(LOG_TAG, "onCameraPreviewStarted");
    }

    @Override
    public void onStartupError(Throwable throwable) {
        Log.d(LOG_TAG, "onStartupError");
    }

    @Override
    public void onNotSupported(NotSupportedReason notSupportedReason) {
        Log.d(LOG_TAG, "onNotSupported");
    }

    @Override
    public void onAutofocusFailed() {
        Log.d(LOG_TAG, "onAutofocusFailed");
    }

    @Override
    public void onAutofocusStopped(Rect[] rects) {
        Log.d(LOG_TAG, "onAutofocusStopped");
    }

    private void showMessageDialog(String message) {
        // The message is padded with a blank line above and below, and OK dismisses the dialog.
        new AlertDialog.Builder(this)
                .setMessage("\n" + message + "\n")
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setIcon(R.drawable.icon_info)
                .show();
    }

    /*================================================================================================================*/

    @Override
    protected void onResume() {

        super.onResume();
        // Registered here and removed in onPause, so server messages show as dialogs only while
        // this activity is in the foreground.
        localBroadcastManager.registerReceiver(violationBroadcastReceiver,
                new IntentFilter("com.tortavo.officer.SENTRY_MESSAGE"));

        // Redraws the preview while a capture URI is held, which covers the activity being
        // recreated while the camera app was in front.
        if (createdFileUri != null) {
            previewCapturedImage();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        localBroadcastManager.unregisterReceiver(violationBroadcastReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(LOG_TAG, "onSaveInstanceState()");

        // save file url in bundle as it will be null on screen orientation
        // changes
        outState.putParcelable("file_uri", createdFileUri);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(LOG_TAG, "onRestoreInstanceState()");

        // get the file url
        createdFileUri = savedInstanceState.getParcelable("file_uri");

    }

    private BroadcastReceiver violationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "onReceive()");
            try {
                // The filter already limits the action, but the check also protects against a null
                // action before the string compare.
                if (intent.getAction() != null && intent.getAction().equals("com.tortavo.officer.SENTRY_MESSAGE")) {
                    if (intent.hasExtra("message")) {

                        // Any exception here, such as missing extras, is caught below and sent to
                        // the remote log.
                        String message = intent.getExtras().getString("message");

                        Log.d(LOG_TAG, "onReceive() has new message");
                        showMessageDialog(message);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                androidLogger.error(e.getLocalizedMessage());
            }
        }
    };

    /*================================================================================================================*/

    /**
     * Capturing Camera Image will lauch camera app requrest image capture
     */
    private void captureImage() {
        Log.d(LOG_TAG, "DEVICE = " + Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The URI points to a new timestamped file in the public Pictures directory; the camera
        // writes there and onActivityResult or onResume reads it back.
        createdFileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);

        intent
                .putExtra(MediaStore.EXTRA_OUTPUT, createdFileUri);

        // start the image capture Intent
        startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
    }

    /**
     * Display image from a path to ImageView
     */
    private void previewCapturedImage() {
        Log.d(LOG_TAG, "previewCapturedImage()");
        // The upload path is the same file the camera wrote, and saveBitmap rewrites it in place.
        finalImageToBeUploadedToServer = createdFileUri.getPath();

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // The full-size decode is compressed back to JPEG at quality 50 over the same file,
            // which makes the uploaded file smaller.
            Bitmap bitmap = BitmapFactory.decodeFile(createdFileUri.getPath());

            saveBitmap(bitmap);
            // A sample size of 8 decodes every eighth pixel each way, e.g. a 4000 x 3000 photo
            // becomes a 500 x 375 preview.
            options.inSampleSize = 8;

            final Bitmap bitmap1 = BitmapFactory.decodeFile(createdFileUri.getPath(),
                    options);

            Log.d(LOG_TAG, "Width = " + bitmap1.getWidth() + " - " + bitmap1.getHeight() + " - " + bitmap1.getByteCount());

            // A null bitmap from the downsampled decode ends in the NullPointerException caught
            // below, leaving the preview as it was.
            imgViolationPicture1.setImageBitmap(bitmap1);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saving bitmap to storage from resulted path
     */
    private File saveBitmap(Bitmap bmp) {
        File f;
        f = new File(finalImageToBeUploadedToServer);

        // The existing file is deleted before the write, so the output replaces the camera's
        // original.
        if (f.exists()) {
            f.delete();

            f = new File(finalImageToBeUploadedToServer);
        }

        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(f);
            // JPEG quality runs from 0 to 100; 50 trades detail for size.
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Returns null on any failure, after trying to close the stream.
            f = null;
            try {
                if (outStream != null) outStream.close();
            } catch (Exception closeException) {
                closeException.printStackTrace();
            }
        }
        return f;
    }

    /**
     * Creating file uri to store image
     */
    public Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * returning image / video
     */
    private static File getOutputMediaFile(int type) {

        // Creates the picture directory on demand and returns null when it cannot be made or when
        // the type is not MEDIA_TYPE_IMAGE.
        File mediaFile;
        // External sdcard location
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                IMAGE_DIRECTORY_NAME);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(LOG_TAG, "Oops! Failed create "
                        + IMAGE_DIRECTORY_NAME + " directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Hides the soft keyboard when the user touches outside the focused EditText
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // Only acts when an EditText has focus; raw touch coordinates and the global visible
            // rect are both in screen coordinates, so they can be compared directly.
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }

        // The event is always passed on, so the touched view still gets it after the keyboard
        // closes.
        return super.dispatchTouchEvent(event);
    }



    /**
     * Handles the list of meter spots shown in the spot selection dialog
     *
     */
    public class SpotsListAdapter extends BaseAdapter {
        /**
         * spotsArrayListOriginal is a private copy used as the filter source; spotsArray is the
         * caller's own list, changed in place by filter.
         */
        final ArrayList<MeterSpotModel> spotsArrayListOriginal;
        final ArrayList<MeterSpotModel> spotsArray;
        final Context context;
        final LayoutInflater inflater;

        public SpotsListAdapter(Activity context, ArrayList<MeterSpotModel> spotsArrayList) {
            this.context = context;
            this.spotsArray = spotsArrayList;
            this.spotsArrayListOriginal = new ArrayList<>(spotsArrayList.size());
            this.spotsArrayListOriginal.addAll(spotsArray);
            this.inflater = context.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return spotsArray.size();
        }

        /**
         * Row taps are handled by a listener set on each row view in getView, not through getItem
         * or getItemId.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }


        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused; the text, tag and click listener are all set again below,
            // so no stale data remains.
            if (view == null) {
                view = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }

            TextView name = (TextView) view.findViewById(android.R.id.text1);
            name.setTextColor(getResources().getColor(R.color.color_title_grey));
            name.setGravity(Gravity.CENTER);
            name.setText(spotsArray.get(i).getName());
            view.setTag(spotsArray.get(i));

            // The listener is rebuilt on every bind and captures the current position, so a
            // recycled row always selects its current spot.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MeterSpotModel spot = spotsArray.get(i);
                    edtSpotID.setText(spot.getName());
                    // Stores the meter id of the spot; sendCreateViolationRequest sends it as
                    // "device_id" unless the spot is "No parking meter".
                    spotId = Integer.toString(spot.getMeterId());
                    spotsListDialog.dismiss();
                }
            });

            return view;

        }

        // Filter Class
        public void filter(String charText) {
            // Case-insensitive substring match using the default locale; empty text restores the
            // full sorted list with "No parking meter" first.
            boolean shouldAddNoMeterOption = true;
            charText = charText.toLowerCase();
            spotsArray.clear();
            if (charText.length() == 0) {
                spotsArray.addAll(spotsArrayListOriginal);
            } else {
                for (MeterSpotModel spot : spotsArrayListOriginal) {
                    if (spot.getName().toLowerCase().contains(charText)) {
                        spotsArray.add(spot);
                    }
                }
            }

            // Makes sure "No parking meter" can always be picked: if the search filtered it out, a
            // new entry is appended at the end. Searching "12" keeps names containing "12" and
            // then adds that entry last.
            for(MeterSpotModel spotModel : spotsArray) {
                Log.d("TEMP_SPOT", spotModel.getName());

                if(spotModel.getName().equalsIgnoreCase("No parking meter")) {
                    shouldAddNoMeterOption = false;
                    break;
                }
            }

            if(shouldAddNoMeterOption) {
                MeterSpotModel noParkingMeterSpot = new MeterSpotModel("No parking meter");
                spotsArray.add(noParkingMeterSpot);
            }

            // Tells the ListView to redraw from the changed list.
            notifyDataSetChanged();
        }

    }
}
