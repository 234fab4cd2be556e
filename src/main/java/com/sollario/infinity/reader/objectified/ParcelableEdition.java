/*
 * Adds Parcelable support to the edition type. writeToParcel flattens eight inherited string
 * fields, and the Parcel constructor, reached through CREATOR, reads them back in the same
 * sequence.
 */
package com.sollario.infinity.reader.objectified;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollario.readersdkv3.xml.editions.PS_Edition;

public class ParcelableEdition extends PS_Edition implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the wire format and must match the read order in the Parcel constructor
        // field for field, or values land in the wrong members.
        dest.writeString(this.pages);
        dest.writeString(this.lastmodified);
        dest.writeString(this.editionguid);
        dest.writeString(this.pubguid);
        dest.writeString(this.name);
        dest.writeString(this.date);
        dest.writeString(this.url);
        dest.writeString(this.pubName);
    }

    /**
     * Kept so instances can still be built without a Parcel.
     */
    public ParcelableEdition(){}

    protected ParcelableEdition(Parcel in) {
        this.pages = in.readString();
        this.lastmodified = in.readString();
        this.editionguid = in.readString();
        this.pubguid = in.readString();
        this.name = in.readString();
        this.date = in.readString();
        this.url = in.readString();
        this.pubName = in.readString();
    }

    /**
     * Android finds this static field by name when rebuilding instances from a Parcel, so renaming
     * or removing it breaks unparcelling.
     */
    public static final Parcelable.Creator<ParcelableEdition> CREATOR = new Parcelable.Creator<ParcelableEdition>() {
        @Override
        public ParcelableEdition createFromParcel(Parcel source) {
            return new ParcelableEdition(source);
        }

        @Override
        public ParcelableEdition[] newArray(int size) {
            return new ParcelableEdition[size];
        }
    };
}
