/*
 * These Robolectric tests read a vehicle registration barcode into a violation form on three
 * screens: the manual violation, the claimed violation's detail pane and the issuing screen.
 * Except where the first test runs the scanner itself, a result intent built by scanned is handed
 * straight to the form with receiveResult. On whichever screen it is given, scanInto checks one
 * refused scan, one full scan and one partial scan. Robolectric records start intents without
 * starting anything, so the helpers pop them and each test builds the next screen from the intent
 * it finds.
 */
package com.tortavo.mobileOfficer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.barcode.pdf417.Pdf417ScanResult;
import com.tortavo.mobileOfficer.Jobs;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    /**
     * A New York vehicle registration as its PDF417 holds it: an AAMVA-style header naming three subfiles (type,
     * offset, length), then RG (registration: owner, address, expiry RAG, class RAL, plate RAM), ZV (the state's
     * own: model year ZVA, body ZVC) and VH (vehicle: make VAK, model VAL, VIN VAM), one element per line.
     */
    static final String REGISTRATION = "@\n\u001e\rANSI 636001080003RG00510141ZV01920038VH02300056"
            + "RGRAA0041287613\nRABCOHEN,DAVID,M\nRAC412 SPRUCE ST\nRADCEDARHURST\nRAENY\nRAF115161934\n"
            + "RAG20270630\nRAH20250701\nRAIA\nRAJ3\nRAK0\nRAL PAS\nRAMABC1234\r"
            + "ZVZVA2019\nZVB4\nZVC4DSD\nZVDGAS\nZVE3245\r"
            + "VHVAKTOYOT\nVALCAMRY\nVAM4T1BF1FK5KU801234\nVANBLU\nVAO3500\r";
    /**
     * Must match the toast's text exactly, since it is compared with the latest toast as a string.
     */
    static final String INVALID = "The barcode you are trying to scan is invalid.";

    /** What the scanner hands back after reading that text. */
    static Intent scanned(String text) {
        // Holds one PDF417 result with the text, in an array under the extra name the form screens
        // read.
        return new Intent().putExtra("EXTRAS_RECOGNITION_RESULT_LIST", new BaseRecognitionResult[] {new Pdf417ScanResult(text, false)});
    }

    /** Pops the started activities until the one of that class (earlier screens' starts are left over). */
    static IntentForResult startedForResult(Activity activity, Class<?> type) {
        IntentForResult started;
        do {
            // Each call removes one recorded start, so any start skipped on the way is gone for
            // later calls. An empty queue gives null and the assertion fails.
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && !started.intent.getComponent().getClassName().equals(type.getName()));
        assertNotNull(type.getSimpleName() + " not started", started);
        return started;
    }

    static Intent started(Activity activity, Class<?> type) {
        Intent started;
        do {
            // Pops starts the same way as startedForResult, but for screens started without a
            // result.
            started = shadowOf(activity).getNextStartedActivity();
        } while (started != null && !started.getComponent().getClassName().equals(type.getName()));
        assertNotNull(type.getSimpleName() + " not started", started);
        return started;
    }

    /** Scans with the screen's button: a too-short barcode is refused with its toast, the registration fills the form. */
    static void scanInto(Activity activity, View form) {
        // Kept so the test can show that the refused scan leaves the plate unchanged, whatever it
        // held before.
        String plateBefore = plate(form);
        form.findViewById(R.id.btnScanBarcode).performClick();
        IntentForResult scan = startedForResult(activity, BarcodeScannerActivity.class);
        // Only the low 16 bits are compared. When a support fragment starts the scan, the upper
        // bits of the recorded request code carry that fragment's index.
        assertEquals(1337, scan.requestCode & 0xffff);
        // Only the first 120 characters come back, and the screen must refuse them with its toast.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, scanned(REGISTRATION.substring(0, 120)));
        assertEquals(INVALID, ShadowToast.getTextOfLatestToast());
        assertEquals(plateBefore, plate(form));

        // Without the reset, the earlier refusal would still be the latest toast and the null
        // check after the next scan would fail.
        ShadowToast.reset();
        form.findViewById(R.id.btnScanBarcode).performClick();
        scan = startedForResult(activity, BarcodeScannerActivity.class);
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, scanned(REGISTRATION));
        assertNull(ShadowToast.getTextOfLatestToast());
        // The elements map to entries: VAK TOYOT selects Toyota, ZVC 4DSD selects SEDAN, RAL PAS
        // selects PASSENGER, and RAG 20270630 splits into 2027 and 06.
        assertEquals("ABC1234", plate(form));
        assertEquals("Toyota", selected(form, R.id.spinnerVehicleMakeCode));
        assertEquals("2019", selected(form, R.id.spinnerVehicleMakeYear));
        assertEquals("SEDAN", selected(form, R.id.spinnerBodyType));
        assertEquals("PASSENGER", selected(form, R.id.spinnerRegType));
        assertEquals("2027", selected(form, R.id.spinnerExpirationYear));
        assertEquals("06", selected(form, R.id.spinnerExpirationMonth));
        assertEquals("New York", selected(form, R.id.spinnerLicensePlateStateCode));

        // An expiry of a year alone, next to the class: fewer than six characters between RAG and RAL are left out.
        form.findViewById(R.id.btnScanBarcode).performClick();
        scan = startedForResult(activity, BarcodeScannerActivity.class);
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                scanned(REGISTRATION.replace("RAG20270630\nRAH20250701\nRAIA\nRAJ3\nRAK0\n", "RAG2028\n")));
        assertEquals("ABC1234", plate(form));
        // The year and month set by the previous scan are cleared to the empty entry, not kept.
        assertEquals("", selected(form, R.id.spinnerExpirationYear));
        assertEquals("", selected(form, R.id.spinnerExpirationMonth));
    }

    static int row(ListAdapter adapter, String violationId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Ids are compared as strings, and when no row matches, the loop ends and -1 is
            // returned.
            if (((ViolationDataModel) adapter.getItem(i)).getViolationId().equals(violationId)) {
                return i;
            }
        }
        return -1;
    }

    static String plate(View form) {
        return ((EditText) form.findViewById(R.id.edtLicensePlateNo)).getText().toString();
    }

    static Object selected(View form, int spinnerId) {
        // Returns the adapter's item, so the assertions compare it with plain strings.
        return ((Spinner) form.findViewById(spinnerId)).getSelectedItem();
    }

    @Test
    public void theScannerOpensFromTheManualViolationAndEndsOnItsErrorWhileTheLicenceIsRefused() {
        CreateViolationActivity create = CreateViolationTest.openCreateViolation(Jobs.CEDARHURST, "cedarhurst");
        create.findViewById(R.id.btnScanBarcode).performClick();
        IntentForResult scan = startedForResult(create, BarcodeScannerActivity.class);
        // Compared whole here because the activity itself starts the scanner.
        assertEquals(1337, scan.requestCode);

        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, scan.intent).setup().get();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("There has been an error!", shadowOf(error).getMessage().toString());
        // The dialog cannot be dismissed by back or by a touch outside, and its neutral button
        // closes it.
        assertFalse(shadowOf(error).isCancelable());
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Finishing may happen in posted work, so the test waits for it instead of checking at
        // once.
        Jobs.await(scanner::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());

        // The form gets the scanner's cancel with no data and must leave the plate empty.
        shadowOf(create).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", plate(create.getWindow().getDecorView()));
    }

    @Test
    public void aRegistrationBarcodeFillsTheManualViolation() {
        CreateViolationActivity create = CreateViolationTest.openCreateViolation(Jobs.CEDARHURST, "cedarhurst");
        scanInto(create, create.getWindow().getDecorView());

        // Text that does not start with "@" is refused however long it is.
        create.findViewById(R.id.btnScanBarcode).performClick();
        IntentForResult scan = startedForResult(create, BarcodeScannerActivity.class);
        // Drops the leading @ and changes the plate to XYZ9876, so a scan that was wrongly
        // accepted would show in the plate.
        shadowOf(create).receiveResult(scan.intent, Activity.RESULT_OK, scanned(REGISTRATION.substring(1).replace("ABC1234", "XYZ9876")));
        assertEquals(INVALID, ShadowToast.getTextOfLatestToast());
        assertEquals("ABC1234", plate(create.getWindow().getDecorView()));
    }

    @Test
    public void theClaimedViolationsDetailAndTheIssuingScreenParseTheRegistrationToo() {
        ViolationListActivity list = Jobs.openList(Jobs.signIn(Jobs.CEDARHURST)).get();
        ListView rows = ((ViolationListFragment) list.getSupportFragmentManager().findFragmentById(R.id.violation_list)).getListView();
        ListAdapter adapter = rows.getAdapter();
        // Earlier sign-ins on this device may have left other municipalities' new violations in the database.
        Jobs.await(() -> row(adapter, "5101") >= 0);
        // The row view comes from the adapter, not from the list on screen, and the test clicks
        // its claim button directly.
        adapter.getView(row(adapter, "5101"), null, rows).findViewById(R.id.btnClaimViolation).performClick();
        // Confirms through StandIns that the claim reached the server state before the test looks
        // at the detail pane.
        Jobs.await(() -> "claimed".equals(StandIns.violationState(5101)));
        Fragment[] detail = new Fragment[1];
        // The detail pane appears later, so the test waits until it exists, has a view and has its
        // scan button enabled.
        Jobs.await(() -> (detail[0] = list.getSupportFragmentManager().findFragmentById(R.id.violation_detail_container)) != null
                && detail[0].getView() != null && detail[0].getView().findViewById(R.id.btnScanBarcode).isEnabled());
        // The pane starts with the claimed violation's plate, which scanInto then checks is kept
        // after the refused scan.
        assertEquals("HJK4821", plate(detail[0].getView()));
        scanInto(list, detail[0].getView());

        // In progress → the violation's details → Issue ticket (cedarhurst) → the issuing screen.
        shadowOf(list).clickMenuItem(R.id.action_in_progress_violations);
        InProgressViolationListActivity inProgress = Robolectric.buildActivity(InProgressViolationListActivity.class,
                started(list, InProgressViolationListActivity.class)).setup().get();
        ListView inProgressRows = ((InProgressViolationListFragment) inProgress.getSupportFragmentManager()
                .findFragmentById(R.id.in_progress_violation_list)).getListView();
        inProgressRows.getAdapter().getView(row(inProgressRows.getAdapter(), "5101"), null, inProgressRows).performClick();
        SinglePaneViolationDetailsActivity details = Robolectric.buildActivity(SinglePaneViolationDetailsActivity.class,
                started(inProgress, SinglePaneViolationDetailsActivity.class)).setup().get();
        details.findViewById(R.id.btnIssueTicket).performClick();
        SinglePaneIssuingTicket issuing = Robolectric.buildActivity(SinglePaneIssuingTicket.class,
                started(details, SinglePaneIssuingTicket.class)).setup().get();
        // The issuing screen also starts from HJK4821, so scanInto checks its refused scan against
        // that plate.
        assertEquals("HJK4821", plate(issuing.getWindow().getDecorView()));
        scanInto(issuing, issuing.getWindow().getDecorView());
    }
}
