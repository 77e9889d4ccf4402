/*
 * Tests the meter group selection screen that the violation list opens for result from its menu.
 * openFromList signs in and opens it, then rows, box and scrollTo read and move the ListView as it
 * is laid out. Continue or Cancel is pressed, and assertClosedWith checks the returned status. The
 * checked groups are then compared with the server's enforcing areas from StandIns and with the
 * flags stored in the local database. Two tests run on a screen only 220dp tall to check groups
 * whose rows are not laid out.
 */
package com.tortavo.mobileOfficer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tortavo.mobileOfficer.Jobs;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.MeterGroupModel;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MeterGroupSelectionTest {

    private static final String PEO2 = "peo2.palisades@parking.example";

    /** Signs the officer in, opens the list and picks Meter Groups in its menu; the list opens the screen for result. */
    private static MeterGroupSelectionActivity openFromList(String email) {
        ViolationListActivity list = Jobs.openList(Jobs.signIn(email)).get();
        return openFromMenu(list);
    }

    /**
     * The list may have started other activities for result first. The loop skips them until it
     * finds this screen's intent, so a menu that starts nothing else would leave started null.
     */
    private static MeterGroupSelectionActivity openFromMenu(ViolationListActivity list) {
        shadowOf(list).clickMenuItem(R.id.action_meter_group_selection);
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(list).getNextStartedActivityForResult();
        } while (!started.intent.getComponent().getClassName().equals(MeterGroupSelectionActivity.class.getName()));
        // The start must use the screen's own METER_GROUP_SELECTION_ACTIVITY request code.
        assertEquals(MeterGroupSelectionActivity.METER_GROUP_SELECTION_ACTIVITY, started.requestCode);
        return Robolectric.buildActivity(MeterGroupSelectionActivity.class, started.intent).setup().get();
    }

    /** The group rows as laid out (Broad Avenue, Grand Avenue), their boxes read as checked or not. */
    private static boolean[] rows(Activity screen) {
        ListView list = screen.findViewById(R.id.llMeterGroupList);
        // Lays the list out 480 wide and up to 2000 tall, so its children are the rows that fit.
        // On a normal screen that is both groups, in the order Broad Avenue (101), Grand Avenue
        // (102).
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 2000);
        boolean[] checked = new boolean[list.getChildCount()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = box(screen, i).isChecked();
        }
        return checked;
    }

    /** Scrolls the list as laid out on the screen so that this row comes first. */
    private static void scrollTo(Activity screen, int row) {
        ListView list = screen.findViewById(R.id.llMeterGroupList);
        // setSelection alone changes nothing visible until layout. Measuring at the current size
        // with EXACTLY and laying out again rebinds the children for the new first row.
        list.setSelection(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /**
     * row is a child index among the laid-out views, not an adapter position, so after scrolling
     * index 0 is whichever row now comes first.
     */
    private static CheckBox box(Activity screen, int row) {
        return ((ListView) screen.findViewById(R.id.llMeterGroupList)).getChildAt(row).findViewById(R.id.checkBoxMeterGrop);
    }

    /**
     * Maps each stored group id to its selected flag, kept as the strings "true" and "false". A
     * TreeMap orders the entries by id.
     */
    private static Map<Integer, String> storedFlags() {
        Map<Integer, String> flags = new TreeMap<>();
        for (MeterGroupModel group : DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getAllMeterGroups()) {
            flags.put(group.getGroupId(), group.getIsMeterGroupSelected());
        }
        return flags;
    }

    /**
     * The screen always closes with RESULT_OK. The outcome is told by the "status" extra: "done",
     * "cancel" or "error".
     */
    private static void assertClosedWith(Activity screen, String status) {
        Jobs.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(status, shadowOf(screen).getResultIntent().getStringExtra("status"));
    }

    @Test
    public void continueSendsTheGroupsLeftCheckedAndStoresTheServersAnswer() {
        // For Jobs.PALISADES both groups start checked, and so does select all.
        MeterGroupSelectionActivity screen = openFromList(Jobs.PALISADES);
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBoxSelectAll)).isChecked());
        assertTrue(Arrays.equals(new boolean[] {true, true}, rows(screen)));

        box(screen, 1).performClick(); // Grand Avenue off
        screen.findViewById(R.id.btnContinue).performClick();
        assertClosedWith(screen, "done");
        // Only 101 remains on the server, and the local flags show the server's answer: 101 "true"
        // and 102 "false".
        assertEquals(Arrays.asList(101), StandIns.enforcingAreas(Jobs.PALISADES));
        assertEquals(Map.of(101, "true", 102, "false"), storedFlags());
    }

    @Test
    public void selectAllChecksEveryGroup() {
        // This officer starts with only Broad Avenue checked, so select all starts unchecked.
        MeterGroupSelectionActivity screen = openFromList(PEO2);
        CheckBox selectAll = screen.findViewById(R.id.checkBoxSelectAll);
        assertFalse(selectAll.isChecked());
        assertTrue(Arrays.equals(new boolean[] {true, false}, rows(screen)));

        selectAll.performClick();
        assertTrue(Arrays.equals(new boolean[] {true, true}, rows(screen)));
        screen.findViewById(R.id.btnContinue).performClick();
        assertClosedWith(screen, "done");
        assertEquals(Arrays.asList(101, 102), StandIns.enforcingAreas(PEO2));
        assertEquals(Map.of(101, "true", 102, "true"), storedFlags());
    }

    /** On a screen too short for both rows only Broad Avenue's row is laid out until the list is scrolled. */
    @Test
    @Config(qualifiers = "+h220dp")
    public void continueSendsEveryCheckedGroupThoughItsRowWasNeverShownOrTheScreenWasLeft() {
        MeterGroupSelectionActivity screen = openFromList(Jobs.PALISADES);
        // At this height only one row is laid out. The pause and resume check that leaving the
        // screen keeps the hidden group's state.
        assertEquals(1, ((ListView) screen.findViewById(R.id.llMeterGroupList)).getChildCount());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        screen.findViewById(R.id.btnContinue).performClick();
        assertClosedWith(screen, "done");
        // Group 102, whose row was never shown, is still sent because it stayed checked.
        assertEquals(Arrays.asList(101, 102), StandIns.enforcingAreas(Jobs.PALISADES));
    }

    @Test
    @Config(qualifiers = "+h220dp")
    public void aRowScrolledAwayAndBackKeepsTheChangeMadeOnIt() {
        MeterGroupSelectionActivity screen = openFromList(Jobs.PALISADES);
        // Unchecking Broad Avenue and scrolling it out and back must not bring back its old state,
        // and only 102 is sent.
        box(screen, 0).performClick(); // Broad Avenue off
        scrollTo(screen, 1);
        scrollTo(screen, 0);
        assertFalse(box(screen, 0).isChecked());
        screen.findViewById(R.id.btnContinue).performClick();
        assertClosedWith(screen, "done");
        assertEquals(Arrays.asList(102), StandIns.enforcingAreas(Jobs.PALISADES));
    }

    @Test
    public void aMunicipalityWithoutMeterGroupsShowsAnEmptyList() {
        // This officer's municipality has no groups, so the laid-out list has no rows.
        MeterGroupSelectionActivity screen = openFromList("peo.fortlee@parking.example");
        assertEquals(0, rows(screen).length);
    }

    @Test
    public void cancelOrAFailedContinueChangesNothing() {
        ViolationListActivity list = Jobs.openList(Jobs.signIn(Jobs.PALISADES)).get();
        MeterGroupSelectionActivity screen = openFromMenu(list);
        box(screen, 1).performClick();
        screen.findViewById(R.id.btnCancel).performClick();
        // Cancel sends nothing, even with Grand Avenue unchecked, and both the server and the
        // stored flags keep both groups.
        assertClosedWith(screen, "cancel");
        assertEquals(Arrays.asList(101, 102), StandIns.enforcingAreas(Jobs.PALISADES));
        assertEquals(Map.of(101, "true", 102, "true"), storedFlags());

        // The server restarts and no longer knows the officer's session: the change is refused.
        screen = openFromMenu(list);
        // StandIns.start() runs after the screen has opened, so only the continue request meets
        // the unknown session. It ends with "error" and the stored flags unchanged.
        StandIns.start();
        box(screen, 1).performClick();
        screen.findViewById(R.id.btnContinue).performClick();
        assertClosedWith(screen, "error");
        assertEquals(Map.of(101, "true", 102, "true"), storedFlags());
    }
}
