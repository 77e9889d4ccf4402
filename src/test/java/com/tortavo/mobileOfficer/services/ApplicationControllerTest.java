/*
 * Checks the application's handling of uncaught exceptions. When a worker thread dies, the handler
 * installed at startup must set a crash flag in the shared preferences and log an error line with
 * the signed-in email and the exception. It must then pass the exception on to the default handler
 * it found, which here is a recorder installed first.
 */
package com.tortavo.mobileOfficer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.tortavo.mobileOfficer.Jobs;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApplicationControllerTest {

    /** What the default handler found at the application's start (Android's ends the process) was handed. */
    private static final List<Throwable> handedOn = new ArrayList<>();

    @BeforeClass
    public static void installDefaultHandler() {
        // @BeforeClass runs before the test's application starts, so this recorder is the default
        // the application's handler finds and hands on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
    }

    @Test
    public void anUncaughtExceptionIsLoggedRemotelyAndFlaggedAsACrash() throws Exception {
        Jobs.signIn(Jobs.PALISADES);

        // A worker thread dies; the JVM hands the exception to the handler the application installed.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("meter list broke");
        });
        worker.start();
        // The JVM runs the uncaught-exception handler on the dying thread before it ends, so once
        // join returns, all of the handler's effects are in place.
        worker.join();

        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE).getBoolean("crash", false));
        String expected = "MobileCrash:UserEmail ::" + Jobs.PALISADES + " StackTree:java.lang.IllegalStateException: meter list broke";
        assertTrue(ShadowLog.getLogsForTag("Logentries").stream()
                .anyMatch(line -> line.type == Log.ERROR && line.msg.contains(expected)));
        // get(0) relies on this being the only exception the recorder has seen in this class.
        assertEquals("meter list broke", handedOn.get(0).getMessage());
    }
}
