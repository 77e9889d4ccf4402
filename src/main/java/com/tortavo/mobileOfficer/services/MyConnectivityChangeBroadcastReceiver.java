/*
 * Receives broadcasts and only writes a debug log line for each one; it reads nothing from the
 * context or the intent.
 */
package com.tortavo.mobileOfficer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyConnectivityChangeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MyConnectivityChangeBroadcastReceiver","onREceive()");
    }

}
