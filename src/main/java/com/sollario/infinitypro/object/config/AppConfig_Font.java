/*
 * Holds font settings: name, URL, colour, and an assets flag that starts false.
 */
package com.sollario.infinitypro.object.config;

public class AppConfig_Font {
    public String mFontName;
    public String mFontUrl;
    public int mFontColor;
    public boolean mFontInAssets = false;
}
