/*
 * Turns app events into tracking calls. Every public method builds a label map from its arguments
 * and hands it, with a config key or one of the names below, to the base trackState for screens or
 * trackEvent for actions. Only Google Analytics is set up here, from the address under the
 * "GoogleAnalytics" key of the config's analytics map; without that address this class adds no
 * system. Reading time relies on shared state: trackArticleSwipe and trackArticleTime both record
 * the shown article and its start time, and trackArticleTime measures against them before
 * resetting them.
 */
package com.sollario.mustachetest.component.helper;

import android.text.TextUtils;

import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.component.helper.TrackingHandler;
import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.thirdparty.googleanalytics.GAnalyticsPro;
import com.sollario.infinitypro.thirdparty.googleanalytics.GAnalyticsProConsts;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuTabItem;
import com.sollario.readersdk.components.objects.EditionStub;

import java.util.HashMap;

/**
 * Tracking of the mustache app. The systems come from the config's Analytics section (type to
 * tracking config address): "GoogleAnalytics" loads Google Analytics from its address. The other
 * types there (Spring, Comscore, Tealium, Facebook, Netmetrix, CXense, ATInternet) only switch
 * their flags on the application; this build carries no tracker for them. Each method sends a
 * screen (state) or an event named by its config key, with the label tokens it knows.
 */
public class MixedTrackingHelper extends TrackingHandler {

    /**
     * Names for the screens and events the shared Google Analytics keys do not cover.
     */
    public static final String STATE_SPLASHSCREEN = "SplashScreen";
    public static final String STATE_ZONES_SELECTOR = "ZonesSelector";
    public static final String EVENT_ARTICLE_TIME = "ArticleTime";
    public static final String EVENT_MENU_ITEM = "MenuItem";
    public static final String EVENT_ZONE_CHANGED = "ZoneChanged";
    public static final String EVENT_LOGOUT = "Logout";
    public static final String EVENT_EDITION_OPEN = "EditionOpen";

    /**
     * Extra label tokens filled by this helper.
     */
    public static final String LABELS_SECONDS = "%SECONDS%";
    public static final String LABELS_MENUITEM = "%MENUITEM%";
    public static final String LABELS_LOGOUT_STEP = "%LOGOUT_STEP%";

    protected HashMap<String, String> mAnalytics;
    /**
     * The article shown since mArticleShownAt (ms), for the reading time.
     */
    protected Article mShownArticle;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis. The value is 0 until an article is
     * first recorded, which makes trackArticleTime send no seconds.
     */
    protected long mArticleShownAt;

    public MixedTrackingHelper(MustacheApplication application, HashMap<String, String> analytics, Listeners.Listener_TrackingSystem listener) {
        super(application, listener);
        mAnalytics = analytics;
    }

    /**
     * Runs from the base constructor, before mAnalytics is set, so the map is read from the config.
     */
    @Override
    protected void setupTrackingSystems() {
        try {
            MustacheApplication application = (MustacheApplication) mApplication;
            HashMap<String, String> analytics = application.mAppConfigRoot != null ? application.mAppConfigRoot.mAnalytics : null;
            // An empty or absent address adds no Google Analytics system. Any exception while
            // creating or loading it is only logged, so construction still completes.
            if (analytics != null && analytics.containsKey("GoogleAnalytics") && !TextUtils.isEmpty(analytics.get("GoogleAnalytics"))) {
                GAnalyticsPro googleAnalytics = new GAnalyticsPro(mApplication);
                addTrackingSystem(googleAnalytics);
                googleAnalytics.loadConfig(analytics.get("GoogleAnalytics"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the headline and section-name labels. A null article gives an empty map, so callers can
     * always add to the result.
     */
    protected HashMap<String, String> getArticleParams(Article article) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (article != null) {
            putParam(params, GAnalyticsProConsts.Labels.LABELS_HEADLINE, article.Headline);
            putParam(params, GAnalyticsProConsts.Labels.LABELS_SECTIONNAME, article.Section);
        }
        return params;
    }

    //region Articles
    public void trackArticleSwipe(Article article) {
        // Starts the reading clock that trackArticleTime measures against.
        mShownArticle = article;
        mArticleShownAt = System.currentTimeMillis();
        trackState(GAnalyticsProConsts.ConfigKeys.ARTICLE, getArticleParams(article));
    }

    /**
     * Time spent on the article since it was tracked as shown (or since the last reading time).
     */
    public void trackArticleTime(Article article) {
        HashMap<String, String> params = getArticleParams(article);
        // Seconds are sent only for the same article object as last recorded. For example, shown
        // at 10,000 ms and timed at 25,400 ms gives "15", because the division drops the
        // remainder. Another article sends the event without seconds.
        if (article != null && article == mShownArticle && mArticleShownAt > 0) {
            params.put(LABELS_SECONDS, Long.toString((System.currentTimeMillis() - mArticleShownAt) / 1000));
        }
        // Resetting here keeps two timings of one article from counting the same seconds twice.
        mShownArticle = article;
        mArticleShownAt = System.currentTimeMillis();
        trackEvent(EVENT_ARTICLE_TIME, params);
    }

    public void trackArticleShared(Article article) {
        trackEvent(GAnalyticsProConsts.ConfigKeys.ARTICLE_SHARED, getArticleParams(article));
    }

    public void trackViewComments() {
        trackState(GAnalyticsProConsts.ConfigKeys.ARTICLE_COMMENTS, null);
    }

    public void trackViewArticleSearch() {
        trackState(GAnalyticsProConsts.ConfigKeys.ARTICLE_SEARCH, null);
    }

    public void trackArticleSearch(String query) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The search text goes out under the search-term label exactly as passed in.
        putParam(params, GAnalyticsProConsts.Labels.LABELS_SEARCHTERM, query);
        trackEvent(GAnalyticsProConsts.ConfigKeys.SEARCH_ARTICLE, params);
    }

    public void trackViewHomePage(CharSequence publicationName) {
        // Converts to String, keeping null as null, and passes the result to the String overload.
        trackViewHomePage(publicationName != null ? publicationName.toString() : null);
    }
    //endregion

    //region Navigation
    public void trackMenuItemClicked(AppConfig_MenuTabItem item) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (item != null) {
            // Labelled by the item's text, or by its action when the text is empty. A null item
            // sends the event with no label.
            putParam(params, LABELS_MENUITEM, !TextUtils.isEmpty(item.mText) ? item.mText : item.mAction);
        }
        trackEvent(EVENT_MENU_ITEM, params);
    }

    public void trackOpenUrl(String url) {
        HashMap<String, String> params = new HashMap<String, String>();
        putParam(params, GAnalyticsProConsts.Labels.LABELS_URL, url);
        trackEvent(GAnalyticsProConsts.ConfigKeys.URLTAPPED, params);
    }

    public void trackViewSplashScreen() {
        trackState(STATE_SPLASHSCREEN, null);
    }

    public void trackViewWeather() {
        trackState(GAnalyticsProConsts.ConfigKeys.WEATHER, null);
    }

    public void trackViewDataCaptureForm() {
        trackState(GAnalyticsProConsts.ConfigKeys.DATA_CAPTURE_FORM, null);
    }

    public void trackViewZonesSelector() {
        trackState(STATE_ZONES_SELECTOR, null);
    }

    public void trackZonesChanged(String zoneName) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The zone name travels in the publication-name label.
        putParam(params, GAnalyticsProConsts.Labels.LABELS_PUBNAME, zoneName);
        trackEvent(EVENT_ZONE_CHANGED, params);
    }
    //endregion

    //region Editions
    public void trackEditionOpenClick(EditionStub edition) {
        // Passes the edition alone to getEditionParams, with null and 0 for the other arguments.
        trackEvent(EVENT_EDITION_OPEN, getEditionParams(edition, null, 0, null));
    }

    public void trackViewEditionSupplements() {
        trackState(GAnalyticsProConsts.ConfigKeys.SUPPLEMENTS, null);
    }

    /**
     * A page picked from the reader's sections thumbnails; pageNumber is its printed number.
     */
    public void trackReaderThumbnailClicked(EditionStub edition, String pageNumber) {
        // The page number is passed in, and then the LABELS_PAGENUM entry is dropped from the
        // result. The other labels getEditionParams derived stay in.
        HashMap<String, String> params = getEditionParams(edition, pageNumber, 0, null);
        params.remove(GAnalyticsProConsts.Labels.LABELS_PAGENUM);
        trackEvent(GAnalyticsProConsts.ConfigKeys.READER_SECTIONS, params);
    }
    //endregion

    //region Login
    public void trackViewLogin() {
        trackState(GAnalyticsProConsts.ConfigKeys.LOGIN_PAGE, null);
    }

    public void trackLogin() {
        // Sent with no labels.
        trackEvent(GAnalyticsProConsts.ConfigKeys.LOGIN, null);
    }

    public void trackLogoutStart() {
        // The three logout steps share one event and are told apart by the LABELS_LOGOUT_STEP
        // value: Start, then Aborted or Confirmed.
        trackLogoutStep("Start");
    }

    public void trackLogoutAborted() {
        trackLogoutStep("Aborted");
    }

    public void trackLogoutConfirmed() {
        trackLogoutStep("Confirmed");
    }

    protected void trackLogoutStep(String step) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(LABELS_LOGOUT_STEP, step);
        trackEvent(EVENT_LOGOUT, params);
    }
    //endregion
}
