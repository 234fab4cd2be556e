/*
 * Carries one edition's seven string fields and converts them to and from an Android Parcel, Java
 * serialization and a '#'-joined string. The Parcel constructor reads fields in the order
 * writeToParcel writes them, and toString and fromString share that same order. fromString returns
 * null instead of throwing when its input is malformed. The string constants hold key names, and
 * nothing in this class reads them.
 */
package com.sollario.readersdk.components.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class EditionStub implements Parcelable, Serializable {

    public static final String PAGE = "page";
    public static final String SETTINGS = "settings";

    public static final String KEY = "key";
    public static final String VALUE = "value";

    public static final String EDITION = "edition";
    public static final String EDITION_LASTMODIFIED = "lastmodified";
    public static final String EDITION_NAME = "name";
    public static final String EDITION_DATE = "date";
    public static final String EDITION_GUID = "editionguid";
    public static final String EDITION_PAGES = "pages";
    public static final String EDITION_PUB_GUID = "pubGUID";
    public static final String EDITION_PUB_NAME = "pubname";


    public static final String EDITION_PUBLICATION_NAME = "publication";
    public static final String EDITION_EID = "eid";
    public static final String EDITION_PUBID = "pubid";
    public static final String EDITION_SINGLE_LASTMODIFIED = "LastModified";
    public static final String EDITION_SINGLE_EDITION_NAME = "EditionName";
    public static final String EDITION_SINGLE_PUBLICATION_NAME = "PublicationName";
    public static final String EDITION_SINGLE_PUBLISH_DATE = "PublishDate";


    private static final long serialVersionUID = 5877080838677090722L;

    public String mName, mDate, mEditionGuid, mPageCount, mLastModified, mPubName, mPubGuid;

    public EditionStub() {
    }

    /**
     * Reads fields in the order writeToParcel writes them, so the two must change together; a
     * mismatch would silently shift values from one field into another.
     */
    protected EditionStub(Parcel in) {
        mName = in.readString();
        mDate = in.readString();
        mEditionGuid = in.readString();
        mPageCount = in.readString();
        mLastModified = in.readString();
        mPubName = in.readString();
        mPubGuid = in.readString();
    }

    /**
     * Parcelable requires this; the platform uses it to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Creator<EditionStub> CREATOR = new Creator<EditionStub>() {
        @Override
        public EditionStub createFromParcel(Parcel in) {
            return new EditionStub(in);
        }

        @Override
        public EditionStub[] newArray(int size) {
            return new EditionStub[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mDate);
        dest.writeString(mEditionGuid);
        dest.writeString(mPageCount);
        dest.writeString(mLastModified);
        dest.writeString(mPubName);
        dest.writeString(mPubGuid);
    }

    @Override
    public String toString() {
        // A null field is written as the text "null", and a value that itself contains '#' will
        // not come back intact through fromString.
        return mName + "#" + mDate + "#" + mEditionGuid + "#" + mPageCount + "#" + mLastModified + "#" + mPubName + "#" + mPubGuid;
    }

    /**
     * Inverse of toString: splits on '#' and assigns the parts by position, ignoring any past the
     * seventh. split drops trailing empty strings, so "a#b#c#d#e#f#" yields six parts and reading
     * kvp[6] throws. That, and a null item, are caught and give null.
     */
    public static EditionStub fromString(String item) {
        EditionStub es = null;
        try {
            es = new EditionStub();
            String[] kvp = item.split("#");
            es.mName = kvp[0];
            es.mDate = kvp[1];
            es.mEditionGuid = kvp[2];
            es.mPageCount = kvp[3];
            es.mLastModified = kvp[4];
            es.mPubName = kvp[5];
            es.mPubGuid = kvp[6];
        } catch (Exception e) {
            e.printStackTrace();
            es = null;
        }
        return es;
    }
}
