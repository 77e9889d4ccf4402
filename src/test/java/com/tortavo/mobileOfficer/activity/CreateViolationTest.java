/*
 * Drives the create-violation screen end to end under Robolectric. Each test signs an officer in
 * through Jobs and opens the screen from the violation list's menu. It fills the form with
 * pickSpot, pickReason and select, then checks what StandIns recorded and what the following
 * screen shows. openCreateViolation has to come first, because it returns only after the reasons
 * have loaded. The pick helpers work on whichever dialog ShadowDialog saw last, so each must run
 * while its own dialog is the newest. Results of activities started for result are handed back by
 * hand with receiveResult.
 */
package com.tortavo.mobileOfficer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tortavo.mobileOfficer.Jobs;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/**
 * Each test runs in a fresh Robolectric application, but the server state read through StandIns
 * and the sign-in done by Jobs are shared within a test.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateViolationTest {

    /** Signs the officer in, opens the list and answers its "create violation" menu item as Android would. */
    static CreateViolationActivity openCreateViolation(String email, String reportName) {
        // Jobs.signIn feeds Jobs.openList, and get() returns the created list activity.
        ViolationListActivity list = Jobs.openList(Jobs.signIn(email)).get();
        shadowOf(list).clickMenuItem(R.id.action_create_violation);
        // Takes the next intent the list started for result. It must be the create screen with the
        // municipality's report name extra, for example "cedarhurst" for Jobs.CEDARHURST.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(CreateViolationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(reportName, intent.getStringExtra("NotificationReportName"));
        // Keeps taking queued starts until null comes back, so the list's queue is left empty.
        while (shadowOf(list).getNextStartedActivityForResult() != null) {
            // the starts before this one (sign-in's) are done with
        }
        // The captured intent builds the screen, as the system would when the list starts it.
        // setup() runs it through create, start and resume.
        CreateViolationActivity activity = Robolectric.buildActivity(CreateViolationActivity.class, intent).setup().get();
        // The reasons arrive asynchronously. Waiting until the list is non-empty guarantees that
        // pickReason later finds entries in the reason dialog.
        Jobs.await(() -> !activity.violationReasonArrayList.isEmpty());
        return activity;
    }

    /** The names the open spot dialog lists. */
    private static List<String> spotRows() {
        // The spot dialog's list is the newest dialog's lstTitle view. Each row is built fresh
        // with a null convertView so its text1 can be read, even for rows that are not laid out.
        ListAdapter adapter = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstTitle)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, null).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    /**
     * The name must be among the rows left after typing search; otherwise indexOf gives -1. For
     * example, searching "6" must leave "Spot 6" listed. The click goes to the row view the
     * adapter builds, not through the ListView.
     */
    static void pickSpot(Activity activity, String search, String name) {
        activity.findViewById(R.id.edtSpotID).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtSearchBar)).setText(search);
        ListAdapter adapter = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstTitle)).getAdapter();
        adapter.getView(spotRows().indexOf(name), null, null).performClick();
    }

    /**
     * Robolectric shows the reason spinner's popup as a dialog. Every item equal to the text is
     * clicked, so no match leaves the reason unchanged.
     */
    static void pickReason(Activity activity, String externalDescription) {
        activity.findViewById(R.id.spinnerViolationReason).performClick();
        ListView list = findListView(ShadowDialog.getLatestDialog());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(externalDescription)) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Relies on the spinner popup putting its ListView as the first child of the dialog's content
     * frame.
     */
    private static ListView findListView(Dialog dialog) {
        return (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Compares each entry with equals, and setSelection runs for every match, so the last
     * duplicate wins. If nothing matches, the current selection stays.
     */
    static void select(Activity activity, int spinnerId, String entry) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(entry)) {
                spinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle(); // the spinner reports the selection on its next layout
    }

    @Test
    public void aCedarhurstManualViolationWithPhotoIsCreatedClaimedAndPrinted() throws Exception {
        // Cedarhurst path: the form is filled field by field, a photo is taken, and the ticket is
        // created, printed and finished. The server record and the printed text are checked
        // against what was entered.
        CreateViolationActivity activity = openCreateViolation(Jobs.CEDARHURST, "cedarhurst");
        pickSpot(activity, "6", "Spot 6");
        pickReason(activity, "No parking zone");
        ((EditText) activity.findViewById(R.id.edtLicensePlateNo)).setText("HJK1234");
        select(activity, R.id.spinnerBodyType, "SEDAN");
        select(activity, R.id.spinnerVehicleMakeCode, "Toyota");
        select(activity, R.id.spinnerExpirationYear, "2027");
        select(activity, R.id.spinnerExpirationMonth, "06");

        // The camera app writes its picture where EXTRA_OUTPUT says (the media provider's uri for the app's file) and
        // answers RESULT_OK.
        activity.findViewById(R.id.imgViolationPicture1).performClick();
        // The photo click must start an ACTION_IMAGE_CAPTURE intent whose EXTRA_OUTPUT names where
        // the picture should go.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 64 by 48 image filled with blue and compressed as JPEG at quality 90 plays the part of
        // the camera's output file.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The data intent is null, as with a camera that writes to EXTRA_OUTPUT, so the screen
        // must read the photo from the uri it chose.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        activity.findViewById(R.id.btnCreateTicket).performClick();
        // A one-element array lets the await lambda store the start it finds, since lambdas can
        // only capture effectively final locals.
        IntentForResult[] started = new IntentForResult[1];
        Jobs.await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        Intent ticketIntent = started[0].intent;
        assertEquals(N5PrintTicketActivity.class.getName(), ticketIntent.getComponent().getClassName());
        // Both manual paths in this file expect the ticket screen to be started with request code
        // 2, and this test later answers that start with RESULT_OK.
        assertEquals(2, started[0].requestCode);

        // The server holds the violation as the officer entered it, with its photo, claimed and generating the ticket.
        int id = Integer.parseInt(((ViolationDataModel) ticketIntent.getSerializableExtra("ticketDetails")).getViolationId());
        JSONObject violation = StandIns.violation(id);
        assertEquals("generating_ticket", violation.getString("state"));
        assertEquals(2201, violation.getInt("meter_id"));
        assertEquals("Spot 6", violation.getString("spot_name"));
        assertEquals("HJK1234", violation.getString("plate_number"));
        assertEquals("36", violation.getString("plate_state"));
        assertEquals("250-51", violation.getString("municipality_parking_offense_code"));
        assertEquals(21, violation.getInt("officer_id"));
        byte[] picture = StandIns.picture(id);
        assertNotNull(picture);
        // The stored picture must be longer than two bytes and start with 0xFF 0xD8, the
        // start-of-image marker that JPEG data begins with, matching the compression above.
        assertTrue(picture.length > 2 && picture[0] == (byte) 0xFF && picture[1] == (byte) 0xD8);

        // The printed ticket shows the violation's values; Done reports it and returns RESULT_OK, which ends the manual violation.
        N5PrintTicketActivity ticket = Robolectric.buildActivity(N5PrintTicketActivity.class, ticketIntent).setup().get();
        // The ticket number is the server's violation_number with a "CH" prefix. Location is also
        // read back from the server rather than fixed in the test.
        assertEquals("Ticket No: CH" + violation.getString("violation_number"), text(ticket, R.id.txtTicketNumber));
        assertEquals("Plate: HJK1234 NY  Exp: 06/2027", text(ticket, R.id.txtTicketPlate));
        // The chosen make "Toyota" must print as "TOYOT", five upper-case letters.
        assertEquals("Make: TOYOT", text(ticket, R.id.txtTicketVehicleMake));
        assertEquals("Body: SEDAN", text(ticket, R.id.txtTicketBodyType));
        assertEquals("Offense Code: 250-51", text(ticket, R.id.txtTicketOffenseCode));
        assertEquals("Violation: Parking in a no-parking zone", text(ticket, R.id.txtTicketViolationReason));
        assertEquals("Fine: $65", text(ticket, R.id.txtTicketFee));
        assertEquals("Location: " + violation.getString("location"), text(ticket, R.id.txtTicketLocation));
        assertEquals("Meter: 110 Cedarhurst Ave", text(ticket, R.id.txtTicketMeterAddress));
        assertEquals("Officer Badge: CH-201", text(ticket, R.id.txtTicketOfficerId));
        ticket.findViewById(R.id.btnDone).performClick();
        // Done notifies the server asynchronously, so the test waits for the ticket screen to
        // finish before reading the state.
        Jobs.await(ticket::isFinishing);
        assertEquals("notified", StandIns.violationState(id));
        assertEquals(Activity.RESULT_OK, shadowOf(ticket).getResultCode());
        // Robolectric does not route the ticket's result back, so the test delivers RESULT_OK
        // itself. The create screen must then finish with RESULT_OK too.
        shadowOf(activity).receiveResult(ticketIntent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aHartfordViolationWithoutMeterGoesThroughTheVirtualDeviceToTheHartfordTicket() throws Exception {
        // Hartford path: no meter is chosen, the camera is cancelled, and the violation must go to
        // HartfordTicketActivity.
        CreateViolationActivity activity = openCreateViolation(Jobs.HARTFORD, "hartford");
        // An empty search leaves every row, including "No parking meter".
        pickSpot(activity, "", "No parking meter");
        pickReason(activity, "Fire hydrant");
        ((EditText) activity.findViewById(R.id.edtLicensePlateNo)).setText("AB98765");
        select(activity, R.id.spinnerBodyType, "VAN");
        // The officer opens the camera and cancels it; the screen resumes with no picture.
        activity.findViewById(R.id.imgViolationPicture1).performClick();
        // Pausing, delivering RESULT_CANCELED and resuming mirrors the lifecycle around a camera
        // app the officer backs out of.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);

        activity.findViewById(R.id.btnCreateTicket).performClick();
        IntentForResult[] started = new IntentForResult[1];
        Jobs.await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(HartfordTicketActivity.class.getName(), started[0].intent.getComponent().getClassName());
        assertEquals(2, started[0].requestCode);

        int id = Integer.parseInt(((ViolationDataModel) started[0].intent.getSerializableExtra("ticketDetails")).getViolationId());
        JSONObject violation = StandIns.violation(id);
        // Choosing no meter must store meter 3901 with spot "SPOT_1", not an empty spot.
        assertEquals(3901, violation.getInt("meter_id")); // Hartford's "No Meter" virtual device
        assertEquals("SPOT_1", violation.getString("spot_name"));
        assertEquals("AB98765", violation.getString("plate_number"));
        assertEquals("generating_ticket", violation.getString("state"));
        // The cancelled camera must leave the server with no picture for this violation.
        assertNull(StandIns.picture(id));
        // Only checks that the Hartford ticket screen sets up from this intent without throwing.
        Robolectric.buildActivity(HartfordTicketActivity.class, started[0].intent).setup();
    }

    @Test
    public void theSpotDialogListsTheOfficersSpotsForSearchAndTheReasonDialogTheServersReasons() {
        // The spot dialog filters its rows as text is typed. The reason dialog shows the server's
        // reasons in the order they were loaded.
        CreateViolationActivity activity = openCreateViolation(Jobs.CEDARHURST, "cedarhurst");
        activity.findViewById(R.id.edtSpotID).performClick();
        // Unfiltered order puts "No parking meter" first, followed by the officer's spots.
        assertEquals(Arrays.asList("No parking meter", "Spot 1", "Spot 2", "Spot 5", "Spot 6"), spotRows());
        EditText search = ShadowDialog.getLatestDialog().findViewById(R.id.edtSearchBar);
        // Matching ignores case, since "spot 5" finds "Spot 5". "No parking meter" stays in the
        // list but moves behind the match.
        search.setText("spot 5");
        assertEquals(Arrays.asList("Spot 5", "No parking meter"), spotRows());
        search.setText("NO PARK");
        assertEquals(Arrays.asList("No parking meter"), spotRows());
        // Clearing the search restores the full list in its first order.
        search.setText("");
        assertEquals(Arrays.asList("No parking meter", "Spot 1", "Spot 2", "Spot 5", "Spot 6"), spotRows());
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.spinnerViolationReason).performClick();
        ListAdapter reasons = findListView(ShadowDialog.getLatestDialog()).getAdapter();
        // Exactly two reasons come from the server, with the expired meter first.
        assertEquals(2, reasons.getCount());
        assertEquals("Expired meter", reasons.getItem(0));
        assertEquals("No parking zone", reasons.getItem(1));
    }

    @Test
    public void theScreenStaysOpenAndSaysSoWhenTheReasonsAreRefused() {
        // The intent is captured before StandIns.start(), so the screen opens with a session the
        // server no longer recognises.
        ViolationListActivity list = Jobs.openList(Jobs.signIn(Jobs.CEDARHURST)).get();
        shadowOf(list).clickMenuItem(R.id.action_create_violation);
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        StandIns.start(); // the server restarts and no longer knows the officer's session
        // Clearing earlier toasts means the await below only ends on a toast raised by this
        // screen.
        ShadowToast.reset();
        CreateViolationActivity activity = Robolectric.buildActivity(CreateViolationActivity.class, intent).setup().get();
        Jobs.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The refusal is reported with a toast containing "Sign in first", and the screen must not
        // close.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Sign in first"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aManualViolationWithAnEmptyFieldIsRefused() {
        // Each click leaves exactly one field empty: first the spot, then the body type, then the
        // plate. Each must give the same toast.
        CreateViolationActivity activity = openCreateViolation(Jobs.CEDARHURST, "cedarhurst");
        EditText plate = activity.findViewById(R.id.edtLicensePlateNo);
        plate.setText("HJK1234");
        pickReason(activity, "Expired meter");
        select(activity, R.id.spinnerBodyType, "SEDAN");

        activity.findViewById(R.id.btnCreateTicket).performClick(); // no spot
        assertEquals("All fields are mandatory!", ShadowToast.getTextOfLatestToast());
        pickSpot(activity, "", "Spot 1");
        // Selecting the body type spinner's empty entry counts as no body type.
        select(activity, R.id.spinnerBodyType, "");
        // Resetting before each click ensures the toast checked next comes from that click.
        ShadowToast.reset();
        activity.findViewById(R.id.btnCreateTicket).performClick(); // no body type
        assertEquals("All fields are mandatory!", ShadowToast.getTextOfLatestToast());
        select(activity, R.id.spinnerBodyType, "SEDAN");
        plate.setText("");
        ShadowToast.reset();
        activity.findViewById(R.id.btnCreateTicket).performClick(); // no plate
        assertEquals("All fields are mandatory!", ShadowToast.getTextOfLatestToast());

        // No ProgressDialog is the newest dialog, so a refused form never reached the sending
        // step.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // nothing was sent
        assertFalse(activity.isFinishing());
    }

    /**
     * Shared with other tests in the package through its package-private access.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
