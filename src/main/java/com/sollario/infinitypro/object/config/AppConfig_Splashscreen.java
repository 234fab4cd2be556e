/*
 * Plain holder filled from the config; the two colours are colour ints and stay 0 unless set.
 */
package com.sollario.infinitypro.object.config;

/**
 * Splash screen of the template config: one image for phones, portrait and landscape images for
 * tablets, the background colour and the colour of the loading spinner.
 */
public class AppConfig_Splashscreen {
    public String mPhoneImage;
    public String mTabletPortraitImage;
    public String mTabletLandscapeImage;
    public int mBgColour;
    public int mSpinnerColour;
}
