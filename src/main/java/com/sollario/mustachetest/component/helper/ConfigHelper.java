/*
 * Fetches the app's configuration zip, unpacks it and applies the parsed app.json to the
 * application. downloadConfig starts a download that writes mCacheDir/temp_config.zip, and the
 * download's finish leads to unzipConfig. The unzipper's finish or interruption then leads to
 * parseAppConfig. When there is no network, or the download or unzip fails, parseAppConfig runs on
 * whatever config/app.json is already in the cache. parseAppConfig ends in configComplete or
 * configFailed, which notify each listener in mConfigCompletionListeners and then
 * mProgressListener. Download progress is scaled to 0–50 and unzip progress to 50–100, and
 * mConfigProgress is shared between the two phases. The class also loads the product unlock list
 * and starts Google payments.
 */
package com.sollario.mustachetest.component.helper;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.httputils.lastmodified.PS_LastModifiedDownloader;
import com.sollario.infinitypro.object.ES_FauxMenuItem;
import com.sollario.infinitypro.object.config.AppConfig_Styles;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.download.feed.Downloader_ProductUnlock;
import com.sollario.mustachetest.component.download.feed.parser.Parser_Config;
import com.sollario.mustachetest.component.util.Unzipper_Config;
import com.sollario.mustachetest.object.AppConfig_Root;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.utils.StaticUtils;
import com.sollario.readersdkv3.core.IndexedHashMap;
import com.sollario.subscriptionservice.subscription.component.io.SavedObjectsIO;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_ProductsUnlock;
import com.sollario.subscriptionservice.subscription.service.thirdparty.google.GoogleService;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class ConfigHelper {



    /**
     * Application whose fields this helper both reads (cache dir, device flags) and writes (config
     * root, styles, analytics flags).
     */
    protected MustacheApplication mApplication;

    /**
     * Created once in the constructor; initialisePurchase hands the SKU query to it once payments
     * are ready.
     */
    public ProductsHelper mProductsHelper;
    /**
     * Public and filled by callers. Nothing in this class removes entries, so a listener added
     * once is called on every later configComplete or configFailed.
     */
    public ArrayList<Listeners.CompleteFailedListener> mConfigCompletionListeners;

    public ConfigHelper(MustacheApplication pSuiteReader){
        mApplication = pSuiteReader;
        mProductsHelper = new ProductsHelper(pSuiteReader);
        mConfigCompletionListeners = new ArrayList();
    }

    /**
     * Replaced on each downloadConfig call, and every later progress, finish or interrupt is
     * reported to the most recent one.
     */
    protected com.sollario.mustachetest.component.Listeners.ProgressListener mProgressListener;

    /**
     * Replaced by each downloadConfig call that has a network and a non-empty URL.
     */
    protected PS_LastModifiedDownloader mDownloader;

    /**
     * Downloads the config
     * */
    public void downloadConfig(com.sollario.mustachetest.component.Listeners.ProgressListener progressListener) {
        try {
            // Stored before the network check so the offline path through parseAppConfig also
            // reports to this listener.
            mProgressListener = progressListener;
            // Offline: skip the download and apply the config already unpacked in the cache, if
            // there is one.
            if(PS_HttpUtils.isNetworkAvailable(mApplication)){
                String coloursUrl = getConfigUrl();
                Log.w("ConfigDebug", "Config url: " + coloursUrl);
                if(!TextUtils.isEmpty(coloursUrl)){
                    // The zip is written to mCacheDir/temp_config.zip, the same path unzipConfig
                    // checks and hands to the unzipper.
                    mDownloader = new PS_LastModifiedDownloader(mApplication, mApplication.mCacheDir + "/temp_config.zip", false, new PS_LastModifiedDownloader.PS_BinaryFileProgressListener() {

                        @Override
                        public void updateProgress (Integer progress){
                            try {
                                // Forwards only changed values and halves them, so the download
                                // fills 0–50 of the overall bar. For example, a raw 80 is reported
                                // as 40.
                                if (progress != mConfigProgress) {
                                    if (mProgressListener != null) {
                                        mProgressListener.updateProgress(progress/2);
                                    }
                                    mConfigProgress = progress;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void finished() {
                            try {
                                // A finished download continues to the unzip step, which then
                                // leads on to parsing.
                                unzipConfig();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void failed(DownloaderException e) {
                            try {
                                // A failed download still parses the cached config/app.json, so
                                // listeners hear back through configComplete or configFailed.
                                parseAppConfig();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    // Results come back only through the listener callbacks above.
                    mDownloader.execute(coloursUrl);

                }
            }else{
                parseAppConfig();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Joins the root and zip-path string resources and fills the {APP_ID} and {PLATFORM_ID}
     * placeholders from resources. For example, a path containing "{APP_ID}" gets the
     * config_applicationId value in its place.
     */
    public String getConfigUrl(){
        String configUrl = "";
        try {
            //Build configuration zip url
             configUrl = mApplication.getString(R.string.urls_root) + mApplication.getString(R.string.urls_configZip);
            configUrl = configUrl.replace("{APP_ID}", mApplication.getString(R.string.config_applicationId));
            configUrl = configUrl.replace("{PLATFORM_ID}", mApplication.getString(R.string.config_platformId));
        } catch (Exception ex) {
            ex.printStackTrace();
            // An empty URL makes downloadConfig skip the download.
            configUrl = "";
        }
        return configUrl;
    }

    /**
     * Last raw progress value, shared by the download and unzip listeners. For example, once the
     * download ends at 100, an unzip report of 0 differs and is shown as 50, but an unzip report
     * of 100 right away would not be forwarded.
     */
    protected int mConfigProgress;
    /**
     * Unpacks the downloaded zip with Unzipper_Config. If no zip exists, it goes straight to
     * parsing the cached config.
     */
    protected void unzipConfig() {
        try {

            //Unzip config
            File colourFile = new File(mApplication.mCacheDir + "/temp_config.zip");
            if(colourFile.exists()) {
                Unzipper_Config unzipper = new Unzipper_Config();
                unzipper.application = mApplication;
                unzipper.fileName = mApplication.mCacheDir + "/temp_config.zip";
                // Progress listener for the unzip phase; its finish and interrupt both continue to
                // parseAppConfig.
                unzipper.progressListener = new com.sollario.mustachetest.component.Listeners.ProgressListener () {

                    @Override
                    public void updateProgress (Integer progress){
                        try {
                            if (progress != mConfigProgress) {
                                if (mProgressListener != null) {
                                    // Maps unzip progress onto the second half of the bar. For
                                    // example, a raw 60 becomes 60/2 + 50 = 80.
                                    mProgressListener.updateProgress((progress/2) + 50);
                                }
                                mConfigProgress = progress;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void finished() {
                        try {
                            parseAppConfig();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }


                    @Override
                    public void interrupted() {
                        try {
                            // An interrupted unzip still parses whatever config/app.json is
                            // present, so a result is always reported.
                            parseAppConfig();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                // Once started, the flow continues only through the listener callbacks above.
                unzipper.execute();

            }else{
                // With no zip on disk, for example after a 304-style skip or a failed write, the
                // existing cached config is used.
                parseAppConfig();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads cacheDir/config/app.json, applies its settings to the application and ends in
     * configComplete or configFailed. An exception thrown here is printed and then reported
     * through configFailed.
     */
    protected void parseAppConfig() {
        try {

            String configAsString = StaticUtils.loadFileAsString(mApplication, mApplication.mCacheDir + "/config/app.json");
            // An empty or unreadable file goes to the final else and ends in configFailed.
            if(!TextUtils.isEmpty(configAsString)) {

                //Initialise parser stuff
                Parser_Config.mDefaultKeyLineColour = mApplication.getString(R.string.default_keyLineColour);
                Parser_Config.mWeatherText = mApplication.getString(R.string.translations_weather);
                Parser_Config.isPhone = mApplication.isPhone;
                Parser_Config.isXLargeTablet = mApplication.isXLargeTab;
                Parser_Config.mContext = mApplication;

                //Parse in Config Objects
                AppConfig_Root appConfig = Parser_Config.parseAppConfig(configAsString);
                // Clears the static context reference once parsing is done.
                Parser_Config.mContext = null;

                //Double check we got something, and save it and other aspects
                if (appConfig != null) {
                    // Stored before the checks below, because later steps read
                    // mApplication.mAppConfigRoot (templates, reader menu) rather than the local
                    // variable.
                    mApplication.mAppConfigRoot = appConfig;

                    if(appConfig != null){
                        if(appConfig.mMenu != null && appConfig.mMenu.mTabs != null){
                            // The tab bar background colour becomes the tint colour of the mixed
                            // style handler.
                            mApplication.getMixedStyleHandler().mTintColour = appConfig.mMenu.mTabs.mBackgroundColour;
                        }

                        if(appConfig.mSettings != null){
                            if(!TextUtils.isEmpty(appConfig.mSettings.mMissingImageIconAsset)){
                                if(MustacheApplication.mImageHandler != null){
                                    // The placeholder image path is resolved inside the unpacked
                                    // config assets folder.
                                    MustacheApplication.mImageHandler.mPlaceHolderPath = mApplication.mCacheDir + "/config/assets/" + appConfig.mSettings.mMissingImageIconAsset;
                                }
                            }

                            // These edition flags are only ever set to true here and are never
                            // reset by a later parse.
                            if(appConfig.mSettings.mIsEditionOnlyApp){
                                mApplication.mIsContentEdition = true;
                                String toCompareAgainst = null;
                                if(mApplication.mAppConfigRoot.mTemplates == null){
                                    toCompareAgainst = null;
                                }else if(mApplication.isPhone){
                                    // Phones compare the phone template and other devices the
                                    // tablet template. The match below ignores case, so a phone
                                    // template "rainbow" marks an archive edition.
                                    toCompareAgainst = mApplication.mAppConfigRoot.mTemplates.mPhone;
                                }else{
                                    toCompareAgainst = mApplication.mAppConfigRoot.mTemplates.mTablet;
                                }

                                // A missing template for this device type is not treated as an
                                // archive edition.
                                if(toCompareAgainst != null && (toCompareAgainst.equalsIgnoreCase("Archive_A") || toCompareAgainst.equalsIgnoreCase("Rainbow"))){
                                    mApplication.mIsArchiveEdition = true;
                                }
                            }

                            // Must be set before the headers check below, which reads
                            // mEditionBroadsheetImage.
                            mApplication.mEditionBroadsheetImage = appConfig.mSettings.mIsBroadsheet;

                            //If a CXense site is set, enable CXense tracking using that site ID
                            if(!TextUtils.isEmpty(appConfig.mSettings.mCXsite)){
                                if(appConfig.mAnalytics == null){
                                    appConfig.mAnalytics = new IndexedHashMap<>();
                                }
                                // Adding the CXense entry here, before the analytics block, is
                                // what makes that block set mUsesCXense.
                                appConfig.mAnalytics.put("CXense", appConfig.mSettings.mCXsite);
                            }
                        }

                        //No headers at all, or a broadsheet edition without a reader header section
                        if(appConfig.mHeaders == null || (appConfig.mHeaders != null && !appConfig.mHeaders.containsKey("reader") && mApplication.mEditionBroadsheetImage)){
                            //Turn off DPS toggle hiding and DPS by default
                            mApplication.mReaderHideToggleDps = false;
                            mApplication.mReaderDpsByDefault = false;
                        }

                        //Save Colour Config
                        AppConfig_Styles config_styles = null;
                        // Builds styles from the "App" and "Header" colour entries and the
                        // placeholders. The styles object is created only when one of them is
                        // present.
                        if(appConfig.mColourScheme != null && appConfig.mColourScheme.size() > 0){
                            AppConfig_ColourScheme colourConfig = appConfig.mColourScheme.get("App");
                            if(colourConfig != null){
                                config_styles = new AppConfig_Styles();
                                config_styles.mAppBgColor = colourConfig.mBackgroundColour;
                                config_styles.mAppForeColor = colourConfig.mForegroundColour;
                            }

                            colourConfig = appConfig.mColourScheme.get("Header");
                            if(colourConfig != null){
                                if(config_styles == null){
                                    config_styles = new AppConfig_Styles();
                                }
                                config_styles.mHeaderBg = colourConfig.mBackgroundColour;
                                config_styles.mHeaderFore = colourConfig.mForegroundColour;
                            }
                        }

                        if(appConfig.mPlaceholders != null){
                            if(config_styles == null){
                                config_styles = new AppConfig_Styles();
                            }
                            config_styles.mHeaderImageUrl = appConfig.mPlaceholders.mHeaderImageUrl;
                        }

                        // A header colour left at 0 (no value) falls back to black on white; app
                        // colours get no default. For example, a config with only placeholders
                        // gets a header colour of Color.BLACK.
                        if(config_styles != null){
                            if(config_styles.mHeaderBg == 0)
                                config_styles.mHeaderBg = Color.BLACK;
                            if(config_styles.mHeaderFore == 0)
                                config_styles.mHeaderFore = Color.WHITE;

                            // When no colour scheme or placeholders exist, the previous mStyles is
                            // left unchanged.
                            mApplication.mStyleHandler.mStyles = config_styles;
                        }

                        //Check if we need to populate the reader array;
                        if(appConfig.mReader != null && (appConfig.mReader.mMenuItems == null || (appConfig.mReader.mMenuItems != null && appConfig.mReader.mMenuItems.size() == 0))){

                            //Use default menu items
                            String jsonString = com.sollario.infinity.utils.StaticUtils.loadAssetTextAsString(mApplication, "defReaderMenu.txt");

                            //Parse JSON Into Objects
                            JSONArray jsonArray = new JSONArray(jsonString);
                            // The default menu comes from the defReaderMenu.txt asset, parsed the
                            // same way as items from the config.
                            ArrayList<ES_FauxMenuItem> normHouseProducts = Parser_Config.parseReaderMenuItems(jsonArray);
                            mApplication.mAppConfigRoot.mReader.mMenuItems = normHouseProducts;
                        }

                        //Pass the custom SollaRio setting on to the subscriptions helper
                        mApplication.mSubscriptionsHelper.mUsesSollaRioCustom = mApplication.mUsesSollaRioCustom;

                        //Set zone if there is only one
                        if(mApplication.mZoneHelper.hasZones() && mApplication.mZoneHelper.getZoneCount() == 1){
                            mApplication.mZoneHelper.saveSelectedZone(mApplication.mZoneHelper.getZone(0));
                        }

                        // Each known analytics key only turns its flag on. A key missing from this
                        // config does not turn off a flag set earlier.
                        if(appConfig.mAnalytics != null && appConfig.mAnalytics.size() > 0){

                            //Check for Google Analytics
                            if (appConfig.mAnalytics.containsKey("GoogleAnalytics")) {
                                mApplication.mUsesGAnalytics = true;
                            }

                            //Check for Spring
                            if (appConfig.mAnalytics.containsKey("Spring")) {
                                mApplication.mUsesSpring = true;
                            }

                            //Check for COMSCORE
                            if (appConfig.mAnalytics.containsKey("Comscore")) {
                                mApplication.mUsesComScore = true;
                            }

                            //Check for Tealium
                            if (appConfig.mAnalytics.containsKey("Tealium")) {
                                mApplication.mUsesTealium = true;
                            }

                            //Check for Facebook Insights
                            if (appConfig.mAnalytics.containsKey("Facebook")) {
                                mApplication.mUsesFacebook = true;
                            }

                            //Check for Netmetrix
                            if (appConfig.mAnalytics.containsKey("Netmetrix")) {
                                mApplication.mUsesNetMetrix = true;
                            }

                            //Check for CXense
                            if (appConfig.mAnalytics.containsKey("CXense")) {
                                mApplication.mUsesCXense = true;
                            }

                            //Check for AT Internet
                            if (appConfig.mAnalytics.containsKey("ATInternet")) {
                                mApplication.mUsesATInternet = true;
                            }


                            // On this path, configComplete runs only from the ready callback of
                            // the tracking setup.
                            mApplication.checkTrackingSetup(new com.sollario.infinitypro.component.Listeners.Listener_TrackingSystem() {
                                @Override
                                public void ready() {
                                    try {
                                        configComplete();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }else{
                            //No analytics, config is complete
                            configComplete();
                        }
                    }else{
                        configFailed();
                    }
                }else{

                    //Failed to parse
                    configFailed();
                }
            }else{

                //Nothing to parse
                configFailed();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception during parsing still reaches configFailed, so listeners get a failure
            // report.
            configFailed();
        }
    }

    /**
     * Calls complete on each listener in list order, then finished on the progress listener. An
     * exception from a listener is caught outside the loop, which skips the remaining listeners
     * and the progress listener.
     */
    protected void configComplete(){
        try {

            if(mConfigCompletionListeners != null && mConfigCompletionListeners.size() > 0){
                for(Listeners.CompleteFailedListener listener : mConfigCompletionListeners){
                    listener.complete();
                }
            }

            if(mProgressListener != null)
                mProgressListener.finished();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Calls failed on each listener, then interrupted on the progress listener. An exception ends
     * the calls the same way as in configComplete.
     */
    protected void configFailed(){
        try {

            if(mConfigCompletionListeners != null && mConfigCompletionListeners.size() > 0){
                for(Listeners.CompleteFailedListener listener : mConfigCompletionListeners){
                    listener.failed();
                }
            }

            if(mProgressListener != null)
                mProgressListener.interrupted();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected Downloader_ProductUnlock mProductDownloader;
    /**
     * Shared by all calls, so a second downloadProductUnlock replaces it, and callbacks from an
     * earlier download report to the newer listener.
     */
    protected Listeners.CompleteFailedListener mCompletedListener;

    /**
     * Attempts to download the product id list for unlocking menus
     *
     * @param failedListener to return to when completed
     */
    public void downloadProductUnlock(Listeners.CompleteFailedListener failedListener) {
        // Online, it downloads the unlock list. Offline, it loads the saved object stored under
        // "googlecompleteproductslist".
        try {

            mCompletedListener = failedListener;
            if (PS_HttpUtils.isNetworkAvailable(mApplication)) {
                mProductDownloader = new Downloader_ProductUnlock();
                mProductDownloader.download(mApplication, new com.sollario.mustachetest.component.Listeners.Listener_ProductUnlock() {
                    @Override
                    public void downloadComplete(AppConfig_ProductsUnlock productsUnlock) {
                        try {

                            // A null result still reports complete, and the previous
                            // mProductsUnlock is kept.
                            if (productsUnlock != null) {

                                mApplication.mPaymentsHelper.mProductsUnlock = productsUnlock;

                                if (mCompletedListener != null)
                                    mCompletedListener.complete();
                            } else {
                                if (mCompletedListener != null)
                                    mCompletedListener.complete();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void downloadFailed() {
                        try {
                            if (mCompletedListener != null)
                                mCompletedListener.failed();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {

                //Attempt to load saved unlock list
                Object savedProductIds = SavedObjectsIO.loadFile(mApplication, "googlecompleteproductslist");
                // Only an AppConfig_ProductsUnlock is accepted. A missing file or any other saved
                // type reports failed.
                if (savedProductIds != null && (savedProductIds instanceof AppConfig_ProductsUnlock)) {
                    mApplication.mPaymentsHelper.mProductsUnlock = (AppConfig_ProductsUnlock) savedProductIds;

                    if (mCompletedListener != null)
                        mCompletedListener.complete();
                }else{

                    if (mCompletedListener != null)
                        mCompletedListener.failed();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Assigns the Google listener first, so it is in place when initialisePayments starts. Its
     * ready callback asks mProductsHelper for the available SKU products.
     */
    public void initialisePurchase(final Activity activity, final GoogleService googleService, final com.sollario.mustachetest.component.Listeners.Listener_ProductsDone productsListener) {
        try {
            googleService.mGoogleListener = new com.sollario.subscriptionservice.subscription.component.Listeners.Listener_GoogleService() {
                @Override
                public void ready() {
                    try {
                        mProductsHelper.skuProductsAvailable(productsListener);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            googleService.initialisePayments(activity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
