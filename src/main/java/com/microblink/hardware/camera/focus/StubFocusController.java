/*
 * Implements the focus contract with no real focusing: it reports autofocus as unsupported and the
 * camera as focused, and ignores camera, lock, cancel and area calls.
 */
package com.microblink.hardware.camera.focus;

import android.graphics.Rect;
import android.hardware.Camera;

/**
 * This is stub implementation of focus controller which does nothing.
 */
public class StubFocusController implements FocusController {

    /**
     * Volatile so that a pause or resume made on one thread is seen by another thread.
     */
    private volatile boolean focusActive = true; // active by default

    @Override
    public boolean isCameraFocused() {
        // Always true, whatever the pause state.
        return true;
    }

    @Override
    public boolean isAutoFocusSupported() {
        return false;
    }

    @Override
    public void startAutoFocus() {
    }

    @Override
    public void setAutoFocusLock(final boolean lock) {
    }

    @Override
    public void cancelAutoFocus() {
    }

    @Override
    public void setCamera(final Camera camera) {
    }

    @Override
    public void pauseFocus() {
        focusActive = false;
    }

    @Override
    public void resumeFocus() {
        focusActive = true;
    }

    @Override
    public void setFocusAreas(Rect[] on_screen_rects_per_camera_roi) {
    }
}
