/*
 * Describes one entry inside a menu tab: type, height, colour, action, text, presentation style,
 * three meta strings, a URL, nested setting, font and fill objects, and an untyped extra object.
 * An entry can be duplicated with the copy constructor or sent through a Parcel. For the Parcel,
 * writeToParcel and the parcel constructor must list the fields in the same order.
 */
package com.sollario.mustachetest.object.config.menu;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollario.mustachetest.object.config.AppConfig_Fill;
import com.sollario.mustachetest.object.config.AppConfig_Font;

public class AppConfig_MenuTabItem implements Parcelable{
    public String mType;
    public int mHeight;
    public int mBackgroundColour;
    public String mAction;
    public String mText;
    public String mPresentationStyle;
    public String mMeta;
    public String mMeta2;
    public String mMeta3;
    public AppConfig_MenuItemSetting mSetting;
    public AppConfig_Font mFont;
    public AppConfig_Fill mFill;
    public String mUrl;
    public Object mBonusData;

    public AppConfig_MenuTabItem() {
    }
    /**
     * Copies references, not objects. The copy and the source share the same setting, font, fill
     * and extra object, so a change to one of those nested objects shows through both.
     */
    public AppConfig_MenuTabItem(AppConfig_MenuTabItem obj) {
        mType = obj.mType;
        mHeight = obj.mHeight;
        mBackgroundColour = obj.mBackgroundColour;
        mAction = obj.mAction;
        mText = obj.mText;
        mMeta = obj.mMeta;
        mMeta2 = obj.mMeta2;
        mMeta3 = obj.mMeta3;
        mSetting = obj.mSetting;
        mFont = obj.mFont;
        mFill = obj.mFill;
        mPresentationStyle = obj.mPresentationStyle;
        mBonusData = obj.mBonusData;
    }

    protected AppConfig_MenuTabItem(Parcel in) {
        mType = in.readString();
        mHeight = in.readInt();
        mBackgroundColour = in.readInt();
        mAction = in.readString();
        mText = in.readString();
        mMeta = in.readString();
        mMeta2 = in.readString();
        mMeta3 = in.readString();
        // Nested objects go through readValue with their own class loader. mPresentationStyle
        // comes after them in the stream, matching its late place in writeToParcel.
        mSetting = (AppConfig_MenuItemSetting) in.readValue(AppConfig_MenuItemSetting.class.getClassLoader());
        mFont = (AppConfig_Font) in.readValue(AppConfig_Font.class.getClassLoader());
        mFill = (AppConfig_Fill) in.readValue(AppConfig_Fill.class.getClassLoader());
        mPresentationStyle = in.readString();
        // readValue restores the extra object from the type tag that writeValue stored with it.
        mBonusData = in.readValue(Object.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeInt(mHeight);
        dest.writeInt(mBackgroundColour);
        dest.writeString(mAction);
        dest.writeString(mText);
        dest.writeString(mMeta);
        dest.writeString(mMeta2);
        dest.writeString(mMeta3);
        dest.writeValue(mSetting);
        dest.writeValue(mFont);
        dest.writeValue(mFill);
        dest.writeString(mPresentationStyle);
        dest.writeValue(mBonusData);
    }

    public static final Creator<AppConfig_MenuTabItem> CREATOR = new Creator<AppConfig_MenuTabItem>() {
        @Override
        public AppConfig_MenuTabItem createFromParcel(Parcel in) {
            return new AppConfig_MenuTabItem(in);
        }

        @Override
        public AppConfig_MenuTabItem[] newArray(int size) {
            return new AppConfig_MenuTabItem[size];
        }
    };
}
