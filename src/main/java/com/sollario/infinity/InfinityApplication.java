/*
 * Acts as the process-wide application object. It reads build flags at start, tracks launch,
 * install and upgrade events, decides whether a publication edition may be opened, and starts the
 * reader or a purchase popup accordingly. Remote data flows through two chains: downloadEditions →
 * getHttpRetriever → parseEditions → completeSetup merges editions into publications, and
 * downloadTemplates → parseForViews → downloadMissingTemplates fills cachedTemplates with lightbox
 * views found inside templates. How fresh cached feeds are is kept in a timestamps preferences
 * file, written by saveTimeStampForUrl and read by hasFileExpired. Payments, the account id, push
 * registration and the inbox badge share fields such as mSubscriptionManager, accountId,
 * mPushSuiteConfig and inboxImageViews. The static application field is set in the constructor, so
 * getInstance and the static helpers work only after the platform has created this object.
 */
package com.sollario.infinity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.adobe.mobile.Config;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.example.android.trivialdrivesample.util.Base64;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.components.Foreground;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.downloads.InfinityHttpRetriever;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.PurchaseOptions;
import com.sollario.infinity.components.objectified.infinity.PushSuiteConfig;
import com.sollario.infinity.components.objectified.infinity.Subscription;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.TemplatePacket;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.concurrent.EditionsParserTask;
import com.sollario.infinity.concurrent.ImageListDownloader;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.location.models.RichContent;
import com.sollario.infinity.misc.PublicKey;
import com.sollario.infinity.push.InfinityPushSDK;
import com.sollario.infinity.push.InfinityPushSuiteSDK;
import com.sollario.infinity.utils.PushSaveLoad;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.InboxImageView;
import com.sollario.pushsdk.Interfaces;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdkv3.activities.sections.reader.V3_Reader_Activity;
import com.sollario.readersdkv3.core.PS_NotificationHelper;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.download.PS_DownloadManager;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.thirdparty.coremetrics.TaggingHttpClient;
import com.sollario.thirdparty.coremetrics.TaggingRequest;
import com.sollario.thirdparty.oauth.OAuth;
import com.sollario.thirdparty.omniture.PS_Omniture;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class InfinityApplication extends V3_Application
{
	/**
	 * Null until initializePayments runs, which destroys and replaces it on every call;
	 * isAccessAllowed and destroy consult it.
	 */
	public PS_SubscriptionManager mSubscriptionManager;
	public static final String UNIVERSAL_SUB = "00000000-0000-0000-0000-000000000000";
	public static final String DEFAULT_USER = "GOOGLE_PLAY_DEFAULT_USER";
	public static final String SHARED_PREFS_FILE = "currentUser";
	public static final String TIMESTAMPS_FILE = "timestampsFile";
	/**
	 * In-memory copy of the push keys. registerForPush reads this field directly, so in a new
	 * process getPushSuiteConfig or setPushSuiteConfig must run first or registration is skipped.
	 */
	protected static PushSuiteConfig mPushSuiteConfig;
	public static final String ZONES_FILE = "zonesFile";
	public static final String ZONE_GUID = "selectedZoneGuid";

	public int splashDelay = 3;
	protected String editionsUrl;
	public String globalPopupView;
	public String freePages;
	public ArrayList<Object> templateIds;

	/**
	 * Only one editions request is tracked at a time. Each downloadEditions call replaces this
	 * retriever and editionsUrl, and failedToParseEditions or completeSetup clears it after
	 * reporting the parse result.
	 */
	protected PS_HttpRetrieverV25 editionsDownloader;
	public String purchasesURL;
	public String defaultPublication;

	public String accountId;

	/**
	 * Filled by both template download paths through putAll, so a later download overwrites an
	 * entry under the same key; launchReader looks entries up by readerViewId.
	 */
	public HashMap<String, Template> cachedTemplates;

	/**
	 * Set in the constructor from the device manufacturer. It chooses the billing OS number in
	 * initializePayments and the account-id path in setupAccountId.
	 */
	public static boolean isGoogle = true;

	public static boolean isZonesEnabled = false;
	
	protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 editionsDownloadListener;

	/**
	 * Badge views refreshed by notifyInboxUpdate, which does nothing while this list is empty.
	 */
	public ArrayList<InboxImageView> inboxImageViews;
	
	public Listeners.UpdateSplashListener updateSplashListener;
	
	public static String userLocale;
	/**
	 * launchReader builds its key as the publication guid, a dot, then the edition guid.
	 */
	public HashMap<String, Integer> pageIndex;
	public String splashUrl;
	public Stack<String> imagesList;
	/**
	 * Every activity here gets its updateRequired flag set by updateLayouts after an edition
	 * download.
	 */
	public Stack<InfinityActivity> mActivities;

	/**
	 * Keyed by publication guid. While it is empty, isAccessAllowed allows access and getPopupView
	 * falls back to globalPopupView.
	 */
	public HashMap<String, PurchaseOptions> purchaseOptions;

	protected String PACKAGE_NAME;

	public String dataCaptureUrl;
	public boolean alwaysShowDataCapture;

	protected static final String CACHE_BUSTER = "cacheBuster_";

	public boolean isMppEnabled = false;

	protected static final String PREF_SHARE_REQUIRED = "pref_share_required";

	/**
	 * Set in the constructor; backs getInstance and the static push-config methods.
	 */
	protected static InfinityApplication application;

	/**
	 * Together with bottomRange, bounds each random number drawn by setCoreMetricsDeviceID:
	 * floor(random × topRange) + 1 lies between 1 and topRange.
	 */
	private final long topRange = 99999999999l;
	private final long bottomRange = 1;

	public String readerComponentId;
	public String readerViewId;
	public boolean isAppRunning;

	public String mppGuid;
	public String mRefreshTime;

	//OMNITURE TRACKING
	public PS_Omniture mOmnitureHandler;
	public boolean enableOmnitureTracking = false;

	//CORE METRICS
	public String coreMetrics_siteId;
	public String coreMetrics_userId;
	public boolean enableCoreMetricsTracking = false;
	public boolean isPSLive = false;

	//BOSTOM GLOBE API
	public boolean isBostonGlobeEnabled = false;
	public String mBostonGlobeUserId;
	public String mBostonGlobeGuid;

	//AMAZON SPECIFIC
	public boolean mBillingSupported = true;
	public boolean useGooglePayments = true;

	public ArrayList<TrackingConfig> trackingConfigs;
	public boolean isGlobalAccess = true;
	public String defaultState = "default";
	public Listeners.SplashListener fakeSplashListener;
	public Listeners.SplashListener realSplashListener;

	/**
	 * Initialises ReaderManager and then queries its downloads. Any failure is printed and
	 * swallowed, so callers cannot tell whether it succeeded.
	 */
	protected void initReaderManager()
	{
		try
		{
			ReaderManager.init(this);
			ReaderManager.queryDownloads();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds the push keys from the "pushSuitePrefs" file and refreshes the static
	 * mPushSuiteConfig as a side effect. Returns null when "mAppId" was never saved, and leaves
	 * the static field as it was in that case. It goes through getInstance, so before the
	 * application object exists the exception is caught and null is returned.
	 */
	public static PushSuiteConfig getPushSuiteConfig()
	{
		PushSuiteConfig result = null;
		try
		{
			SharedPreferences preferences = InfinityApplication.getInstance().getSharedPreferences("pushSuitePrefs", MODE_PRIVATE);
			if(preferences.contains("mAppId"))
			{
				mPushSuiteConfig = new PushSuiteConfig();
				mPushSuiteConfig.mAppId = preferences.getString("mAppId", null);
				mPushSuiteConfig.mKey = preferences.getString("mKey", null);
				mPushSuiteConfig.mSecret = preferences.getString("mSecret", null);
				result = mPushSuiteConfig;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Stores the config in memory first, then writes its three keys with a synchronous commit so
	 * getPushSuiteConfig finds them in a later process. A null argument sets the field to null;
	 * reading its keys then throws, the exception is caught, and nothing is written.
	 */
	public static void setPushSuiteConfig(PushSuiteConfig pushSuiteConfig)
	{
		try
		{
			mPushSuiteConfig = pushSuiteConfig;
			SharedPreferences preferences = application.getSharedPreferences("pushSuitePrefs", MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = preferences.edit();
			prefsEditor.putString("mAppId", pushSuiteConfig.mAppId);
			prefsEditor.putString("mKey", pushSuiteConfig.mKey);
			prefsEditor.putString("mSecret", pushSuiteConfig.mSecret);
			prefsEditor.commit();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Runs before onCreate, so only work that needs no resources is done here. isGoogle is false
	 * only when Build.MANUFACTURER equals "amazon" ignoring case. Foreground.init is skipped below
	 * API 14, and userLocale is captured once, so a later locale change is not reflected.
	 */
	public InfinityApplication()
	{
		isGoogle = !(android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon"));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	        Foreground.init(this);
		
		pageIndex = new HashMap<String, Integer>();
		cachedTemplates = new HashMap<String, Template>();
		purchaseOptions = new HashMap<String, PurchaseOptions>();
		inboxImageViews = new ArrayList<InboxImageView>();	
		mActivities = new Stack<InfinityActivity>();	
		application = this;

		userLocale = Locale.getDefault().toString();
	}
    
	@Override
	public void onCreate()
	{
		// Reads the build flags that switch tracking and payment features. The tracking device id
		// is made before anything uses it, and the analytics Config gets its context before
		// PS_Omniture loads its config and trackApplicationLaunch fires the first event. A single
		// exception aborts every remaining step, so an early missing resource leaves the later
		// flags at their defaults.
		super.onCreate();
		isAppRunning = true;

		try
		{
			// Static, so all code sees the value loaded here; it stays false if reading it throws.
			isZonesEnabled = getResources().getBoolean(R.bool.buildFlag_reader_enableZones);

			enableCoreMetricsTracking = getResources().getBoolean(R.bool.coreMetrics_isEnabled);
			if (enableCoreMetricsTracking) {
				coreMetrics_siteId = getString(R.string.cm_siteID);
				setCoreMetricsDeviceID();
			}

			//Set Amazon specific values
			useGooglePayments = getResources().getBoolean(R.bool.buildFlag_payments_usesGoogle);

			// This switch is a string resource parsed with Boolean.parseBoolean, so any value
			// other than "true" (ignoring case) disables tracking.
			enableOmnitureTracking = Boolean.parseBoolean(getString(R.string.bools_enableOmniture));
			if (enableOmnitureTracking)
			{
				Config.setContext(this);
				Config.setDebugLogging(true);

				this.mOmnitureHandler = new PS_Omniture();
				mOmnitureHandler.loadOmnitureConfig(this);

				trackApplicationLaunch();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns "" when no zone was saved or the read fails. saveZoneGuid writes to the same
	 * ZONES_FILE and resetZone clears it.
	 */
	public String getZonePublicationGuid() {
		String guid = "";

		try {
			SharedPreferences settings = getSharedPreferences(ZONES_FILE, MODE_PRIVATE);
			guid = settings.getString(ZONE_GUID, "");
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return guid;
	}

	public void saveZoneGuid(String guid) {
		try {
			SharedPreferences settings = getSharedPreferences(ZONES_FILE, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(ZONE_GUID, guid);
			editor.commit();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void resetZone() {
		try {
			SharedPreferences settings = getSharedPreferences(ZONES_FILE, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// clear removes every key in ZONES_FILE, not just ZONE_GUID.
			editor.clear();
			editor.commit();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Does nothing unless mOmnitureHandler and its config are loaded. Otherwise it builds the
	 * event data (registration id, page type, page name) and fires exactly one of install, upgrade
	 * or launch, as decided further down.
	 */
	protected void trackApplicationLaunch()
	{
		try
		{
			if (mOmnitureHandler != null && mOmnitureHandler.mOmnitureConfig != null)
			{
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

				HashMap<String, Object> data = new HashMap<String, Object>();

				SharedPreferences appPrefs = getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
				// The stored flag adds the saved user id as "regID", and only when that id is
				// non-empty.
				isBostonGlobeEnabled = appPrefs.getBoolean("BostonGlobeAPI", false);
				if (isBostonGlobeEnabled)
				{
					mBostonGlobeUserId = appPrefs.getString("BostonGlobeUserID", null);

					if (!TextUtils.isEmpty(mBostonGlobeUserId))
					{
						data.put("regID", mBostonGlobeUserId);
					}
				}

				// dataValue ends up holding the "infinityPageName" template when custom types
				// exist; with no custom types it stays null and the name fallback below applies.
				// Example: the template "App:%pagename%" yields "App:Splashscreen", while with no
				// template an app named "News" yields "News-Splashscreen".
				Object dataValue = null;
				HashMap<String, String> customTypes = mOmnitureHandler.mOmnitureConfig.mCustomTypes;
				if (customTypes != null && customTypes.size() > 0)
				{
					dataValue = customTypes.get("infinityPageType");
					if (dataValue instanceof String)
						data.put("pageContentType", dataValue);

					dataValue = customTypes.get("infinityPageName");
				}

				if (dataValue instanceof String)
				{
					dataValue = ((String) dataValue).replace("%pagename%", "Splashscreen");
				}
				else
				{
					String name = application.getName();
					dataValue = name + "-Splashscreen";
				}
				data.put("pageName", dataValue);

				if (packageInfo != null)
				{
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

					long lastUpdated = preferences.getLong("applicationLastUpdated", 0);

					// Trace: on the first run after install, firstInstallTime == lastUpdateTime ==
					// T and nothing is stored, so "applicationInstall" fires and T is saved. Later
					// runs find the stored T and fire "applicationLaunch". After an update to U, U
					// differs from T, so "applicationUpgrade" fires and U is saved. An updated app
					// with no stored value also takes the upgrade path.
					if (packageInfo.firstInstallTime == packageInfo.lastUpdateTime)
					{
						if (lastUpdated == 0)
						{
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(packageInfo.firstInstallTime);
							// The install date uses the date pattern from the loaded config and
							// the device's default locale.
							SimpleDateFormat sdf = new SimpleDateFormat(mOmnitureHandler.mOmnitureConfig.dateFormat);
							sdf.setCalendar(cal);
							String dateTime = sdf.format(cal.getTime());
							data.put("installDate", dateTime);
							mOmnitureHandler.triggerEvent(this, "applicationInstall", data);
							preferences.edit().putLong("applicationLastUpdated", packageInfo.firstInstallTime).commit();
						}
						else
						{
							mOmnitureHandler.triggerEvent(this, "applicationLaunch", data);
						}
					}
					else if (packageInfo.lastUpdateTime != lastUpdated)
					{
						mOmnitureHandler.triggerEvent(this, "applicationUpgrade", data);
						preferences.edit().putLong("applicationLastUpdated", packageInfo.lastUpdateTime).commit();
					}
					else
					{
						mOmnitureHandler.triggerEvent(this, "applicationLaunch", data);
					}
				}
				else
				{
					mOmnitureHandler.triggerEvent(this, "applicationLaunch", data);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Sends "externalLinkOpened" with the link. The page name comes from the custom type for
	 * reader or app screens and falls back to the activity's omniture_pageName. For activities
	 * that are not BasicActivity, no page name is sent.
	 */
	public void trackExternalLink(Activity sourceActivity, String url)
	{
		try {
			if (enableOmnitureTracking && mOmnitureHandler != null && mOmnitureHandler.mOmnitureConfig != null) {

				String pagename = null;
				if (sourceActivity instanceof BasicActivity) {
					BasicActivity activity = (BasicActivity) sourceActivity;
					if (sourceActivity instanceof InfinityReaderActivity) {
						pagename = mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("readerExternalLinkClicked");
						if (TextUtils.isEmpty(pagename))
							pagename = activity.omniture_pageName;
					} else {
						pagename = mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("appExternalLinkClicked");
						if (TextUtils.isEmpty(pagename))
							pagename = activity.omniture_pageName;

					}
				}

				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("externalLink", url);
				if (!TextUtils.isEmpty(pagename))
					data.put("pageName", pagename);
				mOmnitureHandler.triggerEvent(this, "externalLinkOpened", data);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the "loggedIn" flag from login_prefs_file; false when absent.
	 */
	public boolean isLoggedIn()
	{
		boolean result = false;
		SharedPreferences pref = getSharedPreferences("login_prefs_file", MODE_PRIVATE);
		result = pref.getBoolean("loggedIn", false);
		return result;
	}
	
	/**
	 * Checks grants in order and stops at the first that allows: OAuth login when uses_oauth is
	 * set, then the subscription manager's permission for this publication and edition, then
	 * purchaseOptions. With a puid, only that publication's options count; with a null puid, any
	 * publication that grants access is enough. When purchaseOptions is null or empty, or any step
	 * throws, access is allowed.
	 */
	public boolean isAccessAllowed(String puid, String editionGuid)
	{
		try {
			boolean usesOAuth = getResources().getBoolean(R.bool.uses_oauth);
			if (usesOAuth && OAuth.isLoggedIn(this)) {
				return true;
			}

			if (mSubscriptionManager != null) {
				if (puid != null && editionGuid != null) {
					boolean requestPermission = mSubscriptionManager.requestPermission(puid, editionGuid);

					if (requestPermission) {
						return true;
					}
				}
			}

			if (this.purchaseOptions != null && this.purchaseOptions.size() > 0) {
				if (puid != null) {
					return queryPurchaseOptions(puid, editionGuid);
				} else {
					Set<Map.Entry<String, PurchaseOptions>> values = this.purchaseOptions.entrySet();
					for (Map.Entry<String, PurchaseOptions> entry : values) {
						if (queryPurchaseOptions(entry.getValue().publicationGuid, editionGuid))
							return true;
					}
					return false;
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns true if the publication's options are free or logged in, list this edition, or hold
	 * any subscription with access. An unknown puid gives false, and so does a null
	 * purchaseOptions, whose exception is caught. Example: editions ["e1"] with no active
	 * subscription allow "e1" but not "e2".
	 */
	public boolean queryPurchaseOptions(String puid, String editionGuid) {
		try {
			PurchaseOptions options = this.purchaseOptions.get(puid);
			if (options != null) {
				if (options.isFreeAccess)
					return true;

				if (options.isLoggedIn)
					return true;

				if (options.editions != null && options.editions.contains(editionGuid))
					return true;

				if (options.subscriptions != null) {
					for (Subscription subscription : options.subscriptions) {
						if (subscription.access) {
							return true;
						}
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Uses the publication's popupViewUrl when it is set, else globalPopupView. The global value
	 * is also returned when purchaseOptions is empty or the lookup throws.
	 */
	public String getPopupView(String publicationGuid)
	{
		String popupViewUrl = this.globalPopupView;
		try
		{		
			String publication = publicationGuid;

			if (this.purchaseOptions != null && this.purchaseOptions.size() > 0)
			{
				PurchaseOptions options = this.purchaseOptions.get(publication);
				if (options != null)
				{
					if (options != null && StaticUtils.isNotEmptyOrNull(options.popupViewUrl))
						popupViewUrl = options.popupViewUrl;
					else
						popupViewUrl = this.globalPopupView;
				}
				else
					popupViewUrl = this.globalPopupView;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return popupViewUrl;
	}
	
	/**
	 * Collects every non-empty per-publication popup URL, then adds the global one last.
	 * Duplicates are not removed, so the same URL may appear more than once.
	 */
	public ArrayList<String> getPopups()
	{
		ArrayList<String> result = new ArrayList<>();

		try
		{
			if (this.purchaseOptions != null && this.purchaseOptions.size() > 0)
			{
				Set<Map.Entry<String, PurchaseOptions>> values = this.purchaseOptions.entrySet();
				for (Map.Entry<String, PurchaseOptions> entry : values)
				{
					PurchaseOptions options = entry.getValue();
					if (options != null && StaticUtils.isNotEmptyOrNull(options.popupViewUrl))
					{
						result.add(options.popupViewUrl);
					}
				}
			}

			if(StaticUtils.isNotEmptyOrNull(this.globalPopupView))
			{
				result.add(this.globalPopupView);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Works like getPopups but reads loggedInpopupviewurl and adds no global entry. The list is
	 * empty when no purchase options are loaded.
	 */
	public ArrayList<String> getLogInPopups()
	{
		ArrayList<String> result = new ArrayList<>();

		try
		{
			if (this.purchaseOptions != null && this.purchaseOptions.size() > 0)
			{
				Set<Map.Entry<String, PurchaseOptions>> values = this.purchaseOptions.entrySet();
				for (Map.Entry<String, PurchaseOptions> entry : values)
				{
					PurchaseOptions options = entry.getValue();
					if (options != null && StaticUtils.isNotEmptyOrNull(options.loggedInpopupviewurl))
					{
						result.add(options.loggedInpopupviewurl);
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Overrides the base factory so downloads go through InfinityDownloadManager with a
	 * notification helper.
	 */
	@Override
	protected PS_DownloadManager initializeDownloadManager()
	{
		return new InfinityDownloadManager(this, new PS_NotificationHelper(this));
	}

	/**
	 * Returns "1" for extra-large tablets and "3" otherwise; if the size check throws, "1" is
	 * kept.
	 */
	public String getApplicationPlatform()
	{
		String platform = "1";
		try {
			if (isXLargeTablet()) {
				platform = "1";
			} else {
				platform = "3";
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return platform;
	}

	/**
	 * Uses the same tablet test as getApplicationPlatform, but the ids come from string resources.
	 * getPurchasedApplicationPlatform below gives the same result.
	 */
	public String getTrackingApplicationPlatform()
	{
		String platform = "1";
		try {
			if (isXLargeTablet()) {
				platform = getString(R.string.platformId_largeTablet);
			} else {
				platform = getString(R.string.platformId_phone);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return platform;
	}

	public String getPurchasedApplicationPlatform()
	{
		String platform = "1";
		try {
			if (isXLargeTablet()) {
				platform = getString(R.string.platformId_largeTablet);
			} else {
				platform = getString(R.string.platformId_phone);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return platform;
	}

	/**
	 * Adds a middle tier. Extra-large tablets, then mid-size tablets, then phones each map to
	 * their own platformId resource, and this is the id sent with template downloads.
	 */
	public String getTemplateApplicationPlatform()
	{
		String platform = "1";
		try {
			if (isXLargeTablet()) {
				platform = getString(R.string.platformId_largeTablet);
			} else {
				if (isMidTablet()) {
					platform = getString(R.string.platformId_midTablet);
				} else {
					platform = getString(R.string.platformId_phone);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return platform;
	}

	/**
	 * First of two passes. The requested views are downloaded and merged into cachedTemplates.
	 * parseForViews then looks inside all cached templates for lightbox views and fetches those
	 * before templatesListener hears of success. A null result is dropped and the listener is
	 * never called. Portrait values fill both width/screenWidth and height/screenHeight, and
	 * landscape values fill both pairs of landscape fields.
	 */
	public synchronized void downloadTemplates(final Listeners.TemplatesListener templatesListener, String width, String height, String landscapeWidth, String landscapeHeight, ArrayList<Object> viewIds)
	{
		try
		{
			TemplateDownloader templateDownloader = new TemplateDownloader();
			templateDownloader.appId = getString(R.string.config_appId);
			templateDownloader.platformId = getTemplateApplicationPlatform();
			templateDownloader.context = this;
			templateDownloader.accountId = getAccountId();
			templateDownloader.packageName = getPackageName();

			templateDownloader.width = width;
			templateDownloader.height = height;
			templateDownloader.screenWidth = templateDownloader.width;
			templateDownloader.screenHeight = templateDownloader.height;

			templateDownloader.landscapeWidth = landscapeWidth;
			templateDownloader.landscapeHeight = landscapeHeight;
			templateDownloader.widthLandscape = landscapeWidth;
			templateDownloader.heightLandscape = landscapeHeight;

			// Final copies so the anonymous listener can pass the sizes on to parseForViews.
			final String width2 = width;
			final String height2 = height;
			final String width_landscape2 = landscapeWidth;
			final String height_landscape2 = landscapeHeight;

			templateDownloader.templatesListener = new Listeners.TemplatesListener()
			{
				@Override
				public void templatesLoaded(HashMap<String, Template> result)
				{
					if (result != null)
					{
						try
						{
							cachedTemplates.putAll(result);

							parseForViews(templatesListener, width2, height2, width_landscape2, height_landscape2);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}

				@Override
				public void errored()
				{
					try
					{
						if (templatesListener != null)
							templatesListener.errored();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
			templateDownloader.downloadTemplates(viewIds);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Second pass. The downloader set-up is the same, but after merging it reports the whole
	 * cachedTemplates map instead of scanning again, so the chain ends here and does not recurse.
	 */
	public void downloadMissingTemplates(final Listeners.TemplatesListener templatesListener, String width, String height, String landscapeWidth, String landscapeHeight, ArrayList<Object> viewIds)
	{
		try
		{
			TemplateDownloader templateDownloader = new TemplateDownloader();
			templateDownloader.appId = getString(R.string.config_appId);
			templateDownloader.platformId = getTemplateApplicationPlatform();
			templateDownloader.context = this;
			templateDownloader.accountId = getAccountId();
			templateDownloader.packageName = getPackageName();

			templateDownloader.width = width;
			templateDownloader.height = height;
			templateDownloader.screenWidth = width;
			templateDownloader.screenHeight = height;

			templateDownloader.landscapeWidth = landscapeWidth;
			templateDownloader.landscapeHeight = landscapeHeight;
			templateDownloader.widthLandscape = landscapeWidth;
			templateDownloader.heightLandscape = landscapeHeight;

			templateDownloader.templatesListener = new Listeners.TemplatesListener()
			{
				@Override
				public void templatesLoaded(HashMap<String, Template> result)
				{
					if (result != null)
					{
						try
						{
							cachedTemplates.putAll(result);

							if (templatesListener != null)
								templatesListener.templatesLoaded(cachedTemplates);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}

				@Override
				public void errored()
				{
					try
					{
						if (templatesListener != null)
							templatesListener.errored();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
			templateDownloader.downloadTemplates(viewIds);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Gathers lightbox packets from every view configuration of every cached template, including
	 * ones fetched earlier, and sends them to downloadMissingTemplates with the sizes unchanged.
	 * When no packet is found, the listener gets the cache at once.
	 */
	protected void parseForViews(Listeners.TemplatesListener templatesListener, String width, String height, String widthLandscape, String heightLandscape)
	{
		try
		{
			Set<Map.Entry<String, Template>> values = this.cachedTemplates.entrySet();

			ArrayList<Object> viewIds = new ArrayList<>();
			for (Map.Entry<String, Template> entry : values)
			{
				Template template = entry.getValue();
				if (template.viewConfigurations != null && template.viewConfigurations.size() > 0)
				{
					Set<Map.Entry<String, ViewConfiguration>> configurations = template.viewConfigurations.entrySet();
					for (Map.Entry<String, ViewConfiguration> entryConfiguration : configurations)
					{
						ViewConfiguration viewConfiguration = entryConfiguration.getValue();

						ArrayList<TemplatePacket> tempViewIds = getPackets(viewConfiguration);
						if (tempViewIds != null && tempViewIds.size() > 0)
						{
							viewIds.addAll(tempViewIds);
						}
					}
				}
			}

			if(viewIds.size() > 0)
				downloadMissingTemplates(templatesListener, width, height, widthLandscape, heightLandscape, viewIds);
			else if(templatesListener != null)
				templatesListener.templatesLoaded(cachedTemplates);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Recurses into childTemplates first, then adds a packet for each "loadView" event whose
	 * presentationStyle is "lightBox" in any case. The view id comes from "viewid", else from
	 * "url", and ids containing "%" are skipped. Example: params {presentationStyle: LightBox,
	 * url: v9, width: 300} give a packet v9 with width 300 and a null height. Any exception, such
	 * as a null actionType, makes the result null for this configuration.
	 */
	protected ArrayList<TemplatePacket> getPackets(ViewConfiguration viewConfiguration)
	{
		ArrayList<TemplatePacket> viewIds = null;

		try {
			viewIds = new ArrayList<>();

			if (viewConfiguration != null) {
				if (viewConfiguration.childTemplates != null && viewConfiguration.childTemplates.size() > 0) {
					Set<Map.Entry<String, ViewConfiguration>> configurations = viewConfiguration.childTemplates.entrySet();
					for (Map.Entry<String, ViewConfiguration> entry : configurations) {
						ArrayList<TemplatePacket> tempViewIds = getPackets(entry.getValue());
						if (tempViewIds != null && tempViewIds.size() > 0) {
							viewIds.addAll(tempViewIds);
						}
					}
				}

				if (viewConfiguration.events != null && viewConfiguration.events.size() > 0) {
					Set<Map.Entry<String, ArrayList<Event>>> eventSet = viewConfiguration.events.entrySet();
					for (Map.Entry<String, ArrayList<Event>> eventArrayEntry : eventSet) {
						ArrayList<Event> eventArray = eventArrayEntry.getValue();
						if (eventArray != null && eventArray.size() > 0) {
							for (Event event : eventArray) {
								if (event.actionType.equals("loadView")) {
									if(event.params != null && event.params.size() > 0) {
										String presentationStyle = event.params.get("presentationStyle");
										if (presentationStyle != null && presentationStyle.equalsIgnoreCase("lightBox")) {
											String viewId = event.params.get("viewid");
											if (viewId == null) {
												viewId = event.params.get("url");
											}

											if (viewId != null && !viewId.contains("%")) {
												TemplatePacket packetToAdd = new TemplatePacket();
												packetToAdd.viewId = viewId;
												packetToAdd.width = event.params.get("width");
												packetToAdd.height = event.params.get("height");
												viewIds.add(packetToAdd);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			viewIds = null;
		}

		return viewIds;
	}

	/**
	 * Puts guid into {PUBLICATIONGUID} and fetches the URL through getHttpRetriever; a successful
	 * fetch goes to parseEditions. A failure other than BADDOWNLOAD_NOCACHE only marks the file
	 * unparsed through failedToParseEditions(false) and never calls editionsListener.
	 * BADDOWNLOAD_NOCACHE calls editionsListener.failed. Cancellation is ignored. A null guid
	 * makes replace throw, and the call ends with no callback.
	 */
	public void downloadEditions(final Listeners.EditionsListener editionsListener, String guid)
	{
		try
		{
			editionsDownloadListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25()
			{
				@Override
				public void finished(String result, boolean wasDownloaded)
				{
					parseEditions(result, wasDownloaded, editionsListener);
				}

				@Override
				public void failed(DownloaderException ex)
				{
					try
					{
						if (!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE))
							failedToParseEditions(false);
						else
						{
							if (editionsListener != null)
								editionsListener.failed();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				@Override
				public void cancelled()
				{

				}
			};
			
			editionsUrl = getString(R.string.dns_root)+getString(R.string.urls_editionsForPublication);
			editionsUrl = editionsUrl.replace("{PUBLICATIONGUID}", guid);
			
			editionsDownloader = getHttpRetriever(this, editionsUrl, editionsDownloadListener);
			
			if(editionsDownloader != null)
				editionsDownloader.execute();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Online, the timestamp check decides: an expired URL gets the five-argument retriever, a
	 * fresh one the seven-argument form with three extra true flags. Offline always uses the
	 * seven-argument form, so the expiry check runs only with a network. Returns null only if
	 * construction throws.
	 */
	public PS_HttpRetrieverV25 getHttpRetriever(Context context, String url, PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener)
	{
		InfinityHttpRetriever downloader = null;

		try
		{
			//If we have a network connection, check to see if the cached file has expired - If not, return the cached file
			if (PS_HttpUtils.isNetworkAvailable(context))
			{
				// hasFileExpired is reached through the static instance, which is this object once
				// it has been constructed.
				boolean hasExpired = application.hasFileExpired(url);
				//Expired - Download new file.
				if (hasExpired)
				{
					downloader = new InfinityHttpRetriever(context, url, "feeds", Boolean.valueOf(true), listener);
				}
				else
				{
					downloader = new InfinityHttpRetriever(context, url, "feeds", Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), listener);
				}
			}
			else
			{
				downloader = new InfinityHttpRetriever(context, url, "feeds", Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), listener);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return downloader;
	}

	/**
	 * Parsing runs in EditionsParserTask. Its callbacks become failedToParseEditions with
	 * wasDownloaded, or completeSetup with the parsed list.
	 */
	protected void parseEditions(String result, final boolean wasDownloaded, final Listeners.EditionsListener editionsListener)
	{
		try
		{
			EditionsParserTask parserTask = new EditionsParserTask();
			parserTask.editionsListener = new Listeners.EditionsListener()
			{
				@Override
				public void failed()
				{
					failedToParseEditions(wasDownloaded);
				}

				@Override
				public void complete(ArrayList<PS_Edition> editions)
				{
					completeSetup(editions, wasDownloaded, editionsListener);
				}
			};
			parserTask.execute(result);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Tells the retriever that the file for editionsUrl did not parse, then drops the retriever so
	 * completeSetup or a second failure will not report it again. The editions listener is not
	 * called here.
	 */
	protected void failedToParseEditions(boolean isAlreadyCached)
	{
		try
		{
			if (editionsDownloader != null)
			{
				editionsDownloader.fileDidNotParse(this, editionsUrl, "feeds", isAlreadyCached, true, false);
				editionsDownloader = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * On success the retriever is told the file parsed, and the current time is stored for
	 * editionsUrl. The publication guid is taken from the first edition: an existing publication
	 * with that guid gets its editions replaced, otherwise a new one is appended. Example:
	 * editions for P arriving twice leave one entry for P holding the newer list.
	 */
	protected void completeSetup(ArrayList<PS_Edition> editions, boolean wasDownloaded, Listeners.EditionsListener editionsListener)
	{
		try
		{
			if (editionsDownloader != null)
			{
				editionsDownloader.fileParsedCorrectly(this, editionsUrl, "feeds", wasDownloaded);
				// This stamp starts hasFileExpired's one-hour window for URLs without an "updated"
				// value, which lets getHttpRetriever treat the feed as fresh.
				saveTimeStampForUrl(editionsUrl, System.currentTimeMillis());
				editionsDownloader = null;
			}

			if (editions.size() > 0)
			{
				String guid = editions.get(0).pubguid;
				PS_Publication pub = new PS_Publication();
				pub.editions = editions;
				pub.guid = guid;

				if (publications == null)
					publications = new ArrayList<>();

				PS_Publication publication = null;
				for (PS_Publication publication1 : publications)
				{

					if (publication1.guid.equals(pub.guid))
					{
						publication = publication1;
						break;
					}
				}

				if (publication == null)
					publications.add(pub);
				else
					publication.editions = pub.editions;

				if (editionsListener != null)
					editionsListener.complete(pub.editions);
			}
			else
			{
				if(fakeSplashListener != null) {
					fakeSplashListener.dismiss();
				}
				// An empty list is a failure for the caller, which otherwise waits for ever
				if (editionsListener != null)
					editionsListener.failed();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Cleans up the subscription manager.
	 */
	@Override
	public void destroy()
	{
		try
		{
			if (mSubscriptionManager != null)
				mSubscriptionManager.destroy();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Destroys any existing manager, builds a new one and returns it at once; billing readiness
	 * arrives later through the listener. subOS follows isGoogle.
	 */
	public PS_SubscriptionManager initializePayments(final Activity ctx, final Listeners.PaymentsListener paymentsListener)
	{
		try
		{
			// 0 = Google, 1 = Amazon
			int subOS = 0;
			if (isGoogle)
				subOS = 0;
			else
				subOS = 1;

			if (mSubscriptionManager != null)
			{
				mSubscriptionManager.destroy();
			}

			boolean skipLegacy = getResources().getBoolean(R.bool.ps_skip_legacy);
			initilizeSubscriptionManager(ctx, subOS, skipLegacy, new PS_Misc.BillingReadyListener()
			{
				@Override
				public void onBillingReady(String user_id)
				{
					try
					{
						mBillingSupported = true;

						// The login manager gets purchasesURL only once billing is ready, so
						// purchasesURL has to be set before that callback.
						Infinity_LoginManager loginManager = (Infinity_LoginManager) mSubscriptionManager.getLoginManager();
						loginManager.infinityURL = purchasesURL;

						if (paymentsListener != null)
							paymentsListener.paymentsReady();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				@Override
				public void onBillingNotSupported(int os)
				{
					try
					{
						mBillingSupported = false;

						// The Google-specific suffix is added only for os 0, which matches the
						// subOS numbering above.
						String message = getString(R.string.str_failed_to_initialize);
						if (os == 0)
						{
							message += getString(R.string.str_failed_to_initialize_google);
						}

						Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();

						if (paymentsListener != null)
							paymentsListener.paymentsFailed();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return mSubscriptionManager;
	}
	
	/**
	 * Records PACKAGE_NAME and builds the manager with the key from getPublicKey, which subclasses
	 * may override.
	 */
	protected void initilizeSubscriptionManager(Activity ctx, int subOS, boolean skipLegacy, PS_Misc.BillingReadyListener billingReadyListener)
	{
		try
		{
			PACKAGE_NAME = getPackageName();			
			mSubscriptionManager = new PS_SubscriptionManager(ctx, subOS, PACKAGE_NAME, skipLegacy, Infinity_LoginManager.class, billingReadyListener, getPublicKey());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public PS_SubscriptionManager getSubscriptionManager()
	{
		return mSubscriptionManager;
	}

	protected String getPublicKey()
	{
		return PublicKey.GOOGLE_PUBLIC_KEY;
	}

	/**
	 * Resolves accountId and calls accountListener.accountIdFound once it is settled. On
	 * non-Google devices it asks the Amazon purchasing service for the user id asynchronously and
	 * calls back only on a SUCCESSFUL response. Otherwise it uses the saved user. If none was
	 * saved and GET_ACCOUNTS is granted, a single Google account is saved at once and any other
	 * count shows a chooser that cannot be cancelled. Without the permission, the listener is
	 * called with accountId still DEFAULT_USER.
	 */
	public void setupAccountId(Context context, final Listeners.AccountListener accountListener)
	{
		try
		{
			if(!isGoogle)
			{
				// Set up an observer to handle the DataResponse in callbacks
	            final PurchasingListener purchasingObserver = new PurchasingListener() {
	                @Override
	                public void onUserDataResponse(UserDataResponse response) {
	                	try
	                	{
		                    if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
		                		final String currentAccountNumber = response.getUserData().getUserId();
		                		
			                    accountId = currentAccountNumber;
			                    
			    				accountListener.accountIdFound();
		                    }
	                	}
	                	catch(Exception ex)
	                	{
	                		ex.printStackTrace();
	                	}
	                }

					@Override
					public void onProductDataResponse(ProductDataResponse productDataResponse) {}
					@Override
					public void onPurchaseResponse(PurchaseResponse purchaseResponse) {}
					@Override
					public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {}
	            };
	            
				PurchasingService.registerListener(this, purchasingObserver);
	            PurchasingService.getUserData();
			}
			else
			{
				this.accountId = DEFAULT_USER;
				SharedPreferences settings = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
				// The user is stored in SHARED_PREFS_FILE under a key with the same name as the
				// file, which matches saveUser and getAccountId.
				this.accountId = settings.getString(SHARED_PREFS_FILE, DEFAULT_USER);

				if (this.accountId.equals(DEFAULT_USER))
				{
					boolean canAccess = false;

					int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
					if (hasPermission == PackageManager.PERMISSION_GRANTED)
					{
						canAccess = true;
					}

					if (canAccess)
					{
						AccountManager accountManager = AccountManager.get(this);
						Account[] accounts = accountManager.getAccountsByType("com.google");
						// Exactly one account is taken without asking; zero or several accounts go
						// to the chooser.
						if (accounts.length == 1)
						{
							this.accountId = accounts[0].name;
							this.saveUser(this.accountId);

							accountListener.accountIdFound();
						}
						else
						{
							Dialog popupDialog = showAccountDialog(context, accounts, accountListener);
							popupDialog.setCancelable(false);
							popupDialog.setCanceledOnTouchOutside(false);
							popupDialog.show();
						}
					}
					else
					{
						accountListener.accountIdFound();
					}
				}
				else
				{
					accountListener.accountIdFound();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Lists account names in a dialog. Choosing one saves it as accountId, calls the listener,
	 * then dismisses the dialog. A null return makes the caller's setCancelable throw, and
	 * setupAccountId catches that.
	 */
	protected Dialog showAccountDialog(Context context, Account[] accounts, final Listeners.AccountListener accountListener)
	{
		AlertDialog dialog = null;
		
		try
		{
			List<String> listItems = new ArrayList<String>();
			for (Account mAccount : accounts)
			{
				listItems.add(mAccount.name);
			}
			final String[] charSequenceItems = listItems.toArray(new String[listItems.size()]);
	
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(getString(R.string.play_services_selectPrimary));
			builder.setAdapter(new ArrayAdapter<String>(this, R.layout.listitem_account, charSequenceItems), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
						try
						{
							String selectedAccount = charSequenceItems[which];
							
							accountId = selectedAccount;
			        		saveUser(accountId);
			        		accountListener.accountIdFound();
			
							dialog.dismiss();
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
				}
			});
			dialog = builder.create();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return dialog;
	}
	
	/**
	 * Persists the chosen account so that setupAccountId skips the chooser on later runs.
	 */
	protected void saveUser(String selectedUser)
	{
		try
		{
			SharedPreferences settings = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(SHARED_PREFS_FILE, selectedUser);
			editor.commit();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Loads the saved user when accountId is empty and returns it Base64-encoded with the "="
	 * padding removed. Example: "ab" encodes to "YWI=" and is returned as "YWI". It falls back to
	 * the encoded DEFAULT_USER, also when an exception occurs.
	 */
	public String getAccountId()
	{
		String result = "";

		try
		{
			if(TextUtils.isEmpty(accountId))
			{
				SharedPreferences settings = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
				accountId = settings.getString(SHARED_PREFS_FILE, DEFAULT_USER);
			}
			
			if (!TextUtils.isEmpty(accountId))
				result = Base64.encode(accountId.getBytes()).replace("=","");
			else
				result = Base64.encode(DEFAULT_USER.getBytes()).replace("=","");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result = Base64.encode(DEFAULT_USER.getBytes()).replace("=","");
		}

		return result;
	}
	
	
	/**
	 * Registers only when mPushSuiteConfig is in memory; a missing device id is sent as "".
	 */
	public void registerForPush(Context context, Interfaces.SuccessListener listener)
	{
		if (mPushSuiteConfig != null)
		{
			String id = StaticUtils.getUdid(context);
			if (TextUtils.isEmpty(id))
				id = "";
			InfinityPushSuiteSDK.registerDevice(context, mOperatingSystem, mPushSuiteConfig.mKey, mPushSuiteConfig.mSecret, mPushSuiteConfig.mAppId, id, listener);
		}
	}
	
	/**
	 * Unregisters through InfinityPushSDK whether or not the push config is set.
	 */
	public void unregisterPush(Context context, Interfaces.SuccessListener listener)
	{
		InfinityPushSDK.unregisterDevice(context, mOperatingSystem, listener);		
	}
	
	/**
	 * Uses the label resource when labelRes is non-zero, otherwise the non-localized label;
	 * returns "(null)" if that throws.
	 */
	public String getName()
	{
		String result = "(null)";

		try
		{
			ApplicationInfo application = getApplicationInfo();
			int stringId = application.labelRes;
			if(stringId == 0)
			{
				result = application.nonLocalizedLabel.toString();
			}
			else
			{
				result = getString(stringId);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return result;
	}
	
	public static Class getMainActivity()
	{
		return MainActivity.class;
	}

	/**
	 * Reads the push id, message and rich-push number from keys named by string resources. Only a
	 * positive rich-push number starts a download, with the number put into {PUSH_ID}.
	 * Bundle.getInt gives 0 for an absent key, so plain pushes are ignored here.
	 */
	public void handlePush(Bundle pushPayloadData)
	{
		if(pushPayloadData != null)
		{
			try
			{
				String id = pushPayloadData.getString(getString(R.string.json_id_gcm));
				String message = pushPayloadData.getString(getString(R.string.json_message_gcm));
				int richPush = pushPayloadData.getInt(getString(R.string.json_richPush_gcm));

				if(richPush > 0)
				{
					String url = getString(R.string.dns_root)+getString(R.string.urls_richPush);
					url = url.replace("{PUSH_ID}", String.valueOf(richPush));
					downloadRichPush(url, id, message);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Downloads the rich content of an opened push ({"Push": {"NotificationID", "Title", "Message",
	 * "Content": {"Type", "Value", "Caption"}}}) and adds the push to the inbox.
	 */
	protected void downloadRichPush(final String url, final String id, final String message)
	{
		try
		{
			// A one-element array lets the anonymous listener reach the retriever that this same
			// call returns.
			final PS_HttpRetrieverV25[] retriever = new PS_HttpRetrieverV25[1];
			retriever[0] = getHttpRetriever(this, url, new PS_HttpRetrieverV25.HttpRetrieverListenerV25()
			{
				@Override
				public void finished(String result, boolean fromCache)
				{
					try
					{
						// Missing fields fall back to the id and message from the push payload;
						// title and content fields fall back to null.
						JSONObject pushObject = new JSONObject(result).getJSONObject("Push");
						InfinityGeoPush push = new InfinityGeoPush();
						push.mPushId = pushObject.optString("NotificationID", id);
						push.mTitle = pushObject.optString("Title", null);
						push.mMessage = pushObject.optString("Message", message);
						JSONObject content = pushObject.optJSONObject("Content");
						if(content != null)
						{
							push.mRichContent = new RichContent();
							push.mRichContent.mContentType = content.optString("Type", null);
							push.mRichContent.mContentUrl = content.optString("Value", null);
							push.mRichContent.mMailText = content.optString("Caption", null);
						}
						// The cached file is confirmed only after parsing succeeds, and only then
						// is the push saved and the badges refreshed. Failures and cancellations
						// leave the inbox unchanged.
						retriever[0].fileParsedCorrectly(InfinityApplication.this, url, "feeds", fromCache);
						PushSaveLoad.saveFile(InfinityApplication.this, push);
						notifyInboxUpdate();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}

				@Override
				public void cancelled()
				{
				}

				@Override
				public void failed(DownloaderException dex)
				{
				}
			});
			if(retriever[0] != null)
				retriever[0].execute();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Writes mppGuid next to the saved user in SHARED_PREFS_FILE; restoreMppGuid reads it back, as
	 * null when absent.
	 */
	public void saveMppGuid()
	{
		try
		{
			SharedPreferences settings = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("mppGuid", mppGuid);
			editor.commit();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void restoreMppGuid()
	{
		try
		{
			SharedPreferences settings = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
			mppGuid = settings.getString("mppGuid", null);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * run is called directly rather than on a new thread, so ImageListDownloader's work starts on
	 * the caller's thread. Nothing happens when offline.
	 */
	public void downloadImages()
	{
		try
		{
			if(isNetworkAvailable())
			{
				Runnable downloadRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							ImageListDownloader downloadTask = new ImageListDownloader();
							downloadTask.downloads = imagesList;
							downloadTask.doDownload();
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				};
				downloadRunnable.run();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Keyed by the full URL, so URLs that differ only in their query parameters get separate
	 * stamps.
	 */
	public void saveTimeStampForUrl(String url, long lastModified)
	{
		try
		{
			SharedPreferences settings = getSharedPreferences(TIMESTAMPS_FILE, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(url, lastModified);
			editor.commit();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * A URL with an "updated" query value is expired whenever that value differs from the stored
	 * stamp. Example: "?updated=42" with 42 stored is fresh; with no entry, the 0 default makes it
	 * expired. Without "updated", a file is fresh for one hour after its stored time, so one saved
	 * at t=0 expires once now reaches 3,600,000 ms. A missing entry, a non-numeric value or any
	 * error counts as expired.
	 */
	public boolean hasFileExpired(String url)
	{
		try
		{
			SharedPreferences settings = getSharedPreferences(TIMESTAMPS_FILE, MODE_PRIVATE);
			long time = settings.getLong(url, 0);

			Map<String, String> args = StaticUtils.splitQuery(url);
			if(args.containsKey("updated"))
			{
				if(Long.parseLong(args.get("updated")) != time)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// Cached files without an "updated" value are kept for one hour
				long now = System.currentTimeMillis();
				if((1000*60*60)+time > now)
				{
					return false;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return true;
	}
	
	public boolean fileExists(String url)
	{
		try
		{
			File checkFile = getExistingFileForUrl(url);

			if(checkFile.exists())
			{
				return true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Builds feeds/<md5 of the normalized url> under the app's files directory and creates the
	 * folder when missing; it does not check whether the file exists. Returns null if anything
	 * throws, and fileExists then returns false.
	 */
	public File getExistingFileForUrl(String url)
	{
		File checkFile = null;

		try
		{
			//Retrieve stored location for feeds
			File dir = new File(getFilesDir() + "/feeds");
			if(!dir.exists()) {
				dir.mkdirs();
			}

			//Retrieve file name for file
			String normalizedUrl = PS_HttpUtils.normalizeUrl(url);
			String fileName = StaticUtils.makeMd5(normalizedUrl);

			//Check if we have the file (based on the filename)
			checkFile = new File(dir, fileName);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return checkFile;
	}

	/**
	 * One preferences file per edition (CACHE_BUSTER plus the edition guid), keyed by page number.
	 * getCacheBuster returns "" for pages never saved.
	 */
	public void saveCacheBuster(String editionGuid, String pageNo, String cacheBuster)
	{
		try
		{
			SharedPreferences settings = getSharedPreferences(CACHE_BUSTER+editionGuid, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(pageNo, cacheBuster);
			editor.commit();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public String getCacheBuster(String editionGuid, String pageNo)
	{
		String cacheBuster = "";

		try
		{
			SharedPreferences settings = getSharedPreferences(CACHE_BUSTER+editionGuid, MODE_PRIVATE);
			cacheBuster = settings.getString(pageNo, "");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return cacheBuster;
	}

	/**
	 * Computes the counts once, then posts each view's update to that view's UI thread.
	 * inboxCount[0] above zero shows the icon, and an icon that is already visible stays visible.
	 * The badge shows inboxCount[1] with a space on each side, such as " 3 ", and is hidden at
	 * zero.
	 */
	public void notifyInboxUpdate()
	{
		try
		{
			if(inboxImageViews.size() > 0)
			{
				final int[] inboxCount = PushSaveLoad.getInboxCount(this);

				final String inboxCountStr = " " + Integer.toString(inboxCount[1]) + " ";

				for(final InboxImageView inboxImageView : inboxImageViews)
				{
					inboxImageView.post(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								if (inboxCount[0] > 0 || inboxImageView.getVisibility() == View.VISIBLE)
									inboxImageView.setVisibility(View.VISIBLE);
								else
									inboxImageView.setVisibility(View.INVISIBLE);
								inboxImageView.mBadge.setText(inboxCountStr);
								if(inboxCount[1] > 0)
									inboxImageView.mBadge.setVisibility(View.VISIBLE);
								else
									inboxImageView.mBadge.setVisibility(View.INVISIBLE);
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
					});
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the first edition of the matching publication, in the order completeSetup stored
	 * them. Returns null when no publication matches or the match has no editions.
	 */
	public PS_Edition getLatestEditionForPublication(String guid)
	{
		PS_Edition edition = null;
		for(PS_Publication p : publications)
		{
			if(p.guid.equals(guid) && p.editions != null && p.editions.size() > 0)
			{
				return p.editions.get(0);
			}
		}
		
		return edition;
	}
	
	/**
	 * Shows a toast with {EDITION_NAME} filled in only for non-empty names, and always flags the
	 * activities through updateLayouts.
	 */
	public void editionDownloadComplete(String editionName)
	{
		try
		{
			if (!TextUtils.isEmpty(editionName))
			{
				String message = getString(R.string.toasts_editionDownloaded).replace("{EDITION_NAME}", editionName);
				Toast.makeText(application, message, Toast.LENGTH_SHORT).show();
			}
			
			updateLayouts();			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Only sets the flag on each activity in mActivities; nothing is redrawn here.
	 */
	public void updateLayouts()
	{
		try
		{
			if(mActivities != null && mActivities.size() > 0)
			{
				for(InfinityActivity activity : mActivities)
				{
					activity.updateRequired = true;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Makes an id only when none is set: two random numbers from 1 to topRange are concatenated
	 * with one digit from 0 to 8. Example: draws of 123, 4567 and 8 give "12345678". The length
	 * varies with the draws, and this method keeps the id only in the field.
	 */
	protected void setCoreMetricsDeviceID()
	{
		if(TextUtils.isEmpty(coreMetrics_userId))
		{
			long number = (long) Math.floor(Math.random() * topRange) + bottomRange;
			coreMetrics_userId = "" + number;
			number = (long) Math.floor(Math.random() * topRange) + bottomRange;
			coreMetrics_userId = coreMetrics_userId + number;
			int endNumber = (int) (Math.floor(Math.random() * 9) + 0);
			coreMetrics_userId = coreMetrics_userId + endNumber;
		}
	}
	
	/**
	 * Opens an edition when isAccessAllowed passes, or when buildFlag_reader_allowAccessByDownload
	 * is set and the edition is already downloaded. Offline with no download, it only shows a
	 * toast. When readerViewId is set, InfinityReaderActivity opens with the cached view id, or
	 * with a download URL when online; offline without the view, it shows a toast and returns.
	 * Without readerViewId, the V3 reader opens. Denied access opens the publication's purchase
	 * popup with the edition guid appended when online, or shows a toast when offline.
	 */
	public void launchReader(final String pubGuid, String eguid, Bundle bundle, ViewMaker mViewMaker, Activity context, Listeners.EventBubbleListener bubbleListener)
	{
		try
		{
			boolean allowAccessByDownloads = getResources().getBoolean(R.bool.buildFlag_reader_allowAccessByDownload);

			boolean isAllowed = isAccessAllowed(pubGuid, eguid);

			boolean isDownloaded = (getDownloadManager().getEditionDataSource().getEdition(eguid) != null);
			boolean isConnected = isNetworkAvailable();

			if(isAllowed || (allowAccessByDownloads && isDownloaded))
			{
				if(!isConnected && !isDownloaded)
				{
					Toast.makeText(context, getString(R.string.errors_notDownloaded), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Intent readerIntent;

					boolean hasIndex = pageIndex.containsKey(pubGuid+"."+eguid);
						if(readerViewId != null) {
							readerIntent = new Intent(context, InfinityReaderActivity.class);
							if(mViewMaker != null) {
								readerIntent.putExtra("templateName", mViewMaker.template.templateName);
							}
							Template targetReader = cachedTemplates.get(readerViewId);
							if(targetReader != null) {
								readerIntent.putExtra("viewId", readerViewId);
							}
							else {
								if(isConnected) {
									String viewDownload = getViewUrl(readerViewId);

									// Keep only the view id taken from the full view url
									if(viewDownload.startsWith("http://")) {
										String toLookFor = "viewid=";
										int index = viewDownload.indexOf(toLookFor);
										int endIndex = viewDownload.indexOf("&", index+1);
										viewDownload = viewDownload.substring(index+toLookFor.length(), endIndex);
									}
									readerIntent.putExtra("viewIdDownload", viewDownload);
								}
								else {
									Toast.makeText(context, getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
									if(bubbleListener != null)
										bubbleListener.popBubble();
									return;
								}
							}
						}
						else {
							readerIntent = new Intent(context, V3_Reader_Activity.class);
						}

						// The bundle reaches the reader under "readerBundle" and also supplies the
						// edition name to the tracking thread.
						if(bundle != null) {
							readerIntent.putExtra("readerBundle", bundle);

							if(mViewMaker != null) {
								trackEditionForCoreMetrics(mViewMaker, bundle);
							}
						}
						context.startActivity(readerIntent);
				}

				// bubbleListener is popped after a reader start or an offline toast; the online
				// purchase-popup path does not pop it.
				if(bubbleListener != null)
					bubbleListener.popBubble();
			}
			else
			{
				if(isConnected)
				{
					String popupViewUrl = getPopupView(pubGuid);
					if(StaticUtils.isNotEmptyOrNull(popupViewUrl))
					{
						openPopupView(popupViewUrl+"&editionguid="+eguid, context);
					}
				}
				else
				{
					Toast.makeText(context, getString(R.string.errors_noBuyingOffline), Toast.LENGTH_SHORT).show();
					if(bubbleListener != null)
						bubbleListener.popBubble();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the view URL from dns_root and the app id, or uses viewId as-is when it starts with
	 * "http". A missing width or height gets 0, which openPopupView replaces with the screen size
	 * on phones. uuid, android and versionid are appended when absent; when present, their
	 * {ACCOUNT_ID}, {PACKAGE_NAME} and {VERSIONID} placeholders are filled instead. Returns "" on
	 * error.
	 */
	protected String getViewUrl(String viewId)
	{
		String resultUrl = "";

		try
		{
			String url = getString(R.string.dns_root)+"/API/get_sub_project.aspx?viewid="+viewId+"&appid="+getString(R.string.config_appId);

			if((viewId != null && viewId.startsWith("http")))
			{
				url = viewId;
			}

			if(!url.contains("width="))
			{
				url = url + "&width=0";
			}

			if(!url.contains("height="))
			{
				url = url + "&height=0";
			}

			if(!getAccountId().equals(""))
			{
				if(!url.contains("&uuid="))
				{
					url = url+"&uuid="+getAccountId();
				}
				else
				{
					url = url.replace("{ACCOUNT_ID}", getAccountId());
				}
			}

			if(!url.contains("android="))
			{
				url = url+"&android="+getPackageName();
			}
			else
			{
				url = url.replace("{PACKAGE_NAME}", getPackageName());
			}

			if(!url.contains("&versionid="))
			{
				url = url+"&versionid="+StaticUtils.getAppVersion(this);
			}
			else
			{
				url = url.replace("{VERSIONID}", StaticUtils.getAppVersion(this));
			}

			resultUrl = url;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return resultUrl;
	}

	/**
	 * Runs on its own thread so the network request stays off the caller's thread. A conversion
	 * fires only when the view's template name equals cm_download_label ignoring case. The page id
	 * is siteId, "|" and the clicked label with %%editionName%% replaced, then uppercased and
	 * URI-encoded.
	 */
	protected void trackEditionForCoreMetrics(final ViewMaker mViewMaker, final Bundle bundle)
	{
		try
		{
			Thread coreMetricsThread = new Thread()
			{
				public void run()
				{
					try
					{
						if(mViewMaker != null && mViewMaker.template != null && !TextUtils.isEmpty(mViewMaker.template.templateName))
						{
							String downloadLabel = getString(R.string.cm_download_label);
							if(mViewMaker.template.templateName.equalsIgnoreCase(downloadLabel))
							{
								String pageID = coreMetrics_siteId + "|" + getString(R.string.cm_download_clickedLabel);
								String editionName = bundle.getString("EDITIONNAME");
								pageID = pageID.replace("%%editionName%%", editionName);
								pageID = Uri.encode(pageID.toUpperCase());

								String category = getString(R.string.cm_download_clickedCategory);
								category = Uri.encode(category.toUpperCase());

								TaggingRequest request = TaggingHttpClient.getInstance().createRequest(InfinityApplication.application);
								request.fireConversionEvent(pageID, category, "2", "0", coreMetrics_userId);
							}
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};

			coreMetricsThread.start();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * On phones, a width=0 or height=0 in the URL is replaced with the screen size divided by the
	 * density scale. Example: 1080 by 1920 pixels at density 3.0 gives width=360 and height=640.
	 * fonts=true is appended when missing. Tablets open LightBoxActivity with "lightBox" set and
	 * phones open InfinityActivity; the request code depends on uses_oauth.
	 */
	public void openPopupView(String popupViewUrl, Activity context)
	{
		String url = popupViewUrl;
		try
		{				
			if (!isTablet() && (url.contains("width=0") || url.contains("height=0")))
			{
				int _screenHeight = 0;
				int _screenWidth = 0;

				int[] screenSize = StaticUtils.getScreenSize(this);
				double screenDensity = StaticUtils.getScreenDensityScale(this);

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					_screenHeight = screenSize[1];
					_screenWidth = screenSize[0];
				}
				else
				{
					_screenHeight = screenSize[1];
					_screenWidth = screenSize[0];
				}

				String screenHeight = Integer.toString((int) (_screenHeight / screenDensity));
				String screenWidth = Integer.toString((int) (_screenWidth / screenDensity));

				url = url.replace("width=0", "width="+screenWidth);
				url = url.replace("height=0", "height="+screenHeight);
			}

			if (!url.contains("fonts=true"))
				url = url + "&fonts=true";
						
			Intent intent;
			if(isTablet())
			{
				intent = new Intent(context, LightBoxActivity.class);
				intent.putExtra("lightBox", true);
			}
			else
			{
				intent = new Intent(context, InfinityActivity.class);
			}
			
			intent.putExtra("viewIdDownload", url);
			
			boolean usesOAuth = getResources().getBoolean(R.bool.uses_oauth);
			if(!usesOAuth)
			{
				context.startActivityForResult(intent, 776);
			}
			else
			{
				context.startActivityForResult(intent, 12345);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
	}	
	
	/**
	 * Returns the instance stored by the constructor, or null before the application object
	 * exists.
	 */
	public static InfinityApplication getInstance()
    {
		return application;
	}	
	
	/**
	 * True for large and extra-large screen layouts; only the screen-size bits of screenLayout are
	 * compared.
	 */
	public static boolean isTablet(Context context)
	{ 
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}	
}
