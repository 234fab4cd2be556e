/*
 * Plain data for one launch button, read field by field by the code that builds the button;
 * bgColor stays 0 when never set.
 */
package com.sollario.mustachetest.object.config;

/**
 * One button of the custom launch screen; the action is handed to the navigation helper when the
 * button is pressed. Fields are null when absent from the config.
 */
public class AppConfig_CustomLaunchButton {
    public String text;
    public String action;
    public int bgColor;
    public String icon;
    public String type;
    public AppConfig_Font mFont;
}
