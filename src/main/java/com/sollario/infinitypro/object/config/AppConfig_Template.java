/*
 * Plain holder of three settings; both flags are false unless set.
 */
package com.sollario.infinitypro.object.config;

/**
 * Which template the main screen shows (mName: "Luna", "Sirius", "Vulcan" or "Archive_A" for the
 * edition templates; any other name, or none, shows the sections), whether the config was made
 * for a phone, and whether the section cards draw drop shadows.
 */
public class AppConfig_Template {
    public String mName;
    public boolean isPhone;
    public boolean mTableViewusesdropShadows;
}
