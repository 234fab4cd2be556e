/*
 * Colour ints for the reader menu, each 0 unless set.
 */
package com.sollario.infinitypro.object.config;

/**
 * Reader menu colours of the template config. mForeColourTablet1 is the text colour used on
 * tablets.
 */
public class AppConfig_Menu {
    public int mBgColor;
    public int mForeColor;
    public int mForeColourTablet1;
}
