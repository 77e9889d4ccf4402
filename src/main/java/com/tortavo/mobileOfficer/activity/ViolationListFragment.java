/*
 * Shows the violations stored in the local database as a list, and turns taps on each row into
 * calls on the host activity through the Callbacks interface. onAttach binds the host activity and
 * its callbacks, and onActivityCreated then loads the list from DatabaseHelper, builds the adapter
 * and creates the shared location helper; the public refresh, add, delete and update methods rely
 * on that setup having run. The fragment and its adapter hold the same ArrayList, so edits made
 * here show once swapItems calls notifyDataSetChanged. Row clicks go through one shared listener
 * that first checks a stored preference flag, and row pictures load off the main thread in
 * DownloadImageTask. An enum of comparators orders the list by distance when refreshFragment is
 * asked to sort.
 */
package com.tortavo.mobileOfficer.activity;

import android.app.Activity;
import android.app.Dialog;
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
import com.tortavo.mobileOfficer.common.MyLocationLocator;
import com.tortavo.mobileOfficer.helper.DatabaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;

/**
 * A ListFragment representing a list of Violations. List items can be given an
 * 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link com.tortavo.mobileOfficer.activity.ViolationListFragment.Callbacks} interface.
 */
public class ViolationListFragment extends ListFragment {
    /**
     * For logging purposes
     */
    private static final String LOG_TAG = "ViolationListFragment";

    /**
     * Violation state value that switches a row's button text to "Generate Ticket" and routes its
     * click to onGenerateTicketClicked instead of onClaimClicked.
     */
    private static final String GENERATE_TICKET = "generating_ticket";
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
     * Host activity, set in onAttach and cleared in onDetach; it is used for database access,
     * preferences, dialogs and the notification service, so the methods that use it must run while
     * the fragment is attached.
     */
    private Activity mActivity;
    /**
     * The same list object is handed to the adapter in onActivityCreated, so clearing or editing
     * it here also changes what the adapter shows.
     */
    private ArrayList<ViolationDataModel> violationArrayList = new ArrayList<>();
    ViolationsAdapter violationsAdapter;
    DatabaseHelper dbHelper;
    /**
     * Static so that the static calculateDistance, and with it the distance comparator, can reach
     * it; it is replaced on every onActivityCreated and is null until the first one runs.
     */
    static MyLocationLocator myLocationLocator;
    /**
     * Sort mode set by refreshFragment: 1 sorts the reloaded list by distance, and any other value
     * keeps the order the database returns.
     */
    int sortBy = 0;
    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(ViolationDataModel violationDataModel, int position);

        /**
         * Callback for when the user tries to claim the violation.
         */
        public void onClaimClicked(ViolationDataModel violationDataModel, int position);

        /**
         * Callback for when the list of violations is empty.
         */
        public void onViolationListEmpty();

        /**
         * Callback for deleting a violation from the list
         *
         * @param deleteViolation violation to be deleted
         */
        public void deleteViolationFromList(ViolationDataModel deleteViolation);

        /**
         * Callback for when the user tries to generate the ticket for selected violation
         *
         * @param violationDataModel selected violation
         * @param position           position of the selected violation
         */
        public void onGenerateTicketClicked(ViolationDataModel violationDataModel, int position);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(ViolationDataModel violationDataModel, int position) {
        }

        @Override
        public void onClaimClicked(ViolationDataModel violationDataModel, int position) {
        }

        @Override
        public void onViolationListEmpty() {
        }

        @Override
        public void deleteViolationFromList(ViolationDataModel deleteViolation) {
        }

        @Override
        public void onGenerateTicketClicked(ViolationDataModel violationDataModel, int position) {
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ViolationListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "In onCreate()");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(LOG_TAG, "In onViewCreated()");
        // The key is only written when a position was activated, so a fresh start, or a save with
        // nothing activated, leaves the list unchecked.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "In onAttach()");
        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Failing here means every later mCallbacks call reaches a real host, and the cast
            // below cannot fail once this check passes.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mActivity = activity;
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the activity reference here, together with the callback reset below, stops the
        // fragment from holding the old host after detach.
        mActivity = null;
        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(LOG_TAG, "In onActivityCreated()");
        // The locator needs the attached activity, so it is built here rather than in onCreate;
        // sorting by distance before this point finds no locator.
        myLocationLocator = new MyLocationLocator(mActivity);
        dbHelper = DatabaseHelper.getInstance(mActivity);

        //Get a list of the Violations
        violationArrayList = dbHelper.getAllViolations();
        Log.d("ViolationListFragment", "ViolationArrayList size = " + violationArrayList.size() + " items = " + violationArrayList.toString());
        // Create an array adapter to populate the ListView with all the Violations
        violationsAdapter = new ViolationsAdapter(mActivity, violationArrayList);
        // setListAdapter must come before the getListView styling and setEmptyText; ListFragment
        // shows the empty text instead of rows whenever the adapter's count is zero.
        setListAdapter(violationsAdapter);
        getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.color_title_grey)));
        // Combined with the grey drawable above, rows are split by a one-pixel line.
        getListView().setDividerHeight(1);
        setEmptyText("No Violations yet");
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // position indexes violationArrayList directly, which holds because the adapter shows that
        // same list in the same order.
        super.onListItemClick(listView, view, position, id);
        Log.d(LOG_TAG, "In onListItemClicked()");
        Log.d("ViolationListFragment", "Selected Position ==== " + position);
        // Notify the active callbacks interface (the activity, if the fragment
        // is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(violationArrayList.get(position), position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(LOG_TAG, "In onSaveInstanceState()");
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
     * Passing INVALID_POSITION unchecks the previously activated row; any other value checks that
     * row. In both cases the value is stored for onSaveInstanceState. For example, after
     * activating row 3, a call with INVALID_POSITION unchecks row 3 and leaves mActivatedPosition
     * invalid, so no key is saved.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    private String loadJSONFromAsset() {
        String json = null;
        try {

            InputStream is = mActivity.getAssets().open("violation.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * Opens a dialog with the violation's full image URL, while the rows use the medium URL. An
     * empty URL shows the default vehicle photo without any network call; otherwise the picture
     * fills in when the download task finishes, and a failed download also falls back to the
     * default photo.
     */
    private void openViolationImageDialog(final ViolationsAdapter.ViewHolder violationHolder) {

        final Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.violation_image_dialog);
        // set the custom dialog components - text, image and button
        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageViolationPicture);
        if (!violationHolder.holderViolationData.getViolationImageURL().equals("")) {
            new DownloadImageTask(imageView).execute(violationHolder.holderViolationData.getViolationImageURL());
        } else {
            imageView.setImageResource(R.drawable.vehicle_photo_default);
        }

        Button btnCloseDialog = (Button) dialog.findViewById(R.id.btnCloseDialog);
        // if button is clicked, close the custom dialog
        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The title joins the meter id and the spot name with " - ".
        dialog.setTitle(violationHolder.holderViolationData.getMeterId() + " - " + violationHolder.holderViolationData.getViolationSpotName());
        // Cancelable, so the back key or a tap outside also dismisses it, besides the close
        // button.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Refresh the list with updated array list from database
     */
    public void refreshFragment(int index, boolean refreshRequired, int sort) {
        Log.d(LOG_TAG, "In refreshFragment()");
        NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, each time the list is
        // refreshed.
        mNotificationManager.cancelAll();


        sortBy = sort;

        //Get a list of the Violations
        if (violationArrayList != null) {
            // Clearing the old list also empties the adapter, which holds the same object, so the
            // list briefly shows no rows before the fresh copy from the database is swapped in.
            violationArrayList.clear();
            violationsAdapter.swapItems(violationArrayList);
        }
        // A new list object replaces the old one, so the adapter must be swapped again below
        // before it can see it.
        violationArrayList = dbHelper.getAllViolations();
        // The sort mode applies, and an empty result reaches onViolationListEmpty, only when
        // refreshRequired is true; otherwise the reloaded list is shown in database order with no
        // empty callback.
        if (refreshRequired) {
            // getComparator with one option behaves like SORT_BY_DISTANCE alone, ascending by the
            // distance the locator reports, so the nearest violation comes first.
            if (sortBy == 1)
                Collections.sort(violationArrayList, ViolationListComparator.getComparator(ViolationListComparator.SORT_BY_DISTANCE));
            violationsAdapter.swapItems(violationArrayList);
            if (violationArrayList.size() <= 0) {
                mCallbacks.onViolationListEmpty();
            }

        }
        // Runs in both branches, so the adapter always ends on the list just loaded; when
        // refreshRequired is true it repeats the swap above, which only notifies again.
        violationsAdapter.swapItems(violationArrayList);
    }

    /**
     * Adds a new violation to the list
     */
    public void addNewViolation(ViolationDataModel newViolation) {
        // Appends at the end with no sort, so in a list sorted by distance the new row stays last
        // until the next sorted refresh; swapItems on the same list object only triggers a redraw.
        violationArrayList.add(newViolation);
        violationsAdapter.swapItems(violationArrayList);
    }

    /**
     * Deletes a violation from the list
     *
     * @param deleteViolation violation to be deleted
     */
    public void deleteViolation(ViolationDataModel deleteViolation) {
        // Matches by violation id, ignoring case, and removes the first match. When the list
        // becomes empty, the host is cast to ViolationListActivity to show its empty detail pane,
        // so this path needs that host type.
        if (violationArrayList.size() > 0) {
            int index = 0;
            for (ViolationDataModel violationData : violationArrayList) {
                if (violationData.getViolationId().equalsIgnoreCase(deleteViolation.getViolationId())) {
                    index = violationArrayList.indexOf(violationData);
                    break;
                }
            }
            violationArrayList.remove(index);
            violationsAdapter.swapItems(violationArrayList);
            if (violationArrayList.size() <= 0) {
                ((ViolationListActivity) mActivity).showEmptyViolationDetail();
            }
        }
    }

    /**
     * Refresh a single item with updated information
     *
     * @param position          to be updated
     * @param updatedViolation  updated violation
     * @param performItemClick set true to initiate onItemClick
     */
    public void refreshSingleItem(int position, ViolationDataModel updatedViolation, boolean performItemClick) {
        // position must lie inside the list, because ArrayList.set throws otherwise. With
        // performItemClick, the ListView runs its normal item click for that row, which reaches
        // onListItemClick and so onItemSelected with the updated model.
        if (violationArrayList.size() > 0) {
            violationArrayList.set(position, updatedViolation);
            if (performItemClick)
                getListView().performItemClick(getListView().getAdapter().getView(position, null, null), position, getListView().getAdapter().getItemId(position));
        }
        violationsAdapter.swapItems(violationArrayList);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "In onResume()");

    }

    //----------------------------Inner classes-------------------------------------------//
    private class ViolationsAdapter extends BaseAdapter {
        Context context;
        ArrayList<ViolationDataModel> arrayList;
        TreeSet mRejectedViolationSet = new TreeSet();
        LayoutInflater inflater;

        /**
         * Keeps the very list passed in, not a copy, so later edits made through the fragment's
         * field are seen on the next notifyDataSetChanged.
         */
        public ViolationsAdapter(Activity context, ArrayList<ViolationDataModel> arrayList) {
            this.context = context;
            this.arrayList = arrayList;
            inflater = context.getLayoutInflater();
        }

        public void addApprovedViolationItem(final ViolationDataModel item) {
            arrayList.add(item);
            notifyDataSetChanged();
        }

        public void addRejectedViolationItem(final ViolationDataModel item) {
            arrayList.add(item);
            // save rejected item position
            mRejectedViolationSet.add(arrayList.size() - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            Log.d(LOG_TAG, " ViolationsAdapter getCount() = " + arrayList.size());
            return arrayList.size();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public ViolationDataModel getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The row position doubles as the id, so ids change when rows are removed or
            // re-sorted; refreshSingleItem reads this id for performItemClick.
            return position;
        }

        /**
         * Both violation states inflate the same layout and differ only in the button text. A
         * recycled row reuses its ViewHolder from the tag, while a new row gets a new one. Every
         * call rebinds the views, the current model and the position, so the click listener always
         * sees the row's present data.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final ViolationDataModel violationDataModel = getItem(position);
            final String type = violationDataModel.getViolationState();
            Log.d("ViolationsAdapter", "getView " + position + " " + convertView + " type = " + type);
            if (convertView == null) {
                holder = new ViewHolder();
                // A switch on a String compares with equals, so only the exact state value gets
                // the Generate Ticket text.
                switch (type) {
                    case GENERATE_TICKET:
                        convertView = inflater.inflate(R.layout.violation_approved_list_item, parent, false);
                        Button btnClaimViolation = (Button) convertView.findViewById(R.id.btnClaimViolation);
                        btnClaimViolation.setText("Generate Ticket");
                        break;

                    default:
                        convertView = inflater.inflate(R.layout.violation_approved_list_item, parent, false);
                        btnClaimViolation = (Button) convertView.findViewById(R.id.btnClaimViolation);
                        btnClaimViolation.setText("Claim");
                        break;
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
                // A recycled row may have shown a violation in the other state.
                ((Button) convertView.findViewById(R.id.btnClaimViolation)).setText(GENERATE_TICKET.equals(type) ? "Generate Ticket" : "Claim");
            }
            // Views are looked up again on every call, recycled or not, so the holder always
            // points at this row's own widgets.
            holder.holderViolationImage = (ImageButton) convertView.findViewById(R.id.violationImage);
            holder.holderViolationSpotId = (TextView) convertView.findViewById(R.id.txtViolationSpotId);
            holder.holderViolationNumber = (TextView) convertView.findViewById(R.id.txtViolationNumber);
            holder.holderViolationLocation = (TextView) convertView.findViewById(R.id.txtViolationLocation);
            holder.holderViolationLocationStreetAddress = (TextView) convertView.findViewById(R.id.txtViolationLocationStreetAddress);
            holder.holderViolationLicensePlate = (TextView) convertView.findViewById(R.id.txtViolationLicensePlate);
            holder.holderBtnClaimViolation = (Button) convertView.findViewById(R.id.btnClaimViolation);
            holder.holderTxtViolationRejected = (TextView) convertView.findViewById(R.id.txtViolationRejected);

            holder.holderViolationData = violationDataModel;
            holder.position = position;
            //After inflating views in the convertView, set the tag appropriately so that the viewHolder can be
            //used as the clicked item's tag
            convertView.setTag(holder);
            // The button and the image carry the same holder as the row, so the shared listener
            // can read the model from whichever view was tapped and use the view id to pick the
            // action.
            convertView.findViewById(R.id.btnClaimViolation).setTag(holder);
            convertView.findViewById(R.id.violationImage).setTag(holder);
            holder.holderViolationSpotId.setText(violationDataModel.getViolationSpotName());
            holder.holderViolationNumber.setText(violationDataModel.getViolationNumber());
            holder.holderViolationLocation.setText(violationDataModel.getLocation());
            holder.holderViolationLocationStreetAddress.setText(violationDataModel.getViolationMeterAddress());
            holder.holderViolationLicensePlate.setText(violationDataModel.getLicensePlateNumber());
            Log.d(LOG_TAG, "Violation Number = " + violationDataModel.getViolationNumber() + " | Violation state ====== " + violationDataModel.getViolationState());
            // One listener instance serves every row; the row, its button and its image all
            // dispatch through it.
            holder.holderBtnClaimViolation.setOnClickListener(violationsRowClickListener);
            holder.holderViolationImage.setOnClickListener(violationsRowClickListener);
            convertView.setOnClickListener(violationsRowClickListener);

            // A recycled row drops its earlier download, so that picture cannot land on this row.
            if (holder.imageTask != null)
                holder.imageTask.cancel(false);
            // Rows use the medium-size image, and an empty URL skips the network and shows the
            // default photo at once. The started task is kept in the holder so the next reuse of
            // this row can cancel it.
            if (!violationDataModel.getViolationImageURL_Medium().equals("")) {
                holder.imageTask = new DownloadImageTask((ImageView) convertView.findViewById(R.id.violationImage))
                        .execute(violationDataModel.getViolationImageURL_Medium());
            } else {
                holder.holderViolationImage.setImageResource(R.drawable.vehicle_photo_default);
            }
            return convertView;
        }

        /**
         * Takes the given list by reference: passing the same list only redraws, while passing a
         * new one makes it the source for every later getCount and getView.
         */
        public void swapItems(ArrayList<ViolationDataModel> items) {
            this.arrayList = items;
            notifyDataSetChanged();
        }

        /**
         * Carries a row's views, its current model and position, and its in-flight image download;
         * it is set as the tag on the row, its button and its image, so clicks can find the data.
         */
        private class ViewHolder {
            ViolationDataModel holderViolationData;
            ImageButton holderViolationImage;
            TextView holderViolationSpotId;
            TextView holderViolationNumber;
            TextView holderViolationLocation;
            TextView holderViolationLocationStreetAddress;
            TextView holderViolationLicensePlate;
            Button holderBtnClaimViolation;
            TextView holderTxtViolationRejected;
            int position;
            AsyncTask<String, Void, Bitmap> imageTask;
        }

    }

    /**
     * The image opens the picture dialog, the button claims or generates a ticket depending on the
     * violation state, and any other view, meaning the row itself, selects the item.
     */
    View.OnClickListener violationsRowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ViolationsAdapter.ViewHolder violationViewHolder = (ViolationsAdapter.ViewHolder) v.getTag();
            // Preferences are read on each click, so a change to the IS_PEO flag applies from the
            // next tap without rebuilding the list.
            SharedPreferences myPreferences = mActivity.getSharedPreferences("MPS_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
            boolean isPEO = myPreferences.getBoolean("IS_PEO", false);
            // Only PEO users may act on list rows
            if (isPEO) {
                switch (v.getId()) {
                    case R.id.violationImage:
                        openViolationImageDialog(violationViewHolder);
                        break;

                    case R.id.btnClaimViolation:
                        // Compared ignoring case, so any casing of the ticket state routes to
                        // onGenerateTicketClicked.
                        if (!violationViewHolder.holderViolationData.getViolationState().equalsIgnoreCase(GENERATE_TICKET))
                            mCallbacks.onClaimClicked(violationViewHolder.holderViolationData, violationViewHolder.position);
                        else
                            mCallbacks.onGenerateTicketClicked(violationViewHolder.holderViolationData, violationViewHolder.position);
                        break;

                    default:
                        mCallbacks.onItemSelected(violationViewHolder.holderViolationData, violationViewHolder.position);
                        break;
                }
            }

        }
    };

    /**
     * Loads one bitmap from a URL into the given ImageView: doInBackground runs off the main
     * thread and onPostExecute runs on it. A task cancelled before it finishes skips
     * onPostExecute, which is how getView keeps stale pictures off reused rows.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        public DownloadImageTask(ImageView image) {
            imageView = image;
        }

        /**
         * Any failure while opening or decoding returns null, and onPostExecute then shows the
         * default photo. The error is logged only while the host is a ViolationListActivity.
         */
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used; any further arguments are ignored.
            String urlDisplay = urls[0];
            Bitmap bitmapImage = null;
            try {
                InputStream in = new URL(urlDisplay).openStream();
                // decodeStream returns null for data it cannot decode, which onPostExecute treats
                // like any other failure and answers with the default photo.
                bitmapImage = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                if (mActivity instanceof ViolationListActivity) {
                    ((ViolationListActivity) mActivity).androidLogger.error("MobileCrash:" + e.getMessage());
                }
            }
            return bitmapImage;
        }

        protected void onPostExecute(Bitmap result) {
            //set image of your imageview
            if (result != null)
                imageView.setImageBitmap(result);
            else
                imageView.setImageResource(R.drawable.vehicle_photo_default);
        }
    }

    /**
     * Comparators for ordering violations; refreshFragment only uses SORT_BY_DISTANCE, passed
     * through getComparator.
     */
    enum ViolationListComparator implements Comparator<ViolationDataModel> {

        SORT_BY_DISTANCE {
            @Override
            public int compare(final ViolationDataModel v1, final ViolationDataModel v2) {
                // Distance is recomputed for both items on every comparison, so sorting n rows
                // asks the locator about n log n times, and it needs the static locator set in
                // onActivityCreated.
                Double distanceA = calculateDistance(v1.getLatitude(), v1.getLongitude());
                Double distanceB = calculateDistance(v2.getLatitude(), v2.getLongitude());
                return Double.compare(distanceA, distanceB);
            }
        },
        SORT_BY_SPOT {
            @Override
            public int compare(final ViolationDataModel v1, final ViolationDataModel v2) {
                String str1 = v1.getViolationSpotName();
                String str2 = v2.getViolationSpotName();
                // Keeps only digits and dots before parsing: "Spot 12" becomes 12 and "A7" becomes
                // 7, so the comparison gives 12 - 7 = 5 and Spot 12 sorts after A7. Each name must
                // leave a plain integer here; parseInt throws NumberFormatException on an empty
                // result or on one holding a dot.
                str1 = str1.replaceAll("[^\\d.]", "");
                str2 = str2.replaceAll("[^\\d.]", "");
                int spot1 = Integer.parseInt(str1);
                int spot2 = Integer.parseInt(str2);
                return spot1 - spot2;
            }
        };

        /**
         * Reverses any comparator by swapping its arguments; for example,
         * descending(SORT_BY_DISTANCE) puts the farthest violation first.
         */
        public static Comparator<ViolationDataModel> descending(final Comparator<ViolationDataModel> other) {
            return new Comparator<ViolationDataModel>() {
                public int compare(final ViolationDataModel v1, final ViolationDataModel v2) {
                    return other.compare(v2, v1);
                }
            };
        }

        /**
         * Chains options in the order given: the first one that reports a difference decides, and
         * later ones only break ties. With getComparator(SORT_BY_DISTANCE, SORT_BY_SPOT), two
         * violations at the same distance fall back to spot number. If every option returns 0, so
         * does the chain, and with no options every pair compares equal.
         */
        public static Comparator<ViolationDataModel> getComparator(final ViolationListComparator... multipleOptions) {
            return new Comparator<ViolationDataModel>() {
                public int compare(final ViolationDataModel v1, final ViolationDataModel v2) {
                    for (ViolationListComparator option : multipleOptions) {
                        int result = option.compare(v1, v2);
                        if (result != 0) {
                            return result;
                        }
                    }
                    return 0;
                }
            };
        }
    }

    /**
     * Static helper behind the distance comparator; it reads the static locator, so it can only
     * run after some instance's onActivityCreated has created one.
     */
    public static double calculateDistance(final double lati, final double longi) {

        double dis = myLocationLocator.getDistance(lati, longi);

        return dis;
    }

}
