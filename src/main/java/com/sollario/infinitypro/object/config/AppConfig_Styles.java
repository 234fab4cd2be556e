/*
 * Plain holder of the config's style part: six colour ints, a header image address and three fonts
 * for the style handler.
 */
package com.sollario.infinitypro.object.config;

/**
 * App colours and fonts. Colours are colour ints; 0 means not set. A font left null keeps the
 * style handler's default typeface and colour.
 */
public class AppConfig_Styles {
    public int mAppBgColor;
    public int mAppForeColor;
    public int mHeaderBg;
    public int mHeaderFore;
    public int mScrollerBgColor;
    public int mScrollerForeColor;
    public String mHeaderImageUrl;

    public AppConfig_Font mAppFont;
    public AppConfig_Font mHeadlineFont;
    public AppConfig_Font mBodyFont;
}
