/*
 * Shows the hartford_ticket_format layout and does nothing else. It implements the
 * SentryCommunication callbacks with empty bodies, so any response delivered to this screen is
 * ignored.
 */
package com.tortavo.mobileOfficer.activity;

import android.app.Activity;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.common.SentryCommunication;

import org.json.JSONObject;

public class HartfordTicketActivity extends Activity implements SentryCommunication.SentryCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hartford_ticket_format);
    }

    @Override
    public void onSuccessResponse(JSONObject response, int requestType) {

    }

    @Override
    public void onErrorResponse(VolleyError error, int requestType) {

    }
}
