/*
 * Describes one menu tab and makes it Parcelable: name, icon, action, tint colour, type, a meta
 * string and a list of tab items. The strings and the int are written and read in the same fixed
 * order. The item list is preceded by a flag byte so that a null list and an empty list stay
 * distinct.
 */
package com.sollario.mustachetest.object.config.menu;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AppConfig_MenuTabContent implements Parcelable{
    public String mName;
    public String mIcon;
    public String mAction;
    public int mTintColour;
    public String mType;
    public String mMeta;
    public ArrayList<AppConfig_MenuTabItem> mItems;

    public AppConfig_MenuTabContent() {
    }

    protected AppConfig_MenuTabContent(Parcel in) {
        mName = in.readString();
        mIcon = in.readString();
        mAction = in.readString();
        mTintColour = in.readInt();
        mType = in.readString();
        mMeta = in.readString();
        // Flag 0x01 means a list follows, and an empty list comes back empty. Flag 0x00 restores
        // null rather than an empty list.
        if (in.readByte() == 0x01) {
            mItems = new ArrayList<AppConfig_MenuTabItem>();
            in.readList(mItems, AppConfig_MenuTabItem.class.getClassLoader());
        } else {
            mItems = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mIcon);
        dest.writeString(mAction);
        dest.writeInt(mTintColour);
        dest.writeString(mType);
        dest.writeString(mMeta);
        if (mItems == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // writeList stores the size and then each item through writeValue, so on read each
            // item is rebuilt through the AppConfig_MenuTabItem class loader.
            dest.writeList(mItems);
        }
    }

    public static final Creator<AppConfig_MenuTabContent> CREATOR = new Creator<AppConfig_MenuTabContent>() {
        @Override
        public AppConfig_MenuTabContent createFromParcel(Parcel in) {
            return new AppConfig_MenuTabContent(in);
        }

        @Override
        public AppConfig_MenuTabContent[] newArray(int size) {
            return new AppConfig_MenuTabContent[size];
        }
    };
}
