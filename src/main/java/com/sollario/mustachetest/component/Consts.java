/*
 * Holds app-wide constants: build flags, string keys and names, integer request codes, and nested
 * groups of string keys for navigation, reader page groups, advert placements and analytics
 * providers. None of it runs code. Every field except VERSION_COLOR is static final with a
 * constant initializer, so the compiler inlines those strings and ints wherever they are
 * referenced.
 */
package com.sollario.mustachetest.component;

import android.graphics.Color;

public class Consts 
{
	//start of warning area........
	public static final boolean isDebug = false;
	/**
	 * Because these flags are final and false, any if-block that tests them is a compile-time
	 * constant condition and can be dropped from the build.
	 */
	public static final boolean isTestPurchases = false;
	public static final boolean isDebugTranslations = false;
	//end of warning area........
	
	public static final String VERSION_APP = "app-version";
	public static final String VERSION_DEV = "dev-version";
	/**
	 * Not final, unlike every other field here, so its value can be changed at run time; it starts
	 * as Color.GRAY.
	 */
	public static int VERSION_COLOR = Color.GRAY;			//overall version color (non-release)
	
	public static final String USER_PREFS = "userPreferences";		//name of user prefs

	public static final String FEED_DIR = "feeds";
	public static final String BUNDLE_SECTION = "section";
	public static final String BUNDLE_ARTICLE = "article";
	public static final String BUNDLE_META = "metaObj";		//meta object
	public static final String DEFAULT = "Default";
	public static final String DEFAULT_ZONE = "Sections";
	public static final String ARGS_PAYMENTS_SINGLEEDITION = "singleedition";
	public static final String ARGS_ARTICLE_TEXT_STEP = "currentTextSize";		//text size as picked by user
	
	public static final String TEMPLATE_SATURN = "Saturn";
	/**
	 * The constant's name and its stored string differ: the value is "LaLib", not a word matching
	 * the name.
	 */
	public static final String TEMPLATE_PLUTO = "LaLib";
	
	/**
	 * The key's string value is the same as its constant name.
	 */
	public static final String PREFS_KEY_ALREADY_SHOWN_HELP = "PREFS_KEY_ALREADY_SHOWN_HELP";
	
	/**
	 * A prefix rather than a full name; it ends in an underscore, so any text appended to it stays
	 * visibly separate.
	 */
	public static final String FILE_ZONE_PREFIX = "zoneFile_";
	public static final String JSON_LAST_UPDATED = "Last_Updated";
	public static final String FLAG_TERMS_ACCEPTED = "acceptedTermsAndConditions";
	public static final String FLAG_SHOWN_DATA_CAPTURE_FORM = "shownDataCaptureForm";
	public static final String FLAG_NIGHTMODE = "isNightMode";	//global nightmode....
	
	//request codes....
	public static final int REQUEST_PERMISSION = 180;
	public static final int REQUEST_PERMISSION_PUSH = 190;
	/**
	 * The login request codes run consecutively from 1008 to 1011, and 1014 and 1015 are also
	 * login codes, so the value alone shows which login case a code belongs to.
	 */
	public static final int REQUEST_LOGIN_FOR_READER = 1008;
	public static final int REQUEST_LOGIN_FOR_APP = 1009;
	public static final int REQUEST_LOGIN_FOR_ARTICLES = 1010;
	public static final int REQUEST_LOGIN_FOR_LOGOUT = 1011;
	public static final int REQUEST_SUBSCRIPTIONS_PURCHASE = 1012;
	public static final int REQUEST_LOGIN_FOR_COMMENTS = 1014;
	public static final int REQUEST_LOGIN_FOR_FACEBOOK_COMMENTS = 1015;
	public static final int REQUEST_SUBSCRIPTIONS_WINDOW = 1016;
	public static final int REQUEST_DATA_CAPTURE_FORM = 1016;	
	public static final int REQUEST_CUSTOM_LAUNCHER = 1017;
	
	/**
	 * A non-static inner class may still declare static final fields with constant values, so
	 * these are read as Consts.Navigation.NAV_SETTINGS and so on, without creating an instance.
	 */
	public class Navigation
	{
		public static final String NAV_OPEN_SETTINGS = "openSettings";
		
		public static final String NAV_FEEDBACK = "feedback";
		public static final String NAV_SETTINGS = "settings";
		public static final String NAV_DOWNLOADS = "downloads";
		public static final String NAV_BOOKMARKS = "bookmarks";
		public static final String NAV_READER_SEARCH = "readersearch";
		public static final String NAV_READER_BOOKMARKS = "readerbookmarks";
	}
	
	public class ReaderRelated
	{
		public static final String PAGEGROUP_READERPAGES = "pagegroup_readerpages";
		public static final String PAGEGROUP_ISDOUBLE = "pagegroup_isdouble";
	}
	
	/**
	 * Follows the same pattern as Navigation: a plain holder grouping related string keys under
	 * one prefix.
	 */
	public class Adverts
	{
		public static final String HOME = "Home";
		public static final String READER = "Reader";
		public static final String READER_POPUPS = "ReaderPopups";
		public static final String BANNER = "Banner";
		public static final String INTERSTITIAL = "Interstitial";
	}
	
	public class Analytics
	{
		public static final String GA = "GoogleAnalytics";
		public static final String FB = "Facebook";
		public static final String COMSCORE = "Comscore";
		public static final String OMNITURE = "Omniture";
		public static final String NETMETRIX = "Netmetrix";
		public static final String ATI = "ATInternet";
		public static final String CXENSE = "CXense";
		public static final String TEALIUM = "Tealium";
		public static final String SPRING = "Spring";
	}
}
