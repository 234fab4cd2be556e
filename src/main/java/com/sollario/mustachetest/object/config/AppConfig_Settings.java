/*
 * Collects app-wide settings as public fields: menu items, URLs, date formats, fonts, a time zone
 * int and several flags.
 */
package com.sollario.mustachetest.object.config;

import com.sollario.infinitypro.object.config.AppConfig_MenuItem;

import java.util.ArrayList;

public class AppConfig_Settings {
    public ArrayList<AppConfig_MenuItem> mMenuItems;
    public String mCXsite;
    public String mArticleProgressStyle;
    /**
     * Only mHasHomePage and mShowEditionDownloadPrompt default to true; every other flag starts
     * false.
     */
    public boolean mHasHomePage = true;
    public boolean mHasScroller;
    public boolean mShowEditionDownloadPrompt = true;
    public boolean mIsEditionOnlyApp;
    public String mTermsUrl;
    public String mPrivacyUrl;
    public boolean mTermsPopup;
    public boolean mSwipeIntoArticles = false;
    public String mFont2;
    public String mFont1;
    public String mShortDateFormat;
    /**
     * A plain int with no unit fixed here; it defaults to 0.
     */
    public int mTimeZone;
    public boolean mIsBroadsheet = false;
    public String mForgottenPasswordUrl;
    public String mDateFormat;
    public String mLongDateFormat;
    public String mTimestampDateFormat;
    public String mMissingImageIconAsset;
}
