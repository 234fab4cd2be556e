/*
 * Represents a named, coloured group of articles, with an index, a numeric id, an active flag and
 * a list of hash strings. It is Parcelable: it writes the ints, strings and the flag first, then
 * each list behind a presence byte, and the Parcel constructor reads back in that same order.
 * clone() copies the scalar fields, but the new Section shares the original's Articles and hashes
 * lists, so a change to either list shows in both.
 */
package com.sollario.infinitypro.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Section implements Parcelable {
    public int index;
    public int sectionId;
    public String name;
    public String parameter;
    public ArrayList<Article> Articles;
    public int sectionColour;
    /**
     * New sections start active. The Parcel constructor overwrites this with the stored flag.
     */
    public boolean isActive = true;

    public ArrayList<String> hashes;

    public Section() {
    }

    protected Section(Parcel in) {
        index = in.readInt();
        sectionId = in.readInt();
        name = in.readString();
        parameter = in.readString();
        sectionColour = in.readInt();
        isActive = in.readByte() != 0x00;
        // 0x01 means a list of Articles follows and 0x00 means it was null, mirroring the presence
        // byte in writeToParcel.
        if (in.readByte() == 0x01) {
            Articles = new ArrayList<Article>();
            in.readList(Articles, Article.class.getClassLoader());
        } else {
            Articles = null;
        }
        if (in.readByte() == 0x01) {
            hashes = new ArrayList<String>();
            // Each string is read back through readList just as writeList stored it.
            in.readList(hashes, String.class.getClassLoader());
        } else {
            hashes = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeInt(sectionId);
        dest.writeString(name);
        dest.writeString(parameter);
        dest.writeInt(sectionColour);
        // Encoded as 0x01 for true and 0x00 for false, read back as "nonzero is true".
        dest.writeByte((byte) (isActive ? 0x01 : 0x00));
        if (Articles == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(Articles);
        }
        if (hashes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(hashes);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel in) {
            return new Section(in);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };

    @Override
    public Section clone() {
        Section s;
        try {
            s = new Section();
            s.index = index;
            s.sectionId = sectionId;
            s.name = name;
            s.parameter = parameter;
            s.sectionColour = sectionColour;
            s.isActive = isActive;
            // Only the list references are copied, not the lists themselves.
            s.Articles = this.Articles;
            s.hashes = this.hashes;
        } catch (Exception ex) {
            ex.printStackTrace();
            s = null;
        }
        return s;
    }
}
