/*
 * Checks DatabaseHelper against the data a sign-in stores. It covers which meters come back for a
 * chosen set of meter groups, and storing a listed violation again as snoozed. It also covers what
 * a fresh LaunchActivity start removes from the violation table, and whether storing a violation
 * leaves an SQLite object open. The two helpers at the end build the meter-id query and violations
 * shaped like the server's JSON.
 */
package com.tortavo.mobileOfficer.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.StrictMode;

import com.tortavo.mobileOfficer.Jobs;
import com.tortavo.mobileOfficer.activity.LaunchActivity;
import com.tortavo.mobileOfficer.app_data.MeterModel;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void theMetersOfTheSelectedMeterGroupsAreLoaded() {
        Jobs.signIn(Jobs.PALISADES); // stores the meters of groups 101 and 102

        assertEquals(new TreeSet<>(Arrays.asList(1201)), meterIds(102));
        // Sorted sets make the check ignore order and duplicates: group 102 alone gives meter
        // 1201, and both groups give all four meters.
        assertEquals(new TreeSet<>(Arrays.asList(1101, 1102, 1201, 1901)), meterIds(101, 102));
    }

    @Test
    public void aViolationStillInTheListIsStoredAsSnoozed() throws JSONException {
        Jobs.launch(Jobs.PALISADES, Jobs.PASSWORD);
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        ViolationDataModel violation = violation(5001, "new");
        db.addViolationToTable(violation);

        // The violation goes into the plain table first, then into the snoozed one; a result above
        // zero is taken as a stored row.
        assertTrue(db.addSnoozedViolationToTable(violation) > 0);
        assertTrue(db.checkIfSnoozedViolationIsPresent("5001"));
    }

    @Test
    public void aFreshStartClearsClaimedViolationsPastOneWithoutAState() throws JSONException {
        Jobs.launch(Jobs.PALISADES, Jobs.PASSWORD);
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.addViolationToTable(violation(5001, "claimed"));
        db.addViolationToTable(violation(5002, null)); // newer, so read first

        // Starting LaunchActivity runs its fresh-start cleanup, and reaching 5002 first, with no
        // state, must not stop it from removing the claimed 5001.
        Robolectric.buildActivity(LaunchActivity.class).setup();

        assertFalse(db.checkIfViolationIsPresent("5001"));
        assertTrue(db.checkIfViolationIsPresent("5002"));
    }

    @Test
    public void storingAViolationLeavesNoCursorOpen() throws JSONException {
        Jobs.launch(Jobs.PALISADES, Jobs.PASSWORD);
        String database = RuntimeEnvironment.getApplication().getDatabasePath("mps_peo_data").getPath();
        List<String> leaks = new ArrayList<>();
        // Runnable::run calls the listener on the reporting thread, and only messages naming this
        // database's file are kept, so leaks from other databases are ignored.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyListener(Runnable::run, violation -> {
            if (violation.getMessage().contains(database)) {
                leaks.add(violation.getMessage());
            }
        }).build());
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addViolationToTable(violation(5001, "new"));
        System.gc(); // a cursor left open reports itself when it is finalized
        System.runFinalization();
        // LAX turns detection off again, so later code in the same process is not reported into
        // this list.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);

        // Comparing with an empty list puts any leak messages into the failure output.
        assertEquals(new ArrayList<>(), leaks);
    }

    private static TreeSet<Integer> meterIds(Integer... groupIds) {
        TreeSet<Integer> ids = new TreeSet<>();
        for (MeterModel meter : DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .getSelectedMeterGroupMeters(new ArrayList<>(Arrays.asList(groupIds)))) {
            ids.add(meter.getMeterId());
        }
        return ids;
    }

    /** A violation as the server sends it; a null state leaves the key out. */
    private static ViolationDataModel violation(int id, String state) throws JSONException {
        // Lenient JSON text with bare keys and single quotes, which org.json accepts, holding the
        // fields every test violation shares.
        JSONObject json = new JSONObject("{admin_approved: true, spot_name: 'Spot 12', court_id: '0248', meter_latitude: 40.8487,"
                + " meter_longitude: -73.9971, ticket_prefix: 'PP', meter_id: 1101, municipality_parking_offense_code: '250-50-B',"
                + " violation_number: '100101', violation_reason: 'Overstay', violation_fee: 45, location: 'Broad Ave',"
                + " payment_due_date: '2030-01-31T10:00:00+0000', best_picture: '', best_picture_medium: '', meter_address: '110 Broad Ave',"
                + " plate_number: 'K42LMN', plate_state: 'NJ'}");
        // The minute of the issue time is the id's last digit: 5001 is issued at minute 01 and
        // 5002 at minute 02, one minute later; ids ending in the same digit share a time.
        json.put("id", id).put("issued_timestamp", "2030-01-01T10:0" + (id % 10) + ":00+0000");
        // put returns the object itself, so both branches pass the same JSON, with or without the
        // state key.
        return new ViolationDataModel(state == null ? json : json.put("state", state));
    }
}
