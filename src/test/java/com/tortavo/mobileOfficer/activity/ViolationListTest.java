/*
 * Drives the violation list screen for several municipalities and checks the server's state
 * through StandIns and the local DatabaseHelper tables. open() signs in, keeps the screen's
 * controller in the static field screen, waits for the expected row count and drains earlier
 * recorded starts. row(), claim() and tap() then work the adapter's rows and the detail pane. The
 * tests cover listing and pushed violations, and claiming and creating tickets in the Palisades
 * and Cedarhurst flows. They also cover the not-issued and snooze paths, edits kept across row
 * changes, picture dialogs and downloads, sorting by distance and the screens the menu opens.
 * setPicture and picture are also used by the snoozed-list test.
 */
package com.tortavo.mobileOfficer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.tortavo.mobileOfficer.Jobs;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ViolationListTest {

    /**
     * Controller of the list most recently opened by open(). Tests that pause, restart or destroy
     * the screen go through it, so open() must have run first.
     */
    private static ActivityController<ViolationListActivity> screen;

    /**
     * Every check goes through this accessor and so reads the database the app writes.
     */
    private static DatabaseHelper db() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private static ViolationListFragment listOf(ViolationListActivity list) {
        return (ViolationListFragment) list.getSupportFragmentManager().findFragmentById(R.id.violation_list);
    }

    /** The violation ids in list order. */
    private static List<String> ids(ViolationListActivity list) {
        // Reads the adapter's current items, so the result reflects refreshes and sorts and gives
        // the order the list shows.
        ListAdapter adapter = listOf(list).getListAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((ViolationDataModel) adapter.getItem(i)).getViolationId());
        }
        return ids;
    }

    /** Signs in and waits until the day's violations are listed. */
    private static ViolationListActivity open(String email, int count) {
        screen = Jobs.openList(Jobs.signIn(email));
        ViolationListActivity list = screen.get();
        // Waits for exactly count ids: 3 for Palisades, 1 for Cedarhurst and Hartford.
        Jobs.await(() -> ids(list).size() == count);
        // Sign-in's own start of this screen is not one of its own.
        while (shadowOf(list).getNextStartedActivityForResult() != null) {
        }
        return list;
    }

    /** The row of that violation as the list's adapter draws it. */
    private static View row(ViolationListActivity list, int violationId) {
        // indexOf gives -1 for an unlisted id; the assertion names the missing id instead of
        // failing later on a bad adapter index.
        int position = ids(list).indexOf(String.valueOf(violationId));
        assertTrue("listed: " + violationId, position >= 0);
        // Draws with no convertView, so each call returns a new view bound to that violation.
        return listOf(list).getListAdapter().getView(position, null, listOf(list).getListView());
    }

    private static View detail(ViolationListActivity list) {
        return list.findViewById(R.id.violation_detail_container);
    }

    /**
     * Null while the pane has no number view yet, so callers can poll on it.
     */
    private static String detailNumber(ViolationListActivity list) {
        TextView number = detail(list).findViewById(R.id.txtViolationNumber);
        return number == null ? null : number.getText().toString();
    }

    /**
     * The number comes from the server's record, so tests compare against what the server sent
     * rather than a literal.
     */
    private static String number(int violationId) {
        return StandIns.violation(violationId).optString("violation_number");
    }

    /** Taps the row's Claim and waits until the detail pane shows that violation open for input. */
    private static void claim(ViolationListActivity list, int violationId) {
        Button button = row(list, violationId).findViewById(R.id.btnClaimViolation);
        // The button must still read Claim; after a cancelled ticket the same button reads
        // Generate Ticket, which this helper rejects.
        assertEquals("Claim", button.getText().toString());
        button.performClick();
        // Done once the detail shows this violation's number and Create ticket is enabled, which
        // the tests see only after a claim.
        Jobs.await(() -> detailNumber(list) != null && detailNumber(list).contains(number(violationId))
                && detail(list).findViewById(R.id.btnCreateTicket).isEnabled());
    }

    private static void tap(ViolationListActivity list, int id) {
        View button = detail(list).findViewById(id);
        // Asserting enabled first makes a tap on shut input fail the test instead of doing nothing
        // unnoticed.
        assertTrue(button.isEnabled());
        button.performClick();
        // Idles the main looper so that toasts, dialogs and starts posted by the click are in
        // place for the caller.
        shadowOf(list.getMainLooper()).idle();
    }

    /**
     * Lists the three Palisades violations with spot, plate and number. The server then pushes a
     * new overstay, and a fourth row must appear.
     */
    @Test
    public void theListShowsTheOfficersViolationsAndPushedOnes() throws Exception {
        ViolationListActivity list = open(Jobs.PALISADES, 3);
        assertEquals(new HashSet<>(Arrays.asList("5001", "5002", "5003")), new HashSet<>(ids(list)));
        View row = row(list, 5001);
        assertEquals("Spot 12", ((TextView) row.findViewById(R.id.txtViolationSpotId)).getText().toString());
        assertEquals("K42LMN", ((TextView) row.findViewById(R.id.txtViolationLicensePlate)).getText().toString());
        assertEquals(number(5001), ((TextView) row.findViewById(R.id.txtViolationNumber)).getText().toString());

        // Waits up to 10000 ms for the app to subscribe, so the push below has a listener to
        // reach.
        assertTrue(StandIns.waitForSubscriber(Jobs.PALISADES, 10000));
        // The server creates the violation and returns it; its id is the row the list must gain.
        int pushed = StandIns.reportOverstay(11012).getInt("id");
        Jobs.await(() -> ids(list).contains(String.valueOf(pushed)));
        assertEquals(4, ids(list).size());
    }

    /**
     * Selecting a row without claiming it shows the violation with input shut, and claiming opens
     * the input with the server's plate. An empty plate is refused with nothing started. A new
     * plate starts the ticket screen with the edited details and updates the server's plate and
     * state, and a RESULT_OK result removes 5001 from the list and the database.
     */
    @Test
    public void claimThenCreateTicketOpensThePalisadesTicketScreenWhoseResultTakesTheViolationOff() {
        ViolationListActivity list = open(Jobs.PALISADES, 3);
        // Before the claim the detail's input stays shut.
        row(list, 5001).performClick();
        Jobs.await(() -> detailNumber(list) != null && detailNumber(list).contains(number(5001)));
        assertFalse(detail(list).findViewById(R.id.btnCreateTicket).isEnabled());
        assertEquals(View.INVISIBLE, detail(list).findViewById(R.id.cedarhurstUserInputContainer).getVisibility());

        claim(list, 5001);
        assertEquals("claimed", StandIns.violationState(5001));
        assertEquals(View.VISIBLE, detail(list).findViewById(R.id.cedarhurstUserInputContainer).getVisibility());
        assertEquals("K42LMN", ((EditText) detail(list).findViewById(R.id.edtLicensePlateNo)).getText().toString());

        // Without a plate the ticket is refused.
        ((EditText) detail(list).findViewById(R.id.edtLicensePlateNo)).setText("");
        tap(list, R.id.btnCreateTicket);
        assertEquals("All fields marked with (*) are mandatory!", ShadowToast.getTextOfLatestToast());
        // peek does not pop, so this shows that the refused tap started nothing.
        assertNull(shadowOf(list).peekNextStartedActivity());

        ((EditText) detail(list).findViewById(R.id.edtLicensePlateNo)).setText("P77QRS");
        tap(list, R.id.btnCreateTicket);
        IntentForResult[] started = new IntentForResult[1];
        Jobs.await(() -> (started[0] = shadowOf(list).getNextStartedActivityForResult()) != null);
        Intent ticket = started[0].intent;
        assertEquals(PalisadesTicketActivity.class.getName(), ticket.getComponent().getClassName());
        assertTrue(ticket.getBooleanExtra("GOTOINFOCOP", false));
        // The intent carries the detail model with the edited plate, not the server's original.
        ViolationDataModel details = (ViolationDataModel) ticket.getSerializableExtra("ticketDetails");
        assertEquals("5001", details.getViolationId());
        assertEquals("P77QRS", details.getLicensePlateNumber());
        assertEquals("generating_ticket", StandIns.violationState(5001));
        assertEquals("P77QRS", StandIns.violation(5001).optString("plate_number"));

        // Feeds back a RESULT_OK result, as if the ticket screen had finished.
        shadowOf(list).receiveResult(ticket, Activity.RESULT_OK, new Intent());
        shadowOf(list.getMainLooper()).idle();
        assertFalse(ids(list).contains("5001"));
        assertFalse(db().checkIfViolationIsPresent("5001"));
    }

    /**
     * In the Cedarhurst flow, Create ticket starts N5PrintTicketActivity. A cancelled result
     * leaves the row reading Generate Ticket, which starts the same screen again. There, Done with
     * an unknown token shows the server's message and keeps the screen; Done with the real token
     * notifies the server and returns a result that empties the list.
     */
    @Test
    public void aCancelledTicketLeavesGenerateTicketOnTheRowWhichReopensTheCedarhurstTicketScreen() {
        ViolationListActivity list = open(Jobs.CEDARHURST, 1);
        // Kept so it can later be passed as convertView, which checks that a reused view is
        // rebound with the new button label.
        View claimRow = row(list, 5101);
        claim(list, 5101);
        tap(list, R.id.btnCreateTicket);
        IntentForResult[] started = new IntentForResult[1];
        Jobs.await(() -> (started[0] = shadowOf(list).getNextStartedActivityForResult()) != null);
        assertEquals(N5PrintTicketActivity.class.getName(), started[0].intent.getComponent().getClassName());

        // The officer backs out of the ticket screen; the list comes back with the row waiting for its ticket.
        screen.pause().stop();
        shadowOf(list).receiveResult(started[0].intent, Activity.RESULT_CANCELED, null);
        screen.restart().resume();
        shadowOf(list.getMainLooper()).idle();
        // The list redraws the row it drew as claimable.
        View redrawn = listOf(list).getListAdapter().getView(0, claimRow, listOf(list).getListView());
        assertEquals("Generate Ticket", ((Button) redrawn.findViewById(R.id.btnClaimViolation)).getText().toString());
        Button button = row(list, 5101).findViewById(R.id.btnClaimViolation);
        assertEquals("Generate Ticket", button.getText().toString());
        button.performClick();
        Jobs.await(() -> (started[0] = shadowOf(list).getNextStartedActivityForResult()) != null);
        Intent ticket = started[0].intent;
        assertEquals(N5PrintTicketActivity.class.getName(), ticket.getComponent().getClassName());
        assertEquals("5101", ((ViolationDataModel) ticket.getSerializableExtra("ticketDetails")).getViolationId());

        // A refused notify (the server knows no such token) shows the server's message and keeps the ticket.
        N5PrintTicketActivity n5 = Robolectric.buildActivity(N5PrintTicketActivity.class, ticket).setup().get();
        SharedPreferences prefs = n5.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
        String token = prefs.getString("AUTH_TOKEN", "");
        // A token the server does not know; commit writes it synchronously, before the Done tap
        // reads it.
        prefs.edit().putString("AUTH_TOKEN", "deleted").commit();
        n5.findViewById(R.id.btnDone).performClick();
        // String.valueOf turns a missing toast text into "null", so the wait does not throw before
        // any toast appears.
        Jobs.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Sign in first"));
        assertFalse(n5.isFinishing());
        assertEquals("generating_ticket", StandIns.violationState(5101));

        // Done reports the ticket: notified on the server, RESULT_OK back, and the violation leaves the list.
        prefs.edit().putString("AUTH_TOKEN", token).commit();
        n5.findViewById(R.id.btnDone).performClick();
        Jobs.await(n5::isFinishing);
        assertEquals("notified", StandIns.violationState(5101));
        // Hands the list the ticket screen's own result code and intent, so the list reacts to
        // what N5 actually returned.
        shadowOf(list).receiveResult(ticket, shadowOf(n5).getResultCode(), shadowOf(n5).getResultIntent());
        shadowOf(list.getMainLooper()).idle();
        assertTrue(ids(list).isEmpty());
        assertFalse(db().checkIfViolationIsPresent("5101"));
    }

    /**
     * Claims 5001, opens Not issued and checks the dialog's two refusals and then its acceptance.
     * The typed reason becomes the server's notes, the violation leaves the list and the database,
     * and a confirmation is sent. The detail then shows whichever row now sits at 5001's old
     * position.
     */
    @Test
    public void couldNotIssueWithATypedReasonMarksItUnissuedAndShowsTheNextRow() {
        ViolationListActivity list = open(Jobs.PALISADES, 3);
        claim(list, 5001);
        // Position remembered so the test can predict which row the detail moves to.
        int position = ids(list).indexOf("5001");
        tap(list, R.id.btnTicketNotIssued);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Spinner reasons = dialog.findViewById(R.id.spinnerReason);
        EditText typed = dialog.findViewById(R.id.edtReason);

        // No reason chosen: the dialog stays with its toast.
        dialog.findViewById(R.id.btnTicketReasonSubmit).performClick();
        assertEquals("Please select a reason.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Entry 9 reveals the text field; idling lets the spinner's selection callback run before
        // the visibility is checked.
        reasons.setSelection(9);
        shadowOf(list.getMainLooper()).idle();
        assertEquals(View.VISIBLE, typed.getVisibility());
        dialog.findViewById(R.id.btnTicketReasonSubmit).performClick();
        assertEquals("Please enter a reason.", ShadowToast.getTextOfLatestToast());
        typed.setText("Car blocked by a delivery truck");
        dialog.findViewById(R.id.btnTicketReasonSubmit).performClick();
        assertFalse(dialog.isShowing());

        Jobs.await(() -> !ids(list).contains("5001"));
        assertEquals("unissued", StandIns.violationState(5001));
        assertEquals("Car blocked by a delivery truck", StandIns.violation(5001).optString("notes"));
        assertFalse(db().checkIfViolationIsPresent("5001"));
        Jobs.await(() -> StandIns.confirmations().stream().anyMatch(c -> c.optInt("violation_id") == 5001));
        // The detail moves on to the row that took its place.
        int next = Integer.parseInt(ids(list).get(Math.min(position, ids(list).size() - 1)));
        Jobs.await(() -> detailNumber(list).contains(number(next)));
    }

    /**
     * Hartford lists one violation. Snoozing it moves it to the snoozed table on the device and
     * the server and sends a confirmation, and the detail pane is left with no violation and input
     * shut.
     */
    @Test
    public void snoozeMovesTheViolationToTheSnoozedTableAndTheLastOneLeavesAnEmptyDetail() {
        ViolationListActivity list = open(Jobs.HARTFORD, 1);
        claim(list, 5201);
        tap(list, R.id.btnSnoozeViolation);
        Jobs.await(() -> ids(list).isEmpty());
        assertEquals("snoozed", StandIns.violationState(5201));
        assertFalse(db().checkIfViolationIsPresent("5201"));
        assertTrue(db().checkIfSnoozedViolationIsPresent("5201"));
        Jobs.await(() -> StandIns.confirmations().stream().anyMatch(c -> c.optInt("violation_id") == 5201));
        // The pane shows the bare detail: no violation, no open input.
        Jobs.await(() -> "".equals(detailNumber(list)));
        assertFalse(detail(list).findViewById(R.id.btnCreateTicket).isEnabled());
    }

    /**
     * Edits the plate, make and year of claimed 5003, switches to 5002 and back. 5003's row must
     * show the new plate, and the detail must restore all three edits.
     */
    @Test
    public void plateAndVehicleEditsAreKeptWhenAnotherRowIsChosen() {
        ViolationListActivity list = open(Jobs.PALISADES, 3);
        claim(list, 5003);
        ((EditText) detail(list).findViewById(R.id.edtLicensePlateNo)).setText("NEW123");
        Spinner make = detail(list).findViewById(R.id.spinnerVehicleMakeCode);
        // The spinner indexes matter only as distinct entries; their texts are read back after
        // idling and compared later.
        make.setSelection(3);
        Spinner year = detail(list).findViewById(R.id.spinnerVehicleMakeYear);
        year.setSelection(2);
        shadowOf(list.getMainLooper()).idle();
        String makeText = make.getSelectedItem().toString();
        String yearText = year.getSelectedItem().toString();

        // Choosing another row must carry the edits into the list's model, which shows as 5003's
        // row drawing NEW123.
        row(list, 5002).performClick();
        Jobs.await(() -> detailNumber(list).contains(number(5002)));
        assertEquals("NEW123", ((TextView) row(list, 5003).findViewById(R.id.txtViolationLicensePlate)).getText().toString());

        row(list, 5003).performClick();
        Jobs.await(() -> detailNumber(list).contains(number(5003)));
        assertEquals("NEW123", ((EditText) detail(list).findViewById(R.id.edtLicensePlateNo)).getText().toString());
        assertEquals(makeText, ((Spinner) detail(list).findViewById(R.id.spinnerVehicleMakeCode)).getSelectedItem().toString());
        assertEquals(yearText, ((Spinner) detail(list).findViewById(R.id.spinnerVehicleMakeYear)).getSelectedItem().toString());
    }

    /**
     * Tapping 5002's picture opens a dialog titled from the violation's fields and showing the
     * default picture. Close dismisses it.
     */
    @Test
    public void aRowsPictureOpensItsDialog() {
        ViolationListActivity list = open(Jobs.PALISADES, 3);
        row(list, 5002).findViewById(R.id.violationImage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1102 - Spot 21", shadowOf(dialog).getTitle().toString());
        ImageView picture = dialog.findViewById(R.id.imageViolationPicture);
        assertEquals(R.drawable.vehicle_photo_default, shadowOf(picture.getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.btnCloseDialog).performClick();
        assertFalse(dialog.isShowing());
    }

    /** A recycled row took an earlier row's late picture; a failed download after the screen closed threw. */
    @Test
    public void aRowsPictureLandsOnlyOnItsOwnRowAndAFailedOneAfterTheScreenClosesIsQuiet() throws Exception {
        ViolationListActivity list = open(Jobs.PALISADES, 3);
        List<Runnable> downloads = new ArrayList<>();
        // Holds every AsyncTask so the downloads run only when the test releases them.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        setPicture("5001", picture());
        setPicture("5003", "https://palisades.parking.example/pictures/5003/medium/gone.jpg"); // no picture: 404
        // Refreshes the fragment so the adapter works from the violations with their new picture
        // URLs.
        listOf(list).refreshFragment(0, true, 0);

        // 5001's row is recycled for 5002, which has no picture, before 5001's download ends.
        View recycled = row(list, 5001);
        ImageView own = row(list, 5001).findViewById(R.id.violationImage);
        // Reuses 5001's first view for 5002 while the download started for it is still queued.
        ImageView other = listOf(list).getListAdapter().getView(ids(list).indexOf("5002"), recycled, listOf(list).getListView())
                .findViewById(R.id.violationImage);
        downloads.forEach(Runnable::run);
        shadowOf(list.getMainLooper()).idle();
        assertEquals(R.drawable.vehicle_photo_default, shadowOf(other.getDrawable()).getCreatedFromResId());
        assertNotEquals(R.drawable.vehicle_photo_default, shadowOf(own.getDrawable()).getCreatedFromResId());

        // 5003's download fails after the officer has left the screen.
        row(list, 5003);
        // The screen is destroyed before the held downloads run; the test passes if running them
        // and idling the looper throw nothing.
        screen.pause().stop().destroy();
        downloads.forEach(Runnable::run);
        shadowOf(list.getMainLooper()).idle();
    }

    /** Replaces the stored violation's medium picture URL. */
    static void setPicture(String id, String url) {
        // The URL changes only the model in memory, so the row is deleted and re-added to store
        // it.
        for (ViolationDataModel violation : db().getAllViolations()) {
            if (violation.getViolationId().equals(id)) {
                violation.setViolationImageURL_Medium(url);
                db().deleteViolation(id);
                db().addViolationToTable(violation);
            }
        }
    }

    /** A small PNG file's URL. */
    static String picture() throws Exception {
        // A 4 by 4 ARGB bitmap is compressed to PNG in a temp file; its file URI serves as a
        // picture URL without any network.
        File png = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png.toURI().toString();
    }

    @Test
    public void sortByDistancePutsTheNearestViolationFirst() {
        ViolationListActivity list = open(Jobs.PALISADES, 3);
        // The officer stands at Broad Ave 1 (5001), then Broad Ave 2 (5002), then Grand Ave 1 (5003).
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.8487);
        here.setLongitude(-73.9971);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) list.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(here);
        // Idling delivers the simulated location to the list before the sort runs.
        shadowOf(list.getMainLooper()).idle();
        shadowOf(list).clickMenuItem(R.id.action_sort_by_distance);
        assertEquals(Arrays.asList("5001", "5002", "5003"), ids(list));

        here.setLatitude(40.8690);
        here.setLongitude(-73.9990);
        shadowOf(locations).simulateLocation(here);
        shadowOf(list.getMainLooper()).idle();
        // The sort is run again after the move, so the order follows the latest location: the
        // reverse of before.
        shadowOf(list).clickMenuItem(R.id.action_sort_by_distance);
        assertEquals(Arrays.asList("5003", "5002", "5001"), ids(list));
    }

    /**
     * From the Cedarhurst list, each menu item starts its screen with the municipality name as an
     * extra. Each started screen is then built from that intent to check that it sets up.
     */
    @Test
    public void theMenuOpensEachScreen() {
        ViolationListActivity list = open(Jobs.CEDARHURST, 1);
        shadowOf(list).clickMenuItem(R.id.action_in_progress_violations);
        Intent inProgress = shadowOf(list).getNextStartedActivity();
        assertEquals(InProgressViolationListActivity.class.getName(), inProgress.getComponent().getClassName());
        assertEquals("cedarhurst", inProgress.getStringExtra("NotificationReportName"));
        Robolectric.buildActivity(InProgressViolationListActivity.class, inProgress).setup();

        shadowOf(list).clickMenuItem(R.id.action_snoozed_violations);
        Intent snoozed = shadowOf(list).getNextStartedActivity();
        assertEquals(SnoozedViolationListActivity.class.getName(), snoozed.getComponent().getClassName());
        assertEquals("cedarhurst", snoozed.getStringExtra("NotificationReportName"));
        Robolectric.buildActivity(SnoozedViolationListActivity.class, snoozed).setup();

        shadowOf(list).clickMenuItem(R.id.action_create_violation);
        IntentForResult create = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(CreateViolationActivity.class.getName(), create.intent.getComponent().getClassName());
        assertEquals("cedarhurst", create.intent.getStringExtra("NotificationReportName"));
        Robolectric.buildActivity(CreateViolationActivity.class, create.intent).setup();

        shadowOf(list).clickMenuItem(R.id.action_meter_group_selection);
        IntentForResult groups = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(MeterGroupSelectionActivity.class.getName(), groups.intent.getComponent().getClassName());
        // The meter group screen is started with its own request code, so the list can tell its
        // result apart from the others.
        assertEquals(MeterGroupSelectionActivity.METER_GROUP_SELECTION_ACTIVITY, groups.requestCode);
        Robolectric.buildActivity(MeterGroupSelectionActivity.class, groups.intent).setup();
    }
}
