package com.tortavo.mobileOfficer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tortavo.mobileOfficer.Jobs;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SnoozedTest {

    @Test
    public void unSnoozeHandsTheViolationBackToTheServerAsNew() {
        ViolationListActivity violations = Jobs.openList(Jobs.signIn(Jobs.PALISADES)).get();
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        ListFragment list = (ListFragment) violations.getSupportFragmentManager().findFragmentById(R.id.violation_list);
        Jobs.await(() -> row(list, "5001") != null);

        // Claim 5001 in the list, then snooze it from the detail pane the claim opens
        row(list, "5001").findViewById(R.id.btnClaimViolation).performClick();
        View[] snooze = new View[1];
        Jobs.await(() -> {
            Fragment detail = violations.getSupportFragmentManager().findFragmentById(R.id.violation_detail_container);
            snooze[0] = detail == null || detail.getView() == null ? null : detail.getView().findViewById(R.id.btnSnoozeViolation);
            return "claimed".equals(StandIns.violationState(5001)) && snooze[0] != null && snooze[0].isEnabled();
        });
        snooze[0].performClick();
        Jobs.await(() -> db.checkIfSnoozedViolationIsPresent("5001"));

        shadowOf(violations).clickMenuItem(R.id.action_snoozed_violations);
        SnoozedViolationListActivity snoozed = Robolectric.buildActivity(SnoozedViolationListActivity.class,
                shadowOf(violations).getNextStartedActivity()).setup().get();
        ListFragment snoozedList = (ListFragment) snoozed.getSupportFragmentManager().findFragmentById(R.id.snoozed_violation_list);
        assertEquals(1, snoozedList.getListAdapter().getCount());
        View row = row(snoozedList, "5001");
        assertEquals("Spot 12", ((TextView) row.findViewById(R.id.txtViolationSpotId)).getText().toString());
        assertEquals("K42LMN", ((TextView) row.findViewById(R.id.txtViolationLicensePlate)).getText().toString());

        row.findViewById(R.id.btnClaimViolation).performClick();
        Jobs.await(() -> snoozedList.getListAdapter().getCount() == 0);
        assertEquals("new", StandIns.violationState(5001));
        assertFalse(db.checkIfSnoozedViolationIsPresent("5001"));
    }

    /** The row of that violation, or null. */
    private static View row(ListFragment list, String id) {
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (((ViolationDataModel) adapter.getItem(i)).getViolationId().equals(id)) {
                return adapter.getView(i, null, list.getListView());
            }
        }
        return null;
    }
}
