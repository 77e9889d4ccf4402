// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// Told whether an operation on the camera (the torch) succeeded.
package com.microblink.hardware;

public interface SuccessCallback {

    void onOperationDone(boolean success);
}
