/*
 * Drives the sign-in screen through Jobs and checks what reaches the server, the stored
 * preferences and the local meter table. A successful sign-in must start the violation list with
 * the municipality name as an extra. A refused one must leave a dialog with the reason, keep the
 * screen open and keep Sign in enabled. refusal() is the shared path for refused cases: it
 * remembers the latest alert dialog, launches with the given credentials, taps Sign in and waits
 * for a new dialog. The remember-me test signs in, then opens the screen twice more to check that
 * the stored fields follow the switch.
 */
package com.tortavo.mobileOfficer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Switch;

import com.tortavo.mobileOfficer.Jobs;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.MeterModel;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Checks the started intent, that the stored token is live on the server, the stored subdomain
     * and that meters were loaded. It then signs in a second account whose municipality has no
     * meter groups.
     */
    @Test
    public void signInStoresTheOfficersDataAndOpensTheViolationList() {
        Intent next = Jobs.signIn(Jobs.PALISADES);

        assertEquals(ViolationListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("palisades", next.getStringExtra("NotificationReportName"));
        Context context = RuntimeEnvironment.getApplication();
        // MPS_MOBILE_PREFERENCES is the preferences file whose keys these tests read: AUTH_TOKEN,
        // OFFICER_SUBDOMAIN and USER_PASSWORD.
        SharedPreferences prefs = context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
        // The token is checked against the server instead of a literal, because the server issues
        // it.
        assertTrue(StandIns.tokenLive(prefs.getString("AUTH_TOKEN", "")));
        assertEquals("palisades", prefs.getString("OFFICER_SUBDOMAIN", ""));
        ArrayList<MeterModel> meters = DatabaseHelper.getInstance(context).getAllMeters();
        // Meters come from the meter group request made after the token is granted, so a non-empty
        // meter table shows that step ran.
        assertFalse(meters.isEmpty());

        // A municipality without meter groups: no meters to load, the list opens all the same.
        next = Jobs.signIn("peo.fortlee@parking.example");
        assertEquals(ViolationListActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Restarts the server between the token grant and the meter group request. The first attempt
     * must end in an alert with Sign in re-enabled, and a second tap must then reach the next
     * screen.
     */
    @Test
    public void signingInAgainAfterTheMeterGroupsWereRefusedOpensTheViolationList() throws InterruptedException {
        LaunchActivity activity = Jobs.launch(Jobs.PALISADES, Jobs.PASSWORD).get();
        activity.findViewById(R.id.btnSignIn).performClick();
        // The server restarts after granting the token, before the app asks for the meter groups with it.
        long end = System.currentTimeMillis() + 20000;
        while (!StandIns.signedIn(Jobs.PALISADES)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The server is started again at exactly this point, so the meter group request the app
        // sends next is refused and raises the alert awaited below.
        StandIns.start();
        Jobs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(activity.findViewById(R.id.btnSignIn).isEnabled());

        activity.findViewById(R.id.btnSignIn).performClick();
        // A second tap must start the next screen, so the failed first attempt leaves nothing that
        // blocks a retry.
        Jobs.await(() -> shadowOf(activity).getNextStartedActivity() != null);
    }

    /**
     * An empty password is refused on the device: a toast appears, no sign-in is recorded on the
     * server, no screen starts and the button stays usable.
     */
    @Test
    public void anEmptyFieldIsRefusedWithAToastAndNothingIsSent() {
        LaunchActivity activity = Jobs.launch(Jobs.PALISADES, "").get();
        activity.findViewById(R.id.btnSignIn).performClick();
        // Runs queued main-looper work so that any posted toast or start has happened before the
        // asserts.
        shadowOf(activity.getMainLooper()).idle();

        assertEquals("All fields are mandatory!", ShadowToast.getTextOfLatestToast());
        assertFalse(StandIns.signedIn(Jobs.PALISADES));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.findViewById(R.id.btnSignIn).isEnabled());
    }

    /**
     * Each refusal call runs one sign-in. The expected messages tie each account to one failure:
     * wrong password, unauthorized role, missing notification report name, unlisted municipality
     * and missing badge number.
     */
    @Test
    public void refusedSignInsShowTheReasonAndStayOnTheSignInScreen() {
        assertEquals("Invalid Credentials. Please check your user email and password and try again",
                refusal(Jobs.PALISADES, "wrong-password"));
        assertEquals("You are not authorized to log into this application!",
                refusal("viewer.palisades@parking.example", Jobs.PASSWORD));
        Context context = RuntimeEnvironment.getApplication();
        // No token may be stored after the first two refusals.
        assertEquals("", context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE).getString("AUTH_TOKEN", ""));
        assertEquals("Notification report name is Mandatory!",
                refusal("peo.englewood@parking.example", Jobs.PASSWORD));
        // The officer's municipality is not among those the server lists.
        assertEquals("Notification report name is Mandatory!",
                refusal("peo.teaneck@parking.example", Jobs.PASSWORD));
        // The account has no badge number.
        assertEquals("Oops, Some unknown error occurred. Please try again.",
                refusal("admin.palisades@parking.example", Jobs.PASSWORD));
    }

    /**
     * The first sign-in stores the credentials with remember-me on, and the next start prefills
     * them. Signing in with the switch off clears the stored password, so the third start shows
     * empty fields and the switch off.
     */
    @Test
    public void rememberMeFillsTheFieldsOnTheNextStartUnlessSwitchedOff() {
        Jobs.signIn(Jobs.PALISADES);

        LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(Jobs.PALISADES, ((EditText) again.findViewById(R.id.edtUsername)).getText().toString());
        assertEquals(Jobs.PASSWORD, ((EditText) again.findViewById(R.id.edtPassword)).getText().toString());
        Switch rememberMe = (Switch) again.findViewById(R.id.switchRememberMe);
        assertTrue(rememberMe.isChecked());

        // The remembered fields sign in as they stand; with the switch off they are not offered again.
        rememberMe.setChecked(false);
        again.findViewById(R.id.btnSignIn).performClick();
        // The stored password is checked only after the next screen starts, since the sign-in must
        // have finished by then.
        Jobs.await(() -> shadowOf(again).getNextStartedActivity() != null);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE).getString("USER_PASSWORD", ""));

        LaunchActivity third = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals("", ((EditText) third.findViewById(R.id.edtUsername)).getText().toString());
        assertEquals("", ((EditText) third.findViewById(R.id.edtPassword)).getText().toString());
        assertFalse(((Switch) third.findViewById(R.id.switchRememberMe)).isChecked());
    }

    /** Signs in with these credentials, waits for the error dialog and returns its text; no next screen may open. */
    private static String refusal(String email, String password) {
        // The dialog that existed before this attempt; waiting for a different instance keeps an
        // earlier refusal's dialog from being read, since the test calls this several times in a
        // row.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        LaunchActivity activity = Jobs.launch(email, password).get();
        activity.findViewById(R.id.btnSignIn).performClick();
        Jobs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // A refusal must start no screen, keep this one open and leave Sign in usable for another
        // try.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.btnSignIn).isEnabled());
        // Trimmed because the tests compare the message to exact strings.
        return shadowOf(dialog).getMessage().toString().trim();
    }
}
