/*
 * Shows every stored meter group as a checklist sorted by name, lets the user tick single groups
 * or tick all, and on Continue posts the ticked groups to the server through SentryCommunication.
 * checkedData holds one flag per row and is shared by the activity, its select-all box and the
 * adapter; mSelectedMeterGroups is rebuilt from it just before sending. A successful reply
 * rewrites each group's stored flag and the activity finishes with status "done". A failed request
 * finishes with "error" and Cancel with "cancel", all under RESULT_OK.
 */
package com.tortavo.mobileOfficer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.logentries.android.AndroidLogger;
import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.MeterGroupModel;
import com.tortavo.mobileOfficer.common.SentryCommunication;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeterGroupSelectionActivity extends Activity implements SentryCommunication.SentryCallbacks {

    String LOG_TAG = "MeterGroupSelectionActivity";
    /**
     * Request type for the post made in sendSelectedMeterGroups; the callbacks receive it back as
     * requestType.
     */
    public static final int METER_GROUP_SELECTION_ACTIVITY = 111;
    /**
     * Groups to send. Cleared in onResume, setListView and select-all, then refilled from
     * checkedData on Continue.
     */
    private ArrayList<MeterGroupModel> mSelectedMeterGroups = new ArrayList<MeterGroupModel>();

    DatabaseHelper dbHelper;
    SharedPreferences prefs;
    ListView lv;
    CheckBox selectAll;
    MeterGroupsListAdapter meterGroupsListAdapter;
    Boolean isSelectAllMeterGroups = false;
    /**
     * Set just before setListView ticks selectAll itself, so the select-all listener skips that
     * one change instead of re-marking every row.
     */
    Boolean isFirstTime = false;
    ProgressDialog loadinDialog;
    /**
     * One flag per row, in the same order as the sorted adapter data. The adapter receives this
     * same list as checkedInfo, so writes here show up in getView.
     */
    ArrayList<Boolean> checkedData = new ArrayList<Boolean>();
    AndroidLogger androidLogger;

    /**
     * Orders groups by name regardless of case, so "beta" sorts after "Alpha". Names must be
     * non-null because compareToIgnoreCase is called on the first one.
     */
    public static Comparator<MeterGroupModel> strComparator = new Comparator<MeterGroupModel>() {

        public int compare(MeterGroupModel s1, MeterGroupModel s2) {
            String name1 = s1.getGroupName();
            String name2 = s2.getGroupName();

            //ascending order
            return name1.compareToIgnoreCase(name2);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_meter_group_selection);
        dbHelper = DatabaseHelper.getInstance(this);
        prefs = getSharedPreferences("MPS_MOBILE_PREFERENCES", MODE_PRIVATE);
        lv = (ListView) findViewById(R.id.llMeterGroupList);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        Button btnContinue = (Button) findViewById(R.id.btnContinue);

        // Logger built with the token from resources; it records each successful response in
        // onSuccessResponse.
        androidLogger = AndroidLogger.getLogger(getApplicationContext(), getResources().getString(R.string.logentries_token), false);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("status", "cancel");
                Intent intent = new Intent();
                intent.putExtras(b);
                // Cancel still returns RESULT_OK; the caller tells outcomes apart only by the
                // "status" extra.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendSelectedMeterGroups();
            }
        });

        selectAll = (CheckBox) findViewById(R.id.checkBoxSelectAll);
        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On a user tap, every flag in checkedData becomes true (checked) or false
                // (unchecked). Rows are clicked only when checking, and notifyDataSetChanged
                // redraws all rows from the updated flags.
                if (!isFirstTime) {
                    mSelectedMeterGroups.clear();
                    for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                        if (isChecked) {
                            checkedData.set(i, true);
                            isSelectAllMeterGroups = true;
                        } else {
                            checkedData.set(i, false);
                            isSelectAllMeterGroups = false;
                        }

                        if (isSelectAllMeterGroups) {
                            // getView with a null view inflates a new row for position i. That row
                            // and the position-based id are passed to performItemClick, which
                            // notifies the ListView's item-click handling.
                            lv.performItemClick(lv.getAdapter().getView(i, null, null), 0, lv.getAdapter().getItemId(i));
                        }
                    }
                    meterGroupsListAdapter.notifyDataSetChanged();
                } else {
                    // Reached for the programmatic tick from setListView; clearing the flag lets
                    // later user taps work normally.
                    isFirstTime = false;
                }
            }
        });
        // Get Meter Group list from database
        setListView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Safe to clear here because Continue rebuilds the list from checkedData.
        mSelectedMeterGroups.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setListView() {
        mSelectedMeterGroups.clear();
        ArrayList<MeterGroupModel> meterGroupModels = dbHelper.getAllMeterGroups();
        // Sorted in place before the flags are built, so index i in checkedData and in the adapter
        // data refer to the same group.
        Collections.sort(meterGroupModels, strComparator);

        // Assumes all groups are selected until one whose flag equals "false" (any case) appears.
        // Any other value counts as checked, and an empty list leaves select-all ticked. Example:
        // flags ["true","FALSE"] give checkedData [true,false] and select-all stays off.
        isSelectAllMeterGroups = true;
        for (int i = 0; i < meterGroupModels.size(); i++) {
            if (meterGroupModels.get(i).getIsMeterGroupSelected().equalsIgnoreCase("false")) {
                checkedData.add(false);
                isSelectAllMeterGroups = false;
            } else {
                checkedData.add(true);
            }
        }

        if (isSelectAllMeterGroups) {
            // The flag must be set before setChecked, because setChecked calls the select-all
            // listener at once.
            isFirstTime = true;
            selectAll.setChecked(true);
        }

        meterGroupsListAdapter = new MeterGroupsListAdapter(this, meterGroupModels, checkedData);
        lv.setAdapter(meterGroupsListAdapter);
    }

    /**
     * Keeps checkedData (by row) and mSelectedMeterGroups (by group id) in step with row
     * checkboxes. The holder comes from the checkbox tag set in getView.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The holder was stored on the checkbox tag in getView, so position and group id match
            // the row being bound.
            ViewHolder viewHolder = (ViewHolder) buttonView.getTag();
            checkedData.set(viewHolder.position, isChecked);
            if (isChecked) {
                MeterGroupModel meterGroupModel = new MeterGroupModel();
                meterGroupModel.setGroupName(viewHolder.name.getText().toString());
                meterGroupModel.setGroupId(viewHolder.meterGroupId);
                meterGroupModel.setIsMeterGroupSelected("true");
                Boolean isExistingMeterGroup = false;
                // Replaces an entry with the same group id instead of adding a second one, so each
                // id appears at most once.
                for (int i = 0; i < mSelectedMeterGroups.size(); i++) {
                    if (viewHolder.meterGroupId == mSelectedMeterGroups.get(i).getGroupId()) {
                        mSelectedMeterGroups.set(i, meterGroupModel);
                        isExistingMeterGroup = true;
                        break;
                    }
                }
                if (!isExistingMeterGroup) {
                    mSelectedMeterGroups.add(meterGroupModel);
                }
            } else {
                for (MeterGroupModel meterGroupModel : mSelectedMeterGroups) {
                    if (meterGroupModel.getGroupId() == viewHolder.meterGroupId) {
                        // Breaking right after remove stops the for-each from stepping over the
                        // modified list, which would throw ConcurrentModificationException.
                        mSelectedMeterGroups.remove(meterGroupModel);
                        break;
                    }
                }
            }
        }
    };

    private void sendSelectedMeterGroups() {

        // The empty-message dialog stays up until either callback hides it.
        showProgressDialog("");
        // Every checked group is sent, whether its row was ever shown or not.
        mSelectedMeterGroups.clear();
        for (int i = 0; i < checkedData.size(); i++) {
            if (checkedData.get(i)) {
                // Adds the adapter's own model objects, whose selected flag is still the value
                // loaded from the database.
                mSelectedMeterGroups.add(meterGroupsListAdapter.data.get(i));
            }
        }
        SentryCommunication sentryCommunication = new SentryCommunication(this);
        // The request type passed here is the one the callbacks receive.
        sentryCommunication.postMeterGroupSelectionChanges(METER_GROUP_SELECTION_ACTIVITY, mSelectedMeterGroups);

    }

    @Override
    public void onSuccessResponse(JSONObject jsonObject, int requestType) {
        hideProgressDialog();
        // The user's email comes from preferences, or "Not Found" if it is absent; the whole
        // response is logged with it.
        androidLogger.info("Updated enforced Areas for :: User:" + prefs.getString("USER_EMAIL_ID", "Not Found") + " :: Params:" + jsonObject.toString());
        updateDataBaseHelper(jsonObject);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError, int requestType) {
        hideProgressDialog();
        if (volleyError instanceof ServerError) {
            // For a ServerError, the response body bytes are turned into a string with the
            // platform charset and logged at debug level only.
            final VolleyError serverErrorResponse = new VolleyError(new String(volleyError.networkResponse.data));
            String errorMessage = serverErrorResponse.getMessage();
            Log.d(LOG_TAG, "Error Response == " + serverErrorResponse.toString());
        }
        // Any failure ends the activity with "error" and leaves the database unchanged.
        showListActivity("error");
    }

    private void updateDataBaseHelper(JSONObject jsonObject) {
        // First marks every stored group "false", then marks "true" each id listed under
        // enforcing_parking_areas. Example: stored ids 1, 2 and 3 with a response of [3] leave 1
        // and 2 false and 3 true. A missing key leaves all false. A parse error partway through
        // keeps the earlier ids true and still finishes with "done".
        ArrayList<MeterGroupModel> meterGroupModelArrayList = dbHelper.getAllMeterGroups();
        for (MeterGroupModel meterGroupModel1 : meterGroupModelArrayList) {
            dbHelper.updateMeterGroupCheckStatus(meterGroupModel1.getGroupId(), "false");
        }
        try {
            if (jsonObject.has("enforcing_parking_areas")) {
                JSONArray enforcingMeterGroupsArray = jsonObject.getJSONArray("enforcing_parking_areas");
                for (int i = 0; i < enforcingMeterGroupsArray.length(); i++) {
                    JSONObject jsonObject1 = enforcingMeterGroupsArray.getJSONObject(i);
                    dbHelper.updateMeterGroupCheckStatus(jsonObject1.getInt("id"), "true");
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        showListActivity("done");
    }

    /**
     * All three outcomes go back through setResult with RESULT_OK and the status extra.
     */
    private void showListActivity(String status) {
        Bundle b = new Bundle();
        b.putString("status", status);
        Intent intent = new Intent();
        intent.putExtras(b);
        setResult(RESULT_OK, intent);
        finish();
    }


    private void showProgressDialog(String message) {
        // A new dialog is made on each call; hideProgressDialog dismisses only the latest one.
        loadinDialog = new ProgressDialog(this);
        loadinDialog.setInverseBackgroundForced(true);
        loadinDialog.setMessage(message);
        loadinDialog.show();
    }

    private void hideProgressDialog() {
        if (loadinDialog != null) {
            loadinDialog.dismiss();
        }
    }

    /**
     * Row view references plus the position and group id that checkedChangeListener reads from the
     * checkbox tag.
     */
    private class ViewHolder {
        int meterGroupId;
        TextView name;
        CheckBox checkBox;
        int position;
    }

    /**
     * Uses the activity's checkedData and sorted list directly, not copies, so index i means the
     * same group everywhere.
     */
    class MeterGroupsListAdapter extends BaseAdapter {
        Context context;
        ArrayList<MeterGroupModel> data;
        private LayoutInflater inflater = null;
        private ArrayList<Boolean> checkedInfo;

        public MeterGroupsListAdapter(Context context, ArrayList<MeterGroupModel> meterGroupModelArrayList, ArrayList<Boolean> info) {
            this.context = context;
            this.data = meterGroupModelArrayList;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.checkedInfo = info;
        }

        /**
         * Each position is its own view type, so ListView never hands one row's view to another
         * position and a row's checkbox state stays with its group. An empty list still has one type.
         */
        @Override
        public int getViewTypeCount() {
            return Math.max(getCount(), 1);
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int pos) {
            // The id is just the position; select-all passes it to performItemClick.
            return pos;
        }

        @Override
        public View getView(final int i, View view, ViewGroup parent) {

            MeterGroupModel meterGroupModel = data.get(i);
            ViewHolder holder = null;
            View vi = view;
            // A row is inflated only when there is no view to reuse; otherwise the holder comes
            // back from the view's tag.
            if (view == null) {
                vi = inflater.inflate(R.layout.meter_group_list_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) vi.findViewById(R.id.textViewMeterGroupName);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
                vi.setTag(holder);
            }

            holder.position = i;
            holder.checkBox = (CheckBox) vi.findViewById(R.id.checkBoxMeterGrop);
            holder.checkBox.setTag(holder);
            holder.name.setText(meterGroupModel.getGroupName());
            // The listener is attached before setChecked, so binding a row adds or removes its
            // group in mSelectedMeterGroups; Continue rebuilds that list from checkedData.
            holder.checkBox.setOnCheckedChangeListener(checkedChangeListener);
            // The group id is set before setChecked runs below, so the listener fired by
            // setChecked reads this row's id and not a previous one.
            holder.meterGroupId = meterGroupModel.getGroupId();

            if (checkedInfo.get(i)) {  // check current checkbox with its position
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            return vi;
        }
    }
}
