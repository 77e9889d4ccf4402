/*
 * Drives the violation list end to end against a backend that StandIns controls and that a second
 * officer reaches through plain HTTP posts. It covers pushes for an overstay, a claim, a message
 * and state changes, the two-minute poll that pulls back what is missing locally, and logout. Each
 * test first calls openList, which signs in, waits for three listed violations and the service's
 * subscription, and sets the db field. Results are checked in three places: the local database,
 * the list adapter, and what StandIns recorded, such as confirmations and live tokens.
 */
package com.tortavo.mobileOfficer.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListAdapter;

import com.tortavo.mobileOfficer.Jobs;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.activity.LaunchActivity;
import com.tortavo.mobileOfficer.activity.ViolationListActivity;
import com.tortavo.mobileOfficer.activity.ViolationListFragment;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String OTHER_OFFICER = "peo2.palisades@parking.example"; // enforces area 101 (5001, 5002, 5004)

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openList after the sign-in; tests read it only after that call.
     */
    private DatabaseHelper db;

    @Test
    public void pushesReachTheOpenListAndPollingPullsWhatIsMissing() throws Exception {
        ActivityController<ViolationListActivity> controller = openList();
        ListAdapter list = adapter(controller.get());
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        // An overstay: stored and notified (looked at before the main looper runs, as the open list's
        // refresh clears the app's notifications), then listed and confirmed.
        String id = String.valueOf(StandIns.reportOverstay(11012).getInt("id"));
        // The notification is awaited and the store checked while the main looper is still paused,
        // so both must happen without it.
        awaitWithoutIdling(() -> notifications.size() == 1);
        assertTrue(db.checkIfViolationIsPresent(id));
        assertEquals("New Violation(s) received", String.valueOf(shadowOf(notifications.getNotification(0)).getContentTitle()));
        // Exactly one confirmation from this officer for the new id; a second would mean the push
        // was handled twice.
        Jobs.await(() -> ids(list).contains(id) && confirmations(id) == 1);

        // Claimed by another officer: the backend tells this one, and the violation leaves.
        sendEvent(OTHER_OFFICER, 5001, "claim");
        // Jobs.await lets the main looper run, so the list can refresh and drop 5001.
        Jobs.await(() -> !ids(list).contains("5001"));
        assertFalse(db.checkIfViolationIsPresent("5001"));

        StandIns.sendMessage(Jobs.PALISADES, "Tow truck on Broad Ave");
        Jobs.await(() -> "\nTow truck on Broad Ave\n".equals(latestDialogMessage()));

        // Gone locally but waiting on the server: the two-minute poll pulls it back into the list.
        db.deleteViolation("5003");
        // Leaving and returning must show the list without 5003, matching the database after the
        // local delete, though the server still has it.
        controller.pause().resume(); // the officer leaves the list and comes back to it
        assertFalse(ids(list).contains("5003"));
        // Advancing the main looper's clock two minutes lets the poll fire; the await then waits
        // for its answer to refill both the list and the store.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        Jobs.await(() -> ids(list).contains("5003"));
        assertTrue(db.checkIfViolationIsPresent("5003"));
    }

    @Test
    public void pushedStatesDecideWhatIsStoredConfirmedAndDeleted() throws Exception {
        ListAdapter list = adapter(openList().get());

        sendEvent(OTHER_OFFICER, 5004, "reset");           // "new" but not approved by the admin
        sendEvent(OTHER_OFFICER, 5002, "miss");            // missed
        sendEvent(OTHER_OFFICER, 5001, "generate_ticket"); // generating_ticket
        sendEvent(OTHER_OFFICER, 5003, "reset");           // "new" and already stored
        // Pushes come in order, so once 5003 is confirmed the others have been handled.
        Jobs.await(() -> confirmations("5003") == 1);

        // A reset to new without admin approval is neither stored nor confirmed.
        assertFalse(db.checkIfViolationIsPresent("5004"));
        assertEquals(0, confirmations("5004"));
        // Only 5003 stays stored: the missed 5002 and the 5001 now generating a ticket are gone.
        assertEquals(Arrays.asList("5003"), db.getAllViolationIds());
        // ids keeps adapter order, so this requires exactly one row, 5003.
        Jobs.await(() -> ids(list).equals(Arrays.asList("5003")));
    }

    @Test
    public void logoutEndsTokenAndSubscriptionAndShowsSignIn() throws Exception {
        ViolationListActivity list = openList().get();
        SharedPreferences prefs = context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
        String token = prefs.getString("AUTH_TOKEN", "");
        // The token must be live before logout, so that its revocation afterwards can be seen.
        assertTrue(StandIns.tokenLive(token));

        shadowOf(list).clickMenuItem(R.id.action_logout);
        Jobs.await(list::isFinishing);

        // The same token must now be dead on the server and absent from the preferences.
        assertFalse(StandIns.tokenLive(token));
        assertFalse(prefs.contains("AUTH_TOKEN"));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        Jobs.await(() -> !subscribed()); // PubNub's leave reached the stand-in

        // The two-minute poll ends with the subscription; the next sign-in's service polls on its own.
        ShadowLog.clear();
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        // The log was cleared just before, so zero means no poll ran in the two minutes after the
        // subscription ended.
        assertEquals(0, pullMissingRequests());
        openList();
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        // Exactly one poll after the new sign-in shows that the new service polls and that no
        // leftover timer polls beside it.
        assertEquals(1, pullMissingRequests());
    }

    /** The pull_missing requests the app has sent since the log was cleared. */
    private static long pullMissingRequests() {
        // Counts the lines the app logs under APICommunication whose text names pull_missing.
        return ShadowLog.getLogsForTag("APICommunication").stream().filter(line -> line.msg.contains("pull_missing")).count();
    }

    /** Signs in, opens the list and waits until its service has subscribed. */
    private ActivityController<ViolationListActivity> openList() throws Exception {
        ActivityController<ViolationListActivity> controller = Jobs.openList(Jobs.signIn(Jobs.PALISADES));
        db = DatabaseHelper.getInstance(context);
        // The list must reach three rows before the subscription is checked; the subscriber wait
        // gets ten seconds and fails the test if it runs out.
        Jobs.await(() -> adapter(controller.get()).getCount() == 3);
        assertTrue(StandIns.waitForSubscriber(Jobs.PALISADES, 10000));
        return controller;
    }

    private static ListAdapter adapter(ViolationListActivity activity) {
        return ((ViolationListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.violation_list)).getListAdapter();
    }

    private static List<String> ids(ListAdapter adapter) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((ViolationDataModel) adapter.getItem(i)).getViolationId());
        }
        return ids;
    }

    private static long confirmations(String violationId) {
        // Counts the confirmations StandIns recorded for this violation from this officer;
        // optString gives an empty string for a missing key, so incomplete entries never match.
        return StandIns.confirmations().stream()
                .filter(c -> c.optString("violation_id").equals(violationId) && c.optString("email").equals(Jobs.PALISADES)).count();
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null while no dialog has been shown, so an await keeps polling instead of failing on a
        // null dialog.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static boolean subscribed() {
        try {
            // Called with a zero wait for use inside await conditions; InterruptedException is
            // rethrown as an AssertionError because a BooleanSupplier cannot throw it.
            return StandIns.waitForSubscriber(Jobs.PALISADES, 0);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Like Jobs.await, but leaves the main looper paused (what the app posts to it waits). */
    private static void awaitWithoutIdling(BooleanSupplier condition) throws InterruptedException {
        // A twenty-second deadline, checked before each 20 ms sleep, so a condition that never
        // holds fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Another officer's app: signs in and sends an event on a violation through the backend. */
    private static void sendEvent(String email, int violationId, String event) throws Exception {
        // Signs in as the other officer first; the token it returns authorizes the event post.
        String token = post("https://login.parking.example/api/v1/tokens.json", null,
                new JSONObject().put("user", new JSONObject().put("email", email).put("password", Jobs.PASSWORD))).getString("token");
        post("https://palisades.parking.example/api/v1/violations/" + violationId + "/new_event.json", token,
                new JSONObject().put("event", event));
    }

    private static JSONObject post(String url, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Only the sign-in post goes without a token, so it sends no Authorization header.
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token token=" + token);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The status is asserted before the body is read, so a rejected request fails with its
        // code rather than with an exception from getInputStream.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
