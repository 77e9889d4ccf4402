/*
 * Shows one parking violation passed in through fragment arguments, lets the officer fill in or
 * scan the vehicle details, and passes the officer's choices to the host activity through the
 * Callbacks interface. onCreate reads the violation and its list position, and onCreateView builds
 * the screen from them and wires every button and spinner. Spinner listeners keep the selected
 * codes and ids in fields, which the create-ticket handler and onDetach copy back into the same
 * violation object. A barcode scan starts BarcodeScannerActivity, and onActivityResult takes the
 * vehicle fields out of the returned PDF417 text by tag and selects the matching spinner entries.
 * onAttach must run before any of this, since it stores the host as both mActivity and mCallbacks,
 * and onDetach puts the no-op callbacks back.
 */
package com.tortavo.mobileOfficer.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.barcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.barcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.view.CameraEventsListener;
import com.microblink.view.NotSupportedReason;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.AppConstants;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;
import com.tortavo.mobileOfficer.common.Conversions;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a single Violation detail screen.
 */
public class ViolationDetailFragment extends Fragment implements Response.Listener<String>, Response.ErrorListener, CameraEventsListener {


    private static final String LOG_TAG = "ViolationDetailFragment";
    /**
     * The fragment argument holding the violation this fragment presents.
     */
    public static final String VIOLATION_DETAIL = "violationDetail";
    /**
     * Represents the position in the list of the selected violation.
     */
    public static final String POSITION = "position";

    /**
     * The violation this fragment is presenting.
     */
    private ViolationDataModel violationDetail;

    /**
     * Index of this violation in the host's list, read from the POSITION argument and handed back
     * unchanged in onGenerateTicketClicked, onSnoozeClicked and updateViolationInList so the host
     * can find the entry.
     */
    int position;

    String requestString;

    boolean isCedarhurst;

    TextView txtSpinnerViolationReason;
    Button btnTicketNotIssued;
    Button btnSnoozeViolation;
    Button btnCreateTicket;
    Button btnScanBarcode;
    EditText edtLicensePlateNo;
    EditText edtRemarks;

    Spinner spinnerLicensePlateStateCode;
    Spinner spinnerExpirationYear;
    Spinner spinnerExpirationMonth;
    Spinner spinnerRegType;
    Spinner spinnerBodyType;
    Spinner spinnerVehicleMakeCode;
    Spinner spinnerVehicleMakeYear;

    private Dialog violationReasonDialog;
    private Activity mActivity;
    DatabaseHelper dbHelper;

    /**
     * Starts as the no-op implementation and is swapped for the host activity in onAttach, so a
     * callback fired while the fragment is detached does nothing.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    ProgressDialog dialog;

    // boolean to determine if we need to update the backing object on detach.
    public boolean updateOnDetach = true;
    
    /**
     * The host activity must implement this; onAttach throws IllegalStateException otherwise.
     */
    public interface Callbacks {
        void onBarcodeScanned(ViolationDataModel violationDataModel, int violationId);

        void onGenerateTicketClicked(ViolationDataModel violationDataModel, int position);

        /**
         * Called with moveToNextViolation set to true by buildNewEventParam, carrying a JSON
         * object with "event" and "notes" keys.
         */
        void sendReportToServer(ViolationDataModel violationDataModel, JSONObject newEventParams, boolean moveToNextViolation);

        void onSnoozeClicked(ViolationDataModel violationDataModel, int position);
    }

    /**
     * The scanner reports camera start-up failures here, and the throwable's message is shown in
     * the red error toast.
     */
    @Override
    public void onStartupError(Throwable throwable) {
        showErrorToast(throwable.getMessage());
    }

    @Override
    public void onCameraPreviewStarted() {

    }

    /**
     * The enum constant's name is shown as it is, for example the raw name of the reason the
     * device cannot scan.
     */
    @Override
    public void onNotSupported(NotSupportedReason notSupportedReason) {
        showErrorToast(notSupportedReason.name());
    }

    @Override
    public void onAutofocusFailed() {
        showErrorToast("Camera AutoFocus failed. Either the barcode being focused is too close or ambient light conditions are poor.");
    }

    @Override
    public void onAutofocusStarted(Rect[] rects) {
        // nothing needed here
    }

    @Override
    public void onAutofocusStopped(Rect[] rects) {
        // nothing needed here
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {

        @Override
        public void onGenerateTicketClicked(ViolationDataModel violationDataModel, int position) {

        }

        @Override
        public void sendReportToServer(ViolationDataModel violationDataModel, JSONObject newEventParams, boolean moveToNextViolation) {

        }

        @Override
        public void onBarcodeScanned(ViolationDataModel violationDataModel, int violationId) {

        }

        @Override
        public void onSnoozeClicked(ViolationDataModel violationDataModel, int position) {

        }
    };


    /**
     * Selection state written by the spinner listeners in onCreateView and read when a ticket is
     * created or the fragment detaches; the ids stay 0 and the codes empty until a listener fires.
     */
    int vehicleRegistrationTypeId = 0;
    int vehicleBodyTypeId = 0;
    String vehicleMakeCode = "";
    String violationReason = "";
    String licenseStateCode = "";
    String licenseStateId = "";

    /**
     * Filled from string-array resources in onCreateView; each list is indexed by the spinner
     * position of its matching spinner, so each one has to keep the same order as that spinner's
     * entries.
     */
    List<String> vehicleMakeCodeList = new ArrayList<String>();
    /**
     * Parallel to stateCodeList: the same spinner position picks both the state code and its id.
     */
    List<String> stateIdList = new ArrayList<String>();
    List<String> stateCodeList = new ArrayList<String>();
    /**
     * Parallel to violationReasonValueList: the index of an offense code in this list is the index
     * of its display text in the other.
     */
    List<String> violationReasonKeyList = new ArrayList<String>();
    List<String> violationReasonValueList = new ArrayList<String>();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ViolationDetailFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must not be null here, so the fragment has to be created with an
        // arguments Bundle; without the VIOLATION_DETAIL key violationDetail stays null and
        // onCreateView returns the bare layout.
        if (getArguments().containsKey(VIOLATION_DETAIL)) {
            violationDetail = (ViolationDataModel) getArguments().getSerializable(VIOLATION_DETAIL);
            position = getArguments().getInt(POSITION);

            isCedarhurst = true;
        }
    }

    /**
     * Everything after the inflate depends on violationDetail, so without the argument no widgets
     * are bound or wired, and the widget fields stay null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cedarhurst_fragment_violation_detail, container, false);

        if (violationDetail != null) {

            // mActivity is set in onAttach, which the lifecycle runs before onCreateView, so it is
            // not null here.
            SharedPreferences sp = mActivity.getSharedPreferences("MPS_MOBILE_PREFERENCES", Activity.MODE_PRIVATE);
            ((TextView) rootView.findViewById(R.id.txtViolationSubDomain)).setText(Html.fromHtml(String.format(getString(R.string.violation_detail_municipality), sp.getString("OFFICER_MUNICIPALITY", ""))));

            ((TextView) rootView.findViewById(R.id.txtViolationIssuedAt)).setText(Html.fromHtml(String.format(getString(R.string.violation_detail_issued_at), Conversions.convertUTCToLocalTime(violationDetail.getIssuedAt(), ""))));
            ((TextView) rootView.findViewById(R.id.txtViolationCourtId)).setText(Html.fromHtml(String.format(getString(R.string.violation_detail_court_id), violationDetail.getCourtID())));
            ((TextView) rootView.findViewById(R.id.txtViolationNumber)).setText(Html.fromHtml(String.format(getString(R.string.violation_detail_violation_no), violationDetail.getViolationNumber())));
            ((TextView) rootView.findViewById(R.id.txtViolationSpotId)).setText(Html.fromHtml(String.format(getString(R.string.violation_detail_spot_id), violationDetail.getViolationSpotName())));
            ((TextView) rootView.findViewById(R.id.txtViolationOffenseCode)).setText(Html.fromHtml(String.format(getString(R.string.violation_detail_offense_code), violationDetail.getParkingOffenseCodeArrayList().get(0))));
            ((TextView) rootView.findViewById(R.id.txtViolationLocation)).setText(Html.fromHtml(String.format(getString(R.string.violation_detail_location), violationDetail.getLocation() + "<br>" + violationDetail.getViolationMeterAddress())));
            ((TextView) rootView.findViewById(R.id.txtViolationDueDate)).setText(Html.fromHtml(String.format(getString(R.string.violation_detail_due_date), Conversions.convertUTCToLocalTime(violationDetail.getPaymentDueDate(), ""))));;

            edtRemarks = (EditText) rootView.findViewById(R.id.edtRemarks);
            edtRemarks.setText(violationDetail.getApprovalRejectedReason());

            edtLicensePlateNo = (EditText) rootView.findViewById(R.id.edtLicensePlateNo);
            edtLicensePlateNo.setText(violationDetail.getLicensePlateNumber());

            //load state code string-array from resource file
            String[] stateCodeArray = getResources().getStringArray(R.array.state_codes_key);
            // Arrays.asList returns a fixed-size list backed by the array; it is only read from,
            // through get and indexOf.
            stateCodeList = Arrays.asList(stateCodeArray);

            String[] stateIdArray = getResources().getStringArray(R.array.state_codes_id);
            stateIdList = Arrays.asList(stateIdArray);

            //load violation reason string-array from resource file
            String[] violationReasonKeyArray = getResources().getStringArray(R.array.violation_reasons_all_key);
            violationReasonKeyList = Arrays.asList(violationReasonKeyArray);

            String[] violationReasonValueArray = getResources().getStringArray(R.array.violation_reasons_all_values);
            violationReasonValueList = Arrays.asList(violationReasonValueArray);

            spinnerLicensePlateStateCode = (Spinner) rootView.findViewById(R.id.spinnerLicensePlateStateCode);
            spinnerLicensePlateStateCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i indexes both parallel state lists, so choosing position 3 stores
                    // the fourth state code and the fourth state id together.
                    licenseStateCode = stateCodeList.get(i);
                    licenseStateId = stateIdList.get(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            spinnerExpirationYear = (Spinner) rootView.findViewById(R.id.spinnerExpirationYear);
            spinnerExpirationMonth = (Spinner) rootView.findViewById(R.id.spinnerExpirationMonth);

            spinnerVehicleMakeYear = (Spinner) rootView.findViewById(R.id.spinnerVehicleMakeYear);
            spinnerVehicleMakeYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            String[] vehicleMakeCodeArray = getResources().getStringArray(R.array.vehicle_make_code_key);
            vehicleMakeCodeList = Arrays.asList(vehicleMakeCodeArray);

            spinnerVehicleMakeCode = (Spinner) rootView.findViewById(R.id.spinnerVehicleMakeCode);
            // Keeps the make code for the chosen position; the same field is also set from the
            // saved model when setSelection runs at the end of this method.
            spinnerVehicleMakeCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    vehicleMakeCode = vehicleMakeCodeList.get(i);;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            //************************************************* Enabling the buttons based on the violation state and setting up button click listeners *******************************************************************************************************
            btnCreateTicket = (Button) rootView.findViewById(R.id.btnCreateTicket);
            btnScanBarcode = (Button) rootView.findViewById(R.id.btnScanBarcode);
            btnTicketNotIssued = (Button) rootView.findViewById(R.id.btnTicketNotIssued);
            btnSnoozeViolation = (Button) rootView.findViewById(R.id.btnSnoozeViolation);

            // Opens the reason dialog; its submit button later sends a "miss" or "unissuable"
            // event through buildNewEventParam.
            btnTicketNotIssued.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showReasonDialog();
                }
            });

            btnSnoozeViolation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallbacks.onSnoozeClicked(violationDetail, position);
                }
            });

            // A violation still in the "new" state has not been claimed, so the buttons are
            // enabled and the input area shown only for any other state.
            if (!violationDetail.getViolationState().equals("new")) {
                btnCreateTicket.setEnabled(true);
                btnTicketNotIssued.setEnabled(true);
                btnScanBarcode.setEnabled(true);
                btnSnoozeViolation.setEnabled(true);

                rootView.findViewById(R.id.cedarhurstUserInputContainer).setVisibility(View.VISIBLE);
            } else {
                Log.d(LOG_TAG, "Ticket hasn't been claimed yet");
                // INVISIBLE rather than GONE, so the hidden input area still takes up its space in
                // the layout.
                rootView.findViewById(R.id.cedarhurstUserInputContainer).setVisibility(View.INVISIBLE);
            }

            String timeStr = Conversions.getLocalDateTimeAOCFormat();
            String[] timeStrArr = timeStr.split(":");

            spinnerRegType = (Spinner) rootView.findViewById(R.id.spinnerRegType);
            spinnerRegType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The casts to ArrayAdapter below assume this spinner uses one, and
                    // ArrayAdapter reports an item's position as its id, so the stored id equals
                    // the selected position.
                    vehicleRegistrationTypeId = (int) spinnerRegType.getSelectedItemId();

                    //TODO: Make sure .getSelectedItemId() works perfectly here. If it doesn't, we need to get the ID for the selected value based on its position in the list.

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            spinnerBodyType = (Spinner) rootView.findViewById(R.id.spinnerBodyType);
            spinnerBodyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    vehicleBodyTypeId = (int) spinnerBodyType.getSelectedItemId();
                    //TODO: Make sure .getSelectedItemId() works perfectly here. If it doesn't, we need to get the ID for the selected value based on its position in the list.
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // The text is set from the model's first reason here and then replaced below by the
            // reason text looked up from the offense code.
            txtSpinnerViolationReason = (TextView) rootView.findViewById(R.id.spinnerViolationReason);
            txtSpinnerViolationReason.setText(violationDetail.getViolationReasonsArrayList().get(0));

            // indexOf gives -1 when the first offense code is not among the resource keys, which
            // triggers the fallback just below.
            int vioReasonIndex = violationReasonKeyList.indexOf(violationDetail.getParkingOffenseCodeArrayList().get(0));

            if (vioReasonIndex == -1) {
                // no known reason for this offense code, so fall back to offense code "250-50-B"
                vioReasonIndex = violationReasonKeyList.indexOf("250-50-B");
                // Replaces the model's first offense code with the fallback code, so the model and
                // the displayed reason stay in step; the fallback code has to exist in the key
                // list or the lookup below gets -1 and throws.
                violationDetail.removeParkingOffenseCode(violationDetail.getParkingOffenseCodeArrayList().get(0));

                violationDetail.addParkingOffenseCode("250-50-B");
            }

            // The value list is parallel to the key list, so this shows the text at the same index
            // as the offense code.
            txtSpinnerViolationReason.setText(violationReasonValueList.get(vioReasonIndex));

            // The check only reads the plate number, the state spinner and the reason text; the
            // other spinners are copied without checks, so each needs a selected item or toString
            // throws.
            btnCreateTicket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // only generate the ticket if the required fields have been filled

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
                        // Both the registration type label and its id go into the model, the id
                        // being the value stored by the spinner listener.
                        violationDetail.setVehicleRegistrationTypeId(vehicleRegistrationTypeId);


                        violationDetail.setVehicleBodyType(spinnerBodyType.getSelectedItem().toString());
                        violationDetail.setVehicleBodyTypeId(vehicleBodyTypeId);

                        //disable the create-ticket button so the user cannot click on it again and again
                        btnCreateTicket.setEnabled(false);

                        // The button stays disabled after this call, so a second ticket cannot be
                        // requested from this view.
                        mCallbacks.onGenerateTicketClicked(violationDetail, position);

                    } else {
                        // fill up the required fields to continue
                        Log.d(LOG_TAG, "Not all fields are filled");
                        //TODO: show popup saying which field is empty (can use edittext Errors)
                        Toast.makeText(getActivity(), "All fields marked with (*) are mandatory!", Toast.LENGTH_LONG).show();

                    }

                }
            });

            // Starts the scanner with a PDF417-only settings array and asks it not to show its own
            // dialog after the scan; the result comes back to onActivityResult.
            btnScanBarcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(mActivity, BarcodeScannerActivity.class);
                    RecognizerSettings[] sett = setupSettingsArray();
                    intent.putExtra("EXTRAS_RECOGNIZER_SETTINGS_ARRAY", sett);
                    intent.putExtra("EXTRAS_SHOW_DIALOG_AFTER_SCAN", false);
                    // 1337 is the request code that onActivityResult matches to handle the scan
                    // result.
                    startActivityForResult(intent, 1337);

                }
            });

            // Restores the saved selections from the model. List.indexOf and
            // ArrayAdapter.getPosition give -1 when the saved value is not among the entries.
            spinnerLicensePlateStateCode.setSelection(stateCodeList.indexOf(violationDetail.getLicensePlateStateCode()));
            spinnerExpirationYear.setSelection(((ArrayAdapter) spinnerExpirationYear.getAdapter()).getPosition(violationDetail.getLicensePlateExpirationYear()));
            spinnerExpirationMonth.setSelection(((ArrayAdapter) spinnerExpirationMonth.getAdapter()).getPosition(violationDetail.getLicensePlateExpirationMonth()));
            spinnerRegType.setSelection(((ArrayAdapter) spinnerRegType.getAdapter()).getPosition(violationDetail.getVehicleRegistrationType()));
            spinnerBodyType.setSelection(((ArrayAdapter) spinnerBodyType.getAdapter()).getPosition(violationDetail.getVehicleBodyType()));
            spinnerVehicleMakeCode.setSelection(vehicleMakeCodeList.indexOf(violationDetail.getVehicleMakeCode()));
            spinnerVehicleMakeYear.setSelection(((ArrayAdapter) spinnerVehicleMakeYear.getAdapter()).getPosition(violationDetail.getVehicleMakeYear()));

        }

        return rootView;
    }

    /**
     * Builds the settings array for the scanner with one PDF417 recognizer, so only that barcode
     * type is read; uncertain scanning is turned off and a null quiet zone is allowed.
     */
    private RecognizerSettings[] setupSettingsArray() {
        Pdf417RecognizerSettings sett = new Pdf417RecognizerSettings();
        sett.setUncertainScanning(false);
        sett.setNullQuietZoneAllowed(true);
        return new RecognizerSettings[] { sett };
    }

    /**
     * Runs before onCreate and onCreateView, so it sets mActivity and mCallbacks before they are
     * used.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.d(LOG_TAG, "In onAttach()");
        // Fails fast when attached to a host without Callbacks, instead of failing later at the
        // first click.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mActivity = activity;

        //change the activity associated with callback
        mCallbacks = (Callbacks) activity;
    }

    /**
     * Writes the current widget values back into the violation unless setUpdateOnDetach(false) was
     * called, then clears the host references.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        Log.d(LOG_TAG, "In onDetach()");

        // This copies a smaller set of fields than the create-ticket handler: no state id,
        // registration type or type ids, but it adds the remarks text.
        if (updateOnDetach == true) {
            violationDetail.setLicensePlateExpirationYear(spinnerExpirationYear.getSelectedItem().toString());
            violationDetail.setLicensePlateExpirationMonth(spinnerExpirationMonth.getSelectedItem().toString());
            violationDetail.setLicensePlateNumber(edtLicensePlateNo.getText().toString());
            violationDetail.setLicensePlateStateCode(licenseStateCode);
            violationDetail.setVehicleMakeYear(spinnerVehicleMakeYear.getSelectedItem().toString());
            violationDetail.setVehicleMakeCode(vehicleMakeCode);
            violationDetail.setVehicleBodyType(spinnerBodyType.getSelectedItem().toString());

            // Remarks are written to the model only here; the create-ticket handler does not copy
            // them.
            violationDetail.setRemarks(edtRemarks.getText().toString());

            ((ViolationListActivity) mActivity).updateViolationInList(violationDetail, position);
        }

        // Reset the active callbacks interface to the dummy implementation.
        mActivity = null;
        mCallbacks = sDummyCallbacks;
    }


    /**
     * Builds a fresh untitled, cancelable dialog on each call; the free-text field is shown only
     * while the spinner sits on AppConstants.OTHER_REASON_INDEX.
     */
    private void showReasonDialog() {
        final Dialog reasonDialog = new Dialog(mActivity);
        reasonDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reasonDialog.setContentView(R.layout.dialog_ticket_issued);
        reasonDialog.setCancelable(true);

        final EditText edtReason = (EditText) reasonDialog.findViewById(R.id.edtReason);

        final Spinner spinnerReason = (Spinner) reasonDialog.findViewById(R.id.spinnerReason);
        // Selecting position 0 first makes the listener below run for the starting item, which
        // sets the text field's visibility for it.
        spinnerReason.setSelection(0);
        spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == AppConstants.OTHER_REASON_INDEX)
                    edtReason.setVisibility(View.VISIBLE);
                else
                    edtReason.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final Button btnTicketReasonSubmit = (Button) reasonDialog.findViewById(R.id.btnTicketReasonSubmit);
        btnTicketReasonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String toastMessage = "Please select a reason.";

                String reason;
                // With the "other" entry chosen, the typed text is the reason, and the warning
                // asks the user to enter one rather than select one.
                if (spinnerReason.getSelectedItemPosition() == AppConstants.OTHER_REASON_INDEX) {
                    reason = edtReason.getText().toString();
                    toastMessage = "Please enter a reason.";
                } else {
                    reason = spinnerReason.getSelectedItem().toString();
                }

                // The exact text "Vehicle Departed" is sent as event "miss"; any other non-empty
                // reason goes out as "unissuable", and an empty one keeps the dialog open with a
                // red warning toast.
                if (!reason.equals("") && reason.equals("Vehicle Departed")) {

                    buildNewEventParam("miss", reason);

                    reasonDialog.dismiss();

                } else if (!reason.equals("")) {

                    buildNewEventParam("unissuable", reason);

                    reasonDialog.dismiss();
                } else {
                    // Centered red toast; getView is null where the system draws text toasts
                    // itself, so the color is applied only when a view is returned.
                    final Toast toast = Toast.makeText(mActivity, toastMessage, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);

                    View toastView = toast.getView();
                    // Null where the system draws text toasts itself (Robolectric; targets of Android 11+).
                    if (toastView != null) toastView.setBackgroundColor(getResources().getColor(R.color.color_mps_red));

                    //TODO: show popup saying which field is empty (can use edittext Errors)
                    toast.show();
                }
            }
        });

        reasonDialog.show();
    }

    /**
     * Wraps the event name and the notes in a JSON object and passes it with this violation to the
     * host, asking it to move on to the next violation.
     */
    private void buildNewEventParam(String event, String notes) {

        final JSONObject params = new JSONObject();

        try {
            params.put("event", event);
            params.put("notes", notes);
        } catch (JSONException e) {
            // The object is still sent after this catch, holding whichever keys were put before
            // the exception.
            Log.e(LOG_TAG, "JSON EXCEPTION IN LOGIN");
            e.printStackTrace();

            ((ViolationListActivity) mActivity).androidLogger.error("MobileCrash:" + e.getMessage());
        }

        mCallbacks.sendReportToServer(violationDetail, params, true);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }

    @Override
    public void onResponse(String s) {
    }

    /**
     * Handles only request code 1337, a finished barcode scan; other codes fall through the switch
     * and do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(LOG_TAG, "onActivityResult in VIolationDetailFragment");
        Log.d(LOG_TAG, "Request Code ==== " + String.valueOf(requestCode));

        // Fetched on each result; this handler itself makes no use of the helper.
        dbHelper = DatabaseHelper.getInstance(mActivity);

        switch (requestCode) {

            case 1337:
                // A cancelled scan or one without data leaves the form unchanged.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle extras = data.getExtras();
                    Parcelable[] resultArray = data.getParcelableArrayExtra("EXTRAS_RECOGNITION_RESULT_LIST");
                    // Copies the parcelables into a BaseRecognitionResult array so each one can be
                    // type-checked; System.arraycopy throws ArrayStoreException if an element is
                    // not of that type.
                    BaseRecognitionResult[] baseRecognitionResults = new BaseRecognitionResult[resultArray.length];
                    System.arraycopy(resultArray, 0, baseRecognitionResults, 0, resultArray.length);

                    Log.d("onScanningDone", "onScanningDone");

                    // Null results and any type other than Pdf417ScanResult are skipped, and each
                    // PDF417 result that passes the checks fills the form again, so the last one
                    // wins.
                    for (BaseRecognitionResult singleResult : baseRecognitionResults) {
                        if (singleResult != null) {
                            // depending on which recognizers were enabled, results have to be parsed
                            // and further processed using instanceof operator.


                            //Barcode support
                            if(singleResult instanceof Pdf417ScanResult) {

                                Pdf417ScanResult pdf417ScanResult = (Pdf417ScanResult) singleResult;

                                String barcodeData = pdf417ScanResult.getStringData();

                                boolean isUncertain = pdf417ScanResult.isUncertain();

                                Log.d(LOG_TAG, "Barcode data length = " + barcodeData.length() + " Barcode data = " + barcodeData);

                                // Data shorter than 232 characters or not starting with "@" is
                                // refused with a toast, and the loop moves on to the next result;
                                // the length is counted before whitespace is stripped.
                                if (barcodeData.length()<232 ||!barcodeData.startsWith("@"))
                                {
                                    // we got a barcode, but its not our barcode
                                    showErrorToast("The barcode you are trying to scan is invalid.");
                                    continue;
                                }

                                ((ViolationListActivity)mActivity).androidLogger.info("Barcode scanning success");

                                // Strips all whitespace so that a tag or value split by spaces or
                                // line breaks still matches the patterns below.
                                barcodeData= barcodeData.replaceAll("\\s","");

                                Log.d(LOG_TAG, " Barcode Data ==== " + barcodeData);

                                String strStartTag = "VAK";
                                String strEndTag = "VAL";

                                // The non-greedy group takes the text between a start tag and the
                                // nearest following end tag; Pattern.quote makes each tag match
                                // literally.
                                Pattern ptrn = Pattern.compile(Pattern.quote(strStartTag) + "(.*?)" + Pattern.quote(strEndTag));
                                Matcher mtchr = ptrn.matcher(barcodeData);

                                String vehicleMakeCode = "";
                                String vehicleMakeYear = "";
                                String vehicleBodyTypeStr = "";
                                String vehicleRegTypStr = "";
                                String regExpiryMonth = "";
                                String regExpiryYear = "";

                                // Each match overwrites the last, so the text after the final pair
                                // of tags wins: "VAKABVAL...VAKCDVAL" gives "CD".
                                while(mtchr.find())
                                {
                                    vehicleMakeCode = mtchr.group(1);
                                    System.out.println("Found Make Code == " + vehicleMakeCode);
                                }

                                // Logs the three characters at indexes 95 to 97 of the stripped
                                // data.
                                Log.d("VEHICLE MAKE =======", barcodeData.substring(95,98));

                                strStartTag = "ZVA";
                                strEndTag = "ZVB";

                                ptrn = Pattern.compile(Pattern.quote(strStartTag) + "(.*?)" + Pattern.quote(strEndTag));
                                mtchr = ptrn.matcher(barcodeData);

                                // The make year is looked up below by exact text in the year
                                // spinner's adapter, so it must match an entry exactly.
                                while(mtchr.find())
                                {
                                    vehicleMakeYear = mtchr.group(1);
                                    System.out.println("Found Make Year == " + vehicleMakeYear);
                                }

                                strStartTag = "ZVC";
                                strEndTag = "ZVD";

                                ptrn = Pattern.compile(Pattern.quote(strStartTag) + "(.*?)" + Pattern.quote(strEndTag));
                                mtchr = ptrn.matcher(barcodeData);

                                while(mtchr.find())
                                {
                                    vehicleBodyTypeStr = mtchr.group(1);
                                    System.out.println("Found Body Type == " + vehicleBodyTypeStr);
                                }

                                // Any body text containing "SD" becomes "SEDAN"; any other text is
                                // looked up in the body type spinner as it is.
                                if (vehicleBodyTypeStr.contains("SD")) {
                                    vehicleBodyTypeStr = "SEDAN";
                                }

                                strStartTag = "RAL";
                                strEndTag = "RAM";

                                ptrn = Pattern.compile(Pattern.quote(strStartTag) + "(.*?)" + Pattern.quote(strEndTag));
                                mtchr = ptrn.matcher(barcodeData);

                                while(mtchr.find())
                                {
                                    vehicleRegTypStr = mtchr.group(1);
                                    System.out.println("Found Reg Type == " + vehicleRegTypStr);
                                }

                                // "PAS" is checked before "COM", so text holding both maps to
                                // "PASSENGER"; text with neither, including no match at all, maps
                                // to "OTHER".
                                if (vehicleRegTypStr.contains("PAS")) {
                                    vehicleRegTypStr = "PASSENGER";
                                } else if (vehicleRegTypStr.contains("COM")) {
                                    vehicleRegTypStr = "COMMERCIAL";
                                } else {
                                    vehicleRegTypStr = "OTHER";
                                }

                                // "RAL" ends this field and starts the registration type field
                                // above; each search uses its own matcher, so sharing the tag does
                                // no harm.
                                strStartTag = "RAG";
                                strEndTag = "RAL";

                                ptrn = Pattern.compile(Pattern.quote(strStartTag) + "(.*?)" + Pattern.quote(strEndTag));
                                mtchr = ptrn.matcher(barcodeData);

                                while(mtchr.find())
                                {
                                    // The expiry fields stay empty if no match has six or more
                                    // characters.
                                    String vehicleRegExpiration = mtchr.group(1);
                                    // The text between the tags is read as four year digits
                                    // followed by two month digits, so "202406" gives year "2024"
                                    // and month "06". A match shorter than six characters is
                                    // skipped.
                                    if (vehicleRegExpiration.length() < 6) continue;
                                    regExpiryYear = vehicleRegExpiration.substring(0, 4);
                                    regExpiryMonth = vehicleRegExpiration.substring(4, 6);
                                    System.out.println("Found Reg Exp == " + regExpiryYear + "/" + regExpiryMonth);
                                }

                                // license plate number sits between "RAM" and "ZV"
                                strStartTag = "RAM";
                                strEndTag = "ZV";

                                ptrn = Pattern.compile(Pattern.quote(strStartTag) + "(.*?)" + Pattern.quote(strEndTag));
                                mtchr = ptrn.matcher(barcodeData);

                                // Writes each match into the plate field straight away, so the
                                // last match is the one left in the field; with no match the field
                                // keeps its earlier text.
                                while(mtchr.find())
                                {
                                    edtLicensePlateNo.setText(mtchr.group(1));
                                    System.out.println("Found Make Code == " + vehicleMakeCode);
                                }

                                // Pushes the scanned values into the spinners; a value not found
                                // gives -1 from indexOf or getPosition.
                                spinnerVehicleMakeCode.setSelection(vehicleMakeCodeList.indexOf(vehicleMakeCode));
                                spinnerVehicleMakeYear.setSelection(((ArrayAdapter) spinnerVehicleMakeYear.getAdapter()).getPosition(vehicleMakeYear));

                                spinnerBodyType.setSelection(((ArrayAdapter) spinnerBodyType.getAdapter()).getPosition(vehicleBodyTypeStr));
                                spinnerRegType.setSelection(((ArrayAdapter) spinnerRegType.getAdapter()).getPosition(vehicleRegTypStr));
                                spinnerExpirationYear.setSelection(((ArrayAdapter) spinnerExpirationYear.getAdapter()).getPosition(regExpiryYear));
                                spinnerExpirationMonth.setSelection(((ArrayAdapter) spinnerExpirationMonth.getAdapter()).getPosition(regExpiryMonth));
                                // The state spinner is always set to the entry "New York" after a
                                // scan, whatever the barcode holds.
                                spinnerLicensePlateStateCode.setSelection(((ArrayAdapter) spinnerLicensePlateStateCode.getAdapter()).getPosition("New York"));

                                ((ViolationListActivity) mActivity).sortViolations = false;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Pass false before the fragment is detached to keep onDetach from copying widget values back
     * and calling updateViolationInList.
     */
    public void setUpdateOnDetach(boolean shouldUpdate) {
        this.updateOnDetach = shouldUpdate;
    }

    /**
     * Shows a long, centered toast and colors it red when the toast has a view; it relies on
     * mActivity, so it needs the fragment to be attached.
     */
    private void showErrorToast(String message) {
        final Toast toast = Toast.makeText(mActivity, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);

        View view = toast.getView();
        // Null where the system draws text toasts itself (Robolectric; targets of Android 11+).
        if (view != null) view.setBackgroundColor(getResources().getColor(R.color.color_mps_red));

        toast.show();
    }
}
