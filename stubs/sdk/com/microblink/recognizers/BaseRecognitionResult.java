// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// One result of a recognizer. The scanner hands an array of them back to its caller in the
// result intent (EXTRAS_RECOGNITION_RESULT_LIST), so every kind of result is Parcelable (each
// subclass gives its own CREATOR).
package com.microblink.recognizers;

import android.os.Parcelable;

public abstract class BaseRecognitionResult implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
