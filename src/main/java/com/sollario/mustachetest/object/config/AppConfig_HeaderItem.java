/*
 * Read by HeaderView.createItem: mType picks the view kind, ignoring case; the paddings are in dp;
 * a non-empty mAction gets a click listener; and only "group" items use mChildItems.
 */
package com.sollario.mustachetest.object.config;

import java.util.ArrayList;

/**
 * One item of a header. mImage and mChangeState are asset file names under config/assets (null when
 * not set); mMeta is the display text, or the publication GUID for "epaper" items.
 */
public class AppConfig_HeaderItem {
    public String mType;
    public String mAction;
    public String mImage;
    public String mChangeState;
    public String mMeta;
    public AppConfig_Font mFont;
    public int mTint;
    public int mPaddingLeft;
    public int mPaddingRight;
    public int mPaddingTop;
    public int mPaddingBottom;
    public ArrayList<AppConfig_HeaderItem> mChildItems;
}
