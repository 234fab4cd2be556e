package com.sollario.mustachetest.object.config.menu;

/**
 * Border and section header are optional nested objects; ints default to 0.
 */
public class AppConfig_MenuItemSetting {
    public boolean mShowSectionHeader;
    public String mPlaceholder;
    public String mIcon;
    public int mIconPosition;
    public int mIconWidth;
    public int mIconHeight;
    public AppConfig_MenuItemSetting_Border mBorder;
    public AppConfig_MenuItemSetting_SectionHeader mSectionHeader;
}
