/*
 * Plain header settings read by HeaderView: loadHeader looks a header up by its lowercased type,
 * applies mHeight in dp only when it is above 0, and builds each side's items in list order.
 */
package com.sollario.mustachetest.object.config;

import java.util.ArrayList;

/**
 * One configurable header, keyed by its type ("default", "section", "article", "reader" ...).
 * Item lists are null for a side with no items; mKeyLineTint is a colour string or "section".
 */
public class AppConfig_Header {
    public String mType;
    public int mBackgroundColour;
    public int mOpacity;
    public int mHeight;
    public ArrayList<AppConfig_HeaderItem> mLeftItems;
    public ArrayList<AppConfig_HeaderItem> mMiddleItems;
    public ArrayList<AppConfig_HeaderItem> mRightItems;
    public String mKeyLineTint;
}
