/*
 * Loads every violation from the database helper, keeps those whose state is not "new" (ignoring
 * case) and shows them through an inner BaseAdapter that builds one row per violation. Each row's
 * holder is set as the tag of the row, its picture and its clear button, so one shared click
 * listener recovers the violation and position and passes them to the host activity's Callbacks.
 * Pictures come from a background task per row, with a default drawable when there is no URL or
 * the download fails. onAttach must run before onActivityCreated, because the stored activity is
 * needed to open the database and build the adapter. refreshFragment refills the same list object
 * the adapter holds.
 */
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
 * A list fragment showing the violations that are no longer in the "new"
 * state. Row clicks are reported to the hosting activity through
 * {@link Callbacks}.
 */
public class InProgressViolationListFragment extends ListFragment {

	private String LOG_TAG = InProgressViolationListFragment.class
			.getSimpleName();
	/**
	 * Bundle key for the checked row; it is written only when a row is actually checked.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	/**
	 * INVALID_POSITION means no row is checked, which is also the starting value.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	/**
	 * Set by casting the host in onAttach, so the host activity must implement Callbacks or
	 * attaching throws ClassCastException.
	 */
	private Callbacks mCallbacks;
	/**
	 * Used for the database, the notification service and shared preferences; it is null after
	 * onDetach.
	 */
	private Activity mActivity;
	private DatabaseHelper dbHelper;
	/**
	 * Created in onActivityCreated, so refreshFragment called before then has no adapter to
	 * update.
	 */
	InProgressViolationAdapter inProgressViolationAdapter;

	/**
	 * The adapter keeps a reference to this same list object, so clearing or adding here changes
	 * what the adapter shows once it is notified.
	 */
	ArrayList<ViolationDataModel> inProgressViolationsArrayList = new ArrayList<ViolationDataModel>();

	public interface Callbacks {
		public void onViolationClicked(ViolationDataModel violation,
				int position);
		public void onClearViolationClicked(ViolationDataModel violation);
	}

	public InProgressViolationListFragment() {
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
		// Restores the checked row saved by onSaveInstanceState after a configuration change.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	/**
	 * INVALID_POSITION unchecks the previously stored row; any other value checks that row. The
	 * list view must already exist when this is called.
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
		mActivity = activity;

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d(LOG_TAG, "In onActivityCreated()");

		dbHelper = DatabaseHelper.getInstance(mActivity);

		// Get the ViolationArrayList from DataBase
		ArrayList<ViolationDataModel> totalViolationsList = dbHelper
				.getAllViolations();

		// Keep only the violations that are not in the "new" state
		for (ViolationDataModel violation : totalViolationsList) {
			// A violation whose state is "New" or "NEW" is also left out, because the comparison
			// ignores case.
			if (!violation.getViolationState().equalsIgnoreCase("new")) {
				inProgressViolationsArrayList.add(violation);
			}
		}
		Log.d(LOG_TAG, "ViolationArrayList size = "
				+ inProgressViolationsArrayList.size() + " items = "
				+ inProgressViolationsArrayList.toString());

		inProgressViolationAdapter = new InProgressViolationAdapter(mActivity,
				inProgressViolationsArrayList);
		setListAdapter(inProgressViolationAdapter);
		getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.color_title_grey)));
		getListView().setDividerHeight(1);

		// This text is shown whenever the adapter reports zero items.
		setEmptyText("No in progress Violations");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(LOG_TAG, "In onSaveInstanceState()");

		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}

	}


	/**
	 * Single choice mode is what lets setItemChecked and performItemClick leave a row highlighted.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * Reloads the filtered list and, when refreshRequired is true and the list is not empty,
	 * clicks the row at position. position must be below the new list size. For example, with two
	 * in-progress violations, position 1 is the last valid value.
	 */
	public void refreshFragment(int position, boolean refreshRequired) {

		Log.d(LOG_TAG, "In refreshFragment()");

		NotificationManager notificationManager = (NotificationManager) mActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app has posted, not only the ones for violations.
		notificationManager.cancelAll();

		// Cross check to clear ArrayList
		if (inProgressViolationsArrayList != null) {
			// The adapter is notified while the list is empty, so it never shows stale rows while
			// the list is being refilled.
			inProgressViolationsArrayList.clear();
			inProgressViolationAdapter.swapItems(inProgressViolationsArrayList);
		}

		// Get the ViolationArrayList from DataBase
		ArrayList<ViolationDataModel> totalViolationsList = dbHelper
				.getAllViolations();

		// Keep only the violations that are not in the "new" state
		for (ViolationDataModel violation : totalViolationsList) {
			if (!violation.getViolationState().equalsIgnoreCase("new")) {
				inProgressViolationsArrayList.add(violation);
			}
		}

		if (refreshRequired) {
			inProgressViolationAdapter.swapItems(inProgressViolationsArrayList);
			if (inProgressViolationsArrayList.size() > 0) {
				// The clicked row's view is built fresh from the adapter; in single choice mode
				// the list checks that position and runs its item-click handling.
				getListView().performItemClick(
						getListView().getAdapter().getView(position, null,
								null),
						position,
						getListView().getAdapter().getItemId(position));
			}
		}
		// The adapter is notified again whether or not refreshRequired was set, so the refilled
		// list is always shown.
		inProgressViolationAdapter.swapItems(inProgressViolationsArrayList);
	}

	/**
	 * One listener serves the row body, its picture and its clear button. All three carry the same
	 * ViewHolder as their tag.
	 */
	View.OnClickListener violationsRowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View row) {
			InProgressViolationAdapter.ViewHolder holder = (InProgressViolationAdapter.ViewHolder) row
					.getTag();

			// highlight the row
			getListView().performItemClick(
					getListView().getAdapter().getView(holder.position, null,
							null),
					holder.position,
					getListView().getAdapter().getItemId(holder.position));

			// If the IS_PEO flag is missing or false, a click only highlights the row and no
			// callback runs.
			SharedPreferences preference = mActivity.getSharedPreferences(
					"MPS_MOBILE_PREFERENCES",
					Context.MODE_PRIVATE);
			if (preference.getBoolean("IS_PEO", false)) {
				// The clear button asks the host to clear the violation. A click on the picture or
				// anywhere else on the row opens the violation detail with its position.
				switch (row.getId()) {
				case R.id.btnClaimViolation:
					mCallbacks.onClearViolationClicked(holder.holderViolationData);
					break;

				default:
					// open violation detail
					mCallbacks.onViolationClicked(holder.holderViolationData,
							holder.position);
					break;
				}
			}
		}
	};

	/**
	 * Downloads one picture off the UI thread and puts it into the ImageView it was created with.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView imageView;

		public DownloadImageTask(ImageView imageView) {
			this.imageView = imageView;
		}

		/**
		 * Only the first URL is used. Any failure while opening or decoding is logged, and the
		 * task returns null.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap downloadedBitmap = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				downloadedBitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
				// The crash is also sent to the host's logger, but only when the host is an
				// InProgressViolationListActivity.
				if (mActivity instanceof InProgressViolationListActivity) {
					((InProgressViolationListActivity) mActivity).androidLogger.error("MobileCrash:" + e.getMessage());
				}
			}
			return downloadedBitmap;
		}

		/**
		 * Runs on the UI thread. A task cancelled with cancel(false) gets onCancelled instead, so
		 * a stale picture is not applied.
		 */
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				imageView.setImageBitmap(result);
			} else {
				imageView.setImageResource(R.drawable.vehicle_photo_default);
			}
		}
	}

	/**
	 * Builds rows from arrayList, which points at the fragment's in-progress list.
	 */
	private class InProgressViolationAdapter extends BaseAdapter {

		Context context;
		ArrayList<ViolationDataModel> arrayList;
		LayoutInflater inflater;
		/**
		 * A single holder field is reused by every getView call. It refers only to the row built
		 * most recently.
		 */
		private ViewHolder viewHolder = null;

		public InProgressViolationAdapter(Activity context,
				ArrayList<ViolationDataModel> violationsArrayList) {
			super();
			this.context = context;
			this.arrayList = violationsArrayList;
			this.inflater = context.getLayoutInflater();
		}

		@Override
		public int getCount() {
			Log.d(LOG_TAG, " ViolationsAdapter getCount() = "
					+ arrayList.size());
			return arrayList.size();
		}

		/**
		 * Rows are split into two view types by isApproved, but both types inflate the same
		 * layout.
		 */
		private static final int TYPE_ACCEPTED = 0;
		private static final int TYPE_REJECTED = 1;
		private static final int TYPE_MAX_COUNT = TYPE_REJECTED + 1;
		TreeSet mRejectedViolationSet = new TreeSet();

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			// This reads the fragment's list rather than arrayList. The two are the same object,
			// because swapItems is only called with that list.
			return inProgressViolationsArrayList.get(position).isApproved() ? TYPE_ACCEPTED
					: TYPE_REJECTED;
		}

		@Override
		public ViolationDataModel getItem(int position) {
			return arrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the row position, so ids change when the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViolationDataModel violation = getItem(position);
			int type = getItemViewType(position);

			Log.d("ViolationsAdapter", "getView " + position + " "
					+ convertView + " type = " + type);

			// A new row gets a fresh holder. A recycled row reuses the holder in its tag, which
			// keeps its earlier image task so that task can be cancelled.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.violation_snooze_list_item, parent, false);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The child views are looked up again on every call, even when the row is recycled.
			viewHolder.holderViolationImage = (ImageButton) convertView
					.findViewById(R.id.violationImage);
			viewHolder.holderViolationSpotId = (TextView) convertView
					.findViewById(R.id.txtViolationSpotId);
			viewHolder.holderViolationLocation = (TextView) convertView
					.findViewById(R.id.txtViolationLocation);
			viewHolder.holderViolationLicensePlate = (TextView) convertView
					.findViewById(R.id.txtViolationLicensePlate);
			viewHolder.holderBtnClaimViolation = (Button) convertView
					.findViewById(R.id.btnClaimViolation);
			viewHolder.holderTxtViolationRejected = (TextView) convertView
					.findViewById(R.id.txtViolationRejected);
			viewHolder.holderViolationNumber = (TextView) convertView
					.findViewById(R.id.txtViolationNumber);
			viewHolder.holderViolationData = violation;
			viewHolder.position = position;
			// The clear button and the picture get the same tag just below, so the click listener
			// resolves the same holder from any of them.
			convertView.setTag(viewHolder);

			((Button) convertView.findViewById(R.id.btnClaimViolation))
					.setText("CLEAR");
			((Button) convertView.findViewById(R.id.btnClaimViolation))
					.setTag(viewHolder);
			convertView.findViewById(R.id.violationImage).setTag(viewHolder);
			viewHolder.holderViolationSpotId.setText(violation
					.getViolationSpotName());
			viewHolder.holderViolationLocation.setText(violation
					.getLocation());
			viewHolder.holderViolationLicensePlate.setText(violation
					.getLicensePlateNumber());
			viewHolder.holderViolationNumber.setText(violation
					.getViolationNumber());

			Log.d(LOG_TAG, "Violation Number = "
					+ violation.getViolationNumber() + " | Violation state ====== "
					+ violation.getViolationState());

			viewHolder.holderBtnClaimViolation
					.setOnClickListener(violationsRowClickListener);
			viewHolder.holderViolationImage
					.setOnClickListener(violationsRowClickListener);
			convertView.setOnClickListener(violationsRowClickListener);

			// A recycled row drops its earlier download, so that picture cannot land on this row.
			if (viewHolder.imageTask != null)
				viewHolder.imageTask.cancel(false);
			// An empty medium-size URL means no download is started and the default picture is
			// shown.
			if (!violation.getViolationImageURL_Medium().equals("")) {
				viewHolder.imageTask = new DownloadImageTask(
						(ImageView) convertView
								.findViewById(R.id.violationImage))
						.execute(violation.getViolationImageURL_Medium());
			} else {
				viewHolder.holderViolationImage
						.setImageResource(R.drawable.vehicle_photo_default);
			}

			return convertView;
		}

		/**
		 * Row state read by the click listener and by getView when the row is recycled.
		 */
		private class ViewHolder {
			// Violation shown in this row
			ViolationDataModel holderViolationData;
			ImageButton holderViolationImage;
			TextView holderViolationSpotId;
			TextView holderViolationLocation;
			TextView holderViolationLicensePlate;
			TextView holderViolationNumber;
			Button holderBtnClaimViolation;
			TextView holderTxtViolationRejected;
			/**
			 * Position in the list when the row was last bound; the click listener uses it to
			 * click that row again.
			 */
			int position;
			/**
			 * Kept so that rebinding a recycled row can cancel its earlier download.
			 */
			AsyncTask<String, Void, Bitmap> imageTask;
		}

		// Replaces the adapter's items and refreshes the list
		public void swapItems(ArrayList<ViolationDataModel> allViolations) {
			// Replaces the list reference and then notifies the list view through the fragment's
			// field, which refers to this same adapter once it has been assigned.
			this.arrayList = allViolations;
			inProgressViolationAdapter.notifyDataSetChanged();
		}
	}

}
