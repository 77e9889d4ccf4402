package com.tortavo.mobileOfficer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;

import org.json.JSONObject;

/**
 * An activity representing a single Violation detail screen.
 * <p/>
 *  This activity is mostly just a 'shell' activity containing nested
 * fragments: {@link ViolationDetailFragment}.
 */
public class ViolationDetailActivity extends AppCompatActivity implements ViolationDetailFragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_violation_detail);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // Forwards the launching intent's violationDetail extra unchanged, under the same key,
            // as the fragment's argument.
            arguments.putSerializable("violationDetail",
                    getIntent().getSerializableExtra("violationDetail"));
            ViolationDetailFragment fragment = new ViolationDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.violation_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the Up arrow in the action bar.
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button. Use NavUtils to allow users
            // to navigate up one level in the application structure.

            NavUtils.navigateUpTo(this, new Intent(this, ViolationListActivity.class));

            // Returning true marks the Up press as handled, so the super implementation does not
            // see it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * All fragment callbacks in this activity are empty, so snooze, ticket, barcode and report
     * events from the detail fragment do nothing here.
     */
    @Override
    public void onSnoozeClicked(ViolationDataModel violationDataModel, int position) {

    }

    @Override
    public void onGenerateTicketClicked(ViolationDataModel violation,
                                        int ticketPosition) {
    }
    @Override
    public void onBarcodeScanned(ViolationDataModel violationDataModel, int violationId) {

    }

    @Override
    public void sendReportToServer(ViolationDataModel violationDataModel, JSONObject newEventParam, boolean removeViolation) {

    }

}
