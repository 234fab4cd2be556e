/*
 * Holds a border's size and colour as two ints and makes them Parcelable, so a menu item setting
 * can carry it through a Parcel via writeValue. Size is written before colour and read back in the
 * same order.
 */
package com.sollario.mustachetest.object.config.menu;

import android.os.Parcel;
import android.os.Parcelable;

public class AppConfig_MenuItemSetting_Border implements Parcelable {
    public int mSize;
    public int mColour;

    public AppConfig_MenuItemSetting_Border() {
    }
    /**
     * Must read in writeToParcel's order, mSize then mColour; swapping either side swaps the two
     * values.
     */
    protected AppConfig_MenuItemSetting_Border(Parcel in) {
        mSize = in.readInt();
        mColour = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSize);
        dest.writeInt(mColour);
    }

    public static final Creator<AppConfig_MenuItemSetting_Border> CREATOR = new Creator<AppConfig_MenuItemSetting_Border>() {
        @Override
        public AppConfig_MenuItemSetting_Border createFromParcel(Parcel in) {
            return new AppConfig_MenuItemSetting_Border(in);
        }

        @Override
        public AppConfig_MenuItemSetting_Border[] newArray(int size) {
            return new AppConfig_MenuItemSetting_Border[size];
        }
    };
}
