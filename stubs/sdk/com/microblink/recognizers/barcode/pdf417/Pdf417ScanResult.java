// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// Result of the PDF417 recognizer: the barcode's text and whether any of it was read with
// uncertainty. Parcelable, as it travels back from the scanner in the result intent; a test
// builds one with the public constructor to hand a screen what the scanner would return.
package com.microblink.recognizers.barcode.pdf417;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.BaseRecognitionResult;

public class Pdf417ScanResult extends BaseRecognitionResult {

    private final String stringData;
    private final boolean uncertain;

    public Pdf417ScanResult(String stringData, boolean uncertain) {
        this.stringData = stringData;
        this.uncertain = uncertain;
    }

    public String getStringData() {
        return stringData;
    }

    public boolean isUncertain() {
        return uncertain;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stringData);
        dest.writeInt(uncertain ? 1 : 0);
    }

    public static final Parcelable.Creator<Pdf417ScanResult> CREATOR = new Parcelable.Creator<Pdf417ScanResult>() {
        @Override
        public Pdf417ScanResult createFromParcel(Parcel source) {
            return new Pdf417ScanResult(source.readString(), source.readInt() != 0);
        }

        @Override
        public Pdf417ScanResult[] newArray(int size) {
            return new Pdf417ScanResult[size];
        }
    };
}
