// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// Type of the shake callback that CameraSettings stores; nothing in the app calls it.
package com.microblink.hardware.accelerometer;

public interface ShakeCallback {
}
