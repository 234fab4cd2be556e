/*
 * Holds one advert's settings: network, ad unit, code, frequency, link, and portrait and landscape
 * URLs. It is Parcelable with a flat layout: six strings and one int are written and read in the
 * same fixed order. No presence bytes are needed, because writeString and readString carry null
 * themselves.
 */
package com.sollario.infinitypro.object.config;

import android.os.Parcel;
import android.os.Parcelable;

public class AppConfig_Advert implements Parcelable {
    public String mNetwork;
    public String mAdUnit;
    public String mCode;
    public int mFreq;
    public String mLink;
    public String mUrlPort;
    public String mUrlLand;

    /**
     * Leaves every string null and mFreq at 0 until the fields are assigned.
     */
    public AppConfig_Advert() {
    }

    protected AppConfig_Advert(Parcel in) {
        mNetwork = in.readString();
        mAdUnit = in.readString();
        mCode = in.readString();
        // This int sits between the third and fourth strings in both directions, so reads and
        // writes must keep it in that slot.
        mFreq = in.readInt();
        mLink = in.readString();
        mUrlPort = in.readString();
        mUrlLand = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mNetwork);
        dest.writeString(mAdUnit);
        dest.writeString(mCode);
        dest.writeInt(mFreq);
        dest.writeString(mLink);
        dest.writeString(mUrlPort);
        dest.writeString(mUrlLand);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<AppConfig_Advert> CREATOR = new Parcelable.Creator<AppConfig_Advert>() {
        @Override
        public AppConfig_Advert createFromParcel(Parcel in) {
            return new AppConfig_Advert(in);
        }

        @Override
        public AppConfig_Advert[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new AppConfig_Advert[size];
        }
    };
}
