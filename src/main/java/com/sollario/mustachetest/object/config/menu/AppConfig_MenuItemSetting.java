/*
 * Holds display settings for one menu item and makes them Parcelable: a section-header flag, a
 * placeholder, an icon with its position and size, and nested border and section-header objects.
 * writeToParcel emits the boolean as one byte, then two strings, three ints and the two nested
 * objects. The parcel constructor reads them back in that same order, and any mismatch would shift
 * every later field.
 */
package com.sollario.mustachetest.object.config.menu;

import android.os.Parcel;
import android.os.Parcelable;

public class AppConfig_MenuItemSetting implements Parcelable {
    public boolean mShowSectionHeader;
    public String mPlaceholder;
    public String mIcon;
    public int mIconPosition;
    public int mIconWidth;
    public int mIconHeight;
    public AppConfig_MenuItemSetting_Border mBorder;
    public AppConfig_MenuItemSetting_SectionHeader mSectionHeader;

    public AppConfig_MenuItemSetting() {
    }

    protected AppConfig_MenuItemSetting(Parcel in) {
        // Any nonzero byte counts as true; writeToParcel only ever writes 0x01 or 0x00.
        mShowSectionHeader = in.readByte() != 0x00;
        mPlaceholder = in.readString();
        mIcon = in.readString();
        mIconPosition = in.readInt();
        mIconWidth = in.readInt();
        mIconHeight = in.readInt();
        // Passing the nested type's class loader lets readValue rebuild the object through its
        // CREATOR; a value written as null comes back null.
        mBorder = (AppConfig_MenuItemSetting_Border) in.readValue(AppConfig_MenuItemSetting_Border.class.getClassLoader());
        mSectionHeader = (AppConfig_MenuItemSetting_SectionHeader) in.readValue(AppConfig_MenuItemSetting_SectionHeader.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mShowSectionHeader ? 0x01 : 0x00));
        dest.writeString(mPlaceholder);
        dest.writeString(mIcon);
        dest.writeInt(mIconPosition);
        dest.writeInt(mIconWidth);
        dest.writeInt(mIconHeight);
        // writeValue records the type with the value, letting a null border or header round-trip.
        dest.writeValue(mBorder);
        dest.writeValue(mSectionHeader);
    }

    public static final Creator<AppConfig_MenuItemSetting> CREATOR = new Creator<AppConfig_MenuItemSetting>() {
        @Override
        public AppConfig_MenuItemSetting createFromParcel(Parcel in) {
            return new AppConfig_MenuItemSetting(in);
        }

        @Override
        public AppConfig_MenuItemSetting[] newArray(int size) {
            return new AppConfig_MenuItemSetting[size];
        }
    };
}
