// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// Settings of one recognizer. The callers hand an array of them to BarcodeScannerActivity in an
// intent, so every kind of settings is Parcelable (each subclass gives its own CREATOR).
package com.microblink.recognizers.settings;

import android.os.Parcelable;

public abstract class RecognizerSettings implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
