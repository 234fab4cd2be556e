/*
 * Describes the menu header (its close control, font, background colour, height, position and
 * text) with no behaviour of its own.
 */
package com.sollario.mustachetest.object.config.menu;

import com.sollario.mustachetest.object.config.AppConfig_Font;

public class AppConfig_MenuHeader {
    public AppConfig_MenuHeader_Close mClose;
    public AppConfig_Font mFont;
    public int mBackgroundColour;
    public int mHeight;
    public int mPosition;
    public String mText;
}
