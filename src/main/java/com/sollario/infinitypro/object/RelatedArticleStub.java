/*
 * Carries a related article's id and seven strings, serializable for storage and parcelable for
 * passing between screens. The Parcel constructor and writeToParcel must keep the same order, or
 * every later field would be read from the wrong slot.
 */
package com.sollario.infinitypro.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A related article as listed in the feed: enough to show a link to it and to fetch it from
 * apiUrl. isProtected holds the feed's text ("True"/"False"). Parcel order: the int id, then the
 * seven strings in declaration order.
 */
public class RelatedArticleStub implements Serializable, Parcelable {

    /**
     * Fixed version id. Java serialization rejects a stored object whose id differs, so it stays 1
     * while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * An int, 0 unless set, and written first as an int, unlike the strings that follow.
     */
    public int id;
    public String apiUrl;
    public String type;
    public String title;
    public String mainSection;
    public String datePublished;
    public String imageUrl;
    /**
     * Kept as text, so a check must compare against the string "True" rather than test a boolean.
     */
    public String isProtected;

    public RelatedArticleStub() {
    }

    /**
     * If the int were not read first, each string would be read from the slot before it and the
     * whole stub would be misread.
     */
    protected RelatedArticleStub(Parcel in) {
        id = in.readInt();
        apiUrl = in.readString();
        type = in.readString();
        title = in.readString();
        mainSection = in.readString();
        datePublished = in.readString();
        imageUrl = in.readString();
        isProtected = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(apiUrl);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(mainSection);
        dest.writeString(datePublished);
        dest.writeString(imageUrl);
        dest.writeString(isProtected);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<RelatedArticleStub> CREATOR = new Parcelable.Creator<RelatedArticleStub>() {
        @Override
        public RelatedArticleStub createFromParcel(Parcel in) {
            return new RelatedArticleStub(in);
        }

        @Override
        public RelatedArticleStub[] newArray(int size) {
            return new RelatedArticleStub[size];
        }
    };
}
