/*
 * Holds the whole app configuration as one object graph of public fields, grouped into navigation,
 * theme, weather, launch screen, settings and service sections. It has no methods, so whatever
 * fills it sets the fields directly. Readers must allow for any field still being null, since none
 * is initialised here. Several sections are String-keyed maps, some nested two levels deep, that
 * point at the config types in this package and its neighbours.
 */
package com.sollario.mustachetest.object;

import com.sollario.infinity.components.objectified.infinity.PushSuiteConfig;
import com.sollario.infinitypro.object.config.AppConfig_Advert;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.mustachetest.object.config.AppConfig_CustomLaunchScreen;
import com.sollario.mustachetest.object.config.AppConfig_DataCaptureForm;
import com.sollario.mustachetest.object.config.AppConfig_FlatPlan;
import com.sollario.mustachetest.object.config.AppConfig_Fonts;
import com.sollario.mustachetest.object.config.AppConfig_Header;
import com.sollario.mustachetest.object.config.AppConfig_Menu;
import com.sollario.mustachetest.object.config.AppConfig_Mixed_Reader;
import com.sollario.mustachetest.object.config.AppConfig_Placeholders;
import com.sollario.mustachetest.object.config.AppConfig_Scroller;
import com.sollario.mustachetest.object.config.AppConfig_SectionZone;
import com.sollario.mustachetest.object.config.AppConfig_Settings;
import com.sollario.mustachetest.object.config.AppConfig_Templates;
import com.sollario.mustachetest.object.config.AppConfig_Weather;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_Subscriptions;

import java.util.ArrayList;
import java.util.HashMap;

public class AppConfig_Root {

    //Navigation
    public AppConfig_Menu mMenu;
    public AppConfig_Scroller mScroller;
    public ArrayList<AppConfig_SectionZone> mSectionZones;
    public AppConfig_Mixed_Reader mReader;

    //Theme
    public HashMap<String, AppConfig_ColourScheme> mColourScheme;
    public HashMap<String, AppConfig_Header> mHeaders;
    public AppConfig_Fonts mFonts;
    public AppConfig_Placeholders mPlaceholders;

    //Weather
    public AppConfig_Weather mWeather;

    //Launch Screen
    public AppConfig_CustomLaunchScreen mCustomLaunchScreen;

    //Tenent-Base Settings
    public AppConfig_Templates mTemplates;
    public AppConfig_Settings mSettings;

    //Services
    public PushSuiteConfig mPush;
    /**
     * Two String keys are looked up in turn to reach one advert; a missing key at either level
     * gives null, so the outer result must be checked before the inner lookup.
     */
    public HashMap<String, HashMap<String, AppConfig_Advert>> mAdvertising;
    /**
     * Uses the same two-level String lookup as mAdvertising, but the inner value is a list of flat
     * plans, which may be empty or null.
     */
    public HashMap<String, HashMap<String, ArrayList<AppConfig_FlatPlan>>> mFlatplans;
    public HashMap<String, String> mAnalytics;
    public AppConfig_Subscriptions mSubscriptions;
    public AppConfig_DataCaptureForm mDataCaptureForm;
}
