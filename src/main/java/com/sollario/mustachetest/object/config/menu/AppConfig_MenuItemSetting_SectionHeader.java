/*
 * Holds a section header's background colour and font and makes them Parcelable so that a menu
 * item setting can nest it. The int colour is written first, then the font through writeValue,
 * which also handles a null font.
 */
package com.sollario.mustachetest.object.config.menu;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollario.mustachetest.object.config.AppConfig_Font;

public class AppConfig_MenuItemSetting_SectionHeader implements Parcelable {
    public int mBackgroundColour;
    public AppConfig_Font mFont;

    public AppConfig_MenuItemSetting_SectionHeader() {
    }
    protected AppConfig_MenuItemSetting_SectionHeader(Parcel in) {
        mBackgroundColour = in.readInt();
        // Reads the font back through the AppConfig_Font class loader, which readValue needs to
        // find that type's CREATOR; the result is null if null was written.
        mFont = (AppConfig_Font) in.readValue(AppConfig_Font.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mBackgroundColour);
        dest.writeValue(mFont);
    }

    public static final Creator<AppConfig_MenuItemSetting_SectionHeader> CREATOR = new Creator<AppConfig_MenuItemSetting_SectionHeader>() {
        @Override
        public AppConfig_MenuItemSetting_SectionHeader createFromParcel(Parcel in) {
            return new AppConfig_MenuItemSetting_SectionHeader(in);
        }

        @Override
        public AppConfig_MenuItemSetting_SectionHeader[] newArray(int size) {
            return new AppConfig_MenuItemSetting_SectionHeader[size];
        }
    };
}
