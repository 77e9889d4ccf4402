/*
 * Drives the ticket screen end to end for violation 5001, reaching it through the list screen the
 * way an officer would. openTicketScreen signs in as the Palisades officer, claims 5001 in the
 * list and taps Create ticket. It then builds the ticket activity from the intent the list
 * started, after checking that the server already records the violation as generating_ticket. The
 * first test registers a launchable external ticket app, so the screen hands the officer off to
 * it, and then reports the ticket as issued. The second leaves that app absent and walks through
 * the not-issued dialog. Both tests count server confirmations before and after the final tap with
 * confirmations(), and use stored() to check that the local row is gone.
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
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.tortavo.mobileOfficer.Jobs;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PalisadesTicketTest {

    /**
     * Server id of the violation that both tests claim; the Palisades list is expected to hold
     * three violations, this one among them.
     */
    private static final int VIOLATION = 5001;

    /** The palisades officer claims 5001 in the list and taps Create ticket; the list opens this screen. */
    private static ActivityController<PalisadesTicketActivity> openTicketScreen() {
        // Signs in, then opens the list with the intent that sign-in started.
        ViolationListActivity list = Jobs.openList(Jobs.signIn(Jobs.PALISADES)).get();
        ListView listView = ((ViolationListFragment) list.getSupportFragmentManager().findFragmentById(R.id.violation_list)).getListView();
        // The adapter fills asynchronously; waiting for all three rows keeps the position search
        // below from running past the end of the list.
        Jobs.await(() -> listView.getAdapter().getCount() == 3);
        int position = 0;
        // Linear search for 5001's position by id, so the test does not depend on the order the
        // list shows.
        while (!((ViolationDataModel) listView.getAdapter().getItem(position)).getViolationId().equals(String.valueOf(VIOLATION))) {
            position++;
        }
        // Claims 5001 through the Claim button of a freshly drawn row for that position.
        listView.getAdapter().getView(position, null, listView).findViewById(R.id.btnClaimViolation).performClick();
        // Create ticket sits in the detail pane and is enabled only once the claim has gone
        // through, so the tap below waits for both.
        Jobs.await(() -> list.findViewById(R.id.btnCreateTicket) != null && list.findViewById(R.id.btnCreateTicket).isEnabled());
        list.findViewById(R.id.btnCreateTicket).performClick();
        // The sign-in's start of the list is recorded too; the ticket screen comes after it.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Each call pops one recorded start, and the one-element array carries the popped entry
        // out of the lambda; the loop keeps popping until an entry names the ticket screen.
        Jobs.await(() -> (started[0] = shadowOf(list).getNextStartedActivityForResult()) != null
                && started[0].intent.getComponent().getClassName().equals(PalisadesTicketActivity.class.getName()));
        Intent intent = started[0].intent;
        // The list must ask for the hand-off to the external app, and the server must already have
        // moved the violation to generating_ticket before the screen opens.
        assertTrue(intent.getBooleanExtra("GOTOINFOCOP", false));
        assertEquals("generating_ticket", StandIns.violationState(VIOLATION));
        // Building from the captured intent creates the screen the list asked for; setup runs it
        // through resume, after which the hand-off or the install toast has happened.
        return Robolectric.buildActivity(PalisadesTicketActivity.class, intent).setup();
    }

    /**
     * Whether the local database still holds the violation; both tests expect it to be removed
     * once the ticket is resolved.
     */
    private static boolean stored(int id) {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).checkIfViolationIsPresent(String.valueOf(id));
    }

    /**
     * Counts the server's confirmations for this violation sent under the Palisades officer's
     * email. The tests compare counts before and after a tap, not absolute numbers, because
     * earlier steps may already have sent some.
     */
    private static long confirmations(int id) {
        return StandIns.confirmations().stream().filter(c -> c.optInt("violation_id") == id && Jobs.PALISADES.equals(c.optString("email"))).count();
    }

    /**
     * Registers the external app, checks the hand-off, simulates the return and taps Ticket
     * issued. The test then expects two new confirmations, RESULT_OK, the local row gone and a
     * changed payment due date on the server.
     */
    @Test
    public void ticketIssuedInInfocopNotifiesTheServerAndCloses() throws Exception {
        // The officer's tablet has the infocop app.
        ComponentName infocop = new ComponentName("com.njeticket.tablet", "com.njeticket.tablet.MainActivity");
        // Robolectric's package manager only resolves what is added to it; the activity plus a
        // MAIN/LAUNCHER filter makes the app's launch intent resolvable.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(infocop);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(infocop, launcher);

        ActivityController<PalisadesTicketActivity> controller = openTicketScreen();
        Activity ticket = controller.get();
        // The newest start: the ticket screen handed the officer to infocop.
        Intent handOff = shadowOf(ticket).getNextStartedActivity();
        assertEquals(infocop, handOff.getComponent());
        // The officer writes the ticket in infocop and comes back.
        controller.pause().resume();

        // Due date captured before the tap; a different value afterwards is how the test sees that
        // notify reached the server.
        String dueBefore = StandIns.violation(VIOLATION).getString("payment_due_date");
        long confirmed = confirmations(VIOLATION);
        ticket.findViewById(R.id.btnTicketIssued).performClick();
        // Requires exactly two more confirmations than before the tap, e.g. 3 before means 5
        // after, together with the screen finishing.
        Jobs.await(() -> ticket.isFinishing() && confirmations(VIOLATION) == confirmed + 2);
        assertEquals(Activity.RESULT_OK, shadowOf(ticket).getResultCode());
        assertFalse(stored(VIOLATION));
        // notify reached the server (its due date); generated_ticket and notify each sent a confirmation.
        assertNotEquals(dueBefore, StandIns.violation(VIOLATION).getString("payment_due_date"));
    }

    /**
     * With no external app installed, the test checks the install toast and that back is refused.
     * It then checks that spinner entry 9 on the not-issued dialog demands typed text before the
     * violation becomes unissued, with that text stored as its notes.
     */
    @Test
    public void notIssuedNeedsAReasonAndBackDoesNotLeave() throws Exception {
        // Without the infocop app the officer is told to install it and stays here.
        Activity ticket = openTicketScreen().get();
        assertEquals("Please install infocop app to issue ticket!!", ShadowToast.getTextOfLatestToast());

        // Back is refused while the violation is still pending, so the screen stays open.
        ticket.onBackPressed();
        assertFalse(ticket.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please complete processing this violation"));

        ticket.findViewById(R.id.btnTicketNotIssued).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerReason)).setSelection(9);
        // Submitting entry 9 with the text field empty is refused, and the server state stays
        // generating_ticket, so a failed submit sends nothing.
        dialog.findViewById(R.id.btnTicketReasonSubmit).performClick();
        assertEquals("Please enter a reason.", ShadowToast.getTextOfLatestToast());
        assertEquals("generating_ticket", StandIns.violationState(VIOLATION));

        // Counted just before the valid submit, so exactly one new confirmation is expected from
        // it.
        long confirmed = confirmations(VIOLATION);
        ((EditText) dialog.findViewById(R.id.edtReason)).setText("Hydrant blocked by snow");
        dialog.findViewById(R.id.btnTicketReasonSubmit).performClick();
        // Awaits the finish together with exactly one new confirmation, e.g. 2 before means 3
        // after.
        Jobs.await(() -> ticket.isFinishing() && confirmations(VIOLATION) == confirmed + 1);
        assertEquals(Activity.RESULT_OK, shadowOf(ticket).getResultCode());
        // The server must now record unissued, with the typed reason stored as notes.
        assertEquals("unissued", StandIns.violationState(VIOLATION));
        assertEquals("Hydrant blocked by snow", StandIns.violation(VIOLATION).getString("notes"));
        assertFalse(stored(VIOLATION));
    }
}
