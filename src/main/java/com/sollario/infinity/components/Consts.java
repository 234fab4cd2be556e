/*
 * Holds the app's string and int constants, grouped into nested classes: file and preference key
 * names, request codes, bundle keys, layout type names, attribute keys, text placeholders, state
 * names, scale modes, event trigger and action names, and purchase, advert and position keys.
 * Nothing here has behaviour or mutable state, and every field is static final. The string and int
 * fields are compile-time constants that javac copies into each class that reads them, so a
 * changed value reaches a caller only after that caller is recompiled. Callers use qualified names
 * such as Consts.Events.Triggers.TRIGGER_ON_SWIPE.
 */
package com.sollario.infinity.components;

/**
 * The nested groups are inner rather than static classes, yet Consts.Keys.KEYS_TEXT needs no
 * instance because each field is a constant variable. On Java releases before 16, adding a static
 * field that is not a compile-time constant to one of these groups would not compile.
 */
public class Consts {

	//region Constants
	public final static boolean isDebug = false;
	/**
	 * The three FILE_ values are distinct strings, so each selects its own store wherever it is
	 * used as a name. If data has already been written under one of them, changing the value
	 * leaves that data under the old name.
	 */
	public static final String FILE_SETTINGS = "appSettings";
	public static final String FILE_SHOWN_VIEWS = "shownViews";
	public static final String FILE_PUSHSUITE_PREFS = "pushSuitePrefs";

	//Edition Related
	public static final String PREFS_CACHE_OPTIONS = "CacheOptions";
	/**
	 * These keys mix capitalisation, for example 'CacheTimeStamp' next to 'fullScreen'. String
	 * lookups are case-sensitive, so callers should use the constants rather than retyped text.
	 */
	public static final String PREFS_DOWNLOAD_STATE = "DownloadState";
	public static final String EDITION_GUID = "EditionGuid";
	public static final String CACHE_TIMESTAMP = "CacheTimeStamp";
	public static final String CACHE_INTERVAL = "CacheInterval";
	public static final String PRESENTATION_FULLSCREEN = "fullScreen";
	/**
	 * This is the same string as Bundles.BUNDLE_ISLIGHTBOX, so if both are put into one map or
	 * bundle they address the same entry.
	 */
	public static final String PRESENTATION_LIGHTBOX = "lightBox";
	/**
	 * This is the same string as ReaderBundleKeys.READER_BUNDLE_LOGGED_IN, but it differs in case
	 * from States.STATE_LOGGEDIN ('loggedin'), which is therefore a separate key.
	 */
	public static final String LOGGED_IN = "loggedIn";
	public static final String LOGIN_USERNAME = "loginUsername";
	public static final String LOGIN_PASSWORD = "loginPassword";
	public static final String LOGIN_THIRDCREDENTIAL = "loginThirdCredential";
	public static final String DATA_CAPTURE_SHOWN = "showDataCapture";

	/**
	 * Two distinct values share the PDF_PREVIEW prefix. Code that has to accept either key has to
	 * try each string, since neither matches the other.
	 */
	public static final String PDF_PREVIEW = "preview";
	public static final String PDF_PREVIEW_ALT = "image";
    public static final String BACKGROUND_IMAGE = "InfinityBackgroundImage";


    /**
     * PREFS_NAME is a separate value from the outer FILE_ constants. The BG_ values must stay
     * exactly as they are for keys written earlier to be found again.
     */
    public class LoginKeys{
        public static final String PREFS_NAME = "login_prefs_file";
        public static final String BG_ENABLED = "BostonGlobeAPI";
        public static final String BG_GUID = "BostonGlobeGUID";
        public static final String BG_USERID = "BostonGlobeUserID";
    }

    /**
     * Every value in this group is distinct: 100 to 105 and 775 to 786, with no repeats, so a
     * single int switch can tell them apart. REQUEST_ZONES_ACTIVITY, declared last, takes 103,
     * between ACCOUNTS (102) and MULTIPLE (104). A new code must therefore be checked against the
     * whole list, not just its neighbours.
     */
    public class Requests {
        public static final int REQUEST_PERMISSIONS_BASICS = 100;
        public static final int REQUEST_PERMISSIONS_LOCATION = 101;
        public static final int REQUEST_PERMISSIONS_ACCOUNTS = 102;
        public static final int REQUEST_PERMISSIONS_MULTIPLE = 104;
        public static final int REQUEST_PERMISSIONS_CONTACTS = 105;
        public static final int REQUEST_STARTING_ACTIVITY = 776;
        public static final int REQUEST_DATACAPTURE = 783;
        public static final int REQUEST_STARTING_APPLOGIN = 784;
        public static final int REQUEST_INTERNAL_URI = 785;
        public static final int REQUEST_LOCATION_SERVICE = 786;

        /**
         * This block uses 775 and 777 to 782, which interleave with 776 and 783 to 786 above.
         * Together they fill 775 to 786 with no gap, so the next free value above that run is 787.
         * In the low run, 100 to 105 are all taken, so the next free value there is 106.
         */
        public final static int REQUEST_FINISH_ACTIVITY_NOW = 775;
        public final static int REQUEST_RETURNING_PACKET = 777;
        public final static int REQUEST_SEARCH_ACTIVITY = 778;
        public final static int REQUEST_PAGES_ACTIVITY = 779;
        public final static int REQUEST_PAGES_RESULT = 780;
        public final static int REQUEST_SEARCH_RESULT = 781;
        public final static int REQUEST_SPLASHSCREEN = 782;
        public static final int REQUEST_ZONES_ACTIVITY = 103;
    }

    /**
     * BUNDLE_VIEWID ('viewId') differs only in case from Keys.KEYS_VIEWID ('viewid'), so the two
     * never match each other in a case-sensitive lookup.
     */
    public class Bundles {
        public static final String BUNDLE_TEMPLATE_NAME = "templateName";
        public static final String BUNDLE_VIEWID = "viewId";
        public static final String BUNDLE_ITEMDATA = "itemDataBundle";
        public static final String BUNDLE_PUSH = "pushNotification";
        public static final String BUNDLE_ISLIGHTBOX = "lightBox";
        public static final String BUNDLE_EVENTS = "eventsBundle";
        public static final String BUNDLE_DOWNLOAD_VIEWID = "viewIdDownload";
        /**
         * These are the same strings as Keys.KEYS_WIDTH and KEYS_HEIGHT. Constants from different
         * groups that hold one value are interchangeable in any lookup.
         */
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String BUNDLE_READER = "readerBundle";
    }

	//endregion

	//region UI Controller Types
	public class Types {
		/**
		 * Type names have to be matched as whole strings because several are prefixes of others.
		 * PSLScrollView is a prefix of both PSLScrollViewHorizontal and PSLScrollViewCell, and
		 * PSLFlowBox is a prefix of PSLFlowBoxSE, so a startsWith test would send
		 * PSLScrollViewCell to the PSLScrollView case.
		 */
		public static final String TYPE_VIEWCONTROLLER = "PSLViewController";
		public static final String TYPE_TEXTVIEW = "PSLTextView";
		public static final String TYPE_BUTTON = "PSLButton";
		public static final String TYPE_IMAGEVIEW = "PSLImageView";
		public static final String TYPE_SHRINKBOX = "PSLShrinkBox";
		public static final String TYPE_FLOWBOX = "PSLFlowBox";
		public static final String TYPE_FLOWBOX_SE = "PSLFlowBoxSE";
		public static final String TYPE_SCROLLVIEW = "PSLScrollView";
		public static final String TYPE_SCROLLVIEW_HORIZONTAL = "PSLScrollViewHorizontal";
		public static final String TYPE_PUZZLEVIEW = "PSLPuzzleView";
		public static final String TYPE_WEB_VIEW = "PSLWebView" ;
		public static final String TYPE_VIDEO = "PSLVideoPlayerView";
		public static final String TYPE_PROGRESSBAR = "PSLProgressView";
		public static final String TYPE_DROP_LIST = "PSLDropDown";
		public static final String TYPE_CIRCLE = "PSLCircle";
		public static final String TYPE_SHAPE = "PSLShape";
		public static final String TYPE_TABBAR = "PSLTabBarController";
		public static final String TYPE_MINIFLIP = "PSLMiniFlip";
		public static final String TYPE_KEYLINE_HORIZONTAL = "PSLHorizontalKeyline";
		public static final String TYPE_KEYLINE_VERTICAL = "PSLVerticalKeyline";
		public static final String TYPE_PUSHINBOX_ICON = "PSLPushInboxIcon";
		/**
		 * Both reader types end in 'ViewController', like TYPE_VIEWCONTROLLER, so an endsWith test
		 * cannot separate these three either.
		 */
		public static final String TYPE_READER = "PSLReaderViewController";
		public static final String TYPE_READER_SUB_VIEW = "PSLReaderSubViewViewController";
		public static final String TYPE_TEXTFIELD = "PSLTextField";
		public static final String TYPE_COLLECTIONVIEW = "PSLCollectionView";
		public static final String TYPE_COLLECTIONVIEW_CELL = "PSLCollectionCell";
		public static final String TYPE_SCROLLVIEW_CELL = "PSLScrollViewCell";
		public static final String TYPE_TABLEVIEW = "PSLTableView";
		public static final String TYPE_ADVERT = "PSLAdvertView";
		public static final String TYPE_CONTAINER = "PSLContainer";
		public static final String TYPE_DATA_CAPTURE_VIEW = "PSLDataCaptureViewController";
	}
	//endregion

	//region General Keys
	public class Keys {
		/**
		 * The colour keys are four separate strings. KEYS_INNERCOLOUR further down has the value
		 * 'innerColor', and it is the value, not the constant's spelling, that has to match the
		 * data.
		 */
		public static final String KEYS_FOREGCOLOR = "foregroundColor";
		public static final String KEYS_BACKGCOLOR = "backgroundColor";
		public static final String KEYS_FONTNAME = "font";
		public static final String KEYS_TEXTSIZE = "textSize";
		public static final String KEYS_TEXTCOLOR = "textColor";
		public static final String KEYS_JUSTIFICATION = "justification";
		public static final String KEYS_HTML_BASEURL = "htmlBaseUrl";
		public static final String KEYS_HTML_TEXT = "htmlText";
		public static final String KEYS_TEXT = "text";
		/**
		 * Two keys share the VIEWID prefix: 'viewid' here and 'url' on the next line. Each is a
		 * separate entry in any map, and neither is derived from the other.
		 */
		public static final String KEYS_VIEWID = "viewid";
		public static final String KEYS_VIEWID_ALT = "url";
		public static final String KEYS_IGNORE_TRUNCATION = "truncate";
		public static final String KEYS_XPOS = "x";
		public static final String KEYS_YPOS = "y";
		public static final String KEYS_WIDTH = "width";
		public static final String KEYS_HEIGHT = "height";
		/**
		 * KEYS_OPACITY, KEYS_ALPHA, KEYS_FOREGOPACITY and KEYS_OBJECTOPACITY are four distinct
		 * strings, so a value stored under one is not found under another.
		 */
		public static final String KEYS_OPACITY = "opacity";
		public static final String KEYS_SCALEMODE = "scaleMode";
		public static final String KEYS_ALPHA = "alpha";
		public static final String KEYS_KEEPARATIO = "keepAspectRatio";
		public static final String KEYS_INNERCOLOUR = "innerColor";
		public static final String KEYS_PAGENUM = "page";
		public static final String KEYS_PAGEGROUP_NUM = "pageGroup";
		/**
		 * This is the same string as PSLiveConsts.Constraint.CONSTRAINT_TARGET.
		 */
		public static final String KEYS_TARGET = "target";
		public static final String KEYS_OMNITURE = "omnitureParams";
		public static final String KEYS_FOREGOPACITY = "foregroundOpacity";
		public static final String KEYS_APPLICATION_LASTUPDATE = "applicationLastUpdated";
        public static final String KEYS_FONTURL = "fontURL";
		public static final String KEYS_OBJECTOPACITY ="objectOpacity";
		public static final String KEYS_AUTOSCROLL = "autoscroll";
		public static final String KEYS_LINESPACING = "minimumLineSpacing";
		public static final String KEYS_INTERITEMSPACING = "minimumInteritemSpacing";
		public static final String KEYS_CORNRADIUS = "cornerRadius";
		public static final String KEYS_SCROLLHORI = "scrollHorizontally";
        public static final String KEYS_DOWNLOAD_IDENTIFIER = "downloadIdentifier";
        /**
         * This value is all lower case, while ReaderBundleKeys.READER_BUNDLE_PUBGUID is
         * 'PUBLICATIONGUID', so case-sensitive lookups treat them as different keys.
         */
        public static final String KEYS_DOWNLOAD_PUBLICATIONGUID = "publicationguid";
		public static final String KEYS_PLACEHOLDER_TEXT = "placeHolder";
		public static final String KEYS_TEXT_FIELDTYPE = "textFieldType";
		public static final String KEYS_DATACAPTURE_TYPE = "dataCaptureType";
		public static final String KEYS_DATACAPTURE_FIELD = "dataCaptureField";
		public static final String KEYS_DATACAPTURE_TEXT = "dataCaptureText";
		public static final String KEYS_SHOW_ONCE = "showOnce";
		public static final String KEYS_DATACAPTURE_OPTIONAL = "dataCaptureOptional";
        public static final String KEYS_ISPUSHINBOXICON = "isPushInboxIcon";

		public class SlideKeys {
			public static final String SLIDE_DIRECTION = "direction";
			public static final String SLIDE_DURATION = "duration";
			public static final String SLIDE_DISTANCE = "distance";
		}

		/**
		 * 'pageNumber' is one of several page keys with different strings. Keys.KEYS_PAGENUM is
		 * 'page' and READER_BUNDLE_PAGENUM is 'PAGENUMBER', so each context must use its own
		 * constant.
		 */
		public class ValueChangeKeys {
			public static final String VALUE_PAGE_NUMBER = "pageNumber";
		}

        /**
         * This group mixes upper-case values such as EDITIONNAME and PAGENUMBER with camel-case
         * ones such as editionDate and pageCount. Keys match only as exact strings, so the two
         * styles are not interchangeable.
         */
        public class ReaderBundleKeys{
            public static final String READER_BUNDLE_ENAME = "EDITIONNAME";
            public static final String READER_BUNDLE_PUBNAME = "PUBLICATIONNAME";
            public static final String READER_BUNDLE_EGUID = "EDITIONGUID";
            public static final String READER_BUNDLE_PUBGUID = "PUBLICATIONGUID";
            public static final String READER_BUNDLE_EDATE = "editionDate";
            public static final String READER_BUNDLE_PAGENUM = "PAGENUMBER";
            public static final String READER_BUNDLE_PAGECOUNT = "pageCount";
            /**
             * This value equals the outer LOGGED_IN, so both constants reach the same entry when
             * used on one bundle.
             */
            public static final String READER_BUNDLE_LOGGED_IN = "loggedIn";
            public static final String READER_BUNDLE_PAGE_LIMIT = "pageLimit";
        }

		/**
		 * These three are declared after the nested classes but belong to Keys itself, so they are
		 * reached as Keys.KEYS_TIMER_INTERVAL and so on, not through ReaderBundleKeys.
		 */
		public static final String KEYS_PUSH_INBOX_ALWAYS_SHOW = "alwaysShow";
		public static final String KEYS_TIMER_REPEATING = "timerRepeats";
		public static final String KEYS_TIMER_INTERVAL = "interval";
	}
	//endregion

	//region Placeholders
	public class Placeholders {
		/**
		 * Each token is wrapped in % on both sides, and no token occurs inside another. For
		 * example, '%PAGE%' is not found in '%VPAGE%' because V sits between the % and the P, and
		 * the same holds for '%PCOUNT%' within '%VPCOUNT%' and '%HPCOUNT%'. Replacing one token
		 * therefore never alters the text of another.
		 */
		public static final String PLACEHOLDER_PAGE = "%PAGE%";
		public static final String PLACEHOLDER_PAGECOUNT = "%PCOUNT%";
		public static final String PLACEHOLDER_VERTICAL_PAGECOUNT = "%VPCOUNT%";
		public static final String PLACEHOLDER_VERTICAL_PAGE = "%VPAGE%";
		public static final String PLACEHOLDER_HORIZONTAL_PAGECOUNT = "%HPCOUNT%";
		public static final String PLACEHOLDER_HORIZONTAL_PAGE = "%HPAGE%";
		/**
		 * Unlike the upper-case tokens above, this one is mixed case, so a case-sensitive search
		 * finds it only when it is written exactly so.
		 */
		public static final String PLACEHOLDER_CREDENTIAL1 = "%EmailAddress%";
		public static final String PLACEHOLDER_DOWNLOADS = "%DOWNLOADS%";
	}
	//endregion

	// region States
	public class States {
		/**
		 * All state names are lower case. 'purchase' here is the same string as
		 * SubscriptionActions.ACTION_PURCHASE.
		 */
		public static final String STATE_DEFAULT = "default";
		public static final String STATE_FREE = "free";
		public static final String STATE_PURCHASE = "purchase";
		public static final String STATE_PURCHASED = "purchased";
		public static final String STATE_DOWNLOADED = "downloaded";
		public static final String STATE_DOWNLOADING = "downloading";
		public static final String STATE_PURCHASING = "purchasing";
        public static final String STATE_SELECTED = "selected";
        public static final String STATE_LOGGEDIN = "loggedin";
    }

	/**
	 * This is an enum rather than strings, so values compare with == and work in a switch.
	 * ordinal() follows declaration order (PORTRAIT 0, LANDSCAPE 1, BOTH 2) and shifts if
	 * constants are reordered or inserted.
	 */
	public enum ORIENTATION_VISIBILITY {
		PORTRAIT, LANDSCAPE, BOTH
	}
	//endregion

	//region Images
	public class Images {
		/**
		 * Scale-mode values contain a space, and 'aspect fit' and 'aspect fill' share the leading
		 * 'aspect fi', so only a whole-string comparison separates them.
		 */
		public static final String IMAGE_SCALETYPE_ASPECTFIT = "aspect fit";
		public static final String IMAGE_SCALETYPE_ASPECTFILL = "aspect fill";
		public static final String IMAGE_SCALETYPE_SCALEFIT = "scale fit";
	}
	//endregion

	//region Events
	public class Events {
		/**
		 * Trigger names mix styles. Most are camel case starting with 'on', but 'On Purchase
		 * Success' has spaces and capitals, and 'PageLoaded' and 'DownloadComplete' start upper
		 * case. An exact-string comparison has to reproduce each one as written.
		 */
		public class Triggers {
			public static final String TRIGGER_ON_DOUBLE_TAP = "onDoubleTap";
			public static final String TRIGGER_ON_LONG_PRESS = "onLongPress";
			/**
			 * 'onSwipe' is a prefix of each of the four directional values, so only a whole-string
			 * test keeps TRIGGER_ON_SWIPE apart from them.
			 */
			public static final String TRIGGER_ON_SWIPE = "onSwipe";
			public static final String TRIGGER_ON_SWIPE_DOWN = "onSwipeDown";
			public static final String TRIGGER_ON_SWIPE_UP = "onSwipeUp";
			public static final String TRIGGER_ON_SWIPE_LEFT = "onSwipeLeft";
			public static final String TRIGGER_ON_SWIPE_RIGHT = "onSwipeRight";
			public static final String TRIGGER_ON_COMPLETE = "onComplete";
			public static final String TRIGGER_ON_TIMER_FIRED = "onTimerFired";
			public static final String TRIGGER_ON_VALUE_CHANGE = "onValueChange";
			public static final String TRIGGER_LOGIN_SUCCESSFUL = "onLoginSucessful";
			public static final String TRIGGER_LOGIN_UNSUCCESSFUL = "onLoginUnSucessful";
			public static final String TRIGGER_ON_PURCHASE_SUCCESS = "On Purchase Success";
			public static final String TRIGGER_VIEW_WILL_APPEAR = "viewWillAppear";
			public static final String TRIGGER_VIEW_DID_LOAD = "viewDidLoad";
			public static final String TRIGGER_DID_ENTER_FOREGROUND = "didEnterForeground";
			public static final String TRIGGER_DID_ENTER_BACKGROUND = "didEnterBackground";

			/**
			 * 'search' is also the value of ReaderActions.ACTION_SEARCH and
			 * CustomMenuActions.ACTION_SEARCH, so if triggers and actions are looked up in one map
			 * or switch, these three land on the same entry.
			 */
			public static final String TRIGGER_SEARCH = "search";
			public static final String TRIGGER_PUSH_OPENED = "pushOpened";
			public static final String TRIGGER_PAGELOADED = "PageLoaded";

			public static final String TRIGGER_ON_TOUCH = "onTouch";
			public static final String TRIGGER_ON_ROTATE = "onRotate";
			public static final String TRIGGER_DOWNLOAD_COMPLETE = "DownloadComplete";
			public static final String TRIGGER_PROGRESS_UPDATE = "progressUpdate";
		}

		/**
		 * ACTION_TRACK_EVENT sits on EventAction itself, and the nested groups split the rest by
		 * area. A group gives its values no separate namespace, so two groups can hold the same
		 * string.
		 */
		public class EventAction {
			public static final String ACTION_TRACK_EVENT = "trackEvent";

			/**
			 * Several values here contain spaces. 'dps mode on' is not a prefix of 'dps mode off'
			 * (they differ at the letter after 'o'), so the three DPS values stay distinct even
			 * under startsWith.
			 */
			public class ReaderActions {
				public static final String ACTION_LEFT = "left";
				public static final String ACTION_RIGHT = "right";
				public static final String ACTION_UP = "up";
				public static final String ACTION_DOWN = "down";
				public static final String ACTION_TWEET = "tweet";
				public static final String ACTION_JUMP_TO_PAGE = "jump to page";
				public static final String ACTION_OPEN_READER_MENU = "openReaderMenu";
				public static final String ACTION_SHOW_TUTORIAL = "showTutorial";
				public static final String ACTION_SEARCH = "search";
				public static final String ACTION_DPS_MODE_ON = "dps mode on";
				public static final String ACTION_DPS_MODE_OFF = "dps mode off";
				public static final String ACTION_TOGGLE_DPS_MODE = "toggle dps mode";
				public static final String ACTION_LOAD_DIGITAL_EDITION = "loadDigitalEdition";
			}

			public class AppActions {
				public static final String ACTION_OPEN_CACHE_SETTINGS = "openCacheSettings";
				public static final String ACTION_CLEAR_CACHE = "clearCache";
				public static final String ACTION_LAUNCH_APP = "launchApp";
				/**
				 * The value is 'changeZone' and does not echo the constant's name, so data must
				 * use the value.
				 */
				public static final String ACTION_RESET_ZONE = "changeZone";
				public static final String ACTION_SEND_FEEDBACK = "sendFeedback";
			}

			/**
			 * These values follow no single pattern: 'OpenCC' starts upper case and
			 * 'loadSubscriptionView' does not echo its constant name. Callers should reference the
			 * constants instead of deriving strings from names.
			 */
			public class SubscriptionActions {
				public static final String ACTION_LOGIN = "login";
				public static final String ACTION_LOGOUT = "logout";
				public static final String ACTION_PURCHASE = "purchase";
				public static final String ACTION_RESTORE_PURCHASES = "restorePurchases";
				public static final String ACTION_OPEN_SUBSCRIPTIONS = "loadSubscriptionView";
				public static final String ACTION_LAUNCH_OAUTH_LOGIN = "OpenCC";
				public static final String ACTION_VERIFY_LOGIN = "verifyLogin";
			}

			public class DownloadActions {
				public static final String ACTION_SET_PROGRESS = "setProgress";
				public static final String ACTION_REMOVE_DOWNLOAD = "removeDownload";
				public static final String ACTION_DOWNLOAD = "download";
			}

			public class ViewActions {
				public static final String ACTION_OPEN_URL = "openURL";
				public static final String ACTION_LOAD_URL = "loadURL";
				public static final String ACTION_UNLOAD_URL = "unloadURL";
				public static final String ACTION_REMOVE_VIEW = "removeView";
				public static final String ACTION_LOAD_VIEW = "loadView";
				/**
				 * 'reload' and 'refresh' are two separate actions with distinct strings.
				 */
				public static final String ACTION_RELOAD = "reload";
				public static final String ACTION_REFRESH = "refresh";
				public static final String ACTION_MOVE_VIEW = "moveView";
				public static final String ACTION_SLIDE = "slide";
				public static final String ACTION_TOGGLE_STATE = "toggleState";
				public static final String ACTION_CHANGE_STATE = "changeState";
			}

			public class FormActions {
				public static final String ACTION_SUBMIT = "submit";
			}

			public class TextActions {
				/**
				 * This value has a space, while the colour action next to it is camel case.
				 */
				public static final String ACTION_SET_TEXT = "set text";
				public static final String ACTION_SET_COLOUR = "changeColor";
			}

			public class RichMediaPushActions {
				public static final String ACTION_PUSH_INBOX = "push inbox";
			}

			public class CustomMenuActions {
				public static final String ACTION_SHARE = "share";
				public static final String ACTION_SEARCH = "search";
				public static final String ACTION_PAGES = "showPages";
				public static final String ACTION_LATEST_EDITION = "latestEdition";
				public static final String ACTION_JUMP_TO_SECTION = "jumpToSection";
				public static final String ACTION_DOWNLOAD_EDITION = "downloadEdition";
			}
		}
	}
	//endregion

	//region Tracking Types
	public class Tracking {
		/**
		 * The value includes a space and capitals, and it must be matched exactly that way.
		 */
		public static final String GOOGLE_ANALYTICS = "Google Analytics";
	}
	//endregion

	//region Purchases
	public class Purchases {
		/**
		 * PRODUCT_ID ('productId_android') and PRODUCT_ID_ALT ('productID') differ in both suffix
		 * and case, so neither lookup finds the other's entry.
		 */
		public static final String PURCHASES_TYPE = "purchaseType";
		public static final String PRODUCT_ID = "productId_android";
		public static final String PRODUCT_ID_ALT = "productID";
		public static final String TYPE_ID = "typeID";

		public class PurchaseType {
			/**
			 * Type codes are digit strings, not ints. "2".equals(2) is false because the Integer
			 * is a different type, so numeric input has to be converted to a String before
			 * comparing.
			 */
			public static final String TYPE_SINGLE_EDITION = "2";
			public static final String TYPE_SUBSCRIPTION = "3";
		}
	}
	//endregion

	//region Adverts
	public class Adverts {
		/**
		 * ADVERT_DFP and ADVERT_IMAGE share no string with the key names in AdvertKeys below.
		 */
		public static final String ADVERT_DFP = "dfpAdvert";
		public static final String ADVERT_IMAGE = "imageAdvert";

		public class AdvertKeys {
			public static final String KEYS_AD_TYPE = "adType";
			public static final String KEYS_AD_HEIGHT = "adHeight";
			public static final String KEYS_AD_WIDTH = "adWidth";
			public static final String KEYS_AD_IMGURL = "adImageUrl";
			public static final String KEYS_AD_NETWORK = "adNetwork";
			public static final String KEYS_AD_UNIT = "adUnit";
		}
	}

	//endregion

	//region Infinity Live
	public class PSLiveConsts {
		/**
		 * These are consecutive ints from 0 in the order x, y, width, height, so they fit as
		 * indices into a four-slot array. For example, HEIGHT (3) is the last slot of an array of
		 * length 4.
		 */
		public static final int X = 0;
		public static final int Y = 1;
		public static final int WIDTH = 2;
		public static final int HEIGHT = 3;

		public class Position {
			/**
			 * Each key adds a 'Type' suffix to the plain key (for example, 'xType' against
			 * Keys.KEYS_XPOS 'x'), so a position and its kind live under different keys.
			 */
			public static final  String TYPE_X = "xType";
			public static final  String TYPE_Y = "yType";
			public static final  String TYPE_WIDTH = "widthType";
			public static final  String TYPE_HEIGHT = "heightType";
		}

		public class ValueTypes {
			/**
			 * These are six distinct lower-case names, and none is a prefix of another. 'internal'
			 * and 'intrinsic' share only 'in'.
			 */
			public static final  String TYPE_PERCENT = "percent";
			public static final  String TYPE_PIXEL = "pixel";
			public static final  String TYPE_CONSTRAINT = "constraint";
			public static final  String TYPE_INTERNAL = "internal";
			public static final  String TYPE_INTRINSIC = "intrinsic";
			public static final  String TYPE_FLOW = "flow";
		}

		public class Constraint{
			/**
			 * The two CONSTRAINT_TYPE_ values differ in case: 'multiLinear' holds 'Linear' with a
			 * capital L. A case-sensitive contains("linear") matches only the linear value, while
			 * a case-insensitive one matches both.
			 */
			public static final  String CONSTRAINT_TYPE = "constraintType";
			public static final  String CONSTRAINT_TYPE_MULTILINEAR = "multiLinear";
			public static final  String CONSTRAINT_TYPE_LINEAR = "linear";
			public static final String CONSTRAINT_TARGET ="target";
			public static final String CONSTRAINT_TARGET_PROPERTY = "targetProperty";
			/**
			 * The four property names are the same strings as Keys.KEYS_HEIGHT, KEYS_WIDTH,
			 * KEYS_XPOS and KEYS_YPOS, so a property name read here also works as a Keys lookup.
			 */
			public static final String CONSTRAINT_PROPERTY_HEIGHT ="height";
			public static final String CONSTRAINT_PROPERTY_WIDTH = "width";
			public static final String CONSTRAINT_PROPERTY_X = "x";
			public static final String CONSTRAINT_PROPERTY_Y = "y";
			public static final String CONSTRAINT_MULTIPLIER = "multiplier";
			public static final  String CONSTRAINT_CONSTANT = "constant";
			public static final String CONSTRAINT_MULTILINEAR_NUMCONSTRAINTS = "numConstraints";
		}

	}

	//endregion
}
