/*
 * Loads the sections feed in stages. downloadSections fetches it through PS_HttpRetrieverV25,
 * which hands back live text or a kept copy, and finished compares its MD5 with mFeedHash.
 * parseFeed fans the sections out to a pool of three threads. The last parser to report posts to
 * the main thread, where the sections are sorted, stored and announced. mIsDownloading stays set
 * from the start of a download until the sections are delivered or the attempt is given up. The
 * stored order and on/off switches live in static tables on SectionParserRunnable:
 * loadSectionSettings fills them and saveSectionSettings rewrites them.
 */
package com.sollario.infinitypro.component.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.component.concurrent.SectionParserRunnable;
import com.sollario.infinitypro.object.Section;
import com.sollario.readersdk.utils.StaticUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the sections feed, has each section parsed by a SectionParserRunnable and keeps the
 * result: mSections holds every section in the user's order, mAvailableSections the active ones.
 * The user's order and the sections switched off are stored in the "sectionsPreferences"
 * preferences and applied by the parser. Listeners in mSectionsListeners are told on the main
 * thread.
 * <p>
 * The feed: {"Sections":[{"SectionID":1,"Name":"News","Index":0,"Color":"200,16,46",
 * "Parameter":"","Articles":[{"UniqueID":"..","Headline":"..", ...}]}]}
 */
public class SectionsHandler {

    /**
     * Stored keys are PREFS_INDEX or PREFS_ACTIVE followed by the numeric section id, e.g. index_3
     * and active_3 for SectionID 3; loadSectionSettings parses the id back out of the key.
     */
    public static final String PREFS_SECTIONS = "sectionsPreferences";
    protected static final String PREFS_INDEX = "index_";
    protected static final String PREFS_ACTIVE = "active_";
    /**
     * The same folder is passed to every retriever call for this feed, so the download, the update
     * check and the parse outcome all address the same kept copies.
     */
    protected static final String FEEDS_FOLDER = "feeds";

    /**
     * How the feed writes dates, and how a card and an article show them.
     */
    protected static final String FEED_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    protected static final String SHORT_DATE_FORMAT = "dd MMM yyyy, HH:mm";
    protected static final String LONG_DATE_FORMAT = "EEEE d MMMM yyyy, HH:mm";

    /**
     * Words kept in a summary made from an article's description.
     */
    protected static final int SUMMARY_WORD_LIMIT = 30;

    protected InfinityProApplication mApplication;
    protected Handler mUiHandler;
    /**
     * A fixed pool of three threads, so at most three sections parse at once and the rest wait in
     * the queue.
     */
    protected ExecutorService mParserExecutor;

    public ArrayList<Section> mSections;
    public ArrayList<Section> mAvailableSections;
    /**
     * A concurrent queue lets listeners be added or removed while a notify loop iterates over it,
     * without a ConcurrentModificationException.
     */
    public ConcurrentLinkedQueue<Listeners.Listener_Sections> mSectionsListeners;

    /**
     * MD5 of the feed text the current sections came from.
     */
    protected String mFeedHash;
    /**
     * While set, a second downloadSections returns at once and checkForUpdate skips its check.
     */
    protected boolean mIsDownloading = false;

    public SectionsHandler(InfinityProApplication application) {
        mApplication = application;
        mSections = new ArrayList<Section>();
        mAvailableSections = new ArrayList<Section>();
        mSectionsListeners = new ConcurrentLinkedQueue<Listeners.Listener_Sections>();
        try {
            mUiHandler = new Handler(Looper.getMainLooper());
            mParserExecutor = Executors.newFixedThreadPool(3);

            // These statics apply to every parse in the process and are set here before any
            // download can start one.
            SectionParserRunnable.mFormat = FEED_DATE_FORMAT;
            SectionParserRunnable.mShortFormat = SHORT_DATE_FORMAT;
            SectionParserRunnable.mLongFormat = LONG_DATE_FORMAT;
            SectionParserRunnable.mWordLimit = SUMMARY_WORD_LIMIT;
            SectionParserRunnable.mPlaceholder = "";
            loadSectionSettings();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The address of the sections feed.
     */
    protected String getFeedUrl() {
        return mApplication.buildFeedUrl(mApplication.getString(R.string.proUrls_sections));
    }

    /**
     * Downloads the feed and tells the listeners. With isForced the sections are always parsed and
     * delivered (downloadComplete); otherwise a feed identical to the one the current sections
     * came from only gives noUpdate. Offline, or when the request fails, the last feed that parsed
     * is used. A download already running is not started twice.
     */
    public void downloadSections(final boolean isForced) {
        try {
            // A call made while a download is running is dropped, not queued, so a forced request
            // arriving then gets only the running download's outcome.
            if (mIsDownloading) {
                return;
            }
            mIsDownloading = true;

            final String feedUrl = getFeedUrl();
            // A one-element array lets the listener, created inside the constructor call, refer to
            // the retriever it belongs to.
            final PS_HttpRetrieverV25[] retriever = new PS_HttpRetrieverV25[1];
            retriever[0] = new PS_HttpRetrieverV25(mApplication, feedUrl, FEEDS_FOLDER, true, false, true, new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                @Override
                public void finished(String result, boolean fromCache) {
                    try {
                        String hash = StaticUtils.makeMd5(result);
                        // Example: an unforced download whose text hashes to mFeedHash while
                        // sections are shown only confirms the copy and reports noUpdate; the same
                        // text with mSections empty still goes to parseFeed.
                        if (!isForced && hash != null && hash.equals(mFeedHash) && mSections.size() > 0) {
                            // The text is confirmed to the retriever as good, since mFeedHash is
                            // only set after a full successful parse of that same text.
                            retriever[0].fileParsedCorrectly(mApplication, feedUrl, FEEDS_FOLDER, fromCache);
                            mIsDownloading = false;
                            notifyNoUpdate();
                        } else {
                            parseFeed(result, hash, fromCache, retriever[0], feedUrl);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        mIsDownloading = false;
                        notifyFailed();
                    }
                }

                @Override
                public void failed(DownloaderException exception) {
                    mIsDownloading = false;
                    notifyFailed();
                }

                @Override
                public void cancelled() {
                    mIsDownloading = false;
                    notifyFailed();
                }
            });
            retriever[0].execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            mIsDownloading = false;
            notifyFailed();
        }
    }

    /**
     * Downloads the feed only to see whether it differs from the one shown: updateAvailable when
     * it does, noUpdate when it does not. The shown sections are left as they are.
     */
    public void checkForUpdate() {
        try {
            // With no hash no feed has been shown yet, so there is nothing to compare against; a
            // running download is already fetching the feed.
            if (mIsDownloading || TextUtils.isEmpty(mFeedHash)) {
                return;
            }
            new PS_HttpRetrieverV25(mApplication, getFeedUrl(), FEEDS_FOLDER, false, new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                @Override
                public void finished(String result, boolean fromCache) {
                    try {
                        String hash = StaticUtils.makeMd5(result);
                        // An answer from the kept copy always counts as no update, and failures
                        // and cancellations report nothing to the listeners.
                        if (!fromCache && hash != null && !hash.equals(mFeedHash)) {
                            notifyUpdateAvailable();
                        } else {
                            notifyNoUpdate();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void failed(DownloaderException exception) {
                }

                @Override
                public void cancelled() {
                }
            }).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hands every section of the feed to a parser and collects the results. The feed fails as a
     * whole when any section fails, and the last good copy is then used instead.
     */
    protected void parseFeed(String feed, final String hash, final boolean fromCache, final PS_HttpRetrieverV25 retriever, final String feedUrl) {
        try {
            JSONArray sectionsArray;
            String trimmed = feed.trim();
            // The feed may be a bare array of sections or an object holding them under Sections;
            // both are accepted.
            if (trimmed.startsWith("[")) {
                sectionsArray = new JSONArray(trimmed);
            } else {
                sectionsArray = new JSONObject(trimmed).optJSONArray("Sections");
            }

            // An empty array counts as a failed parse, so an empty feed never replaces the shown
            // sections.
            if (sectionsArray == null || sectionsArray.length() == 0) {
                feedDidNotParse(retriever, feedUrl, fromCache);
                return;
            }

            final int sectionCount = sectionsArray.length();
            final ArrayList<Section> parsed = new ArrayList<Section>();
            // Counts the sections still outstanding; every parser callback, success or failure,
            // takes one off, and the one that reaches 0 finishes the feed. Example: 5 sections
            // give 5 callbacks, and only the fifth posts the result.
            final AtomicInteger remaining = new AtomicInteger(sectionCount);
            // A one-element array so the anonymous listener can set it; a single failure spoils
            // the whole feed.
            final boolean[] hasFailed = new boolean[1];

            Listeners.Listener_SectionParser parserListener = new Listeners.Listener_SectionParser() {
                @Override
                public void sectionParsed(Section section) {
                    // Locked because several parser runnables on the pool may add to the shared
                    // list at the same time.
                    synchronized (parsed) {
                        parsed.add(section);
                    }
                    sectionDone();
                }

                @Override
                public void failed() {
                    hasFailed[0] = true;
                    sectionDone();
                }

                protected void sectionDone() {
                    if (remaining.decrementAndGet() == 0) {
                        // The outcome is posted to the main thread, so mSections and mFeedHash are
                        // only replaced there.
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (hasFailed[0] || parsed.size() == 0) {
                                        feedDidNotParse(retriever, feedUrl, fromCache);
                                    } else {
                                        retriever.fileParsedCorrectly(mApplication, feedUrl, FEEDS_FOLDER, fromCache);
                                        // mFeedHash changes only after a full successful parse, so
                                        // the text of a feed that failed never matches it on the
                                        // next download.
                                        mFeedHash = hash;
                                        mIsDownloading = false;
                                        // Sections arrive in completion order; sectionsParsed
                                        // sorts them before storing.
                                        sectionsParsed(parsed, fromCache);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }
            };

            for (int i = 0; i < sectionCount; i++) {
                JSONObject sectionObj = sectionsArray.optJSONObject(i);
                if (sectionObj == null) {
                    // A null entry still counts down, so the counter reaches 0 and the failure is
                    // reported instead of the feed waiting forever.
                    parserListener.failed();
                    continue;
                }
                SectionParserRunnable runnable = new SectionParserRunnable();
                runnable.sectionObj = sectionObj;
                // A section without SectionID falls back to its position in the array, so the
                // third entry gets id 2.
                runnable.sectionId = sectionObj.optInt("SectionID", i);
                runnable.sectionName = sectionObj.optString("Name");
                runnable.mListener = parserListener;
                mParserExecutor.execute(runnable);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            feedDidNotParse(retriever, feedUrl, fromCache);
        }
    }

    /**
     * Drops the text that did not parse. A fresh download falls back on the kept copy, which the
     * retriever hands to finished() again; a kept copy that does not parse either is the end of it.
     */
    protected void feedDidNotParse(PS_HttpRetrieverV25 retriever, String feedUrl, boolean fromCache) {
        try {
            // On a fresh download mIsDownloading is left set, because the kept copy coming back
            // through finished continues the same attempt.
            retriever.fileDidNotParse(mApplication, feedUrl, FEEDS_FOLDER, fromCache, !fromCache, false);
            if (fromCache) {
                mIsDownloading = false;
                notifyFailed();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            mIsDownloading = false;
            notifyFailed();
        }
    }

    /**
     * The sections of a new feed: sorted into the user's order, kept, and handed to the listeners.
     */
    protected void sectionsParsed(ArrayList<Section> sections, boolean fromCache) {
        try {
            // Sorted before being stored, so listeners never see the order in which the parsers
            // finished.
            sortSections(sections);
            mSections = sections;
            updateAvailableSections();
            notifyDownloadComplete(fromCache);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void sortSections(ArrayList<Section> sections) {
        Collections.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section lhs, Section rhs) {
                // Ascending by index; Collections.sort is stable, so sections with equal indexes
                // keep their current order.
                return lhs.index < rhs.index ? -1 : (lhs.index == rhs.index ? 0 : 1);
            }
        });
    }

    protected void updateAvailableSections() {
        // A new list is built and swapped in, so a list already handed to listeners is never
        // changed under them.
        ArrayList<Section> available = new ArrayList<Section>();
        for (Section section : mSections) {
            if (section.isActive) {
                available.add(section);
            }
        }
        available.trimToSize();
        mAvailableSections = available;
    }

    /**
     * The colour of the named section, or opaque black when there is no such section.
     */
    public int getSectionColour(String sectionName) {
        try {
            if (sectionName != null && mSections != null) {
                for (Section section : mSections) {
                    if (sectionName.equalsIgnoreCase(section.name)) {
                        return section.sectionColour;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0xFF000000;
    }

    /**
     * The user changed the order of mSections or switched sections on or off: the positions are
     * renumbered, saved when saveSettings is set, and the listeners given the new active list.
     */
    public void notifySectionsChanged(boolean saveSettings) {
        try {
            int position = 0;
            for (Section section : mSections) {
                // Positions follow the current order of mSections, so the caller reorders that
                // list first; moving the third section to the front and calling this gives it
                // index 0.
                section.index = position++;
            }
            if (saveSettings) {
                saveSectionSettings();
            }
            updateAvailableSections();
            // fromCache is true because no download took place.
            notifyDownloadComplete(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void saveSectionSettings() {
        try {
            SharedPreferences.Editor editor = mApplication.getSharedPreferences(PREFS_SECTIONS, Context.MODE_PRIVATE).edit();
            // Clearing first drops the entries of sections that are no longer in mSections.
            editor.clear();
            // The static parser tables are refilled along with the file, so the next parse applies
            // the new order without reading the preferences again.
            synchronized (SectionParserRunnable.mSectionsIndex) {
                SectionParserRunnable.mSectionsIndex.clear();
                for (Section section : mSections) {
                    SectionParserRunnable.mSectionsIndex.put(section.sectionId, section.index);
                    editor.putInt(PREFS_INDEX + section.sectionId, section.index);
                }
            }
            synchronized (SectionParserRunnable.mSectionsActive) {
                SectionParserRunnable.mSectionsActive.clear();
                for (Section section : mSections) {
                    SectionParserRunnable.mSectionsActive.put(section.sectionId, section.isActive);
                    editor.putBoolean(PREFS_ACTIVE + section.sectionId, section.isActive);
                }
            }
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the stored order and switches into the parser's tables, which must exist before any
     * section is parsed.
     */
    protected void loadSectionSettings() {
        SparseIntArray indexes = new SparseIntArray();
        SparseBooleanArray active = new SparseBooleanArray();
        try {
            SharedPreferences prefs = mApplication.getSharedPreferences(PREFS_SECTIONS, Context.MODE_PRIVATE);
            // Other keys are ignored; a key whose suffix is not a number throws and ends the loop,
            // keeping only what was read before it.
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith(PREFS_INDEX)) {
                    indexes.put(Integer.parseInt(key.substring(PREFS_INDEX.length())), prefs.getInt(key, 0));
                } else if (key.startsWith(PREFS_ACTIVE)) {
                    active.put(Integer.parseInt(key.substring(PREFS_ACTIVE.length())), prefs.getBoolean(key, true));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The tables are installed even when reading fails, possibly empty, so the parser always
        // finds them set after construction.
        SectionParserRunnable.mSectionsIndex = indexes;
        SectionParserRunnable.mSectionsActive = active;
    }

    //region Listeners
    protected void notifyDownloadComplete(final boolean fromCache) {
        // The list is captured now, so listeners get the list current at this call even if it is
        // replaced before the post runs.
        final ArrayList<Section> sections = mAvailableSections;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A throwing listener is logged and skipped so the remaining listeners are still
                // told.
                for (Listeners.Listener_Sections listener : mSectionsListeners) {
                    try {
                        listener.downloadComplete(sections, fromCache);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    protected void notifyNoUpdate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Listeners.Listener_Sections listener : mSectionsListeners) {
                    try {
                        listener.noUpdate();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    protected void notifyUpdateAvailable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Listeners.Listener_Sections listener : mSectionsListeners) {
                    try {
                        listener.updateAvailable();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    protected void notifyFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Listeners.Listener_Sections listener : mSectionsListeners) {
                    try {
                        listener.downloadFailed();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    protected void runOnUiThread(Runnable runnable) {
        // On the main thread the listeners run at once, inside the caller's call; from any other
        // thread they run later, on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mUiHandler.post(runnable);
        }
    }
    //endregion
}
