/*
 * Application subclass that stores itself as a static singleton in onCreate and owns one lazily
 * created Volley request queue for the app's network calls. The three enqueue methods differ only
 * in tag and retry policy, and the tag is what cancelPendingRequests matches later. onCreate also
 * sets up a remote logger and a default uncaught-exception handler that calls
 * handleUncaughtException.
 */
package com.tortavo.mobileOfficer.services;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.logentries.android.AndroidLogger;
import com.tortavo.mobileOfficer.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

public class ApplicationController extends Application {
    public static final String TAG = "VolleyPatterns";
    /**
     * Set only in onCreate, so getInstance returns null until the platform has created the
     * application.
     */
    private static ApplicationController sInstance;
    private RequestQueue mRequestQueue;
    AndroidLogger androidLogger ;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        androidLogger  = AndroidLogger.getLogger(sInstance,getResources().getString(R.string.logentries_token),false);

        // Report every uncaught exception to the remote log, then hand it on to the previous
        // default handler, which ends the process.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException( Thread thread, Throwable e )
            {
                handleUncaughtException (e);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, e);
                }
            }
        });
    }

    public static synchronized ApplicationController getInstance() {
        return sInstance;
    }

    /**
     * Built on first use from the application context, so it is not tied to any activity; later
     * calls return the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            Log.d("No request queue","Creating one");
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    /**
     * A null or empty tag falls back to TAG, so untagged requests are cancelled by
     * cancelPendingRequests(TAG). No retry policy is set here, so the request keeps the one it
     * already has.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        VolleyLog.d("Adding request to queue: %s", req.getUrl());
        Log.d("Request SEnt","Request SEnt");
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);

        // 30000 ms timeout, zero retries and backoff multiplier 1: the request is tried once and
        // fails after about 30 s without a reply.
        req.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), 0, 1f));
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueueWithRetry(Request<T> req, String tag) {

        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        // One retry with multiplier 1 means up to two attempts, each with a 30000 ms timeout.
        req.setRetryPolicy(
                new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30),
                        1, 1f));
        getRequestQueue().add(req);
    }


    public void cancelPendingRequests(Object tag) {
        // If the queue was never created there is nothing to cancel, and checking the field avoids
        // creating one.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public void handleUncaughtException (Throwable e)
    {

        // The stack trace is written into a string so that it goes out as part of one log line.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        e.printStackTrace(pw);

        SharedPreferences sharedPreferences = sInstance.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);

        androidLogger.error("MobileCrash:UserEmail ::" +sharedPreferences.getString("USER_EMAIL_ID","NO_USER_EMAIL")+" StackTree:"+sw.toString());

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("crash", true);
        // Written at once: the previous default handler ends the process right after this.
        editor.commit();

    }
}
