/*
 * Covers the snoozed violations screen. The first test claims 5001 and snoozes it through the
 * list's detail pane, opens the snoozed screen from the menu and taps the row's button. The server
 * must then mark 5001 new, and the local snoozed table must lose it. The second test moves every
 * stored violation into the snoozed table directly and holds back picture downloads through an
 * overridden AsyncTask executor. It then checks that a late picture lands only on its own row when
 * a view is reused. row() finds a violation's row by id in either list fragment.
 */
package com.tortavo.mobileOfficer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tortavo.mobileOfficer.Jobs;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SnoozedTest {

    @Test
    public void unSnoozeHandsTheViolationBackToTheServerAsNew() {
        ViolationListActivity violations = Jobs.openList(Jobs.signIn(Jobs.PALISADES)).get();
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        ListFragment list = (ListFragment) violations.getSupportFragmentManager().findFragmentById(R.id.violation_list);
        // row returns null until 5001 is listed, so this polls until it appears.
        Jobs.await(() -> row(list, "5001") != null);

        // Claim 5001 in the list, then snooze it from the detail pane the claim opens
        row(list, "5001").findViewById(R.id.btnClaimViolation).performClick();
        View[] snooze = new View[1];
        // The detail fragment and its view appear asynchronously after the claim, so each poll
        // repeats the lookup. The button is handed out through the array once the server says
        // claimed and the button is enabled.
        Jobs.await(() -> {
            Fragment detail = violations.getSupportFragmentManager().findFragmentById(R.id.violation_detail_container);
            snooze[0] = detail == null || detail.getView() == null ? null : detail.getView().findViewById(R.id.btnSnoozeViolation);
            return "claimed".equals(StandIns.violationState(5001)) && snooze[0] != null && snooze[0].isEnabled();
        });
        snooze[0].performClick();
        // The snooze is complete once the local snoozed table holds 5001.
        Jobs.await(() -> db.checkIfSnoozedViolationIsPresent("5001"));

        shadowOf(violations).clickMenuItem(R.id.action_snoozed_violations);
        // The menu click only records the start; building the activity from that intent creates
        // the snoozed screen.
        SnoozedViolationListActivity snoozed = Robolectric.buildActivity(SnoozedViolationListActivity.class,
                shadowOf(violations).getNextStartedActivity()).setup().get();
        ListFragment snoozedList = (ListFragment) snoozed.getSupportFragmentManager().findFragmentById(R.id.snoozed_violation_list);
        // Only 5001 was snoozed, so exactly one row is expected.
        assertEquals(1, snoozedList.getListAdapter().getCount());
        View row = row(snoozedList, "5001");
        assertEquals("Spot 12", ((TextView) row.findViewById(R.id.txtViolationSpotId)).getText().toString());
        assertEquals("K42LMN", ((TextView) row.findViewById(R.id.txtViolationLicensePlate)).getText().toString());

        // On the snoozed list, the row's claim button un-snoozes the violation.
        row.findViewById(R.id.btnClaimViolation).performClick();
        Jobs.await(() -> snoozedList.getListAdapter().getCount() == 0);
        assertEquals("new", StandIns.violationState(5001));
        assertFalse(db.checkIfSnoozedViolationIsPresent("5001"));
    }

    /** A recycled row took an earlier row's late picture. */
    @Test
    public void aRowsPictureLandsOnlyOnItsOwnRow() throws Exception {
        ViolationListActivity violations = Jobs.openList(Jobs.signIn(Jobs.PALISADES)).get();
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // All three violations must be stored before they can be moved.
        Jobs.await(() -> db.getAllViolations().size() == 3);
        // The picture URL is set before the move, so the snoozed copy of 5001 carries it.
        ViolationListTest.setPicture("5001", ViolationListTest.picture());
        for (ViolationDataModel violation : db.getAllViolations()) { // snoozed as a snooze stores them
            db.deleteViolation(violation.getViolationId());
            db.addSnoozedViolationToTable(violation);
        }
        shadowOf(violations).clickMenuItem(R.id.action_snoozed_violations);
        SnoozedViolationListActivity snoozed = Robolectric.buildActivity(SnoozedViolationListActivity.class,
                shadowOf(violations).getNextStartedActivity()).setup().get();
        ListFragment list = (ListFragment) snoozed.getSupportFragmentManager().findFragmentById(R.id.snoozed_violation_list);
        List<Runnable> downloads = new ArrayList<>();
        // Queues every AsyncTask instead of running it, so the downloads run only when the test
        // releases them, after a row has been reused.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);

        // 5001's row is recycled for 5002, which has no picture, before 5001's download ends.
        View recycled = row(list, "5001");
        // A second, separate view for 5001 that is never reused, so its picture must arrive.
        ImageView own = row(list, "5001").findViewById(R.id.violationImage);
        int at = 0;
        // Finds 5002's position by id rather than assuming the list order.
        while (!((ViolationDataModel) list.getListAdapter().getItem(at)).getViolationId().equals("5002")) {
            at++;
        }
        // Passing the first view as convertView reuses it for 5002 while the download started for
        // 5001 is still queued.
        ImageView other = list.getListAdapter().getView(at, recycled, list.getListView()).findViewById(R.id.violationImage);
        // Releases the held downloads, then idles the main looper so their results are delivered
        // to the views.
        downloads.forEach(Runnable::run);
        shadowOf(snoozed.getMainLooper()).idle();
        // The reused view must keep 5002's default picture, while 5001's own view shows the
        // downloaded one.
        assertEquals(R.drawable.vehicle_photo_default, shadowOf(other.getDrawable()).getCreatedFromResId());
        assertNotEquals(R.drawable.vehicle_photo_default, shadowOf(own.getDrawable()).getCreatedFromResId());
    }

    /** The row of that violation, or null. */
    private static View row(ListFragment list, String id) {
        // A null adapter or no matching id gives null, which lets callers poll for a row; each
        // match draws a fresh view with no convertView.
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (((ViolationDataModel) adapter.getItem(i)).getViolationId().equals(id)) {
                return adapter.getView(i, null, list.getListView());
            }
        }
        return null;
    }
}
