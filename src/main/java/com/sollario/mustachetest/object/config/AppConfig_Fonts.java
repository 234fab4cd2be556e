/*
 * Groups two lists of font settings, named native and article; neither list is created here, so
 * either may be null.
 */
package com.sollario.mustachetest.object.config;

import java.util.ArrayList;

public class AppConfig_Fonts {
    public ArrayList<AppConfig_FontSetting> mNativeFonts;
    public ArrayList<AppConfig_FontSetting> mArticleFonts;
}
