/*
 * Holds colours as plain int fields for backgrounds, foregrounds, labels, the nav scroller and
 * several buttons, with no behaviour of its own; a field that is never set stays 0, so an unset
 * colour cannot be told apart from a colour value of 0.
 */
package com.sollario.mustachetest.object.config;

public class AppConfig_ColourScheme {
    public int mBackgroundColour;
    public int mForegroundColour;
    public int mLabelForeColour;
    public int mBtnArchiveBackgroundColor;
    public int mBtnArchiveForeColor;
    public int mDownloadBackgroundColor;
    public int mDownloadForeColor;
    public int mNavScrollerbackgroundColor;
    public int mNavScrollerForeColour;
    public int mBtnCustomLauncherForeground;
    public int mBtnCustomLauncherBackground;
    public int mReadNowBackgroundColor;
    public int mReadNowForeColor;
}
