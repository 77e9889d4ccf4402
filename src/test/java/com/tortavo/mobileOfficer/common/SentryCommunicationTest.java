/*
 * Checks that SentryCommunication hands each answer to its callback tagged with the request type
 * the caller passed in, even with two requests in flight through one instance. It also checks that
 * request URLs keep decimal points under a comma-decimal default locale. The Caller context
 * records answers for the first test; the second reads the request line the class logs under
 * APICommunication, so it needs no answer at all.
 */
package com.tortavo.mobileOfficer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import com.android.volley.VolleyError;
import com.tortavo.mobileOfficer.Jobs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SentryCommunicationTest {

    /** A caller that notes each answer as "<request type> <first key of the answer>". */
    private static class Caller extends ContextWrapper implements SentryCommunication.SentryCallbacks {
        /**
         * A set makes the comparison ignore arrival order; two identical answers would collapse
         * into one entry.
         */
        final Set<String> answers = new HashSet<>();

        Caller() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onErrorResponse(VolleyError error, int requestType) {
            // An error answer becomes an AssertionError, so it is not mistaken for an answer that
            // is merely late.
            throw new AssertionError(error);
        }

        @Override
        public void onSuccessResponse(JSONObject response, int requestType) {
            answers.add(requestType + " " + response.keys().next());
        }
    }

    @Test
    public void twoRequestsThroughOneInstanceAreEachReportedUnderTheirOwnType() {
        Jobs.signIn(Jobs.PALISADES);
        Caller caller = new Caller();
        SentryCommunication sentry = new SentryCommunication(caller);
        sentry.sendMeterGroupsRequest(1);
        sentry.getViolationReasons(2);

        Jobs.await(() -> caller.answers.size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("1 meter_groups", "2 violation_reasons")), caller.answers);
    }

    @Test
    public void nearbyDevicesAreAskedForWithDecimalPointsInAGermanLocale() {
        Jobs.signIn(Jobs.PALISADES);
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, which would corrupt coordinates
        // formatted with the default locale; the finally block restores the old default so later
        // tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            new SentryCommunication(new Caller()).getNearByDevicesRequest(3);
        } finally {
            Locale.setDefault(locale);
        }

        String url = "GET https://palisades.parking.example/api/v1/nearby_devices.json?latitude=40.848200&longitude=-73.997600&distance=1";
        assertTrue(ShadowLog.getLogsForTag("APICommunication").stream().anyMatch(line -> line.msg.equals(url)));
    }
}
