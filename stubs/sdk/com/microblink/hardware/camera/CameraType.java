// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// Which camera to use; CameraSettings starts with CAMERA_DEFAULT.
package com.microblink.hardware.camera;

public enum CameraType {
    CAMERA_DEFAULT
}
