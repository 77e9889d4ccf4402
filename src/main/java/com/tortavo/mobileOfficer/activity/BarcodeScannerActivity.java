package com.tortavo.mobileOfficer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.microblink.geometry.Point;
import com.microblink.geometry.PointSet;
import com.microblink.geometry.Quadrilateral;
import com.microblink.geometry.Rectangle;
import com.microblink.geometry.quadDrawers.QuadrilateralDrawer;
import com.microblink.hardware.SuccessCallback;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;
import com.microblink.view.NotSupportedReason;
import com.microblink.view.recognition.DetectionStatus;
import com.microblink.view.recognition.RecognitionType;
import com.microblink.view.recognition.RecognizerView;
import com.microblink.view.recognition.RecognizerViewEventListener;
import com.microblink.view.recognition.ScanResultListener;
import com.microblink.view.viewfinder.PointSetView;
import com.microblink.view.viewfinder.QuadView;
import com.tortavo.mobileOfficer.BuildConfig;
import com.tortavo.mobileOfficer.R;

import java.util.List;

/**
 * Activity class which handles scanning of barcode using Photopay
 */
public class BarcodeScannerActivity extends Activity implements
		ScanResultListener, CameraEventsListener, RecognizerViewEventListener {

	private RecognizerView mRecognizerView;
	private View mLayout;
	private QuadView mQuadView;
	private PointSetView mPointSetView;

	private Button mBackButton = null, mTorchButton = null;
	private boolean mTorchEnabled = false;
	MediaPlayer mediaPlayer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mRecognizerView = new RecognizerView(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The license key is applied only when extras are present, before the recognition
			// settings are set.
			mRecognizerView.setLicenseKey(BuildConfig.PDF417_LICENSE_KEY);
			// The caller must supply this key; each element is cast to RecognizerSettings before
			// it is passed to the view.
			Parcelable[] rawSettingsArray = extras
					.getParcelableArray("EXTRAS_RECOGNIZER_SETTINGS_ARRAY");
			RecognizerSettings[] settingsArray = new RecognizerSettings[rawSettingsArray.length];
			for (int i = 0; i < rawSettingsArray.length; ++i) {
				settingsArray[i] = (RecognizerSettings) rawSettingsArray[i];
			}

			mRecognizerView.setRecognitionSettings(settingsArray);
		}

		// set self as scanResultListener and cameraEventsListener so we can be
		// notified when scan is complete or error occurs or camera is started
		mRecognizerView.setScanResultListener(this);
		mRecognizerView.setCameraEventsListener(this);
		mRecognizerView.setRecognizerViewEventListener(this);

		// animate rotation of the overlay views on orientation change
		mRecognizerView.setAnimateRotation(true);
		mRecognizerView.setAspectMode(CameraAspectMode.ASPECT_FILL);
		// create RecognizerView, just make sure to do it before setting this
		// activity's content view
		mRecognizerView.create();

		// now set the content of the activity to RecognizerView
		setContentView(mRecognizerView);

		// Outlines detected objects; nothing-detected events reset it to its default target.
		mQuadView = new QuadView(this, null, new QuadrilateralDrawer(this),
				0.11, 0.11, 1);
		// draws POIs over the camera image
		mPointSetView = new PointSetView(this, null);
		mRecognizerView.addChildView(mQuadView, false);
		mRecognizerView.addChildView(mPointSetView, false);

		mLayout = getLayoutInflater().inflate(R.layout.camera_overlay_layout,
				null);
		mBackButton = (Button) mLayout.findViewById(R.id.btnBack);
		mBackButton.setText(getString(R.string.photopayHome));
		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mTorchButton = (Button) mLayout.findViewById(R.id.btnTorch);
		// Kept hidden until onCameraPreviewStarted confirms that the camera supports a torch.
		mTorchButton.setVisibility(View.GONE);

		// add small view over camera to allow user to close the camera
		// overlayed on the top of the recognizer view
		mRecognizerView.addChildView(mLayout, true);

		// if the REGION OF INTEREST was set in activity which started this
		// activity, add views over camera which show the region
		if (extras != null) {
			// The same flag is passed both to the scanning region and to its overlay view, so the
			// two stay consistent.
			boolean flipROI = extras
					.getBoolean("EXTRAS_ROTATE_ROI", false);
			Rectangle roi = extras
					.getParcelable("EXTRAS_ROI");
			if (roi != null) {
				// setting scanning region will overwrite any subregion
				// selections from user
					mRecognizerView.setScanningRegion(roi, flipROI);
				View roiOverlayView = getLayoutInflater().inflate(
						R.layout.roi_overlay, null);
				mRecognizerView.addChildView(roiOverlayView, flipROI);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Start and stop are paired with onStart/onStop, and resume and pause with
		// onResume/onPause.
		mRecognizerView.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// call resume when activity is resumed
		mRecognizerView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// call pause when activity is paused
		mRecognizerView.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mRecognizerView.stop();
	}

	@Override
	protected void onDestroy() {
		// The view is destroyed before the activity's own teardown runs.
		mRecognizerView.destroy();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The caller sees RESULT_CANCELED with no data whenever the user leaves without a scan.
		this.setResult(Activity.RESULT_CANCELED, null);
		finish();
	}

	/**
	 * Called after scanning is done
	 * 
	 * @param resultArray
	 *            the array of recognition results
	 */
	@Override
	public void onScanningDone(BaseRecognitionResult[] resultArray, RecognitionType rt) {
		// beep
		playBeep();

		// propagate scanning done result to the activity which started scanning
		// activity
		Intent intent = new Intent();
		// The starting activity reads the results under this key.
		intent.putExtra(
				"EXTRAS_RECOGNITION_RESULT_LIST", resultArray);
		setResult(Activity.RESULT_OK, intent);

		// close the scanning activity
		finish();
	}

	/**
	 * Called after camera is started successfully.
	 */
	@Override
	public void onCameraPreviewStarted() {
		// The torch button is shown only when the camera supports the torch.
		if (mRecognizerView.isCameraTorchSupported()) {
			mTorchButton.setVisibility(View.VISIBLE);
			mTorchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Requests the opposite of the current state; mTorchEnabled changes only when
					// the callback reports success.
					mRecognizerView.setTorchState(!mTorchEnabled,
							new SuccessCallback() {
								public void onOperationDone(final boolean success) {
									// The result is handed to the UI thread because the button
									// label is changed there.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (success) {
												// A failed toggle leaves both the state and the
												// label unchanged.
												mTorchEnabled = !mTorchEnabled;
												if (mTorchEnabled) {
													mTorchButton.setText("On");
												} else {
													mTorchButton.setText("Off");
												}
											}
										}
									});
								}
							});
				}
			});
		}
	}

	@Override
	public void onStartupError(Throwable startupError) {
		errorDialog();
	}

	/**
	 * Called when scanning is not supported.
	 * 
	 * @param notSupportedReason
	 */
	@Override
	public void onNotSupported(NotSupportedReason notSupportedReason) {
		Log.e("ERROR", "Not supported reason: " + notSupportedReason);
		// show the error and close the camera activity
		errorDialog();
	}

	/**
	 * The dialog cannot be cancelled, so only OK closes it; that ends the activity with
	 * RESULT_CANCELED.
	 */
	private void errorDialog() {
		new AlertDialog.Builder(this)
				.setMessage("There has been an error!")
				.setTitle("Error")
				.setCancelable(false)
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
						BarcodeScannerActivity.this.setResult(Activity.RESULT_CANCELED);
						BarcodeScannerActivity.this.finish();
					}
				}).create().show();
	}

	@Override
	public void onAutofocusFailed() {
		Toast.makeText(this, "Autofocus failed", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onAutofocusStarted(Rect[] arg0) {

	}

	@Override
	public void onAutofocusStopped(Rect[] arg0) {

	}

	@Override
	public void onNothingDetected() {
		// Nothing detected: reset the outline, show the failure status and clear any points.
		mQuadView.setDefaultTarget();
		mQuadView.publishDetectionStatus(DetectionStatus.FAIL);
		mPointSetView.setPointSet(null);
	}

	@Override
	public void onDisplayPointsOfInterest(List<Point> pois,
			DetectionStatus detectionStatus) {
		mQuadView.publishDetectionStatus(detectionStatus);
		mPointSetView.setPointSet(new PointSet(pois));
	}

	@Override
	public void onDisplayQuadrilateralObject(Quadrilateral quad,
			DetectionStatus detectionStatus) {
		// Points are cleared so only the quadrilateral is drawn.
		mPointSetView.setPointSet(null);
		mQuadView.setNewTarget(quad);
		mQuadView.publishDetectionStatus(detectionStatus);
	}

	/**
	 * The previous player is reset and released before a new one is created, so repeated beeps do
	 * not keep old players alive.
	 */
	private void playBeep() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
		}
		mediaPlayer = MediaPlayer.create(this, R.raw.beep);
		mediaPlayer.start();
	}

}
