// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// Outcome of a detection shown by the viewfinder views.
package com.microblink.view.recognition;

public enum DetectionStatus {
    FAIL
}
