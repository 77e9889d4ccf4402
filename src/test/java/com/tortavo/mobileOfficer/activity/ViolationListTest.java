package com.tortavo.mobileOfficer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import com.tortavo.mobileOfficer.Jobs;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ViolationListTest {

    @Test
    public void theListShowsTheOfficersViolationsAndPushedOnes() throws Exception {
        ViolationListActivity list = Jobs.openList(Jobs.signIn(Jobs.PALISADES)).get();
        ListAdapter adapter = ((ViolationListFragment) list.getSupportFragmentManager().findFragmentById(com.tortavo.mobileOfficer.R.id.violation_list)).getListAdapter();
        Jobs.await(() -> adapter.getCount() == 3);
        assertTrue(StandIns.waitForSubscriber(Jobs.PALISADES, 10000));
        StandIns.reportOverstay(11012);
        Jobs.await(() -> adapter.getCount() == 4);
    }
}
