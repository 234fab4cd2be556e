/*
 * Describes a font by colour, size and name and makes it Parcelable so it can be nested in
 * parcelled menu objects. The two ints go first and the name last, and the parcel constructor must
 * keep that order.
 */
package com.sollario.mustachetest.object.config;

import android.os.Parcel;
import android.os.Parcelable;

public class AppConfig_Font implements Parcelable {
    public int mColour;
    public int mSize;
    public String mName;

    public AppConfig_Font() {

    }

    protected AppConfig_Font(Parcel in) {
        mColour = in.readInt();
        mSize = in.readInt();
        // readString returns null when the written name was null, so a null mName survives the
        // round trip.
        mName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mColour);
        dest.writeInt(mSize);
        dest.writeString(mName);
    }

    public static final Creator<AppConfig_Font> CREATOR = new Creator<AppConfig_Font>() {
        @Override
        public AppConfig_Font createFromParcel(Parcel in) {
            return new AppConfig_Font(in);
        }

        @Override
        public AppConfig_Font[] newArray(int size) {
            return new AppConfig_Font[size];
        }
    };
}
