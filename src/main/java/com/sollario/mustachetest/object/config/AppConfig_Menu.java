/*
 * Describes the menu with plain fields: style and type strings, int values for opening, colour and
 * width, plus nested tab and header config. The object fields start null.
 */
package com.sollario.mustachetest.object.config;

import com.sollario.mustachetest.object.config.menu.AppConfig_MenuHeader;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuTabs;

public class AppConfig_Menu {
    public String mStyleMenu;
    public String mType;
    public int mOpenFrom;
    public int mBackgroundColour;
    public int mWidth;
    public AppConfig_MenuTabs mTabs;
    public AppConfig_MenuHeader mHeader;
}
