// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// Told when scanning is done, with the recognition results.
package com.microblink.view.recognition;

import com.microblink.recognizers.BaseRecognitionResult;

public interface ScanResultListener {

    void onScanningDone(BaseRecognitionResult[] results, RecognitionType recognitionType);
}
