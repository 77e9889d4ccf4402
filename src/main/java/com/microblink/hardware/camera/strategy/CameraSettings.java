/*
 * Holds camera configuration as plain mutable fields: focus, flash, preview pause, sensor use, a
 * pixel limit, a timeout, the camera choice and a shake callback. Each setter overwrites its field
 * without validation or synchronization, and each getter returns the current value. The initial
 * values below apply until a setter is called.
 */
package com.microblink.hardware.camera.strategy;

import com.microblink.hardware.accelerometer.ShakeCallback;
import com.microblink.hardware.camera.CameraType;

public class CameraSettings {

    /**
     * Null until setShakeCallback is called; getShakeCallback returns whatever was last stored.
     */
    private ShakeCallback mShakeCallback;
    private boolean autoFocusEnabled = false;
    private boolean flashEnabled = false;
    private boolean previewPaused = false;
    private boolean sensorEnabled = false;
    private boolean zoomSupported = false;
    /**
     * The default pixel limit is 640*360 = 230400 pixels. setMaxPixels stores any int without
     * checking it.
     */
    private int maxPixels = 640*360;
    /**
     * There is no setter, so getTimeoutMillis always returns 2000.
     */
    private int timeoutMillis = 2000;
    private com.microblink.hardware.camera.CameraType cameraType = com.microblink.hardware.camera.CameraType.CAMERA_DEFAULT;

    public void setShakeCallback(ShakeCallback mShakeCallback) {
        this.mShakeCallback = mShakeCallback;
    }

    public ShakeCallback getShakeCallback() {
        return mShakeCallback;
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setMaxPixels(int maxPixels) {
        this.maxPixels = maxPixels;
    }

    public int getMaxPixels() {
        return maxPixels;
    }

    public boolean isSensorEnabled() {
        return sensorEnabled;
    }

    public void setSensorEnabled(boolean sensorEnabled) {
        this.sensorEnabled = sensorEnabled;
    }

    public boolean isAutoFocusEnabled() {
        return autoFocusEnabled;
    }

    public void setAutoFocusEnabled(boolean autoFocusEnabled) {
        this.autoFocusEnabled = autoFocusEnabled;
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    public void setFlashEnabled(boolean flashEnabled) {
        this.flashEnabled = flashEnabled;
    }

    public boolean isPreviewPaused() {
        return previewPaused;
    }

    public void setPreviewPaused(boolean previewPaused) {
        this.previewPaused = previewPaused;
    }

    public boolean isZoomSupported() {
        return zoomSupported;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(final CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
