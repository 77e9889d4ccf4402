package com.tortavo.mobileOfficer.services;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.tortavo.mobileOfficer.Jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApplicationControllerTest {

    @Test
    public void anUncaughtExceptionIsLoggedRemotelyAndFlaggedAsACrash() throws Exception {
        Jobs.signIn(Jobs.PALISADES);

        // A worker thread dies; the JVM hands the exception to the handler the application installed.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("meter list broke");
        });
        worker.start();
        worker.join();

        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE).getBoolean("crash", false));
        String expected = "MobileCrash:UserEmail ::" + Jobs.PALISADES + " StackTree:java.lang.IllegalStateException: meter list broke";
        assertTrue(ShadowLog.getLogsForTag("Logentries").stream()
                .anyMatch(line -> line.type == Log.ERROR && line.msg.contains(expected)));
    }
}
