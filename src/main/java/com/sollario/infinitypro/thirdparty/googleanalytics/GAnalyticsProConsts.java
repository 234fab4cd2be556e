/*
 * Constant names shared by the Google Analytics tracking: keys for tracked screens and actions,
 * and the '%...%' placeholder tokens that GAnalyticsPro replaces in configured categories,
 * actions, labels and custom dimensions.
 */
package com.sollario.infinitypro.thirdparty.googleanalytics;

@SuppressWarnings("SpellCheckingInspection")
public class GAnalyticsProConsts {
	public static final boolean		GANALYTICS_DEVMODE			= false;

	public static final String 			GANALYTICS_LABEL			= "label";
	public static final String			GANALYTICS_TAG				= "GAnalytics";

	
	/**
	 * Names of tracked screens and actions. track looks up the name it receives in the
	 * configuration's event list, so a name only produces a hit when the downloaded configuration
	 * has an enabled entry spelled exactly the same.
	 */
	public class ConfigKeys {
		public static final String SECTIONFRONT						= "SectionFront";
        public static final String SECTIONREORDER                   = "SectionReorder";
		public static final String ARTICLE							= "Article";
		public static final String	ARTICLE_COMMENTS				= "ArticleComments";
        public static final String	ARTICLE_SAVED				    = "ArticleSaved";
        public static final String ARTICLE_SEARCH				    = "ArticleSearch";
        public static final String ARTICLE_SHARED				    = "ArticleShared";
        public static final String LOGIN_PAGE				        = "LoginPage";
        public static final String WEATHER		                    = "Weather";
		public static final String ARCHIVE							= "Archive";
		public static final String SUPPLEMENTS						= "Supplements";
		public static final String LOGIN							= "Login";
		public static final String HOMEPAGE							= "HomePage";
		public static final String SAVEDSTORIES						= "Saved";
		public static final String SAVEDEDITIONS					= "Downloads";
		public static final String EDITIONPAGE						= "EditionPage";
		public static final String PUZZLEOPENED						= "Puzzle";
		public static final String PUZZLESOPENED					= "Puzzles";
		public static final String INTERSTITIAL						= "Interstitial";
        public static final String REFRESH						    = "Refresh";
		public static final String PURCHASE_COMPLETE	            = "Purchase";
		public static final String DOWNLOADEDITION					= "DownloadEdition";
		public static final String DOWNLOADPAGE						= "DownloadPage";
		public static final String TUTORIAL							= "Tutorial";
		public static final String PRINT							= "Print";
		public static final String SECTIONTOGGLED					= "SectionToggled";
	    public static final String URLTAPPED                        = "URLTapped";
        public static final String BOOKMARK                         = "Bookmark";
        public static final String BOOKMARKS                        = "Bookmarks";
        public static final String READER_SECTIONS                  = "ReaderSections";
        public static final String SETTINGS                         = "Settings";
        public static final String SEARCH_ARTICLE                   = "FeedSearch";
        public static final String SEARCH_EDITION                   = "EditionSearch";
        public static final String SEARCH_EDITION_OPEN              = "ReaderSearch";
        public static final String DATA_CAPTURE_FORM                = "DataCaptureForm";

    }
	
	/**
	 * Placeholder tokens that are replaced by plain string substitution with parameter values.
	 * Each is wrapped in '%' on both sides, which lets applyParams drop a custom dimension when a
	 * token is left unfilled.
	 */
	public class Labels {
		/**
		 * Apart from APP_VERSION, DEVICE_TYPE and DEVICE_ORIENTATION, these tokens are filled only
		 * from the parameter map the caller passes to trackEvent or trackState.
		 */
		public static final String 			LABELS_PAGESTRING			= "%PAGESTRING%";
		public static final String 			LABELS_PUBNAME				= "%PUBNAME%";
		public static final String 			LABELS_EDNAME				= "%EDNAME%";
		public static final String 			LABELS_SECTIONNAME			= "%SECTIONNAME%";
		public static final String 			LABELS_PAGENUM				= "%PAGENUM%";
		public static final String 			LABELS_PUZZLE				= "%PUZZLE%";
		public static final String 			LABELS_URL					= "%URL%";
		public static final String 			LABELS_LOGIN_STATUS			= "%LOGIN_STATUS%";
		public static final String 			LABELS_PURCHASE_SUCCESS		= "%SUCCESSFUL%";
		public static final String 			LABELS_PURCHASE_ID			= "%PRODUCTID%";
		public static final String 			LABELS_PURCHASE_PRICE		= "%PRODUCTPRICE%";
		public static final String			LABELS_EDITION_SECTION		= "%EDITION_SECTION%";
		public static final String 			LABELS_HEADLINE				= "%HEADLINE%";
        public static final String 			LABELS_SEARCHTERM		    = "%SEARCHTERM%";
		/**
		 * Filled once per downloaded configuration, in custom dimension templates only, by
		 * replaceCustomDimensions, from the application version.
		 */
		public static final String			LABELS_APP_VERSION			= "%APP_VERSION%";
		/**
		 * Filled in custom dimensions by replaceCustomDimensions with the phone or tablet string
		 * resource, depending on the application's isPhone flag.
		 */
		public static final String			LABELS_DEVICE_TYPE			= "%DEVICE_TYPE%";
		/**
		 * Added by track to every hit's parameters as portrait or landscape, so it can be used in
		 * any category, action, label or dimension.
		 */
		public static final String			LABELS_DEVICE_ORIENTATION	= "%DEVICE_ORIENTATION%";
		public static final String			LABELS_APP_SECTION			= "%APP_SECTION%";
	}
}
