/*
 * Downloads the JSON or XML feeds that configured views show, one request at a time, and passes
 * the parsed items to viewMaker.displayFeedContent. downloadFeed shares one listener per feed URL
 * among all views waiting on it, tracked in three maps. Requests that arrive while the single
 * downloader is running are pushed on the targets stack. When a listener finishes,
 * parseFeedForViews parses the data for each waiting view, clears that URL's entries and pops the
 * next request. Failures either reuse a disk copy or mark the views unavailable, and timestamps
 * plus cached-file age choose between network and cache.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.FeedDownload;
import com.sollario.infinity.components.objectified.infinity.State;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.parsers.JsonFeedParser;
import com.sollario.infinity.components.parsers.XmlFeedParser;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.PuzzleView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class FeedMinion {
    protected static final String TAG = "FeedMinion";
    public ViewMaker viewMaker;
    /**
     * The single retriever in flight; it is cleared once a parse result or failure is reported,
     * and its RUNNING status is what makes downloadFeed queue new requests.
     */
    protected PS_HttpRetrieverV25 downloader;
    protected HashMap<PS_HttpRetrieverV25.HttpRetrieverListenerV25, ArrayList<String>> downloadListenersMap = new HashMap<>(); // Listener -> identifiers of the views waiting on its feed
    /**
     * Feed URL to its shared listener; while an entry exists, new requests for that URL reuse the
     * listener. It is removed when the result is displayed or reported unavailable.
     */
    protected HashMap<String, PS_HttpRetrieverV25.HttpRetrieverListenerV25> listenersMap = new HashMap<>();
    protected HashMap<PS_HttpRetrieverV25.HttpRetrieverListenerV25, String> listenersTargetMap = new HashMap<>();
    /**
     * Feed URL to the time its download was last started or parsed, read by isDownloadedRecently.
     */
    protected HashMap<String, Long> dataUrlTimeStamps = new HashMap<>();
    /**
     * Deferred requests; a Stack serves them last-in first-out, so the most recently queued view
     * loads next.
     */
    protected Stack<FeedDownload> targets = new Stack<>();

    /**
     * Attaches the view to the URL's listener, then either queues the request behind a running
     * download or starts one, choosing network or cache by connectivity and by how recently the
     * URL was fetched.
     */
    public void downloadFeed(String target, String identifier, ViewConfiguration viewConfiguration, State defaultState) {
        try {
            if (viewMaker == null || viewMaker.fragment == null || !viewMaker.fragment.isAdded()) {
                return;
            }

            // Targets that are not valid URLs are ignored without telling the view.
            if (!URLUtil.isValidUrl(target)) {
                return;
            }

            PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = listenersMap.get(target);
            // Created once per URL, so several views on the same feed are served by one download.
            if (listener == null) {
                listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                    @Override
                    public void finished(String data, boolean cachedVersion) {
                        parseFeedForViews(this, data, cachedVersion);
                    }

                    @Override
                    public void failed(DownloaderException ex) {
                        try {
                            // Shadows the outer target parameter; the URL comes from this
                            // listener's mapping.
                            String target = listenersTargetMap.get(this);
                            // Three paths: no usable download and no cache tells the views; a slow
                            // timeout reads the disk copy; any other error reports the file as not
                            // parsed and drops the downloader.
                            if (!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
                                if (!ex.error().equals(DownloaderException.ERROR.REQUEST_TIMEOUT_SLOW)) {
                                    if (downloader != null && viewMaker != null && viewMaker.fragment != null && viewMaker.fragment.isAdded()) {
                                        downloader.fileDidNotParse(viewMaker.fragment.getActivity(), target, "feeds", false, true, false);
                                        downloader = null;
                                    }
                                } else {
                                    // A timeout doesn't mean the download is corrupt, fall back to a cached copy if there is one
                                    if (downloader != null) {
                                        PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = listenersMap.get(target);
                                        if (listener != null) {
                                            String data = downloader.getFromDiskUsingUrl(viewMaker.fragment.getActivity(), target, "feeds");
                                            if (!TextUtils.isEmpty(data)) {
                                                // finished runs parseFeedForViews synchronously, so
                                                // this listener's entries are cleared and the next
                                                // queued download starts before the progress view is
                                                // removed below.
                                                listener.finished(data, true);
                                            }
                                        }
                                    }
                                }
                            } else {
                                showNotAvailableForView(this); //We are not online or error download, no cache, tell the view
                            }

                            viewMaker.removeProgressView();
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                    }

                    @Override
                    public void cancelled() {
                        // Only the progress view is removed; the listener's map entries and the
                        // queued requests remain.
                        viewMaker.removeProgressView();
                    }
                };

                // Both directions are stored because the callbacks receive only the listener and
                // must find their URL.
                listenersMap.put(target, listener);
                listenersTargetMap.put(listener, target);
            }

            ArrayList<String> listenersList = downloadListenersMap.get(listener);
            if (listenersList == null) {
                listenersList = new ArrayList<>();
                downloadListenersMap.put(listener, listenersList);
            }

            // Each identifier is kept once per listener, so a repeated request from the same view
            // does not display the feed twice.
            if (!listenersList.contains(identifier)) {
                listenersList.add(identifier);
            }

            // Effectively true only when a downloader exists and is RUNNING; a finished or pending
            // downloader falls through to the else branch.
            if (downloader != null && (downloader == null || downloader.getStatus() == AsyncTask.Status.RUNNING)) {
                // When offline with no cached file, the view is told at once instead of waiting in
                // the queue.
                if (!viewMaker.fragment.application.isNetworkAvailable() && !viewMaker.fragment.application.fileExists(target)) {
                    tellViewFeedNotAvailable(viewConfiguration);
                } else {
                    FeedDownload feedDownload = new FeedDownload();
                    feedDownload.target = target;
                    feedDownload.identifier = identifier;
                    feedDownload.viewConfiguration = viewConfiguration;
                    feedDownload.state = defaultState;
                    targets.push(feedDownload);
                }
            } else {
                if (!isDownloadedRecently(target)) {
                    // Stamped before starting, so further requests for the URL within the
                    // freshness window take the cache branch below.
                    dataUrlTimeStamps.put(target, System.currentTimeMillis());
                    if (viewMaker.fragment.application.isNetworkAvailable()) {
                        downloader = new PS_HttpRetrieverV25(viewMaker.fragment.getActivity(), target, "feeds", true, listener);
                    } else if (viewMaker.fragment.application.fileExists(target)) {
                        // Offline: use the cached copy
                        downloader = new PS_HttpRetrieverV25(viewMaker.fragment.getActivity(), target, "feeds", true, true, true, listener);
                    } else {
                        tellViewFeedNotAvailable(viewConfiguration); //We have no view to display at all.
                    }
                } else {
                    // A recently fetched URL uses the same retriever arguments as the offline
                    // branch.
                    downloader = new PS_HttpRetrieverV25(viewMaker.fragment.getActivity(), target, "feeds", true, true, true, listener);
                }

                // Stays null when the offline branch found no cached file and no earlier
                // downloader was kept.
                if (downloader != null) {
                    downloader.execute();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prefers the in-memory timestamp, then the cached file's modification time. No cached file
     * returns false so a download happens; a missing application or an exception returns true.
     * E.g. a normal feed fetched 3 minutes ago gives diff 180000, not above 300000, so
     * compareTimeDiff is false and this returns true.
     */
    protected boolean isDownloadedRecently(String target) {
        try {
            Long timeStamp = dataUrlTimeStamps.get(target);
            if (timeStamp != null) {
                return !compareTimeDiff(timeStamp, target);
            }

            if (viewMaker == null || viewMaker.fragment == null || viewMaker.fragment.application == null) {
                return true;
            }

            File file = viewMaker.fragment.application.getExistingFileForUrl(target);
            if (file == null) {
                return false;
            }
            long fileDate = file.lastModified();
            return !compareTimeDiff(fileDate, target);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    // True when the timestamp is stale (or equal to now)
    protected boolean compareTimeDiff(Long timeStamp, String target) {
        long currentTm = System.currentTimeMillis();
        // A null timestamp becomes now, and a zero difference counts as stale, so such a URL is
        // fetched again.
        if (timeStamp == null) {
            timeStamp = currentTm;
        }

        long diff = currentTm - timeStamp;
        if (diff == 0) {
            return true;
        }
        // URLs containing get_editions_android.aspx stay fresh for 3,600,000 ms, others for
        // 300,000 ms; e.g. a feed 6 minutes old gives 360000 > 300000, so it is stale.
        return target.contains("get_editions_android.aspx") ? diff > 60000 * 60 : diff > 60000 * 5;
    }

    /**
     * Displays the data in every view waiting on this listener, then clears the listener's entries
     * and starts the next queued request.
     */
    protected void parseFeedForViews(PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener, String data, boolean cachedVersion) {
        try {
            ArrayList<String> targetIdentifiers = downloadListenersMap.get(listener);
            if (targetIdentifiers != null && targetIdentifiers.size() > 0) {
                String target = listenersTargetMap.get(listener);
                for (String identifier : targetIdentifiers) {
                    ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(identifier);
                    if (viewConfiguration == null) {
                        viewConfiguration = viewMaker.uniqueConfigurations.get(identifier);
                    }
                    // Suffixed identifiers fall back to the part before the first underscore, e.g.
                    // "news_5" uses the configuration of "news".
                    if (viewConfiguration == null && identifier.contains("_")) {
                        String noUnique_idenitifer = identifier.substring(0, identifier.indexOf("_"));
                        if (viewMaker.viewConfigurations.containsKey(noUnique_idenitifer)) {
                            viewConfiguration = viewMaker.viewConfigurations.get(noUnique_idenitifer);
                        } else if (viewMaker.uniqueConfigurations.containsKey(noUnique_idenitifer)) {
                            viewConfiguration = viewMaker.uniqueConfigurations.get(noUnique_idenitifer);
                        }
                    }

                    // Views with no chosen state use "default", resolved for the current
                    // orientation.
                    String state_name = viewMaker.chosenStates.get(identifier);
                    if (state_name == null) {
                        state_name = "default";
                    }
                    State chosenState = StateMinion.getChosenState(viewConfiguration, state_name, viewMaker.isPortrait);
                    // Parsed once per view because each configuration supplies its own
                    // dataRootPath; only the first result reaches the downloader, which parseFeed
                    // then clears.
                    ArrayList<FeedContent> content = parseFeed(data, viewConfiguration, cachedVersion, target);
                    if (content != null) {
                        viewMaker.displayFeedContent(content, viewConfiguration, identifier, chosenState, null);
                    }
                }

                // Cleared only when views were waiting; the refreshed timestamp makes
                // isDownloadedRecently treat the URL as fresh.
                listenersMap.remove(target);
                dataUrlTimeStamps.put(target, System.currentTimeMillis());
            }

            // Removed even when no views were waiting, so a stale listener never blocks the next
            // queued request.
            downloadListenersMap.remove(listener);
            listenersTargetMap.remove(listener);

            doNextDownload();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void doNextDownload() {
        try {
            if (targets.size() > 0) {
                FeedDownload feedDownload = targets.pop();
                downloadFeed(feedDownload.target, feedDownload.identifier, feedDownload.viewConfiguration, feedDownload.state);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected ArrayList<FeedContent> parseFeed(String data, ViewConfiguration viewConfiguration, boolean cachedVersion, String target) {
        try {
            ArrayList<FeedContent> feedMap = null;
            // The parser is chosen by the first character: "{" or "[" is JSON, "<" is XML, and
            // anything else, including leading whitespace, leaves feedMap null. Null data throws
            // here and returns null without either report.
            if (data.startsWith("{") || data.startsWith("[")) {
                JsonFeedParser feedParser = new JsonFeedParser();
                if (viewMaker.fragment != null && viewMaker.fragment.isAdded()) {
                    // The returnEmptyArrays resource is read only while the fragment is attached;
                    // otherwise the parser keeps its own setting.
                    feedParser.returnsEmptyArray = viewMaker.fragment.getResources().getBoolean(R.bool.returnEmptyArrays);
                }

                feedMap = feedParser.parse(data, viewConfiguration.dataRootPath);
            } else if (data.startsWith("<")) {
                XmlFeedParser feedParser = new XmlFeedParser();
                InputStream inputStream = new ByteArrayInputStream(data.getBytes());
                feedMap = feedParser.parse(inputStream, viewConfiguration.dataRootPath);
            }

            if (feedMap != null) {
                if (downloader != null) {
                    // Reports success through the application instance, so this step does not
                    // depend on the fragment still being attached.
                    downloader.fileParsedCorrectly(InfinityApplication.getInstance(), target, "feeds", cachedVersion);
                    downloader = null; //stop holding reference to the downloader
                }
                feedMap.trimToSize();
                return feedMap;
            } else {
                // The failure is reported with the cachedVersion flag of the data that failed to
                // parse.
                if (downloader != null) {
                    downloader.fileDidNotParse(viewMaker.rootView.getContext(), target, "feeds", cachedVersion, true, false);
                    downloader = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Tells each view waiting on the listener that the feed is unavailable, using the same
     * configuration lookup as parseFeedForViews. It then clears the URL's entries and the
     * downloader and starts the next queued request.
     */
    protected void showNotAvailableForView(PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener) {
        try {
            ArrayList<String> targetIdentifiers = downloadListenersMap.get(listener);
            if (targetIdentifiers != null) {
                String feedUrl = listenersTargetMap.get(listener);
                for (String identifier : targetIdentifiers) {
                    ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(identifier);
                    if (viewConfiguration == null) {
                        viewConfiguration = viewMaker.uniqueConfigurations.get(identifier);
                    }
                    if (viewConfiguration == null && identifier.contains("_")) {
                        String noUnique_idenitifer = identifier.substring(0, identifier.indexOf("_"));
                        if (viewMaker.viewConfigurations.containsKey(noUnique_idenitifer)) {
                            viewConfiguration = viewMaker.viewConfigurations.get(noUnique_idenitifer);
                        } else if (viewMaker.uniqueConfigurations.containsKey(noUnique_idenitifer)) {
                            viewConfiguration = viewMaker.uniqueConfigurations.get(noUnique_idenitifer);
                        }
                    }
                    tellViewFeedNotAvailable(viewConfiguration);
                }

                listenersMap.remove(feedUrl);
                downloadListenersMap.remove(listener);
                listenersTargetMap.remove(listener);
                downloader = null;

                // Does the same as doNextDownload, but inline.
                if (targets.size() > 0) {
                    FeedDownload feedDownload = targets.pop();
                    downloadFeed(feedDownload.target, feedDownload.identifier, feedDownload.viewConfiguration, feedDownload.state);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks the view up in generatedView by the configuration's identifier. Only the
     * PSLCollectionView and PSLPuzzleView types show a message; other types and missing views are
     * left as they are.
     */
    protected void tellViewFeedNotAvailable(ViewConfiguration viewConfiguration) {
        if (viewConfiguration == null) {
            return;
        }

        try {
            View basicView = viewMaker.generatedView.findViewWithTag(viewConfiguration.identifier);

            if (basicView != null) {
                switch (viewConfiguration.type) {
                    case "PSLCollectionView":
                        InfinityRecyclerView recyclerView = (InfinityRecyclerView) basicView;
                        Log.w("Robin", "FeedMinion: notAvailableOffline");
                        recyclerView.showNotAvailableOffline();
                        break;
                    case "PSLPuzzleView":
                        PuzzleView puzzleView = (PuzzleView) basicView;
                        puzzleView.showNotAvailableOffline();
                        break;
                }
            } else {
                Log.v("Robin", "Target view for telling is not available");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
