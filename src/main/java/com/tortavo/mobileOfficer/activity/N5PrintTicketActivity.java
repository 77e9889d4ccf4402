package com.tortavo.mobileOfficer.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.print.PrintHelper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;
import com.tortavo.mobileOfficer.common.Conversions;
import com.tortavo.mobileOfficer.common.SentryCommunication;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the cedarhurst ticket built from the "ticketDetails" violation and prints it through
 * Android's print framework (the printer is reached through its print service). Done reports the
 * ticket with the notify event (request code 3); once the server holds it as notified, the violation
 * leaves the device's database and the screen returns RESULT_OK. A refused notify shows the server's
 * message and the ticket stays on screen.
 */
public class N5PrintTicketActivity extends Activity implements SentryCommunication.SentryCallbacks {

    private static final String LOG_TAG = "N5PrintTicketActivity";

    ViolationDataModel violationDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_n5_print_ticket);

        violationDetails = (ViolationDataModel) getIntent().getSerializableExtra("ticketDetails");

        setTicketText(R.id.txtTicketNumber, "Ticket No: " + violationDetails.getTicketPrefix() + violationDetails.getViolationNumber());
        setTicketText(R.id.txtTicketIssuedAt, "Issued: " + Conversions.convertUTCToLocalTime(violationDetails.getIssuedAt(), "TICKET"));
        setTicketText(R.id.txtTicketPlate, "Plate: " + violationDetails.getLicensePlateNumber() + " " + violationDetails.getLicensePlateStateCode()
                + "  Exp: " + violationDetails.getLicensePlateExpirationMonth() + "/" + violationDetails.getLicensePlateExpirationYear());
        setTicketText(R.id.txtTicketVehicleMake, "Make: " + violationDetails.getVehicleMakeCode());
        setTicketText(R.id.txtTicketVehicleYear, "Year: " + violationDetails.getVehicleMakeYear());
        setTicketText(R.id.txtTicketBodyType, "Body: " + violationDetails.getVehicleBodyType());
        setTicketText(R.id.txtTicketRegistrationType, "Reg. Type: " + violationDetails.getVehicleRegistrationType());
        setTicketText(R.id.txtTicketOffenseCode, "Offense Code: " + violationDetails.getParkingOffenseCodeArrayList().get(0));
        setTicketText(R.id.txtTicketViolationReason, "Violation: " + violationDetails.getViolationReasonsArrayList().get(0));
        setTicketText(R.id.txtTicketFee, "Fine: $" + violationDetails.getViolationFee());
        setTicketText(R.id.txtTicketDueDate, "Pay by: " + Conversions.convertUTCToLocalTime(violationDetails.getPaymentDueDate(), "TICKET"));
        setTicketText(R.id.txtTicketLocation, "Location: " + violationDetails.getLocation());
        setTicketText(R.id.txtTicketMeterAddress, "Meter: " + violationDetails.getViolationMeterAddress());
        setTicketText(R.id.txtTicketOfficerId, "Officer Badge: " + getSharedPreferences("MPS_MOBILE_PREFERENCES", MODE_PRIVATE).getString("OFFICER_ID", ""));

        findViewById(R.id.btnPrintTicket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printTicket();
            }
        });

        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SentryCommunication(N5PrintTicketActivity.this).sendNewEventRequest(3, violationDetails.getViolationId(),
                        PalisadesTicketActivity.notifyParams(violationDetails, violationDetails.getPaymentDueDate()));
            }
        });
    }

    @Override
    public void onSuccessResponse(JSONObject response, int requestType) {
        try {
            JSONObject violation = response.getJSONObject("violation");
            if (violation.getString("state").equals("notified")) {
                DatabaseHelper.getInstance(this).deleteViolation(String.valueOf(violation.getInt("id")));
                setResult(RESULT_OK);
                finish();
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Notify response without a violation", e);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error, int requestType) {
        String reason = "Your request failed. Please check your internet connection and try that again.";
        // When the server sent a body, its text is the message shown.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            reason = new String(error.networkResponse.data);
        }
        Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
    }

    private void setTicketText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    /**
     * Draws the laid-out ticket into a bitmap and hands it to the print framework, which lets the
     * officer pick the printer.
     */
    private void printTicket() {
        View ticketView = findViewById(R.id.ticketLayout);
        Bitmap ticketBitmap = Bitmap.createBitmap(ticketView.getWidth(), ticketView.getHeight(), Bitmap.Config.ARGB_8888);
        ticketView.draw(new Canvas(ticketBitmap));

        String jobName = "Ticket " + violationDetails.getTicketPrefix() + violationDetails.getViolationNumber();
        Log.d(LOG_TAG, "Printing " + jobName);
        PrintHelper printHelper = new PrintHelper(this);
        printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        printHelper.printBitmap(jobName, ticketBitmap);
    }
}
