/*
 * Holds one puzzle's three strings and copies them into and out of a Parcel in a fixed order.
 */
package com.sollario.infinitypro.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One puzzle of the puzzles feed: its title, the thumbnail shown in the grid and the page that
 * plays it. Parcelable, as Activity_Puzzles hands it to Activity_Puzzle as the "puzzle" extra.
 */
public class Puzzle implements Parcelable {
    public String mTitle;
    public String mImageUrl;
    public String mUrl;

    public Puzzle() {
    }

    /**
     * Reads mTitle, mImageUrl and mUrl in the same order writeToParcel writes them; a change to
     * one must be mirrored in the other.
     */
    protected Puzzle(Parcel in) {
        mTitle = in.readString();
        mImageUrl = in.readString();
        mUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mImageUrl);
        dest.writeString(mUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Puzzle> CREATOR = new Parcelable.Creator<Puzzle>() {
        @Override
        public Puzzle createFromParcel(Parcel in) {
            return new Puzzle(in);
        }

        @Override
        public Puzzle[] newArray(int size) {
            return new Puzzle[size];
        }
    };
}
