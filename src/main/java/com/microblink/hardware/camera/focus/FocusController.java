/*
 * Declares the operations for camera focus: querying autofocus support and focus state, starting,
 * locking and cancelling autofocus, pausing, resuming, and binding a camera and focus areas.
 */
package com.microblink.hardware.camera.focus;

import android.graphics.Rect;
import android.hardware.Camera;

public interface FocusController {

    boolean isAutoFocusSupported();

    boolean isCameraFocused();

    void startAutoFocus();

    void setAutoFocusLock(boolean lock);

    void cancelAutoFocus();

    void pauseFocus();

    void resumeFocus();

    void setCamera(Camera camera);

    void setFocusAreas(Rect[] areas);

}
