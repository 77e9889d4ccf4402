// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// Kind of recognition handed to ScanResultListener with the results. The stand-in never
// recognizes anything, so no kind is defined.
package com.microblink.view.recognition;

public enum RecognitionType {
}
