/*
 * Carries five int layout values (width, colour, position and two left paddings) and makes them
 * Parcelable so they can travel inside a Parcel, for example nested in a menu tab item. The parcel
 * constructor reads the ints in exactly the order writeToParcel writes them. Adding or reordering
 * a field means changing both methods in step; otherwise every later value is read into the wrong
 * field.
 */
package com.sollario.mustachetest.object.config;

import android.os.Parcel;
import android.os.Parcelable;

public class AppConfig_Fill implements Parcelable {
    public int mWidth;
    public int mColour;
    public int mPosition;
    public int mSectionStripPaddingLeft;
    public int mMenuTextPaddingLeft;

    public AppConfig_Fill() {
    }

    protected AppConfig_Fill(Parcel in) {
        mWidth = in.readInt();
        mColour = in.readInt();
        mPosition = in.readInt();
        mSectionStripPaddingLeft = in.readInt();
        mMenuTextPaddingLeft = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mWidth);
        dest.writeInt(mColour);
        dest.writeInt(mPosition);
        dest.writeInt(mSectionStripPaddingLeft);
        dest.writeInt(mMenuTextPaddingLeft);
    }

    public static final Creator<AppConfig_Fill> CREATOR = new Creator<AppConfig_Fill>() {
        @Override
        public AppConfig_Fill createFromParcel(Parcel in) {
            return new AppConfig_Fill(in);
        }

        @Override
        public AppConfig_Fill[] newArray(int size) {
            return new AppConfig_Fill[size];
        }
    };
}
