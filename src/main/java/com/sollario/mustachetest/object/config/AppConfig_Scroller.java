/*
 * Plain tab strip settings: the height, normal and selected colours, the font, and the keyline's
 * type, colour, height and padding.
 */
package com.sollario.mustachetest.object.config;

/**
 * Section tab strip above the sections pager; only created when the config enables it.
 */
public class AppConfig_Scroller {
    public boolean mHasScroller;
    public boolean mFeedPoweredSelectedForegroundColour;
    public int mScrollerHeight;
    public int mBackgroundColour;
    public int mForegroundColour;
    public int mSelectedBackgroundColour;
    public int mSelectedForegroundColour;
    public AppConfig_Font mFont;
    public int mKeylineColour;
    public int mKeylinePadding;
    public String mKeylineType;
    public int mKeylineHeight;
}
