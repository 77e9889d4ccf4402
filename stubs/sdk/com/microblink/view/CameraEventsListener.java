// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// Told about the camera behind RecognizerView: preview started, start-up error (the stand-in
// reports its refused licence here), device not supported, autofocus events.
package com.microblink.view;

import android.graphics.Rect;

public interface CameraEventsListener {

    void onCameraPreviewStarted();

    void onStartupError(Throwable startupError);

    void onNotSupported(NotSupportedReason notSupportedReason);

    void onAutofocusFailed();

    void onAutofocusStarted(Rect[] focusAreas);

    void onAutofocusStopped(Rect[] focusAreas);
}
