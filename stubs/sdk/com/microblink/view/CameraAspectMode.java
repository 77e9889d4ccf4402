// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// How the camera preview is fitted into RecognizerView.
package com.microblink.view;

public enum CameraAspectMode {
    ASPECT_FILL
}
