// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// Settings of the PDF417 recognizer: whether uncertain results are returned and whether codes
// without a quiet zone are accepted. Parcelable, as it travels to the scanner in an intent.
package com.microblink.recognizers.barcode.pdf417;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.settings.RecognizerSettings;

public class Pdf417RecognizerSettings extends RecognizerSettings {

    private boolean uncertainScanning;
    private boolean nullQuietZoneAllowed;

    public void setUncertainScanning(boolean uncertainScanning) {
        this.uncertainScanning = uncertainScanning;
    }

    public void setNullQuietZoneAllowed(boolean nullQuietZoneAllowed) {
        this.nullQuietZoneAllowed = nullQuietZoneAllowed;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uncertainScanning ? 1 : 0);
        dest.writeInt(nullQuietZoneAllowed ? 1 : 0);
    }

    public static final Parcelable.Creator<Pdf417RecognizerSettings> CREATOR = new Parcelable.Creator<Pdf417RecognizerSettings>() {
        @Override
        public Pdf417RecognizerSettings createFromParcel(Parcel source) {
            Pdf417RecognizerSettings settings = new Pdf417RecognizerSettings();
            settings.uncertainScanning = source.readInt() != 0;
            settings.nullQuietZoneAllowed = source.readInt() != 0;
            return settings;
        }

        @Override
        public Pdf417RecognizerSettings[] newArray(int size) {
            return new Pdf417RecognizerSettings[size];
        }
    };
}
