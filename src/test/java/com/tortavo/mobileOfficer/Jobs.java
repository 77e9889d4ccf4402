package com.tortavo.mobileOfficer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.tortavo.mobileOfficer.activity.LaunchActivity;
import com.tortavo.mobileOfficer.activity.ViolationListActivity;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;
import com.tortavo.mobileOfficer.services.NewViolationIntentService;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.MediaStoreStandIn;
import standin.StandIns;

/** What the tests share: the stand-in servers, waiting for their answers, and signing in as the app does. */
public final class Jobs {

    public static final String PALISADES = "peo.palisades@parking.example";
    public static final String CEDARHURST = "peo.cedarhurst@parking.example";
    public static final String HARTFORD = "peo.hartford@parking.example";
    public static final String PASSWORD = "ticket123";

    /** The service that the last opened list bound: its PubNub client must not outlive its test. */
    private static NewViolationIntentService listService;

    private Jobs() {
    }

    /** Runs the main looper until the condition holds; the stand-ins answer on Volley's threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the stand-ins afresh, opens the sign-in screen of a fresh install (the database helper is a
     * process singleton, so it is dropped with the process) and types the officer's e-mail and password.
     */
    public static ActivityController<LaunchActivity> launch(String email, String password) {
        if (listService != null) {
            listService.unSubscribeFromPubnub(); // as logout does
            listService = null;
        }
        StandIns.start();
        try {
            Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY); // the device's media provider
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.edtUsername)).setText(email);
        ((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
        return controller;
    }

    /** Signs in through LaunchActivity and answers the intent it opens next (the violation list). */
    public static Intent signIn(String email) {
        Activity activity = launch(email, PASSWORD).get();
        activity.findViewById(R.id.btnSignIn).performClick();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Opens the violation list as sign-in does. The host binds NewViolationIntentService as Android
     * would, and runs the start that the list's broadcast asks of it (the PubNub subscription).
     */
    public static ActivityController<ViolationListActivity> openList(Intent intent) {
        ServiceController<NewViolationIntentService> service = Robolectric.buildService(NewViolationIntentService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), NewViolationIntentService.class), service.get().onBind(intent));
        ActivityController<ViolationListActivity> list = Robolectric.buildActivity(ViolationListActivity.class, intent).setup();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (start != null) {
            service.get().onStartCommand(start, 0, 1);
            listService = service.get();
        }
        return list;
    }
}
