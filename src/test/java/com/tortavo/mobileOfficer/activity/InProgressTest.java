/*
 * Exercises the in-progress list, which shows violations the officer has claimed, and the screens
 * reached from it. claimAndOpenInProgress signs in, claims each id through its row's Claim button,
 * waits until the local database marks it claimed, and then opens the in-progress list from the
 * menu. Later steps open a row's detail screen, issue, clear, snooze or give up on the violation.
 * Each outcome is checked both on the server through StandIns and in the local database through
 * DatabaseHelper. The picture tests capture download tasks so they can finish them in a chosen
 * order.
 */
package com.tortavo.mobileOfficer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.tortavo.mobileOfficer.Jobs;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/**
 * The local database is the DatabaseHelper singleton for the application, so what one screen
 * stores is what the next screen and the assertions read.
 */
@RunWith(RobolectricTestRunner.class)
public class InProgressTest {

    @Test
    public void theListShowsClaimedViolationsAndClearsThemAsMissedOrReset() {
        // Claims 5001 and 5002 in that order, and the list shows them in that order.
        InProgressViolationListActivity inProgress = claimAndOpenInProgress(Jobs.PALISADES, 5001, 5002);
        ListFragment list = list(inProgress);
        assertEquals(List.of("5001", "5002"), ids(list));
        View row = row(list, "5002");
        assertEquals("Spot 21", text(row, R.id.txtViolationSpotId));
        assertEquals("T19XRP", text(row, R.id.txtViolationLicensePlate));
        // On a claimed row the claim button reads CLEAR.
        assertEquals("CLEAR", text(row, R.id.btnClaimViolation));

        // A clear the server refuses (the session has ended) takes the progress dialog away and keeps the row
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
        String token = prefs.getString("AUTH_TOKEN", "");
        prefs.edit().putString("AUTH_TOKEN", "ended").commit();
        row.findViewById(R.id.btnClaimViolation).performClick();
        // The wait ends when the progress dialog is gone, which shows the refusal was handled.
        // Both rows must remain.
        Jobs.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("5001", "5002"), ids(list));
        prefs.edit().putString("AUTH_TOKEN", token).commit();

        // 5002 was issued 95 minutes ago: cleared as missed
        row.findViewById(R.id.btnClaimViolation).performClick();
        Jobs.await(() -> ids(list).equals(List.of("5001")));
        assertEquals("missed", StandIns.violationState(5002));
        // Clearing removes the violation from the local database as well as the list.
        assertFalse(db().checkIfViolationIsPresent("5002"));

        // 5001 is 12 minutes old: clear all resets it for the other officers
        shadowOf(inProgress).clickMenuItem(R.id.action_clear_all);
        Jobs.await(() -> list.getListAdapter().getCount() == 0);
        assertEquals("new", StandIns.violationState(5001));
        assertFalse(db().checkIfViolationIsPresent("5001"));
    }

    /** The picture button had no ViewHolder tag, so a tap threw a NullPointerException. */
    @Test
    public void aTapOnTheRowsPictureOpensTheViolation() {
        InProgressViolationListActivity inProgress = claimAndOpenInProgress(Jobs.PALISADES, 5001);
        // The row's picture view must be clickable and open the detail screen with the row's model
        // under "violationDetail".
        row(list(inProgress), "5001").findViewById(R.id.violationImage).performClick();
        Intent detail = shadowOf(inProgress).getNextStartedActivity();
        assertEquals(SinglePaneViolationDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("5001", ((ViolationDataModel) detail.getSerializableExtra("violationDetail")).getViolationId());
    }

    /** A failed picture download cast the in-progress screen to the violation list's and threw. */
    @Test
    public void aPictureThatCannotBeDownloadedShowsTheDefaultPhoto() {
        InProgressViolationListActivity inProgress = claimAndOpenInProgress(Jobs.PALISADES, 5001);
        // The stored model gets a picture url that answers 404. It is deleted and re-added so the
        // database holds the new url, and refreshFragment rebuilds the list from it.
        ViolationDataModel violation = stored("5001");
        String url = "https://palisades.parking.example/pictures/5001/medium/gone.jpg"; // no picture: 404
        violation.setViolationImageURL_Medium(url);
        db().deleteViolation("5001");
        db().addViolationToTable(violation);
        ((InProgressViolationListFragment) list(inProgress)).refreshFragment(0, true);

        // Building the row starts the picture download.
        ImageView picture = row(list(inProgress), "5001").findViewById(R.id.violationImage);
        // The failure is logged under the "Logentries" tag with a line ending in "MobileCrash:"
        // plus the url. The test waits for that line before checking the row.
        Jobs.await(() -> ShadowLog.getLogsForTag("Logentries").stream().anyMatch(line -> line.msg.endsWith("MobileCrash:" + url)));
        // Idling the main looper lets the failed download's result be applied to the ImageView.
        shadowOf(inProgress.getMainLooper()).idle();
        assertEquals(R.drawable.vehicle_photo_default, shadowOf(picture.getDrawable()).getCreatedFromResId());
        // The failed download must not set the "crash" preference.
        assertFalse(inProgress.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE).getBoolean("crash", false));
    }

    /** A recycled row took an earlier row's late picture; a failed download after the list closed threw. */
    @Test
    public void aRowsPictureLandsOnlyOnItsOwnRowAndAFailedOneAfterTheListClosesIsQuiet() throws Exception {
        InProgressViolationListActivity inProgress = claimAndOpenInProgress(Jobs.PALISADES, 5001, 5002);
        ListFragment list = list(inProgress);
        List<Runnable> downloads = new ArrayList<>();
        // From here on, background tasks are put in downloads instead of running, so the test
        // decides when each picture download finishes.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        // setPicture and picture from ViolationListTest give 5001 a picture before the list is
        // rebuilt.
        ViolationListTest.setPicture("5001", ViolationListTest.picture());
        ((InProgressViolationListFragment) list).refreshFragment(0, true);

        // 5001's row is recycled for 5002, which has no picture, before 5001's download ends.
        View recycled = row(list, "5001");
        ImageView own = row(list, "5001").findViewById(R.id.violationImage);
        ImageView other = list.getListAdapter().getView(ids(list).indexOf("5002"), recycled, list.getListView())
                .findViewById(R.id.violationImage);
        // Running the queued downloads and then idling applies their results. 5001's picture must
        // reach its own view, and the recycled view must keep 5002's default photo.
        downloads.forEach(Runnable::run);
        shadowOf(inProgress.getMainLooper()).idle();
        assertEquals(R.drawable.vehicle_photo_default, shadowOf(other.getDrawable()).getCreatedFromResId());
        assertNotEquals(R.drawable.vehicle_photo_default, shadowOf(own.getDrawable()).getCreatedFromResId());

        // 5002's download fails after the list has closed.
        ViolationListTest.setPicture("5002", "https://palisades.parking.example/pictures/5002/medium/gone.jpg"); // no picture: 404
        ((InProgressViolationListFragment) list).refreshFragment(0, true);
        // Building 5002's row queues its failing download. Removing the fragment with commitNow
        // closes the list before that download runs.
        row(list, "5002");
        inProgress.getSupportFragmentManager().beginTransaction().remove(list).commitNow();
        downloads.forEach(Runnable::run);
        // No assertion follows: the test passes if finishing the download after the list is gone
        // throws nothing.
        shadowOf(inProgress.getMainLooper()).idle();
    }

    @Test
    public void cedarhurstIssuesTheTicketThroughTheIssuingFormToThePrintScreen() throws Exception {
        // Cedarhurst issues through a form. Issue Ticket closes the detail screen and starts
        // SinglePaneIssuingTicket with the plate already filled in.
        SinglePaneViolationDetailsActivity detail = openDetail(claimAndOpenInProgress(Jobs.CEDARHURST, 5101), "5101");
        detail.findViewById(R.id.btnIssueTicket).performClick();
        assertTrue(detail.isFinishing());
        SinglePaneIssuingTicket form = Robolectric.buildActivity(SinglePaneIssuingTicket.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals("HJK4821", text(form, R.id.edtLicensePlateNo));

        form.findViewById(R.id.btnCreateTicket).performClick();
        Intent[] next = new Intent[1];
        // Create Ticket starts the print screen asynchronously. The violation is then
        // "generating_ticket" both on the server and locally.
        Jobs.await(() -> (next[0] = shadowOf(form).getNextStartedActivity()) != null);
        assertEquals("generating_ticket", StandIns.violationState(5101));
        assertEquals("generating_ticket", stored("5101").getViolationState());

        Activity ticket = Robolectric.buildActivity(N5PrintTicketActivity.class, next[0]).setup().get();
        JSONObject v = StandIns.violation(5101);
        // Ticket number and location are read back from the server record, with the number given a
        // "CH" prefix.
        assertEquals("Ticket No: CH" + v.getString("violation_number"), text(ticket, R.id.txtTicketNumber));
        assertTrue(text(ticket, R.id.txtTicketPlate).startsWith("Plate: HJK4821 NY"));
        assertEquals("Offense Code: 250-50-B", text(ticket, R.id.txtTicketOffenseCode));
        assertEquals("Fine: $50", text(ticket, R.id.txtTicketFee));
        assertEquals("Location: " + v.getString("location"), text(ticket, R.id.txtTicketLocation));
        assertEquals("Meter: 510 Central Ave", text(ticket, R.id.txtTicketMeterAddress));
        assertEquals("Officer Badge: CH-201", text(ticket, R.id.txtTicketOfficerId));

        // Done sets the server state to "notified" and removes the violation from the local
        // database.
        ticket.findViewById(R.id.btnDone).performClick();
        Jobs.await(ticket::isFinishing);
        assertEquals("notified", StandIns.violationState(5101));
        assertFalse(db().checkIfViolationIsPresent("5101"));
    }

    @Test
    public void palisadesIssuesTheTicketThroughGenerateTicketOnceInfocopIsInstalled() {
        // Palisades issues through another installed app. Before installInfocop runs, Issue Ticket
        // only raises a toast and the violation stays claimed.
        SinglePaneViolationDetailsActivity detail = openDetail(claimAndOpenInProgress(Jobs.PALISADES, 5001), "5001");
        detail.findViewById(R.id.btnIssueTicket).performClick();
        assertEquals("Please install infocop app to issue ticket!!", ShadowToast.getTextOfLatestToast());
        assertEquals("claimed", StandIns.violationState(5001));

        installInfocop();
        // Once the launcher activity is registered, the same button sets the state to
        // "generating_ticket" and sends a confirmation for 5001. It then starts
        // PalisadesTicketActivity with GOTOINFOCOP set to true.
        detail.findViewById(R.id.btnIssueTicket).performClick();
        Intent[] next = new Intent[1];
        Jobs.await(() -> (next[0] = shadowOf(detail).getNextStartedActivity()) != null);
        assertEquals("generating_ticket", StandIns.violationState(5001));
        assertEquals("generating_ticket", stored("5001").getViolationState());
        assertTrue(StandIns.confirmations().stream().anyMatch(c -> c.optInt("violation_id") == 5001));
        assertEquals(PalisadesTicketActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("GOTOINFOCOP", false));

        Activity ticket = Robolectric.buildActivity(PalisadesTicketActivity.class, next[0]).setup().get();
        // On setup, PalisadesTicketActivity must start an activity in the package installInfocop
        // registered.
        assertEquals("com.njeticket.tablet", shadowOf(ticket).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void couldNotIssueAndSnoozeSettleTheViolationOnServerAndDevice() {
        // Three claimed violations are settled in three ways: as missed, as unissued with a
        // reason, and as snoozed.
        InProgressViolationListActivity inProgress = claimAndOpenInProgress(Jobs.PALISADES, 5001, 5002, 5003);

        SinglePaneViolationDetailsActivity detail = openDetail(inProgress, "5001");
        // Reason 0 is the empty one, so submitting it leaves the dialog open with a toast. Picking
        // position 1 and submitting again goes through.
        Dialog dialog = reasonDialog(detail, 0); // the empty reason
        assertEquals("Please select a reason.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((Spinner) dialog.findViewById(R.id.spinnerReason)).setSelection(1); // Vehicle Departed
        dialog.findViewById(R.id.btnTicketReasonSubmit).performClick();
        Jobs.await(detail::isFinishing);
        assertEquals("missed", StandIns.violationState(5001));
        // Settling ends the detail screen with RESULT_OK and drops the violation from the local
        // database.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertFalse(db().checkIfViolationIsPresent("5001"));

        SinglePaneViolationDetailsActivity other = openDetail(inProgress, "5002");
        reasonDialog(other, 2); // Plate Not Visible
        Jobs.await(other::isFinishing);
        assertEquals("unissued", StandIns.violationState(5002));
        // The chosen reason's text is stored as the violation's notes.
        assertEquals("Plate Not Visible", StandIns.violation(5002).optString("notes"));
        assertFalse(db().checkIfViolationIsPresent("5002"));

        SinglePaneViolationDetailsActivity snoozed = openDetail(inProgress, "5003");
        snoozed.findViewById(R.id.btnSnoozeViolation).performClick();
        Jobs.await(snoozed::isFinishing);
        assertEquals("snoozed", StandIns.violationState(5003));
        assertFalse(db().checkIfViolationIsPresent("5003"));
        // A snoozed violation leaves the violations table but is kept in the snoozed violations
        // table.
        assertTrue(db().checkIfSnoozedViolationIsPresent("5003"));
    }

    /**
     * Signs in, claims the violations with their rows' Claim buttons in the violation list and opens
     * the in-progress list from that list's menu.
     */
    private static InProgressViolationListActivity claimAndOpenInProgress(String email, int... claimed) {
        // Ids are claimed one at a time: each waits for its row to appear, clicks Claim and waits
        // until the local copy reads "claimed". The constant-first equals keeps a missing state
        // from throwing.
        ViolationListActivity violations = Jobs.openList(Jobs.signIn(email)).get();
        ListFragment list = (ListFragment) violations.getSupportFragmentManager().findFragmentById(R.id.violation_list);
        for (int id : claimed) {
            Jobs.await(() -> ids(list).contains(String.valueOf(id)));
            row(list, String.valueOf(id)).findViewById(R.id.btnClaimViolation).performClick();
            Jobs.await(() -> "claimed".equals(stored(String.valueOf(id)).getViolationState()));
        }
        shadowOf(violations).clickMenuItem(R.id.action_in_progress_violations);
        // The in-progress screen is built from the intent the list's menu started.
        return Robolectric.buildActivity(InProgressViolationListActivity.class, shadowOf(violations).getNextStartedActivity()).setup().get();
    }

    /**
     * Clicking the row starts the detail screen, which is then built from that intent.
     */
    private static SinglePaneViolationDetailsActivity openDetail(InProgressViolationListActivity inProgress, String id) {
        row(list(inProgress), id).performClick();
        return Robolectric.buildActivity(SinglePaneViolationDetailsActivity.class, shadowOf(inProgress).getNextStartedActivity()).setup().get();
    }

    /** Opens "could not issue", picks the reason at that position and submits it. */
    private static Dialog reasonDialog(SinglePaneViolationDetailsActivity detail, int reason) {
        detail.findViewById(R.id.btnCouldNotIssueTicket).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerReason)).setSelection(reason);
        dialog.findViewById(R.id.btnTicketReasonSubmit).performClick();
        return dialog;
    }

    /** The infocop app (com.njeticket.tablet) installed on the device with a launcher activity. */
    private static void installInfocop() {
        ComponentName infocop = new ComponentName("com.njeticket.tablet", "com.njeticket.tablet.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(infocop);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(infocop, launcher);
    }

    private static ListFragment list(InProgressViolationListActivity inProgress) {
        return (ListFragment) inProgress.getSupportFragmentManager().findFragmentById(R.id.in_progress_violation_list);
    }

    /**
     * A list with no adapter yet, before the data has loaded, gives an empty list instead of
     * throwing.
     */
    private static List<String> ids(ListFragment list) {
        List<String> ids = new ArrayList<>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ids.add(((ViolationDataModel) adapter.getItem(i)).getViolationId());
        }
        return ids;
    }

    /**
     * Builds a fresh row with a null convertView. The id must be listed, since otherwise the
     * position is -1.
     */
    private static View row(ListFragment list, String id) {
        return list.getListAdapter().getView(ids(list).indexOf(id), null, list.getListView());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static DatabaseHelper db() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Scans every stored violation. If none has the id, it returns a new empty model, so callers
     * get no null.
     */
    private static ViolationDataModel stored(String id) {
        for (ViolationDataModel violation : db().getAllViolations()) {
            if (violation.getViolationId().equals(id)) {
                return violation;
            }
        }
        return new ViolationDataModel();
    }
}
