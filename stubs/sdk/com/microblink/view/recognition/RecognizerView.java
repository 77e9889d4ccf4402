// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// The scanner view: in the SDK it runs the camera and the licensed recognizer. The stand-in has
// neither. It is a plain FrameLayout that hosts the child views the activity adds and keeps
// what it is given; its licence check accepts no key, so start() reports the refusal to the
// CameraEventsListener as a start-up error and no camera is opened and nothing is recognized.
package com.microblink.view.recognition;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.microblink.geometry.Rectangle;
import com.microblink.hardware.SuccessCallback;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;

public class RecognizerView extends FrameLayout {

    private String licenseKey;
    private RecognizerSettings[] recognitionSettings;
    private ScanResultListener scanResultListener;
    private CameraEventsListener cameraEventsListener;
    private RecognizerViewEventListener recognizerViewEventListener;
    private boolean animateRotation;
    private CameraAspectMode aspectMode;
    private Rectangle scanningRegion;
    private boolean rotateScanningRegion;

    public RecognizerView(Context context) {
        super(context);
    }

    /**
     * Records the key; it is checked when the view starts.
     */
    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public void setRecognitionSettings(RecognizerSettings[] recognitionSettings) {
        this.recognitionSettings = recognitionSettings;
    }

    public void setScanResultListener(ScanResultListener scanResultListener) {
        this.scanResultListener = scanResultListener;
    }

    public void setCameraEventsListener(CameraEventsListener cameraEventsListener) {
        this.cameraEventsListener = cameraEventsListener;
    }

    public void setRecognizerViewEventListener(RecognizerViewEventListener recognizerViewEventListener) {
        this.recognizerViewEventListener = recognizerViewEventListener;
    }

    public void setAnimateRotation(boolean animateRotation) {
        this.animateRotation = animateRotation;
    }

    public void setAspectMode(CameraAspectMode aspectMode) {
        this.aspectMode = aspectMode;
    }

    public void setScanningRegion(Rectangle scanningRegion, boolean rotateScanningRegion) {
        this.scanningRegion = scanningRegion;
        this.rotateScanningRegion = rotateScanningRegion;
    }

    /**
     * Hosts the view over the camera area; the rotatable flag is kept by nothing, since this
     * stand-in never rotates.
     */
    public void addChildView(View view, boolean rotatable) {
        addView(view);
    }

    public void create() {
        // No camera and no recognizer to prepare.
    }

    /**
     * Starting needs a valid licence. The check refuses every key, so the start-up error goes to
     * the CameraEventsListener and the camera is not opened.
     */
    public void start() {
        Throwable licenseError = checkLicense();
        if (licenseError != null && cameraEventsListener != null) {
            cameraEventsListener.onStartupError(licenseError);
        }
    }

    public void resume() {
        // Nothing runs after a refused start.
    }

    public void pause() {
    }

    public void stop() {
    }

    /**
     * Lets go of the listeners and the hosted views.
     */
    public void destroy() {
        scanResultListener = null;
        cameraEventsListener = null;
        recognizerViewEventListener = null;
        removeAllViews();
    }

    /**
     * No camera is ever opened, so there is no torch.
     */
    public boolean isCameraTorchSupported() {
        return false;
    }

    public void setTorchState(boolean on, SuccessCallback callback) {
        callback.onOperationDone(false);
    }

    /**
     * The stand-in knows no valid licence key, so it always returns why the key is refused.
     */
    private Throwable checkLicense() {
        if (licenseKey == null || licenseKey.length() == 0) {
            return new IllegalStateException("No license key set for the PDF417 recognizer");
        }
        return new IllegalStateException("License key refused: no key is valid for this PDF417 recognizer");
    }
}
