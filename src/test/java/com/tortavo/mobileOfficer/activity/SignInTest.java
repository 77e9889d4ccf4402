package com.tortavo.mobileOfficer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tortavo.mobileOfficer.Jobs;
import com.tortavo.mobileOfficer.app_data.MeterModel;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInStoresTheOfficersDataAndOpensTheViolationList() {
        Intent next = Jobs.signIn(Jobs.PALISADES);

        assertEquals(ViolationListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("palisades", next.getStringExtra("NotificationReportName"));
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
        assertTrue(StandIns.tokenLive(prefs.getString("AUTH_TOKEN", "")));
        assertEquals("palisades", prefs.getString("OFFICER_SUBDOMAIN", ""));
        ArrayList<MeterModel> meters = DatabaseHelper.getInstance(context).getAllMeters();
        assertFalse(meters.isEmpty());
    }
}
