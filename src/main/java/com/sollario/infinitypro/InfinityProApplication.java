/*
 * Holds app-wide state in a singleton and brings the app up in a fixed order. init works out the
 * device class, starts the shared request queue, registers the config listener and builds the
 * helpers, creating the payments helper before the subscriptions helper that takes it. It then
 * starts the config download. downloadConfig parses the result with Parser_AppConfig, applyConfig
 * stores it and derives the template flags, and notifyConfigChanged tells every listener. The
 * lookups read mAppConfig when called, so before the config arrives they fall back to null,
 * defaults or the resource text.
 */
package com.sollario.infinitypro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinitypro.activity.Activity_FragmentHolderPro;
import com.sollario.infinitypro.activity.Activity_ReaderSavedEditionsPro;
import com.sollario.infinitypro.activity.Activity_Settings;
import com.sollario.infinitypro.activity.MainActivity;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.component.feed.parser.Parser_AppConfig;
import com.sollario.infinitypro.component.helper.BackgroundRefreshHandler;
import com.sollario.infinitypro.component.helper.BookmarkHandler;
import com.sollario.infinitypro.component.helper.ImageHandler;
import com.sollario.infinitypro.component.helper.InfinityCoordinator;
import com.sollario.infinitypro.component.helper.PuzzlesHelper;
import com.sollario.infinitypro.component.helper.SectionsHandler;
import com.sollario.infinitypro.component.helper.StyleHandler;
import com.sollario.infinitypro.component.helper.TrackingHandler;
import com.sollario.infinitypro.fragment.Fragment_ArticleStub;
import com.sollario.infinitypro.object.AppConfig;
import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.EditionSection;
import com.sollario.infinitypro.object.config.AppConfig_Advert;
import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.infinitypro.object.config.AppConfig_TextView;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionservice.subscription.component.helper.PaymentsHelper;
import com.sollario.subscriptionservice.subscription.component.helper.SubscriptionsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application of the InfinityPro app, and base of the apps built on it. The launcher calls
 * init(), which sets up the helpers (images, styles, sections, bookmarks, payments and
 * subscriptions, tracking, puzzles, background refresh) and then downloads the app config; the
 * config-change listeners are told once it is there (or could not be had). Screens open each other
 * through the hooks here (loadArticle, showSettings, showDownloads, showSubscriptions ...), which
 * apps built on this one replace.
 */
public class InfinityProApplication extends InfinityApplication {

    /**
     * Folder the downloaded feeds and config are kept in.
     */
    protected static final String FEEDS_FOLDER = "feeds";

    /**
     * SharedPreferences file and key that keep the selected publication's guid across launches.
     */
    protected static final String PREFS_FILE = "prefsFile";
    protected static final String PREFS_SELECTED_PUBLICATION = "selectedPublicationGuid";

    /**
     * Templates of the edition apps; any other template shows the sections feed.
     */
    protected static final String[] EDITION_TEMPLATES = {"Luna", "Sirius", "Vulcan", "Archive_A"};

    /**
     * Set by the constructor and again by init, and returned by getInstance.
     */
    protected static InfinityProApplication application;

    /**
     * Static and created only when null, so it survives a second init while the other helpers are
     * rebuilt.
     */
    public static ImageHandler mImageHandler;

    //Device
    public boolean isPhone = true;
    public boolean isXLargeTab = false;
    public boolean isMidTab = false;
    public boolean isKindle = false;
    public boolean mHasSoftKeys = false;

    //Config and state
    public AppConfig mAppConfig;
    public boolean mIsContentEdition = false;
    public boolean mIsArchiveEdition = false;
    public boolean mDownloadedEditionsModified = false;
    public boolean mUsesGAnalytics = false;
    public boolean mUsesPuzzles = false;
    public boolean usesPayments = false;
    public boolean isAdsEnabled = true;
    public String mExternalIpAddress;

    //Helpers
    public StyleHandler mStyleHandler;
    public SectionsHandler mSectionsHandler;
    public BookmarkHandler mBookmarkHandler;
    public BackgroundRefreshHandler mBackgroundRefreshHandler;
    public PuzzlesHelper mPuzzlesHelper;
    public TrackingHandler mTrackingHandler;
    public InfinityCoordinator mInfinityCoordinator;
    public PaymentsHelper mPaymentsHelper;
    public SubscriptionsHelper mSubscriptionsHelper;
    public com.sollario.subscriptionservice.subscription.component.Listeners.Listener_Services mSubscriptionsListener;

    //Listeners
    public ConcurrentLinkedQueue<Listeners.Listener_ConfigChanges> mConfigChangeListeners;
    public Listeners.Listener_CloseSectionActivity mCloseSectionActivityListener;

    /**
     * Analytics trackers keyed by tracking id, filled by getDefaultTrack.
     */
    protected HashMap<String, Tracker> mTrackers;
    /**
     * Parsed edition sections keyed by edition guid, filled by downloadEditionSections; replaced
     * with an empty map on every init.
     */
    protected HashMap<String, ArrayList<EditionSection>> mEditionSections;

    /**
     * The platform creates the application before any activity, so getInstance works from
     * activities even before init runs.
     */
    public InfinityProApplication() {
        super();
        application = this;
    }

    public static InfinityProApplication getInstance() {
        return application;
    }

    /**
     * The app's main screen, which the launcher opens and a relaunch returns to.
     */
    public static Class getMainActivity() {
        return MainActivity.class;
    }

    //region Start-up
    /**
     * Sets the app up for the launching activity; the listener (may be null) is added to the
     * config-change listeners before the config download starts.
     */
    public void init(Activity context, Listeners.Listener_ConfigChanges listener) {
        try {
            // Setting it again keeps getInstance pointing at this object.
            application = this;

            // isPhone is the negation of isTablet, so a mid-size tablet is not a phone and gets
            // the tablet column counts in getSpanCount.
            isXLargeTab = isXLargeTablet();
            isMidTab = isMidTablet();
            isPhone = !isTablet();
            // Build.MANUFACTURER names the device maker; the comparison ignores case.
            isKindle = Build.MANUFACTURER.equalsIgnoreCase("amazon");

            // Comes before the helpers and downloads that follow, and can be repeated on a later
            // init, since only the first call sets the queue up.
            setupRequestQueue();

            // The queue is kept across inits. contains() stops the same listener being added twice
            // when an activity calls init again, and a null listener just skips the add.
            if (mConfigChangeListeners == null) {
                mConfigChangeListeners = new ConcurrentLinkedQueue<Listeners.Listener_ConfigChanges>();
            }
            if (listener != null && !mConfigChangeListeners.contains(listener)) {
                mConfigChangeListeners.add(listener);
            }

            if (mImageHandler == null) {
                mImageHandler = new ImageHandler(this);
            }
            // Unlike the image handler, these are replaced on every init, so whatever state the
            // old ones held is dropped.
            mStyleHandler = new StyleHandler(this);
            mSectionsHandler = new SectionsHandler(this);
            mBookmarkHandler = new BookmarkHandler(this);
            mInfinityCoordinator = new InfinityCoordinator(this);
            mEditionSections = new HashMap<String, ArrayList<EditionSection>>();

            //Payments first: the subscriptions helper is given the payments helper
            PaymentsHelper.isGoogle = isGoogle;
            mPaymentsHelper = loadPaymentsHelper();
            mSubscriptionsListener = getSubscriptionsListener();
            // loadSubscriptionsHelper also reads mSubscriptionsListener, so the listener must be
            // assigned first; each loader returns null when construction throws.
            mSubscriptionsHelper = loadSubscriptionsHelper();

            // Build flags from boolean resources; puzzles are fetched only when theirs is on.
            mUsesGAnalytics = getResources().getBoolean(R.bool.buildFlag_usesGoogleAnalytics);
            mUsesPuzzles = getResources().getBoolean(R.bool.buildFlag_usesPuzzles);

            loadTrackingHandler();

            if (mUsesPuzzles) {
                mPuzzlesHelper = new PuzzlesHelper(this);
                mPuzzlesHelper.downloadPuzzles();
            }

            // A new launch starts the checks afresh; the main screen stops them when it goes.
            if (mBackgroundRefreshHandler != null) {
                mBackgroundRefreshHandler.destroy();
            }
            mBackgroundRefreshHandler = new BackgroundRefreshHandler(this);

            // Last, so the listeners are registered and the helpers that applyConfig uses exist
            // before any result can come back.
            downloadConfig(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the shared download queue and its caches; only the first call does anything.
     */
    public void setupRequestQueue() {
        try {
            RequestQueueSingleton.getInstance().initaliseMeOnce(this, getCacheDir().getAbsolutePath());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Subclasses can override this to supply their own helper. A null helper sends
     * checkPaymentsMethod to showSubscriptions, which then shows the not-available toast.
     */
    protected PaymentsHelper loadPaymentsHelper() {
        PaymentsHelper paymentsHelper = null;
        try {
            paymentsHelper = new PaymentsHelper(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return paymentsHelper;
    }

    protected SubscriptionsHelper loadSubscriptionsHelper() {
        SubscriptionsHelper subscriptionsHelper = null;
        try {
            subscriptionsHelper = new SubscriptionsHelper(this, mPaymentsHelper, mSubscriptionsListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return subscriptionsHelper;
    }

    /**
     * What the subscription services report while they start. The pro app takes its payment
     * settings from its own config, so it only notes when a service sells something.
     */
    protected com.sollario.subscriptionservice.subscription.component.Listeners.Listener_Services getSubscriptionsListener() {
        // Only hasPayments changes state; every other event is ignored.
        return new com.sollario.subscriptionservice.subscription.component.Listeners.Listener_Services() {
            @Override
            public void ready() {
            }

            @Override
            public void appRequiresLogin() {
            }

            @Override
            public void readerRequiresLogin() {
            }

            @Override
            public void articlesRequireLogin() {
            }

            @Override
            public void commentsRequiresLogin() {
            }

            @Override
            public void specificPublicationRequiresLogin(String publicationguid, boolean requreslogin) {
            }

            @Override
            public void hasPayments() {
                // May arrive before or after applyConfig runs, and only ever turns usesPayments
                // on.
                usesPayments = true;
            }

            @Override
            public void usesSubscriptions() {
            }
        };
    }

    protected void loadTrackingHandler() {
        try {
            mTrackingHandler = new TrackingHandler(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills in the app and platform ids of a feed path, and joins a path starting with "/" to the
     * content server's root. Null for an empty path.
     */
    public String buildFeedUrl(String path) {
        try {
            if (TextUtils.isEmpty(path)) {
                return null;
            }
            // Placeholders are replaced first, then a leading slash marks a path on the content
            // server. With an app id of 7, "/{APP_ID}/x" becomes "/7/x" and then the dns_root text
            // followed by "/7/x". A path not starting with "/" keeps everything but the
            // placeholders.
            String url = path.replace("{APP_ID}", getString(R.string.config_applicationId))
                    .replace("{PLATFORM_ID}", getString(R.string.config_platformId));
            if (url.startsWith("/")) {
                url = getString(R.string.dns_root) + url;
            }
            return url;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // On an exception the path comes back unchanged.
        return path;
    }
    //endregion

    //region Config
    /**
     * Downloads the app config and applies it; with no network, or when the download fails, the
     * last config that parsed is used. The config-change listeners are told in every case, so the
     * launch never waits on it.
     */
    public void downloadConfig(Activity context) {
        try {
            // The URL is built once and reused in the callbacks, so the cache entries they mark
            // are those of this download.
            final String configUrl = buildFeedUrl(getString(R.string.proUrls_config));
            // A one-element array lets the anonymous listener reach the retriever, which is
            // assigned only after the listener is created; a plain local would not be definitely
            // assigned inside it.
            final PS_HttpRetrieverV25[] retriever = new PS_HttpRetrieverV25[1];
            // Every path through this listener and the catches ends in notifyConfigChanged, except
            // a fresh file that fails to parse, which waits for the retriever to call back with
            // its kept copy.
            retriever[0] = new PS_HttpRetrieverV25(this, configUrl, FEEDS_FOLDER, true, false, true, new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                @Override
                public void finished(String result, boolean fromCache) {
                    try {
                        AppConfig config = Parser_AppConfig.parseAppConfig(result);
                        // A null parse result counts as a bad file; only a config that parsed is
                        // marked good, applied and announced.
                        if (config != null) {
                            // Marked good before applying, so this copy is the one kept for a
                            // launch that can't download.
                            retriever[0].fileParsedCorrectly(InfinityProApplication.this, configUrl, FEEDS_FOLDER, fromCache);
                            applyConfig(config);
                            notifyConfigChanged();
                        } else if (!fromCache) {
                            // The kept copy is handed to finished() again, or failed() without one.
                            retriever[0].fileDidNotParse(InfinityProApplication.this, configUrl, FEEDS_FOLDER, false, true, false);
                        } else {
                            // Both copies failed to parse, so the listeners are told without a new
                            // config and mAppConfig keeps whatever it held.
                            retriever[0].fileDidNotParse(InfinityProApplication.this, configUrl, FEEDS_FOLDER, true, false, false);
                            notifyConfigChanged();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        notifyConfigChanged();
                    }
                }

                @Override
                public void failed(DownloaderException exception) {
                    notifyConfigChanged();
                }

                @Override
                public void cancelled() {
                    notifyConfigChanged();
                }
            });
            retriever[0].execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            notifyConfigChanged();
        }
    }

    /**
     * Makes the config the app's: styles, push settings, payments and which kind of app it is.
     */
    protected void applyConfig(AppConfig config) {
        try {
            // Stored before anything else, so getTemplateName and later lookups already see the
            // new config.
            mAppConfig = config;

            if (config.mStyles != null) {
                mStyleHandler.setStyles(config.mStyles);
            }

            // Push is set up only when the config names an app id.
            if (config.mPush != null && !TextUtils.isEmpty(config.mPush.mAppId)) {
                setPushSuiteConfig(config.mPush);
            }

            // Only ever turns usesPayments on; a later config without payments leaves it as it
            // was.
            if (config.mPaymentConfig != null && (config.mPaymentConfig.hasAppSubscriptions || config.mPaymentConfig.hasAppSinglePayments)) {
                usesPayments = true;
            }

            String templateName = getTemplateName();
            // Both flags are reset first, so a changed template doesn't keep old values. "sirius"
            // matches "Sirius" ignoring case and sets only mIsContentEdition; "Archive_A" sets
            // both.
            mIsContentEdition = false;
            mIsArchiveEdition = false;
            if (templateName != null) {
                for (String editionTemplate : EDITION_TEMPLATES) {
                    if (editionTemplate.equalsIgnoreCase(templateName)) {
                        mIsContentEdition = true;
                    }
                }
                mIsArchiveEdition = templateName.equalsIgnoreCase("Archive_A");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The main screen's template, or null when the config names none.
     */
    public String getTemplateName() {
        if (mAppConfig != null && mAppConfig.mTemplate != null) {
            return mAppConfig.mTemplate.mName;
        }
        return null;
    }

    protected void notifyConfigChanged() {
        try {
            if (mConfigChangeListeners != null) {
                // Each listener runs in its own try block, so one that throws does not stop the
                // rest. The concurrent queue lets listeners be added while this loop runs without
                // a ConcurrentModificationException.
                for (Listeners.Listener_ConfigChanges listener : mConfigChangeListeners) {
                    try {
                        listener.configChanged();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //endregion

    //region Content
    /**
     * Downloads the sections feed; see SectionsHandler.downloadSections.
     */
    public void downloadSections(boolean isForced) {
        try {
            // A call before init has built the handler does nothing.
            if (mSectionsHandler != null) {
                mSectionsHandler.downloadSections(isForced);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The sections (table of contents) of an edition, from the edition contents feed
     * {"contents":[{"page":1,"name":"News"}]}; sections already fetched are answered from memory.
     */
    public void downloadEditionSections(final Listeners.Listener_EditionSections listener, final String editionGuid, String publicationGuid) {
        try {
            // An empty or null guid fails at once, with no download.
            if (TextUtils.isEmpty(editionGuid)) {
                if (listener != null) {
                    listener.downloadFailed();
                }
                return;
            }

            // Parsed sections are kept per edition guid, so a second request never downloads again
            // and reports fromCache as true. Before init the map is null; the exception is caught
            // below and the listener gets downloadFailed.
            ArrayList<EditionSection> known = mEditionSections.get(editionGuid);
            if (known != null) {
                if (listener != null) {
                    listener.downloadComplete(known, true);
                }
                return;
            }

            // The guid is appended directly to the resource URL.
            final String url = getString(R.string.urls_editioncontents) + editionGuid;
            RequestQueueSingleton.getInstance().download(url, new RequestQueueSingleton.DownloadListener() {
                @Override
                public void onSuccess(String downloadUrl, boolean fromCache, com.android.volley.Cache.Entry entry) {
                    try {
                        // The Volley cache entry holds the raw body, read here as UTF-8.
                        ArrayList<EditionSection> sections = parseEditionSections(new String(entry.data, "UTF-8"));
                        if (sections != null) {
                            // fileWasGood is called only for a fresh download, and only after its
                            // body has parsed.
                            if (!fromCache) {
                                RequestQueueSingleton.getInstance().fileWasGood(downloadUrl, entry);
                            }
                            mEditionSections.put(editionGuid, sections);
                            if (listener != null) {
                                listener.downloadComplete(sections, fromCache);
                            }
                        } else if (listener != null) {
                            // Unparseable JSON, or JSON without a contents array, ends as a
                            // failure and caches nothing.
                            listener.downloadFailed();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (listener != null) {
                            listener.downloadFailed();
                        }
                    }
                }

                @Override
                public void onFailure(String downloadUrl, com.sollario.readersdk.components.downloads.DownloadErrorHolder.DownloadError error) {
                    if (listener != null) {
                        listener.downloadFailed();
                    }
                }

                @Override
                public void onAddedToDownloadQueue() {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            if (listener != null) {
                listener.downloadFailed();
            }
        }
    }

    protected static ArrayList<EditionSection> parseEditionSections(String json) {
        try {
            // From {"contents":[{"page":3,"name":"Sport"},{"name":"Intro"}]} come two sections:
            // "Sport" on page "3", and "Intro" on page "1", the default. A missing name gives an
            // empty string and entries that are not objects are skipped. An empty array gives an
            // empty list, not null, so it counts as success and is cached.
            JSONArray contents = new JSONObject(json).optJSONArray("contents");
            if (contents != null) {
                ArrayList<EditionSection> sections = new ArrayList<EditionSection>();
                for (int i = 0; i < contents.length(); i++) {
                    JSONObject sectionObj = contents.optJSONObject(i);
                    if (sectionObj != null) {
                        EditionSection section = new EditionSection();
                        section.title = sectionObj.optString("name");
                        section.pageNumber = Integer.toString(sectionObj.optInt("page", 1));
                        sections.add(section);
                    }
                }
                return sections;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Downloads an edition for the reader. An automatic download, or one of an edition the user may
     * read, starts at once; otherwise the payment check runs first and the download follows a
     * purchase.
     */
    public void downloadEdition(final Activity activity, final EditionStub edition, final com.sollario.readersdk.components.Listeners.EditionDownloadListener downloadListener, final boolean isFromReader, final boolean isAutomaticDownload) {
        try {
            // Without a network, an automatic download stops silently and a user's tap gets a
            // toast.
            if (!isNetworkAvailable()) {
                if (!isAutomaticDownload && activity != null) {
                    Toast.makeText(activity, getTranslatedString(R.string.No_Internet_Connection), Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // The order of the tests matters: isAccessAllowed, which asks the subscription
            // manager, is only reached for a manual download in an app that uses payments.
            if (isAutomaticDownload || !usesPayments || isAccessAllowed(edition.mPubGuid, edition.mEditionGuid)) {
                startEditionDownload(edition, downloadListener);
            } else {
                // A failed or refused purchase ends here, with no download and no message from
                // this method.
                checkPaymentsMethod(activity, edition, -1, new com.sollario.subscriptionservice.subscription.component.Listeners.Listener_PaymentResponse() {
                    @Override
                    public void onSuccess(Object item, int position) {
                        startEditionDownload(edition, downloadListener);
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps the caller's listener, which may be null, so that a finished download sets
     * mDownloadedEditionsModified before the caller hears of it; every other event passes straight
     * through.
     */
    protected void startEditionDownload(EditionStub edition, final com.sollario.readersdk.components.Listeners.EditionDownloadListener downloadListener) {
        try {
            ReaderManager.downloadEdition(edition, new com.sollario.readersdk.components.Listeners.EditionDownloadListener() {
                @Override
                public void editionInQueue() {
                    if (downloadListener != null) {
                        downloadListener.editionInQueue();
                    }
                }

                @Override
                public void updateEditionProgress(Integer progress) {
                    if (downloadListener != null) {
                        downloadListener.updateEditionProgress(progress);
                    }
                }

                @Override
                public void editionDownloadFinished() {
                    // Set before forwarding, so a screen reacting to the finish already sees the
                    // flag.
                    mDownloadedEditionsModified = true;
                    if (downloadListener != null) {
                        downloadListener.editionDownloadFinished();
                    }
                }

                @Override
                public void editionDownloadFailed(DownloaderException ex) {
                    if (downloadListener != null) {
                        downloadListener.editionDownloadFailed(ex);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The pro app sells its editions through the subscription manager the splash screen set up: an
     * edition is open when the manager grants it (bought, or a login with access); Infinity's
     * purchase options, which the pro app never loads, are asked only when there is no manager.
     */
    @Override
    public boolean isAccessAllowed(String puid, String editionGuid) {
        try {
            // When there is a manager its answer is final; the parent's check is used only with no
            // manager or when asking it throws.
            if (getSubscriptionManager() != null) {
                return getSubscriptionManager().requestPermission(puid, editionGuid);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.isAccessAllowed(puid, editionGuid);
    }

    /**
     * Lets the edition through when the user may read it; otherwise offers the purchase the config
     * sells (the single edition, bought from the store once it is set up, or else a subscription)
     * and lets it through once bought.
     */
    public void checkPaymentsMethod(final Activity activity, final EditionStub edition, final int clickPosition, final com.sollario.subscriptionservice.subscription.component.Listeners.Listener_PaymentResponse launchEditionListener) {
        try {
            // The same test as in downloadEdition, so an edition already allowed gets onSuccess at
            // once with the original click position.
            if (!usesPayments || isAccessAllowed(edition.mPubGuid, edition.mEditionGuid)) {
                if (launchEditionListener != null) {
                    launchEditionListener.onSuccess(edition, clickPosition);
                }
            } else if (mAppConfig != null && mAppConfig.mPaymentConfig != null && mAppConfig.mPaymentConfig.hasAppSinglePayments && mPaymentsHelper != null) {
                // A single purchase needs the config to allow it and a payments helper; the store
                // is initialised first, and the purchase starts only in paymentsReady.
                mPaymentsHelper.initializePayments(activity, new com.sollario.subscriptionservice.subscription.component.Listeners.PaymentsListener() {
                    @Override
                    public void paymentsReady() {
                        mPaymentsHelper.doSinglePurchase(activity, edition.mEditionGuid, clickPosition, new com.sollario.subscriptionservice.subscription.component.Listeners.Listener_PaymentResponse() {
                            @Override
                            public void onSuccess(Object item, int position) {
                                if (launchEditionListener != null) {
                                    launchEditionListener.onSuccess(edition, clickPosition);
                                }
                            }

                            @Override
                            public void onFailure() {
                                // A failed purchase takes the store-failure path, so the caller's
                                // onFailure runs in both cases.
                                paymentsFailed();
                            }
                        });
                    }

                    @Override
                    public void paymentsFailed() {
                        if (launchEditionListener != null) {
                            launchEditionListener.onFailure();
                        }
                    }
                });
            } else {
                // With no single purchase on offer, the subscription offer is shown and the caller
                // is told of failure at once, without waiting for the outcome of that offer.
                showSubscriptions(activity);
                if (launchEditionListener != null) {
                    launchEditionListener.onFailure();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //endregion

    //region Navigation
    public void loadArticle(Context context, Article article) {
        try {
            Intent articleIntent = new Intent(context, Activity_FragmentHolderPro.class);
            // The article is cast so that the Parcelable overload of putExtra is chosen.
            articleIntent.putExtra("loadThisFragment", Fragment_ArticleStub.class.getName());
            articleIntent.putExtra("fragmentTitle", article.Section);
            articleIntent.putExtra("article", (Parcelable) article);
            // Starting an activity from a context that is not an activity, such as this
            // application, needs FLAG_ACTIVITY_NEW_TASK, or the platform throws.
            if (!(context instanceof Activity)) {
                articleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(articleIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saved articles open the same way as live ones; subclasses can override this to open them
     * differently.
     */
    public void loadSavedArticle(Context context, Article article) {
        loadArticle(context, article);
    }

    /**
     * Opens a link in the browser.
     */
    public void loadWebLink(Context context, String url, Parcelable linkToLoad) {
        try {
            // An empty or null URL does nothing; when no app can view the link, the thrown
            // exception is printed.
            if (!TextUtils.isEmpty(url)) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (!(context instanceof Activity)) {
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(browserIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void doShare(Article article, Activity activity) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, article.Headline);
            // The text is the headline, plus the share link on a new line when there is one; the
            // chooser's title goes through getTranslatedString, so the config can reword it.
            String text = article.Headline;
            if (!TextUtils.isEmpty(article.shareLink)) {
                text = text + "\n" + article.shareLink;
            }
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(Intent.createChooser(shareIntent, getTranslatedString(R.string.share_article)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(activity, Activity_Settings.class));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showDownloads(Activity activity) {
        try {
            Intent downloads = new Intent(activity, Activity_ReaderSavedEditionsPro.class);
            downloads.putExtra("fromMenu", true);
            activity.startActivity(downloads);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Offers the subscription to the main publication, once the store is ready.
     */
    public void showSubscriptions(final Activity activity) {
        try {
            final AppConfig_Publication publication = getDefaultPublication();
            // Without a payments helper, a publication, a config or a config that sells
            // subscriptions, the user gets a toast and the store is not called.
            if (mPaymentsHelper == null || publication == null || mAppConfig == null || mAppConfig.mPaymentConfig == null || !mAppConfig.mPaymentConfig.hasAppSubscriptions) {
                Toast.makeText(activity, getTranslatedString(R.string.subscriptions_notAvailable), Toast.LENGTH_SHORT).show();
                return;
            }

            mPaymentsHelper.initializePayments(activity, new com.sollario.subscriptionservice.subscription.component.Listeners.PaymentsListener() {
                @Override
                public void paymentsReady() {
                    try {
                        // The product is looked up by the guid of the publication chosen before
                        // the store started; both purchase outcomes are ignored here.
                        String sku = mPaymentsHelper.getProductSku(publication.mPublicationGuid);
                        mPaymentsHelper.doSubscriptionPurchase(activity, sku, publication.mPublicationGuid, new PS_Misc.PurchaseListener() {
                            @Override
                            public void onPurchaseSuccess() {
                            }

                            @Override
                            public void onPurchaseFail() {
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void paymentsFailed() {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //endregion

    //region Config lookups
    /**
     * Makes the publication the one the edition screens show; kept across launches.
     */
    public void setSelectedPublication(String publicationGuid) {
        try {
            // commit writes synchronously, so the choice is stored when this returns and
            // getDefaultPublication reads it back.
            getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putString(PREFS_SELECTED_PUBLICATION, publicationGuid).commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The config's main publication: the one the user selected, else the first the config lists.
     */
    public AppConfig_Publication getDefaultPublication() {
        try {
            if (mAppConfig != null && mAppConfig.mContent != null && mAppConfig.mContent.mPublications != null && mAppConfig.mContent.mPublications.size() > 0) {
                // Matching ignores case. A stored guid that matches no listed publication, for
                // example after the config changed, falls back to the first entry.
                String selectedGuid = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(PREFS_SELECTED_PUBLICATION, null);
                if (selectedGuid != null) {
                    for (AppConfig_Publication publication : mAppConfig.mContent.mPublications) {
                        if (selectedGuid.equalsIgnoreCase(publication.mPublicationGuid)) {
                            return publication;
                        }
                    }
                }
                return mAppConfig.mContent.mPublications.get(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public String getPublicationGuid() {
        AppConfig_Publication publication = getDefaultPublication();
        return publication != null ? publication.mPublicationGuid : null;
    }

    /**
     * The advert configured for a type and place. The template config has one advert, the MPU
     * box, whatever the place.
     */
    public AppConfig_Advert getAdvertObject(String type, String category) {
        try {
            // type is compared ignoring case and category is never read, so any MPU request gets
            // the one MPU advert.
            if (mAppConfig != null && mAppConfig.mAdverts != null && "MPU".equalsIgnoreCase(type)) {
                return mAppConfig.mAdverts.mMpu;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A second user id for tracking and comment services; the pro app has none.
     */
    public String getUserId_2() {
        return "";
    }

    /**
     * Resolves the resource text first, so the config's overrides are keyed by the default
     * resource text, not by the resource id.
     */
    public String getTranslatedString(int resourceId) {
        try {
            return getTranslatedString(getString(resourceId));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * The text the config shows instead of this one, or the text itself.
     */
    public String getTranslatedString(String label) {
        try {
            // The first matching key wins, and matching is exact and case-sensitive. Before the
            // config arrives, or with no matching entry, the label comes back as given.
            if (label != null && mAppConfig != null && mAppConfig.mAppConfigTextViews != null) {
                for (AppConfig_TextView textView : mAppConfig.mAppConfigTextViews) {
                    if (label.equals(textView.mKey)) {
                        return textView.mText;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return label;
    }
    //endregion

    //region Device
    /**
     * Columns of the edition and saved-content grids: one more in landscape, more on bigger
     * screens.
     */
    public int getSpanCount(int orientation) {
        // Any orientation but landscape, including an undefined one, counts as portrait. A phone
        // in landscape gets 2 columns, and a tablet that is not extra large gets 3.
        boolean isPortrait = orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        if (isXLargeTab) {
            return isPortrait ? 3 : 4;
        } else if (!isPhone) {
            return isPortrait ? 2 : 3;
        }
        return isPortrait ? 1 : 2;
    }

    /**
     * Columns of the multi-publication grid.
     */
    public int getMultiEditionSpanCount(int orientation) {
        // One column more than getSpanCount in each case: phones 2 or 3, tablets 3 or 4,
        // extra-large tablets 4 or 5.
        boolean isPortrait = orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        if (isXLargeTab) {
            return isPortrait ? 4 : 5;
        } else if (!isPhone) {
            return isPortrait ? 3 : 4;
        }
        return isPortrait ? 2 : 3;
    }

    /**
     * True when the device draws its navigation keys on screen (the usable display is smaller than
     * the real one); kept in mHasSoftKeys.
     */
    public boolean hasSoftKeys(Activity activity, WindowManager windowManager) {
        try {
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // getRealMetrics includes the system decoration that getMetrics leaves out, so a
            // difference in either dimension counts. On failure the last stored value is returned.
            mHasSoftKeys = (realMetrics.widthPixels - metrics.widthPixels) > 0 || (realMetrics.heightPixels - metrics.heightPixels) > 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mHasSoftKeys;
    }

    /**
     * The Google Analytics tracker of the tracking id, made once.
     */
    public synchronized Tracker getDefaultTrack(String trackingId) {
        // synchronized, so two threads asking for the same id at once share one tracker instead of
        // each making one; an empty id returns null without creating the map.
        try {
            if (TextUtils.isEmpty(trackingId)) {
                return null;
            }
            if (mTrackers == null) {
                mTrackers = new HashMap<String, Tracker>();
            }
            Tracker tracker = mTrackers.get(trackingId);
            if (tracker == null) {
                tracker = GoogleAnalytics.getInstance(this).newTracker(trackingId);
                mTrackers.put(trackingId, tracker);
            }
            return tracker;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    //endregion
}
