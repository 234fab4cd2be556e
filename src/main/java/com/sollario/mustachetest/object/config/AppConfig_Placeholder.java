/*
 * Pairs portrait and landscape image URLs as plain string fields; either may be null.
 */
package com.sollario.mustachetest.object.config;

public class AppConfig_Placeholder {
    public String mPortraitImageURL;
    public String mLandscapeImageURL;
}
