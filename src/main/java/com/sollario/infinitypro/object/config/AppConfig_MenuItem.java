/*
 * Describes one configured menu entry: type, url, action, position, text, three int colours and a
 * meta string. It is Parcelable. The Parcel constructor reads five strings, then three ints, then
 * a final string, in exactly the order writeToParcel writes them. Adding or reordering a field
 * therefore means changing both methods together, or every later value is misread.
 */
package com.sollario.infinitypro.object.config;

import android.os.Parcel;
import android.os.Parcelable;

public class AppConfig_MenuItem implements Parcelable {
    public String type;
    public String url;
    public String action;
    public String position;
    public String text;
    public int textcolor;
    public int bgcolor;
    public int iconcolor;
    public String meta;

    protected AppConfig_MenuItem(Parcel in) {
        type = in.readString();
        url = in.readString();
        action = in.readString();
        position = in.readString();
        text = in.readString();
        // The three colour ints are read as raw values with no conversion.
        textcolor = in.readInt();
        bgcolor = in.readInt();
        iconcolor = in.readInt();
        meta = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(url);
        dest.writeString(action);
        dest.writeString(position);
        dest.writeString(text);
        dest.writeInt(textcolor);
        dest.writeInt(bgcolor);
        dest.writeInt(iconcolor);
        dest.writeString(meta);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<AppConfig_MenuItem> CREATOR = new Parcelable.Creator<AppConfig_MenuItem>() {
        @Override
        public AppConfig_MenuItem createFromParcel(Parcel in) {
            return new AppConfig_MenuItem(in);
        }

        @Override
        public AppConfig_MenuItem[] newArray(int size) {
            return new AppConfig_MenuItem[size];
        }
    };

    /**
     * Leaves the strings null and all three colours at 0 until assigned.
     */
    public AppConfig_MenuItem() {
    }
}
