/*
 * Groups the menu's tabs with their shared selected and normal background colours and font; mTabs
 * starts null.
 */
package com.sollario.mustachetest.object.config.menu;

import com.sollario.mustachetest.object.config.AppConfig_Font;

import java.util.ArrayList;

public class AppConfig_MenuTabs {
    public int mSelectedBackgroundColour;
    public int mBackgroundColour;
    public AppConfig_Font mFont;
    public ArrayList<AppConfig_MenuTabContent> mTabs;
}
