/*
 * Sends each user action to every tracking system the app has set up, and tells a listener once
 * all of them are ready. A public track method builds a label map with putParam, which leaves out
 * empty values. It then hands the map to trackState (for screens) or trackEvent (for actions).
 * Those two loop over mTrackingSystems and give each system its own copy of the map. Readiness is
 * counted: addTrackingSystem raises mSystemsLoading and installs a listener that lowers it. When
 * the count reaches zero, notifyReady calls mListener. If no system was added, the constructor
 * notifies the listener right away.
 */
package com.sollario.infinitypro.component.helper;

import android.text.TextUtils;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.component.tracking.TrackingSystem;
import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.Section;
import com.sollario.infinitypro.thirdparty.googleanalytics.GAnalyticsPro;
import com.sollario.infinitypro.thirdparty.googleanalytics.GAnalyticsProConsts;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.InfinityReaderSection;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reports what the user does to every tracking system the app uses (Google Analytics when
 * mUsesGAnalytics is set). Each track method names a screen or event by its config key and fills
 * the label tokens it knows; a system whose config does not list that name sends nothing. The
 * listener is told once every system has loaded its config.
 */
public class TrackingHandler {

    /**
     * Names sent for actions the Google Analytics keys do not cover.
     */
    public static final String EVENT_ARTICLE_DELETED = "ArticleDeleted";
    public static final String EVENT_EDITION_LOADED = "EditionLoaded";

    protected InfinityProApplication mApplication;
    protected ArrayList<TrackingSystem> mTrackingSystems;
    /**
     * Told once the systems are ready. It is null when the one-argument constructor is used, and
     * notifyReady then does nothing.
     */
    protected Listeners.Listener_TrackingSystem mListener;
    /**
     * Number of added systems whose config has not yet reported ready.
     */
    protected int mSystemsLoading = 0;

    public TrackingHandler(InfinityProApplication application) {
        this(application, null);
    }

    public TrackingHandler(InfinityProApplication application, Listeners.Listener_TrackingSystem listener) {
        mApplication = application;
        mListener = listener;
        mTrackingSystems = new ArrayList<TrackingSystem>();
        try {
            // This runs from the constructor, so a subclass override executes before the
            // subclass's own field initialisers have run.
            setupTrackingSystems();
            // Without any system, no ready callback would ever arrive, for example when
            // mUsesGAnalytics is false. The listener is therefore told here instead.
            if (mTrackingSystems.size() == 0) {
                notifyReady();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the app's tracking systems; subclasses add their own.
     */
    protected void setupTrackingSystems() {
        try {
            if (mApplication.mUsesGAnalytics) {
                GAnalyticsPro googleAnalytics = new GAnalyticsPro(mApplication);
                // The system is added before loadConfig is called, so the counter and listener are
                // already in place even if the config reports ready at once.
                addTrackingSystem(googleAnalytics);
                googleAnalytics.loadConfig();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds a system; it must load its config after being added, so its readiness is counted.
     */
    protected void addTrackingSystem(TrackingSystem trackingSystem) {
        mTrackingSystems.add(trackingSystem);
        mSystemsLoading++;
        // This replaces any listener the system already had. It is the only path that lowers
        // mSystemsLoading.
        trackingSystem.mTrackingListener = new Listeners.Listener_TrackingSystem() {
            @Override
            public void ready() {
                try {
                    mSystemsLoading--;
                    if (mSystemsLoading <= 0) {
                        notifyReady();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    protected void notifyReady() {
        try {
            if (mListener != null) {
                mListener.ready();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //region Sending
    protected void trackState(String name, HashMap<String, String> params) {
        // An exception from one system is caught per iteration, so the remaining systems still
        // receive the state.
        for (TrackingSystem system : mTrackingSystems) {
            try {
                // Each system gets a fresh copy, so one system changing its map cannot alter what
                // the others send. Null params become an empty map.
                system.trackState(name, params != null ? new HashMap<String, String>(params) : new HashMap<String, String>());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    protected void trackEvent(String name, HashMap<String, String> params) {
        for (TrackingSystem system : mTrackingSystems) {
            try {
                system.trackEvent(name, params != null ? new HashMap<String, String>(params) : new HashMap<String, String>());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    protected void putParam(HashMap<String, String> params, String key, String value) {
        // TextUtils.isEmpty is true for both null and "", so a missing label is left out rather
        // than sent blank.
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    /**
     * The publication, edition, page and the edition section the page belongs to.
     */
    protected HashMap<String, String> getEditionParams(EditionStub edition, String pageString, int pageNumber, ArrayList<InfinityReaderSection> sections) {
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            if (edition != null) {
                putParam(params, GAnalyticsProConsts.Labels.LABELS_PUBNAME, edition.mPubName);
                putParam(params, GAnalyticsProConsts.Labels.LABELS_EDNAME, edition.mName);
            }
            putParam(params, GAnalyticsProConsts.Labels.LABELS_PAGESTRING, pageString);
            // pageNumber is zero-based and the label is one-based: page 0 is sent as "1". This
            // label is always present, even when the caller passed 0 because no page is known.
            params.put(GAnalyticsProConsts.Labels.LABELS_PAGENUM, Integer.toString(pageNumber + 1));
            // The section lookup uses the same one-based page. Example: sections "News" starting
            // at 1 and "Sport" at 5, with pageNumber 5, look up page 6 and give "Sport".
            // pageNumber 3 looks up page 4 and gives "News".
            putParam(params, GAnalyticsProConsts.Labels.LABELS_EDITION_SECTION, getEditionSection(sections, pageNumber + 1));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return params;
    }

    /**
     * The name of the last edition section starting at or before the page.
     */
    protected String getEditionSection(ArrayList<InfinityReaderSection> sections, int page) {
        String name = null;
        try {
            if (sections != null) {
                // The loop does not stop at the first match, so the last section in list order
                // whose start is at or before the page wins. This gives the containing section
                // only when the list is ordered by start page. A null list, or no match, returns
                // null, and putParam then skips the label.
                for (InfinityReaderSection section : sections) {
                    if (section.pageNumber <= page) {
                        name = section.sectionName;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return name;
    }
    //endregion

    //region Sections and articles
    public void trackSection(String sectionName) {
        // An empty or null name sends the section-front state with no section label.
        HashMap<String, String> params = new HashMap<String, String>();
        putParam(params, GAnalyticsProConsts.Labels.LABELS_SECTIONNAME, sectionName);
        trackState(GAnalyticsProConsts.ConfigKeys.SECTIONFRONT, params);
    }

    public void trackContentRefreshPulled() {
        // Called from ContentHandler.refreshClicked for every refresh press.
        trackEvent(GAnalyticsProConsts.ConfigKeys.REFRESH, null);
    }

    public void trackContentSectionChanged(Section section) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (section != null) {
            putParam(params, GAnalyticsProConsts.Labels.LABELS_SECTIONNAME, section.name);
        }
        trackEvent(GAnalyticsProConsts.ConfigKeys.SECTIONTOGGLED, params);
    }

    public void trackViewSectionsReorder() {
        trackState(GAnalyticsProConsts.ConfigKeys.SECTIONREORDER, null);
    }

    public void trackDeleteArticle(Article article) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (article != null) {
            // The article's Headline and Section fields fill the headline and section-name labels.
            putParam(params, GAnalyticsProConsts.Labels.LABELS_HEADLINE, article.Headline);
            putParam(params, GAnalyticsProConsts.Labels.LABELS_SECTIONNAME, article.Section);
        }
        trackEvent(EVENT_ARTICLE_DELETED, params);
    }

    public void trackViewBookmarked() {
        trackState(GAnalyticsProConsts.ConfigKeys.SAVEDSTORIES, null);
    }

    public void trackViewHomePage(String publicationName) {
        HashMap<String, String> params = new HashMap<String, String>();
        putParam(params, GAnalyticsProConsts.Labels.LABELS_PUBNAME, publicationName);
        trackState(GAnalyticsProConsts.ConfigKeys.HOMEPAGE, params);
    }

    public void trackViewPuzzles() {
        trackState(GAnalyticsProConsts.ConfigKeys.PUZZLESOPENED, null);
    }

    public void trackViewSettings() {
        trackState(GAnalyticsProConsts.ConfigKeys.SETTINGS, null);
    }
    //endregion

    //region Editions
    public void trackEditionLoaded(EditionStub edition) {
        // No page or sections are known here, so the labels are the publication, the edition name
        // and page "1", with no section.
        trackEvent(EVENT_EDITION_LOADED, getEditionParams(edition, null, 0, null));
    }

    public void trackEditionPageChange(EditionStub edition, int pageNumber, String pageTitle, String formattedPageNumber, String publicationTitle, ArrayList<InfinityReaderSection> sections) {
        // formattedPageNumber becomes the page-string label. The page title and publication title
        // are then added under the headline and app-section labels.
        HashMap<String, String> params = getEditionParams(edition, formattedPageNumber, pageNumber, sections);
        putParam(params, GAnalyticsProConsts.Labels.LABELS_HEADLINE, pageTitle);
        putParam(params, GAnalyticsProConsts.Labels.LABELS_APP_SECTION, publicationTitle);
        trackState(GAnalyticsProConsts.ConfigKeys.EDITIONPAGE, params);
    }

    public void trackEditionDownloadPage(String pageString, int pageNumber, EditionStub edition, ArrayList<InfinityReaderSection> sections) {
        // Download, print and bookmark share the same edition labels and differ only in the event
        // name sent.
        trackEvent(GAnalyticsProConsts.ConfigKeys.DOWNLOADPAGE, getEditionParams(edition, pageString, pageNumber, sections));
    }

    public void trackEditionPrintPage(String pageString, int pageNumber, EditionStub edition, ArrayList<InfinityReaderSection> sections) {
        trackEvent(GAnalyticsProConsts.ConfigKeys.PRINT, getEditionParams(edition, pageString, pageNumber, sections));
    }

    public void trackReaderBookmark(EditionStub edition, String pageString, int pageNumber, ArrayList<InfinityReaderSection> sections) {
        trackEvent(GAnalyticsProConsts.ConfigKeys.BOOKMARK, getEditionParams(edition, pageString, pageNumber, sections));
    }

    public void trackViewReaderBookmarks(EditionStub edition) {
        // This is a screen state, not an event, and it carries the same labels as
        // trackEditionLoaded.
        trackState(GAnalyticsProConsts.ConfigKeys.BOOKMARKS, getEditionParams(edition, null, 0, null));
    }
    //endregion
}
