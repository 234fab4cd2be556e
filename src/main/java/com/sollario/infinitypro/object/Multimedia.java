/*
 * Holds three strings of a gallery item and copies them into and out of a Parcel. The Parcel
 * constructor reads them in the order writeToParcel writes them.
 */
package com.sollario.infinitypro.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A gallery image or video of an article: its address, caption and thumbnail. Parcelable for the
 * article's parcel and Serializable for the saved articles file.
 */
public class Multimedia implements Serializable, Parcelable {

    /**
     * Fixed version id. Java serialization rejects a stored object whose id differs, so it stays 1
     * while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public String url;
    public String caption;
    public String thumb;

    public Multimedia() {
    }

    /**
     * The order url, caption, thumb must match writeToParcel; changing one means changing the
     * other.
     */
    protected Multimedia(Parcel in) {
        url = in.readString();
        caption = in.readString();
        thumb = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(caption);
        dest.writeString(thumb);
    }

    @Override
    public int describeContents() {
        // 0, since the parcel holds no file descriptors.
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Multimedia> CREATOR = new Parcelable.Creator<Multimedia>() {
        @Override
        public Multimedia createFromParcel(Parcel in) {
            return new Multimedia(in);
        }

        @Override
        public Multimedia[] newArray(int size) {
            return new Multimedia[size];
        }
    };
}
