/*
 * Plain settings for the launch screen: banner, prompt text, background colour and font, the list
 * of action buttons and one extra button, each an AppConfig_CustomLaunchButton.
 */
package com.sollario.mustachetest.object.config;

import java.util.ArrayList;

/**
 * Screen shown after the splash when the config has a CustomLaunchScreen section. mActions stays
 * null when the config lists no actions; mActionButton is the optional button below them.
 */
public class AppConfig_CustomLaunchScreen {
    public String mBannerImage;
    public String mSelectionText;
    public int mBackgroundColour;
    public AppConfig_Font mFont;
    public ArrayList<AppConfig_CustomLaunchButton> mActions;
    public AppConfig_CustomLaunchButton mActionButton;
}
