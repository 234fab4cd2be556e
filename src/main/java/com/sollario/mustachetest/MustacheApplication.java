/*
 * Acts as the app-wide object that other code reaches through getInstance. init copies build-time
 * switches from boolean resources into public fields and builds the style, font, zone,
 * translation, weather, config and navigation helpers. The subscriptions listener later switches
 * on login and payment requirements as the services report them. Gate methods such as
 * readerRequiresLogin, requiresPurchase, checkPaymentsMethod and downloadEdition combine those
 * flags, the per-publication lock sets and the subscription and payment helpers to decide whether
 * to go ahead, ask for login or offer a purchase, parking the blocked action in mAfterLoginRunner.
 * Many navigation methods build an Intent for a fragment-holder activity that names the fragment
 * in "loadThisFragment" and adds dialog sizing on tablets, and they rely on init having run first.
 */
package com.sollario.mustachetest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.sollario.infinity.push.InfinityPushSDK;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.activity.Activity_FragmentHolderPro;
import com.sollario.infinitypro.activity.Activity_Puzzles;
import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.config.AppConfig_Advert;
import com.sollario.infinitypro.object.config.AppConfig_MenuItem;
import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.mustachetest.activity.Activity_Mixed_Articles;
import com.sollario.mustachetest.activity.Activity_Mixed_Bookmarked;
import com.sollario.mustachetest.activity.Activity_Mixed_FragmentHolderPro;
import com.sollario.mustachetest.activity.Activity_Mixed_Reader;
import com.sollario.mustachetest.activity.Activity_Mixed_SavedArticles;
import com.sollario.mustachetest.activity.Activity_Mixed_Settings;
import com.sollario.mustachetest.activity.Activity_Search_Articles;
import com.sollario.mustachetest.activity.reader.Activity_Mixed_ReaderBookmarked;
import com.sollario.mustachetest.activity.reader.Activity_Mixed_ReaderSavedEditionsPro;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.component.OnEventListener;
import com.sollario.mustachetest.component.PublicKey;
import com.sollario.mustachetest.component.helper.AccuWeatherHelper;
import com.sollario.mustachetest.component.helper.CacheHelper;
import com.sollario.mustachetest.component.helper.ConfigHelper;
import com.sollario.mustachetest.component.helper.FontsHelper;
import com.sollario.mustachetest.component.helper.LocationHelper;
import com.sollario.mustachetest.component.helper.MemoryHandler;
import com.sollario.mustachetest.component.helper.MixedNavigationHelper;
import com.sollario.mustachetest.component.helper.MixedPaymentHelper;
import com.sollario.mustachetest.component.helper.MixedSectionsHandler;
import com.sollario.mustachetest.component.helper.MixedStyleHandler;
import com.sollario.mustachetest.component.helper.MixedSubscriptionsHelper;
import com.sollario.mustachetest.component.helper.MixedTrackingHelper;
import com.sollario.mustachetest.component.helper.TranslationsHelper;
import com.sollario.mustachetest.component.helper.WeatherHelper;
import com.sollario.mustachetest.component.helper.ZoneHelper;
import com.sollario.mustachetest.component.util.UpdatedStaticUtils;
import com.sollario.mustachetest.fragment.Fragment_DataCaptureForm;
import com.sollario.mustachetest.fragment.Fragment_DeepLink;
import com.sollario.mustachetest.fragment.Fragment_WebView;
import com.sollario.mustachetest.fragment.Fragment_WebViewStaticContent;
import com.sollario.mustachetest.fragment.commenting.Fragment_Commenting;
import com.sollario.mustachetest.fragment.commenting.Fragment_MuutCommenting;
import com.sollario.mustachetest.fragment.reader.subsection.Fragment_Mixed_EditionArchivePro;
import com.sollario.mustachetest.fragment.reader.subsection.Fragment_Mixed_SearchContainerPro;
import com.sollario.mustachetest.fragment.subscription.Fragment_SubScriptionLogin_SollaRioCustom;
import com.sollario.mustachetest.fragment.subscription.Fragment_SubscriptionLogin;
import com.sollario.mustachetest.fragment.subscription.Fragment_SubscriptionLogin_SollaRioCustom_WithSubs;
import com.sollario.mustachetest.fragment.subscription.Fragment_SubscriptionPurchase;
import com.sollario.mustachetest.fragment.subscription.Fragment_Subscription_NoLogin;
import com.sollario.mustachetest.fragment.subscription.Fragment_SubscriptionsLogin_WithSubscribe;
import com.sollario.mustachetest.fragment.supplements.Fragment_SupplementsContainer_Phone;
import com.sollario.mustachetest.fragment.supplements.Fragment_SupplementsContainer_Tablet;
import com.sollario.mustachetest.fragment.supplements.vulcan.Fragment_SupplementsContainer_Vulcan_Phone;
import com.sollario.mustachetest.fragment.supplements.vulcan.Fragment_SupplementsContainer_Vulcan_Tablet;
import com.sollario.mustachetest.object.AppConfig_Root;
import com.sollario.mustachetest.object.config.AppConfig_FlatPlan;
import com.sollario.mustachetest.object.config.AppConfig_Placeholder;
import com.sollario.mustachetest.object.config.AppConfig_Weather;
import com.sollario.mustachetest.object.config.AppConfig_Zone;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuTabContent;
import com.sollario.mustachetest.object.weather.Accuweather_Temperature;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.utils.StaticUtils;
import com.sollario.readersdk.widgets.FontCache;
import com.sollario.subscriptionservice.subscription.component.helper.PaymentsHelper;
import com.sollario.subscriptionservice.subscription.component.helper.SubscriptionsHelper;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.google.GoogleService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MustacheApplication extends InfinityProApplication {

    /**
     * Feature switches mostly copied from boolean build-flag resources in init. mUsesSubscriptions
     * is switched on only by the subscriptions listener. mUsesPayments starts from the
     * loginUsesSubscriptions flag and can be forced true by that listener. mUsesTracking is
     * derived in checkTrackingSetup.
     */
    public boolean mUsesComScore = false;
    public boolean mUsesSpring = false;
    public boolean mUsesTealium = false;
    public boolean mUsesFacebook = false;
    public boolean mUsesNetMetrix = false;
    public boolean mUsesCXense = false;
    public boolean mUsesATInternet = false;
    public boolean mUsesTracking = false;
    public boolean mUsesWeather = false;
    public boolean mUsesMuut = false;
    public boolean mUsesSubscriptions = false;
    public boolean mUsesPayments = false;
    public boolean mUsesSollaRioCustom = false;
    /**
     * Helpers built in init, except mTrackingHelper (checkTrackingSetup) and mAccuWeatherHelper
     * with mLocationHelper (loadAccuWeather). mWeatherHelper stays null unless the weather flag is
     * on. mAppConfigRoot is only read in this class, never assigned.
     */
    public AppConfig_Root mAppConfigRoot;
    public ConfigHelper mConfigHelper;
    public MixedNavigationHelper mNavigationHelper;
    public FontsHelper mFontsHelper;
    public MixedTrackingHelper mTrackingHelper;
    public AccuWeatherHelper mAccuWeatherHelper;
    public TranslationsHelper mTranslationsHelper;
    public LocationHelper mLocationHelper;
    public WeatherHelper mWeatherHelper;
    /**
     * Lower-cased publication GUIDs that the services reported as individually locked, split by
     * whether the lock came from payments or subscriptions. An empty set means no per-publication
     * lock, and the checks below then fall back to the global flags.
     */
    public Set<String> mLockedPublications_Subs;
    public Set<String> mLockedPublications_Payments;
    public ZoneHelper mZoneHelper;
    /**
     * Action deferred while a login or purchase screen is shown. Each runnable stored here nulls
     * the field in its finally block, and storing a new one replaces any action still pending.
     */
    public Runnable mAfterLoginRunner;
    public Activity mContext;
    /**
     * Mirrors the isNightMode key in the userPreferences file; switchNightMode updates both
     * together.
     */
    public boolean mIsNightMode;
    /**
     * mSplashListener is told markReady when the subscription services report ready; if it is
     * unset, that report does nothing.
     */
    public Listeners.Listener_Splash mSplashListener;
    public com.sollario.infinitypro.component.Listeners.Listener_ContentFragmentReady mSplashReadyListener;
    /**
     * A concurrent queue, so listeners can be added or removed while switchNightMode iterates
     * without a ConcurrentModificationException.
     */
    public ConcurrentLinkedQueue<Listeners.Listener_NightMode> mNightModeListeners;
    public MemoryHandler mMemoryHandler;
    public CacheHelper mCacheHelper;
    /**
     * Pixel sizes of the item_halfOffset and item_offset dimensions, read once in init.
     */
    public int halfMargin;
    public int fullMargin;
    public String mCacheDir;
    /**
     * Epoch milliseconds at which init ran; checkLoginStillValid compares against it to decide on
     * a forced restart.
     */
    protected long mLaunchTimeStamp;
    /**
     * Created in init with no looper argument, so it is bound to the thread that ran init;
     * checkTrackingSetup posts its work here.
     */
    protected Handler mUiHandler;
    /**
     * Global reader login switch, set only by the subscriptions listener. Callers use
     * readerRequiresLogin(EditionStub), which lets a non-empty per-publication set override it.
     */
    private boolean mReaderRequiresLogin = false;
    /**
     * Login requirements here are set by the subscriptions listener. The reader, subscriptions and
     * settings switches that follow are copied from build-flag resources in init, which overwrites
     * each default, including the true default of mReaderMenuAndroidVer.
     */
    public boolean mReaderSavedRequiresLogin = false;
    public boolean mAppRequiresLogin = false;
    public boolean mArticlesRequiresLogin = false;
    public boolean mCommentsRequiresLogin = false;
    public boolean mDisableReaderSharing = false;
    public boolean mDisableReaderBookmarks = false;
    public boolean mDisableReaderSections = false;
    public boolean mDisableReaderTodaysPaper = false;
    public boolean mDisableReaderDownloadEdition = false;
    public boolean mDisableReaderHelp = false;
    public boolean mDisableDateConversion = false;
    public boolean mEditionBroadsheetImage = false;
    public boolean mEnableForceRefresh = false;
    public boolean mEnableReaderPopupPrinting = false;
    public boolean mUsesSinglePageReaderHelp = false;
    public boolean mDisableImmediateGoogleAccountRequest = false;
    public boolean mReaderCapitaliseHelp = false;
    public boolean mSubscriptionsUseHeroImage = false;
    public boolean mSectionsAllowReordering = false;
    public boolean mReaderUsesCustomCancel = false;
    public boolean mReaderHideStartEnd = false;
    public boolean mReaderHideNextPrevious = false;
    public boolean mReaderHideToggleDps = false;
    public boolean mReaderDpsByDefault = false;
    public boolean mReaderMenuAndroidVer = true;
    public boolean mSectionsTintNewContentWithSectionColour = false;
    public boolean mSubscriptionsUseTransparentToolbar;
    public boolean mSettingsIncludeClearEditionsDefault = false;
    public boolean mSettingsClearCacheIncludesClearEditions = false;
    public boolean mSubscriptionsUsesLegacyLayout = false;


    /**
     * Everything after super.init sits in one try block. An exception part way through leaves the
     * later fields at their defaults and the later helpers null, with only a stack trace printed.
     */
    @Override
    public void init(Activity context, com.sollario.infinitypro.component.Listeners.Listener_ConfigChanges listener) {
        super.init(context, listener);
        try {
            mUiHandler = new Handler();
            mLaunchTimeStamp = System.currentTimeMillis();

            // Both sets exist before any lock can be reported. The listener's
            // specificPublicationRequiresLogin skips adding when a set is still null.
            mLockedPublications_Subs = new HashSet<String>();
            mLockedPublications_Payments = new HashSet<String>();

            // From here on getInstance returns this object.
            application = this;

            mCacheHelper = new CacheHelper(this);

            fullMargin = getResources().getDimensionPixelSize(R.dimen.item_offset);
            halfMargin = getResources().getDimensionPixelSize(R.dimen.item_halfOffset);

            // mUsesGAnalytics is an inherited field. It is read alongside the other trackers
            // because checkTrackingSetup ORs all of them into mUsesTracking.
            mUsesGAnalytics = getResources().getBoolean(R.bool.buildFlag_usesGoogleAnalytics);
            mUsesComScore = getResources().getBoolean(R.bool.buildFlag_usesComScore);
            mUsesSpring = getResources().getBoolean(R.bool.buildFlag_usesSpring);
            mUsesTealium = getResources().getBoolean(R.bool.buildFlag_usesTealium);
            mUsesFacebook = getResources().getBoolean(R.bool.buildFlag_usesFacebook);
            mUsesNetMetrix = getResources().getBoolean(R.bool.buildFlag_usesNetMetrix);
            mUsesCXense = getResources().getBoolean(R.bool.buildFlag_usesCXense);
            mUsesATInternet = getResources().getBoolean(R.bool.buildFlag_usesATInternet);
            mUsesMuut = getResources().getBoolean(R.bool.buildFlag_usesMuut);
            // mUsesPayments comes from the loginUsesSubscriptions flag, not from a payments flag.
            // The listener's hasPayments can still force it true later.
            mUsesPayments = getResources().getBoolean(R.bool.buildFlag_loginUsesSubscriptions);
            mUsesSollaRioCustom = getResources().getBoolean(R.bool.buildFlag_usesSollaRioCustomService);
            mUsesSinglePageReaderHelp = getResources().getBoolean(R.bool.buildFlag_usesSinglePageReaderHelp);
            mDisableReaderSharing = getResources().getBoolean(R.bool.buildFlag_disableReaderSharing);
            mDisableReaderBookmarks = getResources().getBoolean(R.bool.buildFlag_disableReaderBookmarks);
            mDisableReaderSections = getResources().getBoolean(R.bool.buildFlag_disableReaderSections);
            mDisableReaderTodaysPaper = getResources().getBoolean(R.bool.buildFlag_disableReaderTodaysPaper);
            mDisableReaderDownloadEdition = getResources().getBoolean(R.bool.buildFlag_disableReaderDownloadEdition);
            mDisableReaderHelp = getResources().getBoolean(R.bool.buildFlag_disableReaderHelp);
            mDisableDateConversion = getResources().getBoolean(R.bool.buildFlag_disableDateConversion);
            mEditionBroadsheetImage = getResources().getBoolean(R.bool.buildFlag_editionbroadsheetimage);
            mEnableForceRefresh = getResources().getBoolean(R.bool.buildFlag_enableForceRefresh);
            mEnableReaderPopupPrinting = getResources().getBoolean(R.bool.buildFlag_reader_enablePopupPrinting);
            mDisableImmediateGoogleAccountRequest = getResources().getBoolean(R.bool.buildFlag_subscriptions_disableImmediateGoogleAccountRequest);
            mReaderCapitaliseHelp = getResources().getBoolean(R.bool.buildFlag_reader_capitaliseHelp);
            mSubscriptionsUseHeroImage = getResources().getBoolean(R.bool.buildFlag_subscriptions_useHeroImage);
            mSectionsAllowReordering = getResources().getBoolean(R.bool.buildFlag_sections_allowReordering);
            mReaderUsesCustomCancel = getResources().getBoolean(R.bool.buildFlag_reader_downloadPromptHasCustomCancel);
            mReaderHideNextPrevious = getResources().getBoolean(R.bool.buildFlag_reader_hideNextPrevious);
            mReaderHideStartEnd = getResources().getBoolean(R.bool.buildFlag_reader_hideStartEnd);
            mReaderHideToggleDps = getResources().getBoolean(R.bool.buildFlag_reader_hideToggleDps);
            mReaderDpsByDefault = getResources().getBoolean(R.bool.buildFlag_reader_DpsByDefault);
            mReaderMenuAndroidVer = getResources().getBoolean(R.bool.buildFlag_readermenuandroid);
            mSubscriptionsUseTransparentToolbar = getResources().getBoolean(R.bool.buildFlag_subscriptions_transparentToolbar);
            mSectionsTintNewContentWithSectionColour = getResources().getBoolean(R.bool.buildFlag_sections_tintNewContentViewWithSectionColour);
            mSettingsIncludeClearEditionsDefault = getResources().getBoolean(R.bool.buildFlag_settings_includeClearEditionsDefault);
            mSettingsClearCacheIncludesClearEditions = getResources().getBoolean(R.bool.buildFlag_settings_clearCacheIncludesClearEditions);
            // Check For Kindle, Override Push Notification Type If So.
            if (UpdatedStaticUtils.isKindle()) {
                mOperatingSystem = "amazon";
            }

            mSubscriptionsUsesLegacyLayout = getResources().getBoolean(R.bool.buildFlag_subscriptions_usesLegacyLayout);

            mCacheDir = getCacheDir().getAbsolutePath().toString();

            mNightModeListeners = new ConcurrentLinkedQueue<Listeners.Listener_NightMode>();

            // Night mode is restored from the userPreferences file, defaulting to off.
            // clearAppCache wipes this file, so after it the next init starts in day mode.
            SharedPreferences userPrefs = getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
            mIsNightMode = userPrefs.getBoolean("isNightMode", false);
            mStyleHandler = new MixedStyleHandler(this);
            mSectionsHandler = new MixedSectionsHandler(this);
            mFontsHelper = new FontsHelper(this);

            // The app typeface is fetched through FontCache by the customFonts_regular name and
            // stored on the style handler, so mStyleHandler must already exist at this point.
            mStyleHandler.mAppTypeface = FontCache.get(getString(R.string.customFonts_regular), this, true);

            mZoneHelper = new ZoneHelper(this);

            //Initiate TranslationsHelper
            mTranslationsHelper = new TranslationsHelper(this);
            // When translations arrive, the callback rewrites strings held by other components.
            // ReaderManager's share, loading and page labels are passed back through
            // getTranslatedString, using their current values as lookup keys. Payment,
            // Google-service and push SDK messages are filled from resource IDs. Payments and the
            // Google service are updated only if they already exist when the callback fires, and a
            // failure stops the remaining assignments.
            mTranslationsHelper.mListener = new Listeners.Listener_TranslationsLoaded() {
                @Override
                public void translationsLoaded() {
                    try {
                        ReaderManager.mTranslatedShareTitle = getTranslatedString(ReaderManager.mTranslatedShareTitle);
                        ReaderManager.mTranslatedShareContent = getTranslatedString(ReaderManager.mTranslatedShareContent);
                        ReaderManager.mTranslatedLoading = getTranslatedString(ReaderManager.mTranslatedLoading);
                        ReaderManager.mTranslatedPage = getTranslatedString(ReaderManager.mTranslatedPage);

                        if(mPaymentsHelper != null){
                            mPaymentsHelper.mBillingNotSupported = getTranslatedString(R.string.str_failed_to_initialize);
                            mPaymentsHelper.mBillingNotSupportedForGoogle = getTranslatedString(R.string.str_failed_to_initialize_google);
                            mPaymentsHelper.mSelectPrimaryGoogleAccount = getTranslatedString(R.string.play_services_selectPrimary);
                        }

                        // Only a service stored under the "Payments" key that is a GoogleService
                        // receives the permission request and reason texts.
                        if(mSubscriptionsHelper != null && mSubscriptionsHelper.mServices.containsKey("Payments")){
                            SubscriptionService service = mSubscriptionsHelper.mServices.get("Payments");
                            if(service instanceof GoogleService){
                                GoogleService google = (GoogleService)service;
                                google.mPermissionsRequest = getTranslatedString(R.string.permissions_request);
                                google.mPermissionsReason = getTranslatedString(R.string.permissions_reasons_accounts);
                            }
                        }

                        InfinityPushSDK.mUnsupported = getTranslatedString(R.string.unsupported);
                        InfinityPushSDK.mRegisterFailed = getTranslatedString(R.string.could_not_register);
                        InfinityPushSDK.mRegisterSuccessful = getTranslatedString(R.string.successful_register);
                        InfinityPushSDK.mUnregisterFailed = getTranslatedString(R.string.could_not_unregister);
                        InfinityPushSDK.mUnregisterSuccessful = getTranslatedString(R.string.successful_unregister);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // MemoryHandler is registered only on API 14 and later. On older systems
            // mMemoryHandler stays null and checkLoginStillValid does nothing.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                //Create a MemoryListener
                //Checking for OnBackground is a method to ensure that logins are checked every time the application gains focus
                mMemoryHandler = new MemoryHandler();
                registerComponentCallbacks(mMemoryHandler);
            }

            //Check if the application should use Weather
            mUsesWeather = getResources().getBoolean(R.bool.buildFlag_usesWeather);
            // Without the weather flag, mWeatherHelper stays null.
            if (mUsesWeather) {
                mWeatherHelper = new WeatherHelper(this);
            }

            mConfigHelper = new ConfigHelper(this);
            mNavigationHelper = new MixedNavigationHelper(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the constructor throws, null is returned, so the caller gets no payments helper rather
     * than an exception.
     */
    @Override
    protected PaymentsHelper loadPaymentsHelper(){
        MixedPaymentHelper paymentsHelper = null;
        try{
            paymentsHelper = new MixedPaymentHelper(this);
        }catch(Exception e){
            e.printStackTrace();
        }
        return paymentsHelper;
    }

    /**
     * Passes mPaymentsHelper and mSubscriptionsListener as they stand at call time; if either is
     * not yet set, null is handed over. Returns null if construction throws.
     */
    @Override
    protected SubscriptionsHelper loadSubscriptionsHelper(){
        MixedSubscriptionsHelper subscriptionsHelper = null;
        try{
            subscriptionsHelper = new MixedSubscriptionsHelper(this, mPaymentsHelper, mSubscriptionsListener);
        }catch(Exception e){
            e.printStackTrace();
        }
        return subscriptionsHelper;
    }

    /**
     * Overridden with an empty body, so a config download requested through this object fetches
     * nothing.
     */
    @Override
    public void downloadConfig(Activity context){}

    /*Below method handles setting up of which push notification support is required*/
    public void checkPush() {
        // Hands the push section to setPushSuiteConfig only when both the root config and its push
        // section exist. Before config is loaded the call does nothing.
        try {
            //If an instance of PushSuite is assigned to the global config for config.json (will reflect on platform)
            if (mAppConfigRoot != null && mAppConfigRoot.mPush != null) {
                setPushSuiteConfig(mAppConfigRoot.mPush);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected com.sollario.subscriptionservice.subscription.component.Listeners.Listener_Services getSubscriptionsListener(){
        // Callbacks the subscription services use to report what the app needs. Each one only
        // switches a flag on or adds to a lock set; none switches anything back off. Every
        // callback swallows its own exceptions, so a failing report never reaches the service.
        return new com.sollario.subscriptionservice.subscription.component.Listeners.Listener_Services(){

            @Override
            public void ready() {
                try {
                    if (mSplashListener != null) {
                        mSplashListener.markReady();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void usesSubscriptions() {
                try{
                    mUsesSubscriptions = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void hasPayments() {
                try{
                    mUsesPayments = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void readerRequiresLogin() {
                try{
                    mReaderRequiresLogin = true;
                    // mReaderSavedRequiresLogin is read from its build flag only once the reader
                    // is reported as locked. Until then it keeps its false default.
                    mReaderSavedRequiresLogin = getResources().getBoolean(R.bool.buildFlag_readersavedrequireslogin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void articlesRequireLogin() {
                try{
                    mArticlesRequiresLogin = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void appRequiresLogin() {
                try{
                    mAppRequiresLogin = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void commentsRequiresLogin() {
                try{
                    mCommentsRequiresLogin = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void specificPublicationRequiresLogin(String pubGuid, boolean isPayments) {
                try{
                    // GUIDs are lower-cased so the lower-cased lookups in checkExemptPub,
                    // readerRequiresLogin and publicationIsExemptFromSpecificPaymentLocks match;
                    // for example "AbC" is stored as "abc". isPayments picks the receiving set,
                    // and a duplicate leaves the set unchanged. A null GUID throws and is
                    // swallowed.
                    if(isPayments){
                        if(mLockedPublications_Payments != null){
                            mLockedPublications_Payments.add(pubGuid.toLowerCase());
                        }
                    }else{
                        if(mLockedPublications_Subs != null){
                            mLockedPublications_Subs.add(pubGuid.toLowerCase());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Returns whether the edition's publication is in the subscription lock set. A null edition or
     * an empty set gives true. Example with set {"abc"}: an edition of "ABC" gives true and one of
     * "xyz" gives false.
     */
    public boolean checkExemptPub(EditionStub edition) {
        try {
            if (edition != null && mLockedPublications_Subs != null && !mLockedPublications_Subs.isEmpty()) {
                return mLockedPublications_Subs.contains(edition.mPubGuid.toLowerCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * A non-empty per-publication set decides alone; the global mReaderRequiresLogin applies only
     * when no per-publication locks exist or the edition is null. Example: set {"abc"} with the
     * global flag true still returns false for an edition of "xyz".
     */
    public boolean readerRequiresLogin(EditionStub edition) {
        try {
            if (edition != null && mLockedPublications_Subs != null && !mLockedPublications_Subs.isEmpty()) {
                return mLockedPublications_Subs.contains(edition.mPubGuid.toLowerCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mReaderRequiresLogin;
    }

    /**
     * True only when the payment lock set is non-empty and this publication is absent from it. An
     * empty set gives false, so every publication counts as not exempt. A null edition throws
     * inside the try, and the method returns false.
     */
    public boolean publicationIsExemptFromSpecificPaymentLocks(EditionStub edition) {
        boolean isExempt = false;
        try {
            if (mLockedPublications_Payments != null && !mLockedPublications_Payments.isEmpty()) {
                isExempt = !mLockedPublications_Payments.contains(edition.mPubGuid.toLowerCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExempt;
    }

    //This method will get the relevant flat plan if one is provided for the given publication by parsing out the Sections object
    public AppConfig_FlatPlan getFlatPlan(String contentType, String sectionName) {
        // Looks up plans by contentType, then by sectionName, falling back to the "Default" list,
        // and returns that list's first plan. For example, a missing section "Sport" yields the
        // first "Default" plan. Null comes back when contentType has no entry. It also comes back
        // when neither key exists, the list is empty or mAppConfigRoot is null, because the
        // exception is caught.
        try {
            //First check to make sure that flat plan meta is available
            if (mAppConfigRoot.mFlatplans != null && mAppConfigRoot.mFlatplans.size() > 0) {
                //If flat plans were specified, grab the type specific list to match to later (or set it to default if they weren't, and retrieve that)
                HashMap<String, ArrayList<AppConfig_FlatPlan>> flatPlans = mAppConfigRoot.mFlatplans.get(contentType);
                if (flatPlans != null) {
                    ArrayList<AppConfig_FlatPlan> flatPlanArray = flatPlans.get(sectionName);
                    if (flatPlanArray == null) {
                        flatPlanArray = flatPlans.get("Default");
                    }

                    return flatPlanArray.get(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void loadArticle(Context activity, Article article) {
        try {
            Intent articlesIntent = new Intent(activity, Activity_Mixed_Articles.class);
            // The article travels as a Parcelable extra under "article". If the cast fails, the
            // exception is swallowed and no screen opens.
            articlesIntent.putExtra("article", (Parcelable) article);

            activity.startActivity(articlesIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadSavedArticle(Context context, Article article) {
        try {
            // Uses the same "article" key as loadArticle but opens the saved-articles activity.
            Intent articlesIntent = new Intent(context, Activity_Mixed_SavedArticles.class);
            articlesIntent.putExtra("article", (Parcelable) article);

            context.startActivity(articlesIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Comments open when login is not required, or when canAccessComments passes. Otherwise the
     * login screen is shown with request code 1014; the cast means a context that is not an
     * AppCompatActivity throws and nothing opens. An article with an empty ExternalId opens
     * nothing and shows no message.
     */
    public void loadComments(Context activity, Article article) {
        try {
            boolean passedSubscriptions = false;
            if (mCommentsRequiresLogin) {
                passedSubscriptions = mSubscriptionsHelper.canAccessComments();
            }

            if (!mCommentsRequiresLogin || (mCommentsRequiresLogin && passedSubscriptions)) {
                if (!TextUtils.isEmpty(article.ExternalId)) {
                    if (mUsesTracking) {
                        mTrackingHelper.trackViewComments();
                    }

                    Intent commentsIntent = new Intent(activity, Activity_Mixed_FragmentHolderPro.class);
                    // With mUsesMuut the fragment gets the raw id. Otherwise the {ARTICLE_ID}
                    // token in the urls_commenting template is replaced; for example a template
                    // ending "/{ARTICLE_ID}" with id "42" ends "/42".
                    if (mUsesMuut) {
                        commentsIntent.putExtra("loadThisFragment", Fragment_MuutCommenting.class.getName());
                        commentsIntent.putExtra("articleId", article.ExternalId);
                    } else {
                        commentsIntent.putExtra("loadThisFragment", Fragment_Commenting.class.getName());
                        String url = getString(R.string.urls_commenting);
                        url = url.replace("{ARTICLE_ID}", article.ExternalId);

                        commentsIntent.putExtra("url", url);
                    }

                    commentsIntent.putExtra("fragmentTitle", getString(R.string.translations_comments));

                    activity.startActivity(commentsIntent);
                }
            } else {
                showLogin((AppCompatActivity) activity, null, 1014);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same gate as loadComments, but it depends on shareLink and uses request code 1015 on
     * refusal. The {URL} token in urls_commenting_facebook is replaced by the share link. If that
     * template resource is empty, nothing is started.
     */
    public void loadFacebookComments(Context activity, Article article) {
        try {
            boolean passedSubscriptions = false;
            if (mCommentsRequiresLogin) {
                passedSubscriptions = mSubscriptionsHelper.canAccessComments();
            }

            if (!mCommentsRequiresLogin || (mCommentsRequiresLogin && passedSubscriptions)) {
                if (!TextUtils.isEmpty(article.shareLink)) {
                    if (mUsesTracking) {
                        mTrackingHelper.trackViewComments();
                    }

                    Intent commentsIntent = new Intent(activity, Activity_Mixed_FragmentHolderPro.class);
                    commentsIntent.putExtra("loadThisFragment", Fragment_Commenting.class.getName());
                    String facebookUrl = getString(R.string.urls_commenting_facebook);
                    if (!TextUtils.isEmpty(facebookUrl)) {
                        facebookUrl = facebookUrl.replace("{URL}", article.shareLink);

                        commentsIntent.putExtra("fragmentTitle", getString(R.string.translations_comments));
                        commentsIntent.putExtra("url", facebookUrl);

                        activity.startActivity(commentsIntent);
                    }
                }
            } else {
                showLogin((AppCompatActivity) activity, null, 1015);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadVideo(Context context, String mediaUrl) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mediaUrl));
            intent.setDataAndType(Uri.parse(mediaUrl), "video/*");

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadPuzzles(Activity activity) {
        try {
            // Does nothing unless the inherited mUsesPuzzles flag is set. The intent is built from
            // the application context but started from the given activity.
            if (mUsesPuzzles) {
                Intent puzzlesIntent = new Intent(this, Activity_Puzzles.class);

                activity.startActivity(puzzlesIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openUrl(Context activity, String url) {
        try {
            if (mUsesTracking) {
                mTrackingHelper.trackOpenUrl(url);
            }

            String facebookUrl = null;
            // Check If Facebook URL
            if (url.contains("facebook.com")) {
                // Open URL In Facebook App if we have that app
                PackageManager packageManager = getPackageManager();
                try {
                    PackageInfo installedApp = packageManager.getPackageInfo("com.facebook.katana", 0);

                    if (installedApp != null) {
                        if (installedApp.versionCode >= 3002850) {
                            facebookUrl = "fb://facewebmodal/f?href=" + url;
                        } else {
                            facebookUrl = "fb://page/" + url;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    //App not installed, we'll just open this URL normally
                }
            }

            Intent openUrl = new Intent(android.content.Intent.ACTION_VIEW);
            if (!TextUtils.isEmpty(facebookUrl)) {
                openUrl.setData(Uri.parse(facebookUrl));
            } else {
                openUrl.setData(Uri.parse(url));
            }

            activity.startActivity(Intent.createChooser(openUrl, mTranslationsHelper.getTranslation(R.string.chooser_urls) + getString(R.string.ellipsis)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any presentation_style other than "fullScreen", compared case-insensitively, opens as a
     * dialog; null counts as other. The dialog is sized by the htmlContent dialog dimensions, with
     * a close button and no back button. This uses the base Activity_FragmentHolderPro, while
     * openHtmlContent uses the mixed holder.
     */
    public void openWebBrowser(Context context, String title, String url, String presentation_style) {
        try {
            if (mUsesTracking) {
                mTrackingHelper.trackOpenUrl(url);
            }
            Intent webBrowserIntent = new Intent(context, Activity_FragmentHolderPro.class);
            webBrowserIntent.putExtra("loadThisFragment", Fragment_WebView.class.getName());
            webBrowserIntent.putExtra("fragmentTitle", title);
            webBrowserIntent.putExtra("url", url);
            //Check if display option was full screen
            if (!"fullScreen".equalsIgnoreCase(presentation_style)) {
                //When it is not full screen we will add some extras
                webBrowserIntent.putExtra("isDialog", true);
                webBrowserIntent.putExtra("suppressBackButton", true);
                webBrowserIntent.putExtra("showCloseButton", true);
                webBrowserIntent.putExtra("dialogWidth", getResources().getDimensionPixelSize(R.dimen.dialogs_htmlContent_width));
                webBrowserIntent.putExtra("dialogHeight", getResources().getDimensionPixelSize(R.dimen.dialogs_htmlContent_height));
            }

            context.startActivity(webBrowserIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openHtmlContent(Context context, String title, String htmlContent, String presentation_style) {
        try {
            // Follows the same presentation rule as openWebBrowser, but passes the HTML itself
            // under Fragment_WebViewStaticContent.ARGS_HTML_CONTENT instead of a URL, and makes no
            // tracking call.
            Intent htmlContentIntent = new Intent(context, Activity_Mixed_FragmentHolderPro.class);
            htmlContentIntent.putExtra("loadThisFragment", Fragment_WebViewStaticContent.class.getName());
            //Check if display option was full screen
            if (!"fullScreen".equalsIgnoreCase(presentation_style)) {
                //When it is not full screen we will add some extras
                htmlContentIntent.putExtra("isDialog", true);
                htmlContentIntent.putExtra("suppressBackButton", true);
                htmlContentIntent.putExtra("showCloseButton", true);
                htmlContentIntent.putExtra("dialogWidth", getResources().getDimensionPixelSize(R.dimen.dialogs_htmlContent_width));
                htmlContentIntent.putExtra("dialogHeight", getResources().getDimensionPixelSize(R.dimen.dialogs_htmlContent_height));
            }
            htmlContentIntent.putExtra("fragmentTitle", title);
            htmlContentIntent.putExtra(Fragment_WebViewStaticContent.ARGS_HTML_CONTENT, htmlContent);

            context.startActivity(htmlContentIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadWebLink(Context context, String url, Parcelable linkToLoad) {
        try {
            // Goes through openUrl with the plain url, so tracking and the Facebook rewrite apply
            // here too.
            openUrl(context, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendFeedback(Context activity, String emailAddress, String subject, String textBody) {
        // A blank emailAddress falls back to the settings_feedback_emailAddress resource. The
        // chosen address is trimmed and sent as a one-element recipient array. The body is
        // converted from HTML to plain text and getFeedbackDeviceInfo is appended.
        try {
            Intent email = new Intent(android.content.Intent.ACTION_SEND);
            email.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{(TextUtils.isEmpty(emailAddress) ? getString(R.string.settings_feedback_emailAddress) : emailAddress).trim()});
            email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            email.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(textBody).toString() + getFeedbackDeviceInfo());
            email.setType("plain/text");
            activity.startActivity(Intent.createChooser(email, mTranslationsHelper.getTranslation(R.string.send_reportUsing)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each lookup has its own try, so one failure leaves only that value empty. Where
     * getDefaultAdapter returns null, the name lookup throws and the device name stays empty. The
     * result is a newline-separated block of app name, version name, a fixed dev-version line,
     * manufacturer plus model, and device name.
     */
    private String getFeedbackDeviceInfo() {
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        String deviceName = "";
        try {
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            deviceName = myDevice.getName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "\nApp: " + getName() + "\nApp version: " + versionName + "\nDev version: develop bfc7b75\nDevice type: " + Build.MANUFACTURER + " " + Build.MODEL + "\nDevice name: "
                + deviceName;
    }

    public void share(Context activity) {
        try {
            // The link is the urls_googlePlayPackage prefix followed by this app's package name,
            // sent with no title, so the shared text is the link alone.
            share(activity, getString(R.string.urls_googlePlayPackage) + getApplicationInfo().packageName, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void share(Context activity, String url, String title) {
        try {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // With a title, it becomes the subject and is also put before the URL with one space;
            // for example title "News" and url "u" give the text "News u". Without a title, the
            // text is the URL only.
            if (!TextUtils.isEmpty(title)) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                shareIntent.putExtra(Intent.EXTRA_TEXT, title + " " + url);
            } else {
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            }

            activity.startActivity(Intent.createChooser(shareIntent, mTranslationsHelper.getTranslation(R.string.chooser_shareVia) + getString(R.string.ellipsis)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Method that handles night & day switch
    public void switchNightMode() {
        // Flips the flag, then commit writes it synchronously so the stored value is updated
        // before any listener reacts. Listeners run on the calling thread in the order they were
        // queued. The size check only skips creating an iterator on an empty queue.
        try {
            mIsNightMode = !mIsNightMode;
            SharedPreferences userPrefs = getSharedPreferences("userPreferences", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = userPrefs.edit();
            editor.putBoolean("isNightMode", mIsNightMode);
            editor.commit();

            if (mNightModeListeners.size() > 0) {
                Iterator<Listeners.Listener_NightMode> iterator = mNightModeListeners.iterator();
                while (iterator.hasNext()) {
                    final Listeners.Listener_NightMode listener = iterator.next();
                    listener.nightModeChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadPublication(final Activity activity, String pubGuid) {
        try {
            // An empty GUID does nothing. If ReaderManager already has a default edition, it opens
            // at once. Otherwise a progress dialog is shown, the publication's editions are
            // downloaded, and the first returned edition is opened.
            if (!TextUtils.isEmpty(pubGuid)) {
                EditionStub currentEdition = ReaderManager.getDefaultEdition(pubGuid);

                if (currentEdition == null) {
                    final ProgressDialog progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(mTranslationsHelper.getTranslation(R.string.str_loading) + getString(R.string.ellipsis));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCanceledOnTouchOutside(false);

                    // The download listener lives in a static ReaderManager field, so it is
                    // installed before downloadEditions starts, and each outcome clears it first.
                    // Without that, a later download would call back into this activity and
                    // dialog. A second call while one is waiting replaces the listener, so only
                    // the latest load is answered.
                    ReaderManager.mEditionsDownloadlistener = new com.sollario.readersdk.components.Listeners.EditionsDownloadListener() {
                        @Override
                        public void editionsDownloaded(ArrayList<EditionStub> editions) {
                            try {
                                ReaderManager.mEditionsDownloadlistener = null;

                                progressDialog.dismiss();

                                // A null or empty list shows the no-editions toast instead of
                                // opening anything.
                                if (editions != null && editions.size() > 0) {
                                    loadEdition(activity, editions.get(0));
                                } else {
                                    Toast.makeText(activity, mTranslationsHelper.getTranslation(R.string.toast_noEditionsAvailable), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void editionsFailed() {
                            try {
                                ReaderManager.mEditionsDownloadlistener = null;

                                progressDialog.dismiss();

                                Toast.makeText(activity, mTranslationsHelper.getTranslation(R.string.error_offline), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    progressDialog.show();

                    ReaderManager.downloadEditions(pubGuid);
                } else {
                    loadEdition(activity, currentEdition);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides access in three ordered steps. A reader login the user already satisfies lets it
     * through. Otherwise, if the "Payments" service is a GoogleService with single purchases, the
     * payments helper must allow this edition GUID. Otherwise it passes only when the reader needs
     * no login. When blocked, the success callback is parked in mAfterLoginRunner, and login (or,
     * with no reader login, the purchase screen) is shown with request code 1008.
     */
    public void loadEdition(final Activity activity, final EditionStub edition, final int clickPosition, final com.sollario.subscriptionservice.subscription.component.Listeners.Listener_PaymentResponse launchEditionListener) {
        try {
            boolean requirePurchase = true;

            if (readerRequiresLogin(edition) && mSubscriptionsHelper.canAccessReader()) {
                requirePurchase = false;
            } else if (mSubscriptionsHelper.mServices.containsKey("Payments") && mSubscriptionsHelper.mServices.get("Payments") instanceof GoogleService
                    && ((GoogleService) mSubscriptionsHelper.mServices.get("Payments")).hasSinglePurchase) {
                if(mPaymentsHelper.isAccessAllowed(edition.mEditionGuid)){
                    requirePurchase = false;
                }
            }else if(!readerRequiresLogin(edition)){
                requirePurchase = false;
            }

            if (requirePurchase) {
                mAfterLoginRunner = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (launchEditionListener != null) {
                                launchEditionListener.onSuccess(edition, clickPosition);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            mAfterLoginRunner = null;
                        }
                    }
                };

                if (readerRequiresLogin(edition)) {
                    showLogin(activity, edition, 1008);
                } else {
                    showSubscriptionsPurchase(activity, edition, getString(R.string.drawer_subscriptions), 1008);
                }
            }else{
                launchEditionListener.onSuccess(edition, clickPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates with no search listener and page 0, so the reader receives editionPage -1.
     */
    public void loadEdition(final Activity activity, EditionStub edition) {
        loadEdition(activity, edition, null, 0);
    }

    public void loadEdition(final Activity activity, final EditionStub edition, final Listeners.Listener_SearchLoginComplete searchListener, final int page) {
        try {
            // Offline, an edition that has not been downloaded only gets a toast. Otherwise
            // requiresPurchase decides. When no purchase is needed, the reader opens at
            // editionPage equal to page minus one (page 3 gives 2). If a search listener was
            // given, it is completed instead of opening the reader.
            if (!StaticUtils.isConnected(activity) && !ReaderManager.isDownloadedEdition(edition.mEditionGuid)) {
                Toast.makeText(activity, mTranslationsHelper.getTranslation(R.string.reader_notAvailableOffline), Toast.LENGTH_SHORT).show();
            } else {
                boolean requirePurchase = requiresPurchase(edition);

                if (requirePurchase) {
                    // After login the deferred action either completes the search listener or
                    // calls this method again, which repeats the offline and purchase checks
                    // against the new login state.
                    mAfterLoginRunner = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (searchListener != null) {
                                    searchListener.complete();
                                } else {
                                    loadEdition(activity, edition, searchListener, page);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                mAfterLoginRunner = null;
                            }
                        }
                    };

                    // When purchase is flagged and the reader needs login, the login screen is
                    // shown. Otherwise, if the subscription lock set is non-empty and lacks this
                    // publication, the edition opens or the search completes as if unlocked. The
                    // purchase screen is shown only in the remaining case.
                    if (readerRequiresLogin(edition)) {
                        showLogin(activity, edition, 1008);
                    } else if (!checkExemptPub(edition)) {
                        if (searchListener == null) {
                            Intent readerIntent = new Intent(activity, Activity_Mixed_Reader.class);
                            readerIntent.putExtra("edition", (Parcelable) edition);
                            readerIntent.putExtra("editionPage", page - 1);

                            activity.startActivity(readerIntent);
                        } else {
                            searchListener.complete();
                        }
                    } else {
                        showSubscriptionsPurchase(activity, edition, getString(R.string.drawer_subscriptions), 1008);
                    }
                } else {
                    if (searchListener == null) {
                        Intent readerIntent = new Intent(activity, Activity_Mixed_Reader.class);
                        readerIntent.putExtra("edition", (Parcelable) edition);
                        readerIntent.putExtra("editionPage", page - 1);

                        activity.startActivity(readerIntent);
                    } else {
                        searchListener.complete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts false and changes only when the publication is not exempt from payment locks and a
     * subscriptions section is configured. The edition is then checked when the reader is not
     * login-locked or is locked without reader access, and also the user lacks app access or has
     * both app and reader access. In that case the result is whatever canAccessEdition returns for
     * the edition GUID. Example: no reader lock and no app access pass both tests, so
     * canAccessEdition decides.
     */
    public boolean requiresPurchase(EditionStub edition) {
        boolean requirePurchase = false;

        if(!publicationIsExemptFromSpecificPaymentLocks(edition)){
            boolean canAccessReader = mSubscriptionsHelper.canAccessReader();
            boolean canAccessApp = mSubscriptionsHelper.canAccessApp();
            //Check for subscriptions and then for payments if required
            if (mAppConfigRoot.mSubscriptions != null) {
                if ((!readerRequiresLogin(edition) || (readerRequiresLogin(edition) && !canAccessReader))
                        && (!canAccessApp || (canAccessApp && canAccessReader))) {
                    requirePurchase = mSubscriptionsHelper.canAccessEdition(edition.mEditionGuid);
                }
            }
        }

        return requirePurchase;
    }

    public void loadWeather(Context activity) {
        try {
            //Check that it should be displayed
            AppConfig_Weather weatherConfig = mAppConfigRoot.mWeather;
            if (weatherConfig != null && weatherConfig.mType.equalsIgnoreCase("webview")) {
                if (mUsesTracking) {
                    mTrackingHelper.trackViewWeather();
                }

                Intent weatherIntent = new Intent(activity, Activity_Mixed_FragmentHolderPro.class);
                weatherIntent.putExtra("loadThisFragment", Fragment_WebView.class.getName());
                weatherIntent.putExtra("fragmentTitle", getString(R.string.translations_weather));
                weatherIntent.putExtra("url", weatherConfig.mMeta);
                weatherIntent.putExtra("disableRedirectPrompt", true);

                activity.startActivity(weatherIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLogin(Activity activity, EditionStub editionStub, int requestCode) {
        try {
            // Chooses among three cases. Payments and subscriptions both in use, with unlock
            // products or a non-empty purchase URL, give a login-with-subscribe fragment.
            // Otherwise payments with unlock products give the no-login fragment, and anything
            // else a plain login fragment. mUsesSollaRioCustom swaps in its own variant for the
            // first and third cases. Example: both flags on, no unlock products and an empty
            // purchase URL give the plain login fragment.
            Intent loginIntent = new Intent(activity, Activity_Mixed_FragmentHolderPro.class);
            
            boolean purchaseUrl = false;
            
            // The subscriptions section, its purchase URL and mPaymentsHelper below must all be
            // non-null. Otherwise the exception is swallowed and no screen opens.
            if (!mAppConfigRoot.mSubscriptions.mPurchaseURL.isEmpty()) {
            	purchaseUrl = true;
            }

            boolean payments = true;

            if (mPaymentsHelper.mProductsUnlock == null) {
                payments = false;
            }

            if (mUsesPayments && mUsesSubscriptions && (payments || purchaseUrl)) {
                if (mUsesSollaRioCustom) {
                    loginIntent.putExtra("loadThisFragment", Fragment_SubscriptionLogin_SollaRioCustom_WithSubs.class.getName());
                } else {
                    loginIntent.putExtra("loadThisFragment", Fragment_SubscriptionsLogin_WithSubscribe.class.getName());
                }
            } else if (mUsesPayments && payments) {
                loginIntent.putExtra("loadThisFragment", Fragment_Subscription_NoLogin.class.getName());
            } else {
                if (mUsesSollaRioCustom) {
                    loginIntent.putExtra("loadThisFragment", Fragment_SubScriptionLogin_SollaRioCustom.class.getName());
                } else {
                    loginIntent.putExtra("loadThisFragment", Fragment_SubscriptionLogin.class.getName());
                }
            }

            // The altered, transparent toolbar applies when explicitly requested, or whenever the
            // newer (non-legacy) layout is in use.
            if(mSubscriptionsUseTransparentToolbar || !mSubscriptionsUsesLegacyLayout) {
                loginIntent.putExtra("alteredActionBar", true);
                loginIntent.putExtra("transparentToolbar", true);
            }

            // Tablets show login as a dialog without an action bar, sized by the login dialog
            // dimensions. On phones the legacy layout sets a login or logout title, and the newer
            // layout sets an empty one.
            if (!isPhone) {
                loginIntent.putExtra("isDialog", true);
                loginIntent.putExtra("removeActionBar", true);

                loginIntent.putExtra("dialogWidth", getResources().getDimensionPixelSize(R.dimen.dialogs_login_width));
                loginIntent.putExtra("dialogHeight", getResources().getDimensionPixelSize(R.dimen.dialogs_login_height));
            } else {
                if(mSubscriptionsUsesLegacyLayout) {
                    if (mSubscriptionsHelper.hasLogin() != "noLogin") {
                        loginIntent.putExtra("fragmentTitle", getString(R.string.subscriptions_logout));
                    } else {
                        loginIntent.putExtra("fragmentTitle", getString(R.string.translations_login));
                    }
                }else{
                    loginIntent.putExtra("fragmentTitle", "");
                }
            }

            if (editionStub != null) {
                loginIntent.putExtra("singleedition", (Parcelable) editionStub);
            }

            // The request code goes both into the extras and to startActivityForResult, so it can
            // be read from the opened screen's intent as well as matched when the result returns.
            loginIntent.putExtra("requestCode", requestCode);

            activity.startActivityForResult(loginIntent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showSubscriptionsPurchase(Activity activity, EditionStub editionStub, String title, int requestCode) {
        // Tablets always get a login-sized dialog: the legacy layout removes the action bar, the
        // newer one uses the translated purchase title with a transparent toolbar. On phones the
        // title argument is used only in the legacy layout. The edition, if given, goes under
        // "singleedition" as in showLogin.
        try {
            Intent purchaseIntent = new Intent(activity, Activity_Mixed_FragmentHolderPro.class);
            purchaseIntent.putExtra("loadThisFragment", Fragment_SubscriptionPurchase.class.getName());

            if (!isPhone) {
                purchaseIntent.putExtra("isDialog", true);

                if(mSubscriptionsUsesLegacyLayout) {
                    purchaseIntent.putExtra("removeActionBar", true);
                }else{
                    purchaseIntent.putExtra("fragmentTitle", getTranslatedString(R.string.subscriptions_purchases_purchase));
                    purchaseIntent.putExtra("transparentToolbar", true);
                }

                purchaseIntent.putExtra("dialogWidth", getResources().getDimensionPixelSize(R.dimen.dialogs_login_width));
                purchaseIntent.putExtra("dialogHeight", getResources().getDimensionPixelSize(R.dimen.dialogs_login_height));
            } else {
                if(mSubscriptionsUsesLegacyLayout) {
                    purchaseIntent.putExtra("fragmentTitle", title);
                }else{
                    purchaseIntent.putExtra("fragmentTitle", getTranslatedString(R.string.subscriptions_purchases_purchase));
                    purchaseIntent.putExtra("transparentToolbar", true);
                }
            }

            if (editionStub != null) {
                purchaseIntent.putExtra("singleedition", (Parcelable) editionStub);
            }

            activity.startActivityForResult(purchaseIntent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showSettings(Activity activity) {
        try {
            // The overloads funnel into the three-argument form with nulls, which just leaves out
            // the matching extras.
            showSettings(activity, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showSettings(Activity activity, AppConfig_MenuTabContent meta) {
        try {
            showSettings(activity, meta, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showSettings(Activity activity, AppConfig_MenuTabContent meta, AppConfig_MenuItem selectedSetting) {
        try {
            // On extra-large tablets settings open as a dialog whose width comes from the settings
            // dimension and height from the login dialog dimension. Other devices get a
            // full-screen activity with the settings title.
            Intent settings = new Intent(activity, Activity_Mixed_Settings.class);
            if (meta != null) {
                settings.putExtra("metaObj", meta);
            }

            if (selectedSetting != null) {
                settings.putExtra("selectedSetting", selectedSetting);
            }

            if (StaticUtils.isXLargeTablet(this)) {
                settings.putExtra("isDialog", true);
                settings.putExtra("removeActionBar", true);

                settings.putExtra("dialogWidth", getResources().getDimensionPixelSize(R.dimen.dialogs_settings_width));
                settings.putExtra("dialogHeight", getResources().getDimensionPixelSize(R.dimen.dialogs_login_height));
            }

            settings.putExtra("fragmentTitle", getString(R.string.settings_title));

            activity.startActivity(settings);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showArticleSearch(Activity activity) {
        try {
            Intent article_search = new Intent(activity, Activity_Search_Articles.class);
            activity.startActivity(article_search);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showFavourites(Activity activity) {
        try {
            Intent favourites = new Intent(activity, Activity_Mixed_Bookmarked.class);
            activity.startActivity(favourites);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showSupplementsVulcan(Activity activity, boolean isFromMenu) {
        try {
            Intent supplements = new Intent(activity, Activity_Mixed_FragmentHolderPro.class);
            // Chooses the phone or tablet container from the shared application's isPhone and
            // titles it with the translated supplements label.
            if (application.isPhone) {
                supplements.putExtra("loadThisFragment", Fragment_SupplementsContainer_Vulcan_Phone.class.getName());
            } else {
                supplements.putExtra("loadThisFragment", Fragment_SupplementsContainer_Vulcan_Tablet.class.getName());
            }

            supplements.putExtra("fragmentTitle", getTranslatedString(R.string.reader_supplements));

            activity.startActivity(supplements);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showSupplements(Activity activity) {
        showSupplements(activity, false);
    }

    public void showSupplements(Activity activity, boolean zonesModifier) {
        try {
            // zonesModifier is passed as "showZones"; the one-argument overload sends false.
            Intent supplements = new Intent(activity, Activity_Mixed_FragmentHolderPro.class);
            if (isPhone) {
                supplements.putExtra("loadThisFragment", Fragment_SupplementsContainer_Phone.class.getName());
            } else {
                supplements.putExtra("loadThisFragment", Fragment_SupplementsContainer_Tablet.class.getName());
            }

            supplements.putExtra("fragmentTitle", getTranslatedString(R.string.reader_supplements));
            supplements.putExtra("showZones", zonesModifier);

            activity.startActivity(supplements);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showArchive(Activity activity, boolean isFromMenu, String publicationGuid) {
        try {
            // Started for a result with request code 1987. The selector is shown unless the
            // disableReaderArchiveFilter flag is set, and content-edition apps allow a custom
            // background.
            Intent archive = new Intent(activity, Activity_Mixed_FragmentHolderPro.class);
            archive.putExtra("loadThisFragment", Fragment_Mixed_EditionArchivePro.class.getName());
            archive.putExtra("fragmentTitle", getTranslatedString(R.string.reader_archive));
            if (mIsContentEdition) {
                archive.putExtra("allowCustomBackground", true);
            }

            if (!getResources().getBoolean(R.bool.buildFlag_disableReaderArchiveFilter)) {
                archive.putExtra("showSelector", true);
            }

            archive.putExtra("fromMenu", isFromMenu);
            archive.putExtra("PUBLICATIONGUID", publicationGuid);
            activity.startActivityForResult(archive, 1987);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showBookmarks(Activity activity, String pubGuid) {
        try {
            // Started for a result with request code 1990, always marked as opened from the menu.
            Intent bookmarks = new Intent(activity, Activity_Mixed_ReaderBookmarked.class);
            bookmarks.putExtra("PUBLICATIONGUID", pubGuid);
            bookmarks.putExtra("fromMenu", true);
            activity.startActivityForResult(bookmarks, 1990);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showReaderSearch(Activity activity, String pubGuid) {
        try {
            // Started for a result with request code 1988 and an empty query. If the publication
            // has no default edition, reading its GUID throws and is swallowed, so nothing opens.
            Intent search = new Intent(activity, Activity_Mixed_FragmentHolderPro.class);
            search.putExtra("loadThisFragment", Fragment_Mixed_SearchContainerPro.class.getName());
            search.putExtra("fragmentTitle", getTranslatedString(R.string.translations_searchtitle));
            search.putExtra("allowRotation", true);
            if (mIsContentEdition) {
                search.putExtra("allowCustomBackground", true);
            }

            search.putExtra("fromMenu", true);
            // Starts from the publication's newest edition, known from the start.
            search.putExtra("eGuid", ReaderManager.getDefaultEdition(pubGuid).mEditionGuid);
            search.putExtra("query", "");
            activity.startActivityForResult(search, 1988);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showSubscriptions(Activity activity) {
        try {
            // Routes to showLogin with no edition and request code 1011, so the fragment shown
            // follows showLogin's rules.
            showLogin(activity, null, 1011);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkTrackingSetup(final com.sollario.infinitypro.component.Listeners.Listener_TrackingSystem listener) {
        try {
            // mUsesTracking is the OR of all eight tracker flags; for example mUsesComScore alone
            // true gives true. The helper is built only when the posted runnable runs on
            // mUiHandler's thread, so mTrackingHelper is still unset right after this returns.
            // Without analytics config nothing is built, and listener is handed to the helper
            // rather than called here.
            mUsesTracking = mUsesComScore || mUsesGAnalytics || mUsesSpring || mUsesTealium || mUsesFacebook || mUsesNetMetrix || mUsesCXense || mUsesATInternet;

            if (mUsesTracking && mAppConfigRoot != null && mAppConfigRoot.mAnalytics != null) {
                mUiHandler.post(new Runnable() {
                    public void run() {
                        try {
                            mTrackingHandler = new MixedTrackingHelper(MustacheApplication.getInstance(), mAppConfigRoot.mAnalytics, listener);
                            mTrackingHelper = (MixedTrackingHelper) mTrackingHandler;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getUserId_2() {
        // Returns an "&userId=" query fragment with the stored id when the CXense flag is on and
        // the preference key exists, and an empty string otherwise.
        String userId = "";

        try {
            if (mUsesCXense) {
                String myId = "";
                SharedPreferences sharedPreferences = getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
                if (sharedPreferences.contains("cxense_myuserid" + myId)) {
                    userId = "&userId=" + sharedPreferences.getString("cxense_myuserid" + myId, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userId;
    }

    @Override
    public AppConfig_Publication getDefaultPublication() {
        // Priority is the first publication of the selected zone (when zones exist and one is
        // selected), then the first reader publication, then the superclass default. A selected
        // zone with no publications throws and goes straight to the superclass, skipping the
        // reader list.
        try {
            // Override for when zones are present
            if (mAppConfigRoot != null && mAppConfigRoot.mReader != null) {
                if (mAppConfigRoot.mReader.mZones != null && mAppConfigRoot.mReader.mZones.size() > 0) {
                    AppConfig_Zone zone = mZoneHelper.getSelectedZone();
                    if (zone != null) {
                        return zone.mPublications.get(0);
                    }
                }

                if (mAppConfigRoot.mReader.mPublications != null && mAppConfigRoot.mReader.mPublications.size() > 0) {
                    return mAppConfigRoot.mReader.mPublications.get(0);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.getDefaultPublication();
    }

    /**
     * Overridden empty; mTrackingHandler is assigned in checkTrackingSetup instead.
     */
    @Override
    protected void loadTrackingHandler(){
        //Do Nothing
    }

    @Override
    public void showDownloads(Activity activity){
        try {
            // Started for a result with request code 1985 and marked as opened from the menu.
            Intent downloads = new Intent(activity, Activity_Mixed_ReaderSavedEditionsPro.class);
            downloads.putExtra("fromMenu", true);
            activity.startActivityForResult(downloads, 1985);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showDataCaptureForm(Activity activity, int requestCode) {
        try {
            // Tracks the view first when tracking is on. Tablets get a login-sized dialog without
            // an action bar, and phones get the default holder layout. The intent is built from
            // the application context but started for a result from the activity.
            if(mUsesTracking){
                mTrackingHelper.trackViewDataCaptureForm();
            }

            Intent dataCapture = new Intent(this, Activity_Mixed_FragmentHolderPro.class);
            dataCapture.putExtra("loadThisFragment",Fragment_DataCaptureForm.class.getName());
            if (!isPhone) {
                dataCapture.putExtra("isDialog", true);
                dataCapture.putExtra("removeActionBar", true);

                dataCapture.putExtra("dialogWidth", getResources().getDimensionPixelSize(R.dimen.dialogs_login_width));
                dataCapture.putExtra("dialogHeight", getResources().getDimensionPixelSize(R.dimen.dialogs_login_height));
            }
            activity.startActivityForResult(dataCapture,requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Re-checks the login when the app comes back from the background while online.
    public void checkLoginStillValid(final AppCompatActivity activity) {
        try {
            // Check For Successful/Issues on Login - Will re-enforce the login if the behaviour was changed at a code or server level
            if (mMemoryHandler != null) {
                if (mMemoryHandler.isBackground && StaticUtils.isConnected(this)) {
                    // With force refresh enabled, returning more than 7,200,000 ms (two hours)
                    // after init restarts the app instead of re-checking the login.
                    if (mEnableForceRefresh && System.currentTimeMillis() - mLaunchTimeStamp > 7200000) {
                        restartApp(activity);
                    } else {
                        //Login will only be performed if user was previously logged in
                        String currentLogin = mSubscriptionsHelper.hasLogin();
                        if (currentLogin != "noLogin") {
                            // Re-runs the login through the service registered under the current
                            // login's key. Success needs no action; failure shows the login screen
                            // with request code 1009, and only when the whole app requires login.
                            SubscriptionService subscription = mSubscriptionsHelper.mServices.get(currentLogin);
                            subscription.login(new com.sollario.subscriptionservice.subscription.component.Listeners.Listener_SubscriptionLogin() {
                                @Override
                                public void successful() {
                                    //won't handle
                                }

                                @Override
                                public void failed(SubscriptionService.LOGIN_FAILURE failure) {
                                    try {
                                        if (mAppRequiresLogin) {
                                            showLogin(activity, null, 1009);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
                // Cleared whether or not a check ran, so later calls do nothing until the handler
                // flags the background state again.
                mMemoryHandler.isBackground = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restartApp(Activity activity) {
        try {
            // Relaunches the package's launch activity with the clear-task flag and an "isRestart"
            // extra, started from the application context, then finishes the given activity.
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("isRestart", true);
            startActivity(i);
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestContactsPermission(Activity activity) {
        try {
            // Opts the user into push via the push SDK, sets the push type to amazon on Kindle and
            // google otherwise, then registers for push. No runtime permission is requested on
            // this path.
            InfinityPushSDK.setUserPreference(application, true);
            // Check For Kindle, Override Push Notification Type If So.
            mOperatingSystem = isKindle ? "amazon" : "google";
            registerForPush(activity, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Permission From Users For Marshmallow And Above
     */
    public void askForPermission(final Activity context, final String[] permissions, final int permissionsRequestID, final int permissionsReason) {
        // Shows an explanation dialog first, titled with the translated permissions_request text,
        // with the translated permissionsReason resource as its message. The system request runs
        // only when OK is tapped, so dismissing the dialog requests nothing. Both Exception and
        // Error are caught here.
        try {
            StringBuilder perm = new StringBuilder();
            for (String permission : permissions) {
                perm.append(permission + "\n\r");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(mTranslationsHelper.getTranslation(R.string.permissions_request));
            builder.setMessage(mTranslationsHelper.getTranslation(permissionsReason));
            builder.setPositiveButton(mTranslationsHelper.getTranslation(R.string.str_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        requestPermission(context, permissions, permissionsRequestID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    protected void requestPermission(final Activity context, final String[] permissions, final int permissionsRequestID) {
        try {
            // The outcome is delivered to the activity's onRequestPermissionsResult with
            // permissionsRequestID.
            ActivityCompat.requestPermissions(context, permissions, permissionsRequestID);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    public void applyPlaceHolder(ImageView imageview, String placeholderKey) {
        // Looks up placeholderKey among the config's image placeholders and loads the URL for the
        // current orientation. For example, in portrait the portrait URL is loaded and the
        // landscape one is only requested; in landscape it is the reverse. The view's tag is set
        // to the loaded URL first. A blank key, missing config or unknown key leaves the view
        // untouched.
        try {
            // Do not handle tags that are not image views
            if (imageview instanceof ImageView) {
                if (!TextUtils.isEmpty(placeholderKey)) {
                    if (mAppConfigRoot != null && mAppConfigRoot.mPlaceholders != null) {
                        HashMap<String, AppConfig_Placeholder> placeHolders = mAppConfigRoot.mPlaceholders.mImages;

                        if (placeHolders != null && placeHolders.containsKey(placeholderKey)) {
                            AppConfig_Placeholder mainHolder = placeHolders.get(placeholderKey);
                            if (mainHolder != null) {
                                String imageSrc = null;
                                String secondarySrc = null;

                                // If in portrait
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    imageSrc = mainHolder.mPortraitImageURL;
                                    secondarySrc = mainHolder.mLandscapeImageURL;
                                } else {
                                    // If Landscape
                                    imageSrc = mainHolder.mLandscapeImageURL;
                                    secondarySrc = mainHolder.mPortraitImageURL;
                                }

                                if (!TextUtils.isEmpty(imageSrc)) {
                                    imageview.setTag(imageSrc);
                                    mImageHandler.loadImage(imageview, imageSrc, false);
                                }

                                if (!TextUtils.isEmpty(secondarySrc)) {
                                    //Make sure we have the secondary Image in Cache for Instant Load
                                    mImageHandler.makeImageRequest(secondarySrc);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkPaymentsMethod(final Activity activity, final EditionStub edition, final int clickPosition, final com.sollario.subscriptionservice.subscription.component.Listeners.Listener_PaymentResponse launchEditionListener) {
        try {
            // Uses the same three-step access decision as the listener overload of loadEdition,
            // and a null launchEditionListener is skipped on both paths. Example: a reader needing
            // no login, with no single-purchase Google service, goes straight to onSuccess. With
            // such a service, the same reader passes only if the payments helper allows that
            // edition.
            boolean requirePurchase = true;

            if (readerRequiresLogin(edition) && mSubscriptionsHelper.canAccessReader()) {
                requirePurchase = false;
            } else if (mSubscriptionsHelper.mServices.containsKey("Payments") && mSubscriptionsHelper.mServices.get("Payments") instanceof GoogleService
                    && ((GoogleService) mSubscriptionsHelper.mServices.get("Payments")).hasSinglePurchase) {
                if(mPaymentsHelper.isAccessAllowed(edition.mEditionGuid)){
                    requirePurchase = false;
                }
            }else if(!readerRequiresLogin(edition)){
                requirePurchase = false;
            }

            if (requirePurchase) {
                mAfterLoginRunner = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (launchEditionListener != null) {
                                launchEditionListener.onSuccess(edition, clickPosition);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            mAfterLoginRunner = null;
                        }
                    }
                };

                if (readerRequiresLogin(edition)) {
                    showLogin(activity, edition, 1008);
                } else {
                    showSubscriptionsPurchase(activity, edition, getString(R.string.drawer_subscriptions), 1008);
                }
            } else {
                if(launchEditionListener != null) {
                    launchEditionListener.onSuccess(edition, clickPosition);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isAccessAllowed(String masterPubGuid, String editionGuid) {
        try {
            // Defers to the payments helper when it exists. Otherwise, or if it throws, the
            // superclass answers.
            if (mPaymentsHelper != null) {
                return mPaymentsHelper.isAccessAllowed(masterPubGuid, editionGuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.isAccessAllowed(masterPubGuid, editionGuid);
    }

    @Override
    protected String getPublicKey() {
        return PublicKey.GOOGLE_PUBLIC_KEY;
    }

    public void clearAppCache(){
        try{
            // Wipes both the userPreferences and prefsFile preference files with synchronous
            // commits. This drops the stored night-mode choice and the CXense user id, though
            // mIsNightMode in memory keeps its value until the next init.
            SharedPreferences userPrefs = getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
            userPrefs.edit().clear().commit();

            SharedPreferences preferences = getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
            preferences.edit().clear().commit();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void handlePush(Activity activity, Bundle pushBundle) {
        // A null bundle is ignored. The message and deep link are read with keys taken from string
        // resources, and only a non-empty deep link opens a screen, titled with the message.
        if (pushBundle != null) {
            try {
                String message = pushBundle.getString(getString(R.string.json_message_gcm));
                String deepLink = pushBundle.getString(getString(R.string.json_deepLink_gcm));

                if(!TextUtils.isEmpty(deepLink)){
                    Intent deepLinkIntent = new Intent(activity, Activity_Mixed_FragmentHolderPro.class);
                    deepLinkIntent.putExtra("loadThisFragment", Fragment_DeepLink.class.getName());

                    deepLinkIntent.putExtra("fragmentTitle", message);
                    deepLinkIntent.putExtra("url", deepLink);

                    activity.startActivity(deepLinkIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public AppConfig_Advert getAdvertObject(String type, String category){
        try{
            // Looks up adverts by type, then category. If the type has no non-empty map, the
            // superclass answers. If the type exists but lacks the category, null is returned
            // without asking the superclass.
            if(mAppConfigRoot.mAdvertising != null && mAppConfigRoot.mAdvertising.size() > 0){
                HashMap<String, AppConfig_Advert> catAdverts = mAppConfigRoot.mAdvertising.get(type);
                if(catAdverts != null && catAdverts.size() > 0){
                    return catAdverts.get(category);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return super.getAdvertObject(type, category);
    }

    @Override
    public String getTranslatedString(String label){
        try{
            // Uses the translations helper once init has created it. Before then, or if it throws,
            // the superclass lookup answers.
            if(mTranslationsHelper != null){
                return mTranslationsHelper.getTranslation(label);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return super.getTranslatedString(label);
    }

    public void showZonesSelector(Activity activity, Listeners.Listener_Zones zoneListener){
        try{
            // The view is tracked only after the zone helper has shown its selector.
            mZoneHelper.showZonesSelector(activity, zoneListener);
            if(mUsesTracking){
                mTrackingHelper.trackViewZonesSelector();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void downloadEdition(final Activity activity, final EditionStub edition, final com.sollario.readersdk.components.Listeners.EditionDownloadListener downloadListener, final boolean isFromReader, final boolean isAutomaticDownload){
        try{
            // Offline, this only shows a toast. Access is decided as in checkPaymentsMethod, and
            // automatic downloads bypass the gate even when the checks demand a purchase. When
            // blocked, the deferred action re-enters this method so the checks run again with the
            // new login. Unblocked downloads go to the superclass.
            if (StaticUtils.isConnected(this)) {
                boolean requirePurchase = true;

                if (readerRequiresLogin(edition) && mSubscriptionsHelper.canAccessReader()) {
                    requirePurchase = false;
                } else if (mSubscriptionsHelper.mServices.containsKey("Payments") && mSubscriptionsHelper.mServices.get("Payments") instanceof GoogleService
                        && ((GoogleService) mSubscriptionsHelper.mServices.get("Payments")).hasSinglePurchase) {
                    if(mPaymentsHelper.isAccessAllowed(edition.mEditionGuid)){
                        requirePurchase = false;
                    }
                }else if(!readerRequiresLogin(edition)){
                    requirePurchase = false;
                }

                if(isAutomaticDownload){
                    requirePurchase = false;
                }

                if (requirePurchase) {
                    mAfterLoginRunner = new Runnable() {
                        @Override
                        public void run() {
                            try{
                                downloadEdition(activity, edition, downloadListener, isFromReader, isAutomaticDownload);
                            }catch(Exception e){
                                e.printStackTrace();
                            }finally{
                                mAfterLoginRunner = null;
                            }
                        }
                    };

                    if (readerRequiresLogin(edition)) {
                        showLogin(activity, edition, 1008);
                    } else {
                        showSubscriptionsPurchase(activity, edition, getString(R.string.drawer_subscriptions), 1008);
                    }
                }else{
                    super.downloadEdition(activity, edition, downloadListener, isFromReader, isAutomaticDownload);
                }
            } else {
                Toast.makeText(activity, getTranslatedString(R.string.No_Internet_Connection), Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static MustacheApplication getInstance() {
        // Casts the static application field, which init sets to this object.
        return (MustacheApplication) application;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs after super.attachBaseContext because it needs the base context,
        // and it runs before onCreate, so classes in secondary dex files are loadable from then
        // on.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public int getEditionSectionsSpanCount(int orientation) {
        // Three columns in portrait, five for any other orientation value, landscape included.
        return orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 5;
    }

    public MixedStyleHandler getMixedStyleHandler() {
        // The cast holds because init stores a MixedStyleHandler in mStyleHandler.
        return (MixedStyleHandler) mStyleHandler;
    }

    public void loadAccuWeather(Activity activity, final OnEventListener<Accuweather_Temperature> listener) {
        // Each call builds a fresh weather helper and location helper, replacing the previous
        // ones, so only the listener from this call is attached. Location updates flow from the
        // location helper into the weather helper's mLocationListener.
        try {
            //Initiate the helper
            mAccuWeatherHelper = new AccuWeatherHelper(this);
            mAccuWeatherHelper.init();

            //Attach The Listener so we can notify back.
            mAccuWeatherHelper.mListeners.add(listener);

            //Call and attach our location listener; the previous helper's updates are removed first
            if (mLocationHelper != null) {
                mLocationHelper.destroy();
            }
            mLocationHelper = new LocationHelper(this);
            mLocationHelper.init(activity);
            mLocationHelper.mListeners.add(mAccuWeatherHelper.mLocationListener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
