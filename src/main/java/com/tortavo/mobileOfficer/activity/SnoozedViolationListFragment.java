package com.tortavo.mobileOfficer.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortavo.mobileOfficer.R;
import com.tortavo.mobileOfficer.app_data.ViolationDataModel;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * A list fragment representing a list of SnoozedViolations. This fragment
 * allows list items to be given an 'activated' state upon selection.
 */
public class SnoozedViolationListFragment extends ListFragment {

    /**
     * Set in onAttach and cleared in onDetach. refreshFragment and the row click listener
     * dereference it, so they only work while the fragment is attached.
     */
    private Activity mActivity;
    /**
     * The adapter is given this same list instance. refreshFragment replaces it with a fresh list
     * from the database.
     */
    ArrayList<ViolationDataModel> snoozedViolationArrayList = new ArrayList<>();
    String LOG_TAG = "SnoozedViolationListFragment";
    DatabaseHelper dbHelper;
    SnoozedViolationAdapter snoozedViolationAdapter;

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Called when an item has been unSnoozed.
         */
        public void onUnSnoozeClicked(ViolationDataModel violationDataModel, int position);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onUnSnoozeClicked(ViolationDataModel violationDataModel, int position) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "In onCreate()");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(LOG_TAG, "In onViewCreated()");

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }
    }

    /**
     * INVALID_POSITION unchecks the previously activated row. Any other value checks that row. The
     * value is then stored for onSaveInstanceState.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "In onAttach()");

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Fails at attach time, so a host without the callbacks is caught before any click can
            // reach mCallbacks.
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        mActivity = activity;
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the active callbacks interface to the dummy implementation.
        mActivity = null;
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(LOG_TAG, "In onActivityCreated()");

        // Get SnoozedViolations data from DB
        dbHelper = DatabaseHelper.getInstance(mActivity);

        // Initial load from the database. The list shows whatever is stored locally at this point.
        snoozedViolationArrayList = dbHelper.getAllSnoozedViolations();
        Log.d(LOG_TAG, "ViolationArrayList size = " + snoozedViolationArrayList.size() + " items = " + snoozedViolationArrayList.toString());

        snoozedViolationAdapter = new SnoozedViolationAdapter(mActivity, snoozedViolationArrayList);

        // Set Violation Adapter to ListView
        setListAdapter(snoozedViolationAdapter);
        // Set List Divider and divider height
        getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.color_title_grey)));
        // One-pixel divider between rows.
        getListView().setDividerHeight(1);

        // Shown while the adapter has no rows.
        setEmptyText("No Snoozed Violations");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(LOG_TAG, "In onSaveInstanceState()");

        // Only a valid position is saved, which is why onViewCreated checks containsKey before
        // restoring.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }



    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Matches the violation by id, ignoring case. Nothing happens when the list is already empty.
     */
    public void deleteViolation(ViolationDataModel deleteViolation) {

        if (snoozedViolationArrayList.size() > 0) {
            int index = -1;
            for (ViolationDataModel violationData : snoozedViolationArrayList) {
                if (violationData.getViolationId().equalsIgnoreCase(deleteViolation.getViolationId())) {
                    index = snoozedViolationArrayList.indexOf(violationData);
                    break;
                }
            }

            if (index >= 0)
                snoozedViolationArrayList.remove(index);
            // Passing the same list again just triggers notifyDataSetChanged.
            snoozedViolationAdapter.swapItems(snoozedViolationArrayList);

            // After a removal, the first remaining row is highlighted, if there is one.
            if (snoozedViolationArrayList.size() > 0) {

                // Highlight the first item of the list
                getListView().performItemClick(
                        getListView().getAdapter().getView(0, null, null), // The view to select
                        0, // The position of the view to select
                        getListView().getAdapter().getItemId(0)); // The ID of the item to select
            }
        }
    }

    /**
     * Cancels notifications, then reloads the list from the database. When refreshRequired is true
     * and rows exist, index must be below the row count. Callers here pass 0.
     */
    public void refreshFragment(int index, boolean refreshRequired) {

        Log.d(LOG_TAG, "In refreshFragment()");

        // Cancel notification
        NotificationManager manager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll clears every notification this app has posted, not only the one for this
        // violation.
        manager.cancelAll();

        if (snoozedViolationArrayList != null) {

            // The adapter shares this instance, so clearing it empties the visible list before the
            // reload.
            snoozedViolationArrayList.clear();
            snoozedViolationAdapter.swapItems(snoozedViolationArrayList);
        }

        // Get SnoozedViolations data from DB
        snoozedViolationArrayList = dbHelper.getAllSnoozedViolations();

        // Only when refreshRequired is true is the row at index highlighted. The adapter gets the
        // fresh list at the end either way.
        if (refreshRequired) {
            snoozedViolationAdapter.swapItems(snoozedViolationArrayList);

            if (snoozedViolationArrayList.size() > 0) {

                // Highlight the item at the given index
                getListView().performItemClick(
                        getListView().getAdapter().getView(index, null, null), // The view to select
                        index, // The position of the view to select
                        getListView().getAdapter().getItemId(index)); // The ID of the item to select
            }
        }
        snoozedViolationAdapter.swapItems(snoozedViolationArrayList);
    }

    private class SnoozedViolationAdapter extends BaseAdapter {

        ArrayList<ViolationDataModel> arrayList;
        Context context;
        LayoutInflater inflater;
        ViewHolder viewHolder = null;
        /**
         * Approved violations use type 0 and all others use type 1. With getViewTypeCount at 2,
         * ListView recycles rows per type.
         */
        final private static int TYPE_ACCEPTED = 0;
        final private static int TYPE_REJECTED = 1;
        final private static int TYPE_MAX_COUNT = 2;

        TreeSet mRejectedViolationSet = new TreeSet();

        public SnoozedViolationAdapter(Activity context, ArrayList<ViolationDataModel> arrayList) {
            this.context = context;
            this.arrayList = arrayList;
            this.inflater = context.getLayoutInflater();
        }

        @Override
        public int getCount() {
            Log.d(LOG_TAG, " ViolationsAdapter getCount() = " + arrayList.size());
            return arrayList.size();
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }
        @Override
        public int getItemViewType(int position) {
            // Reads the fragment's list instead of arrayList. These agree because swapItems is
            // only ever given snoozedViolationArrayList.
            return snoozedViolationArrayList.get(position).isApproved() ? TYPE_ACCEPTED : TYPE_REJECTED;
        }

        @Override
        public ViolationDataModel getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so it changes whenever rows shift.
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViolationDataModel violationDataModel = getItem(position);
            int type = getItemViewType(position);

            Log.d("ViolationsAdapter", "getView " + position + " " + convertView + " type = " + type);
            // A recycled row brings its ViewHolder in its tag. Its child views are still looked up
            // again below on every call.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.violation_snooze_list_item, viewGroup, false);
            } else {
                viewHolder = ((ViewHolder) convertView.getTag());
            }

            // Define items that appear on each row
            viewHolder.holderViolationImage = (ImageButton) convertView.findViewById(R.id.violationImage);
            viewHolder.holderViolationSpotId = (TextView) convertView.findViewById(R.id.txtViolationSpotId);
            viewHolder.holderViolationLocation = (TextView) convertView.findViewById(R.id.txtViolationLocation);
            viewHolder.holderViolationLicensePlate = (TextView) convertView.findViewById(R.id.txtViolationLicensePlate);

            viewHolder.holderBtnClaimViolation = (Button) convertView.findViewById(R.id.btnClaimViolation);
            viewHolder.holderTxtViolationRejected = (TextView) convertView.findViewById(R.id.txtViolationRejected);

            viewHolder.holderViolationNumber = (TextView) convertView.findViewById(R.id.txtViolationNumber);

            viewHolder.holderViolationData = violationDataModel;
            viewHolder.position = position;

            // Store the ViewHolder in the layout, so
            // we can access it in the listener.
            convertView.setTag(viewHolder);

            // The button and the image carry the holder too, so the shared click listener can read
            // position and data from whichever view was tapped.
            convertView.findViewById(R.id.btnClaimViolation).setTag(viewHolder);
            convertView.findViewById(R.id.violationImage).setTag(viewHolder);

            // Set data to items
            viewHolder.holderViolationSpotId.setText(violationDataModel.getViolationSpotName());
            viewHolder.holderViolationLocation.setText(violationDataModel.getLocation());
            viewHolder.holderViolationLicensePlate.setText(violationDataModel.getLicensePlateNumber());
            viewHolder.holderViolationNumber.setText(violationDataModel.getViolationNumber());

            Log.d(LOG_TAG, "Violation Number = " + violationDataModel.getViolationNumber() + " | Violation state ====== " + violationDataModel.getViolationState());
            // Set onClick listeners to the buttons that are on each row.
            // Set a listener for the whole list item.
            viewHolder.holderBtnClaimViolation.setOnClickListener(violationsRowClickListener);
            viewHolder.holderViolationImage.setOnClickListener(violationsRowClickListener);

            convertView.setOnClickListener(violationsRowClickListener);

            // A recycled row drops its earlier download, so that picture cannot land on this row.
            if (viewHolder.imageTask != null)
                viewHolder.imageTask.cancel(false);
            // A non-empty URL starts a new download on every getView call. An empty URL shows the
            // default photo at once.
            if (!(violationDataModel.getViolationImageURL_Medium().equals(""))) {
                viewHolder.imageTask = new DownloadImageTask((ImageView) convertView.findViewById(R.id.violationImage))
                        .execute(violationDataModel.getViolationImageURL_Medium());
            } else {
                viewHolder.holderViolationImage.setImageResource(R.drawable.vehicle_photo_default);
            }

            return convertView;
        }

        public void swapItems(ArrayList<ViolationDataModel> items) {
            this.arrayList = items;
            snoozedViolationAdapter.notifyDataSetChanged();
        }

        private class ViewHolder {
            TextView holderViolationSpotId, holderViolationLocation, holderViolationLicensePlate, holderViolationNumber,
                    holderTxtViolationRejected;
            ImageButton holderViolationImage;
            Button holderBtnClaimViolation;
            ViolationDataModel holderViolationData;
            int position;
            AsyncTask<String, Void, Bitmap> imageTask;
        }
    }

    // Handle row click listener for the ListView's items
    // ex.  When user taps on the un-snooze button, highlight the selected row and notify the activity.
    View.OnClickListener violationsRowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Get the view's tag, so we can access the data object
            final SnoozedViolationAdapter.ViewHolder violationViewHolder = (SnoozedViolationAdapter.ViewHolder) view.getTag();

            // Highlight the item
            getListView().performItemClick(
                    getListView().getAdapter().getView(violationViewHolder.position, null, null), // The view to select
                    violationViewHolder.position, // The position of the view to select
                    getListView().getAdapter().getItemId(violationViewHolder.position) // The ID of the item to select
            );

            // Only a PEO may un-snooze a violation.
            SharedPreferences sp = mActivity.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
            // Defaults to false when the preference is missing, so un-snoozing stays disabled.
            boolean isPEO = sp.getBoolean("IS_PEO", false);
            // Handle button clicks
            if (isPEO) {
                // Only the button reports an un-snooze. Image and row taps just highlight the row.
                switch (view.getId()) {
                    case R.id.btnClaimViolation:
                        mCallbacks.onUnSnoozeClicked(violationViewHolder.holderViolationData, violationViewHolder.position);
                        break;

                }
            }
        }
    };

    /**
     * Task that will display the violation's thumbnail based on its URL
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        public DownloadImageTask(ImageView image) {
            this.imageView = image;
        }

        /**
         * Only the first URL is used.
         */
        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap downloadedBitmap = null;
            try {
                InputStream in = new URL(urlDisplay).openStream();
                downloadedBitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                // Log to Logentries cloud
                if (mActivity instanceof SnoozedViolationListActivity) {
                    ((SnoozedViolationListActivity) mActivity).androidLogger.error("MobileCrash:" + e.getMessage());
                }
            }
            return downloadedBitmap;
        }

        protected void onPostExecute(Bitmap bitmapImage) {
            if (bitmapImage != null)
                imageView.setImageBitmap(bitmapImage);
            else {
                imageView.setImageResource(R.drawable.vehicle_photo_default);
            }
        }
    }
}
