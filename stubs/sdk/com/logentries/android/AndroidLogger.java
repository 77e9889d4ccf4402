// Stand-in for the Logentries remote logger (com.logentries.android.AndroidLogger), which no
// registry serves. Nothing leaves the device: each line that would have been sent to the log
// service under the given token is written to android.util.Log at the same level instead.
package com.logentries.android;

import android.content.Context;
import android.util.Log;

public class AndroidLogger {

    private static final String TAG = "Logentries";

    private final String token;

    private AndroidLogger(String token) {
        this.token = token;
    }

    /**
     * The context and the third flag are taken as the callers pass them; this stand-in needs
     * neither, it only keeps the token to tag each line with.
     */
    public static AndroidLogger getLogger(Context context, String token, boolean flag) {
        return new AndroidLogger(token);
    }

    public void info(String message) {
        Log.i(TAG, "[" + token + "] " + message);
    }

    public void error(String message) {
        Log.e(TAG, "[" + token + "] " + message);
    }
}
