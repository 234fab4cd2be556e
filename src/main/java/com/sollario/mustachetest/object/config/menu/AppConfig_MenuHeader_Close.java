/*
 * Describes the header's close control as a font, an int position and a text label.
 */
package com.sollario.mustachetest.object.config.menu;

import com.sollario.mustachetest.object.config.AppConfig_Font;

public class AppConfig_MenuHeader_Close {
    public AppConfig_Font mFont;
    public int mPosition;
    public String mText;
}
