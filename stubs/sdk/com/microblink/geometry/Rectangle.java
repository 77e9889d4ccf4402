// Stand-in for the Microblink PDF417 scanner SDK, which no registry serves.
// A region of the camera image (x, y, width, height as fractions of the image). Parcelable,
// since a caller may hand the scanning region to BarcodeScannerActivity as the EXTRAS_ROI extra.
package com.microblink.geometry;

import android.os.Parcel;
import android.os.Parcelable;

public class Rectangle implements Parcelable {

    private final float x;
    private final float y;
    private final float width;
    private final float height;

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(width);
        dest.writeFloat(height);
    }

    public static final Parcelable.Creator<Rectangle> CREATOR = new Parcelable.Creator<Rectangle>() {
        @Override
        public Rectangle createFromParcel(Parcel source) {
            return new Rectangle(source.readFloat(), source.readFloat(), source.readFloat(), source.readFloat());
        }

        @Override
        public Rectangle[] newArray(int size) {
            return new Rectangle[size];
        }
    };
}
