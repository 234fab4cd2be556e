/*
 * Holds the app-wide configuration as public fields: one settings object each for push, adverts,
 * template, reader, content, splash screen, styles, menu and payments, plus a list of text-view
 * entries, a login provider string and a platform id. It has no methods, so callers read and
 * assign the fields directly. Every reference field stays null until something assigns it.
 */
package com.sollario.infinitypro.object;

import com.sollario.infinity.components.objectified.infinity.PushSuiteConfig;
import com.sollario.infinitypro.object.config.AppConfig_Adverts;
import com.sollario.infinitypro.object.config.AppConfig_Content;
import com.sollario.infinitypro.object.config.AppConfig_Menu;
import com.sollario.infinitypro.object.config.AppConfig_Payments;
import com.sollario.infinitypro.object.config.AppConfig_Reader;
import com.sollario.infinitypro.object.config.AppConfig_Splashscreen;
import com.sollario.infinitypro.object.config.AppConfig_Styles;
import com.sollario.infinitypro.object.config.AppConfig_Template;
import com.sollario.infinitypro.object.config.AppConfig_TextView;

import java.util.ArrayList;

public class AppConfig {
    //Base
    /*INFINITY*/public PushSuiteConfig mPush;
	/*ADVERTS*/public AppConfig_Adverts mAdverts;
	/*TEMPLATE*/public AppConfig_Template mTemplate;
	/*READER*/public AppConfig_Reader mReaderConfigs;
	/*LOGIN*/public String mLoginProvider;
	/*CONTENT*/public AppConfig_Content mContent;
	/*SPLASH*/public AppConfig_Splashscreen mSplashscreen;
	/*STYLES*/public AppConfig_Styles mStyles;
    /*MENU*/public AppConfig_Menu mMenu;
    /*PAYMENTS*/public AppConfig_Payments mPaymentConfig;
    /*STR IDS*/public ArrayList<AppConfig_TextView> mAppConfigTextViews;
	/*APP PLAT*/public int mAppPlatId;
	//Additionals
    public String getmBackgroundImgLand;
    /**
     * Like the field above it, this is a plain string with no loading or checking behind it.
     */
    public String mBackgroundImgPort;
    /**
     * These three flags start as false until assigned.
     */
    public boolean mFeed;
    public boolean mIsHalo;
    public boolean mPublication;
}
