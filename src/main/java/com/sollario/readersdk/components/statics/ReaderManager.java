/*
 * Holds the reader SDK's process-wide state in static fields and drives three flows. For edition
 * lists, downloadEditions fetches a list through RequestQueueSingleton, parseEditions turns it
 * into EditionStubs, and the result is stored in mEditionStubs and announced to the list
 * listeners. For edition downloads, downloadEdition registers a listener and starts a zip job on
 * SollarioDownloadManager. Its callbacks finish on a worker thread that unzips the file, records
 * the edition through SavedReaderContentIO and posts to the waiting listeners on the main thread.
 * mDownloadingEditions and mEditionDownloadListeners are shared between those threads. Clean-up
 * deletes edition folders but keeps the files of saved pages.
 */
package com.sollario.readersdk.components.statics;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sollario.httputils.DownloaderException;
import com.sollario.readersdk.R;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.downloads.DownloadErrorHolder;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdk.components.downloads.manager.SollarioDownloadManager;
import com.sollario.readersdk.components.io.SavedReaderContentIO;
import com.sollario.readersdk.components.objects.DownloadStub;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.SavedReaderPage;
import com.sollario.readersdk.components.objects.ZipDownloadStub;
import com.sollario.readersdk.utils.StaticUtils;
import com.sollario.readersdkv3.core.IndexedHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static state and entry points of the reader SDK: the shared download manager, the edition lists
 * per publication, the downloaded editions, and the listeners the apps hang on the reader.
 * init(Context) must run once, from the Application, before anything else is used.
 *
 * Files: an edition's pages and thumbnails live in files/pdfs/<pubGuid>/<editionGuid>/, each
 * named by hash(url); a downloaded edition zip is unpacked into the same folder.
 */
public class ReaderManager {

    /**
     * Both names are stored through SavedReaderContentIO, inside its folder, and read back in
     * init.
     */
    public static final String FILE_DOWNLOADED_EDITIONS = "downloadedEditions.bodge";
    public static final String FILE_DOWNLOAD_TIMESTAMPS = "editionDownloadTimeStamps.bodge";

    /**
     * Cover and page images by edition GUID and page number.
     */
    protected static final String URL_PAGE_IMAGE = "http://images.reader.example/get_image.aspx?h={HEIGHT}&eid={EGUID}&pnum={PNUM}&pguid={PUB_GUID}";
    /**
     * Link that opens an edition in the web reader, used when sharing.
     */
    protected static final String URL_SHARE = "http://edition.reader.example/launch.aspx?eid={EGUID}";

    // Shared download manager for page PDFs and edition zips
    public static SollarioDownloadManager mDownloadManager;

    /**
     * Filled into the edition zip url and the pages url; it stays "" until init reads it from
     * resources.
     */
    public static String mAppId = "";
    /**
     * Chooses the platform id put into urls: "3" when true, "1" otherwise.
     */
    public static boolean mIsPhone = true;
    /**
     * Height in pixels asked of the image server for covers and thumbnails.
     */
    public static String mEditionCoverSize = "300";

    // Labels the apps may replace with their own translations
    public static String mTranslatedShareTitle;
    public static String mTranslatedShareContent;
    public static String mTranslatedLoading;
    public static String mTranslatedPage;

    /**
     * Edition lists by publication GUID; archive months are kept under the publication GUID joined
     * with the "dd/MM/yy" date they were asked for. The newest edition comes first.
     */
    public static HashMap<String, ArrayList<EditionStub>> mEditionStubs = new HashMap<String, ArrayList<EditionStub>>();
    /**
     * Last page read per edition GUID, as {Integer page, Long millis}; loaded by the reader.
     */
    public static HashMap<String, Object[]> mEditionPageTimeStamp;
    /**
     * Zoom per page label of the edition being read.
     */
    public static HashMap<String, Double> mEditionZooms = new HashMap<String, Double>();
    /**
     * Percentage per edition GUID of the edition downloads under way.
     */
    public static HashMap<String, Integer> mEditionProgress = new HashMap<String, Integer>();

    /**
     * Called before any listener in mEditionsDownloadlisteners, on the thread the download
     * callback arrives on.
     */
    public static Listeners.EditionsDownloadListener mEditionsDownloadlistener;
    /**
     * Null values are skipped, and the values are copied before each notification round.
     */
    public static IndexedHashMap<String, Listeners.EditionsDownloadListener> mEditionsDownloadlisteners = new IndexedHashMap<String, Listeners.EditionsDownloadListener>();
    /**
     * Told of edition downloads, failures, deletions and shares when it is set; null means nothing
     * is reported.
     */
    public static Listeners.TrackingListener mTrackingListener;

    /**
     * The application context when there is one, so holding it in a static field does not keep an
     * activity alive.
     */
    protected static Context mContext;
    /**
     * Bound to the main looper; worker threads post edition download results through it.
     */
    protected static Handler mMainHandler;
    /**
     * Set once, by the first list stored under a bare publication GUID, and never cleared.
     */
    protected static String mDefaultPublicationGuid;

    /**
     * Persisted in FILE_DOWNLOADED_EDITIONS. The map is also the lock that keeps it and
     * mDownloadTimeStamps written together.
     */
    protected static HashMap<String, EditionStub> mDownloadedEditions = new HashMap<String, EditionStub>();
    /**
     * Download time in System.currentTimeMillis() per edition GUID, persisted in
     * FILE_DOWNLOAD_TIMESTAMPS.
     */
    protected static HashMap<String, Long> mDownloadTimeStamps = new HashMap<String, Long>();
    /**
     * Kept in memory only. An entry is added when a download starts or is picked up in
     * queryDownloads, and removed when it finishes or fails.
     */
    protected static HashMap<String, EditionStub> mDownloadingEditions = new HashMap<String, EditionStub>();
    /**
     * Every access synchronizes on this map. The list for a GUID is removed as a whole at the end
     * of a download, so each listener hears exactly one end.
     */
    protected static HashMap<String, ArrayList<Listeners.EditionDownloadListener>> mEditionDownloadListeners = new HashMap<String, ArrayList<Listeners.EditionDownloadListener>>();

    /**
     * Calling it again reloads the resources and both saved maps from disk, replacing the ones in
     * memory, but keeps the existing download manager. Any failure is printed and leaves the
     * fields as they were set so far.
     */
    @SuppressWarnings("unchecked")
    public static void init(Context context) {
        try {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            mMainHandler = new Handler(Looper.getMainLooper());

            mIsPhone = StaticUtils.isPhone(mContext);
            mAppId = mContext.getString(R.string.reader_appId);
            // getDimensionPixelSize converts the dimension to whole pixels, for example a 150dp
            // dimension at density 2 gives "300".
            mEditionCoverSize = Integer.toString(mContext.getResources().getDimensionPixelSize(R.dimen.editionCoverSize));

            mTranslatedShareTitle = mContext.getString(R.string.reader_shareTitle);
            mTranslatedShareContent = mContext.getString(R.string.reader_shareContent);
            mTranslatedLoading = mContext.getString(R.string.str_loading);
            mTranslatedPage = mContext.getString(R.string.str_page);

            RequestQueueSingleton.getInstance().initaliseMeOnce(mContext, mContext.getCacheDir().getAbsolutePath());

            // Both maps are read back in the form saveEdition writes them, as whole HashMaps.
            Object saved = SavedReaderContentIO.loadFile(mContext, FILE_DOWNLOADED_EDITIONS);
            // Nothing saved means nothing downloaded yet
            mDownloadedEditions = saved instanceof HashMap ? (HashMap<String, EditionStub>) saved : new HashMap<String, EditionStub>();
            saved = SavedReaderContentIO.loadFile(mContext, FILE_DOWNLOAD_TIMESTAMPS);
            mDownloadTimeStamps = saved instanceof HashMap ? (HashMap<String, Long>) saved : new HashMap<String, Long>();

            // Download results reach their listeners on the main thread: the reader pages that
            // wait for them update their views there.
            if (mDownloadManager == null) {
                mDownloadManager = new SollarioDownloadManager(mContext, mMainHandler);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Picks up edition zips the system was still downloading (or had finished) while the app was
     * closed. Their DownloadManager description holds the edition in EditionStub.toString() form.
     */
    public static void queryDownloads() {
        try {
            if (mDownloadManager == null) {
                return;
            }
            HashMap<Long, DownloadStub> downloads = mDownloadManager.queryExistingDownloads();
            if (downloads == null) {
                return;
            }
            for (DownloadStub stub : downloads.values()) {
                // Page downloads are described by a hash; only edition zips carry a joined edition.
                if (stub.description == null || !stub.description.contains("#")) {
                    continue;
                }
                EditionStub edition = EditionStub.fromString(stub.description);
                // Already downloaded editions are skipped, so running this again never unpacks an
                // edition twice.
                if (edition == null || TextUtils.isEmpty(edition.mEditionGuid) || isDownloadedEdition(edition.mEditionGuid)) {
                    continue;
                }
                if (stub.status == DownloadManager.STATUS_SUCCESSFUL) {
                    // Finished while nobody was listening: unpack it now.
                    final EditionStub finished = edition;
                    final String localUri = stub.localUri;
                    final String zipUrl = stub.uri;
                    // Marked as downloading before the thread starts, so isDownloadingEdition is
                    // already true while the zip is being unpacked.
                    mDownloadingEditions.put(finished.mEditionGuid, finished);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ZipDownloadStub packet = new ZipDownloadStub();
                                packet.mEditionStub = finished;
                                packet.mZipUrl = zipUrl;
                                // Built the same way as the packet in startEditionDownload, so
                                // finishEditionDownload copies to the same zip path.
                                packet.mFileName = getZipPath(finished);
                                finishEditionDownload(finished, localUri, packet);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    // Any status other than successful goes back through startEditionDownload,
                    // which attaches to the manager's job. No listener is registered here, so a
                    // later downloadEdition call only adds its listener and then returns.
                    startEditionDownload(edition, stub.uri);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The app's name; every DownloadManager job title starts with it, which is how the download
     * manager recognises its own jobs after a restart.
     */
    public static String getName() {
        // Returns "" before init.
        try {
            if (mContext != null) {
                return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Returns "" before init or when the resource is missing, because the exception is caught.
     */
    public static String getString(int resourceId) {
        try {
            return mContext.getString(resourceId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Local file name for a url: its MD5, e.g. the page at ".../p1.pdf" is stored as 32 hex digits.
     */
    public static String hash(String url) {
        return StaticUtils.makeMd5(url);
    }

    public static boolean isOnline() {
        try {
            // Always false before init.
            return mContext != null && StaticUtils.isConnected(mContext);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Edition lists

    /**
     * Downloads the edition list of a publication from dns_root + urls_editionsForPublication.
     */
    public static void downloadEditions(String pubGuid) {
        // Fills only {PUBLICATIONGUID}; archive and other lists come through the two-argument form
        // with a url of their own.
        try {
            String url = mContext.getString(R.string.dns_root) + mContext.getString(R.string.urls_editionsForPublication);
            url = url.replace("{PUBLICATIONGUID}", pubGuid);
            downloadEditions(pubGuid, url);
        } catch (Exception ex) {
            ex.printStackTrace();
            // An exception here, for example a null mContext before init, still reaches the list
            // listeners as a failure.
            notifyEditionsFailed();
        }
    }

    /**
     * Downloads an edition list of the publication from url, stores it in mEditionStubs and tells
     * mEditionsDownloadlistener and every listener in mEditionsDownloadlisteners. The list format
     * is JSON: {"Data":[{"editionguid","editionname","editiondate","pagecount","publicationguid",
     * "publicationname","lastmodified"}]}. Offline, the last good copy of the list is used.
     */
    public static void downloadEditions(final String pubGuid, final String url) {
        try {
            // Worked out before the request, so the callback stores the list under the key that
            // matches this url.
            final String key = getEditionsKey(pubGuid, url);
            RequestQueueSingleton.getInstance().download(url, true, new RequestQueueSingleton.DownloadListener() {
                @Override
                public void onSuccess(String downloadedUrl, boolean fromCache, Cache.Entry entry) {
                    try {
                        // Decodes the body with the charset named in its headers.
                        String result = new String(entry.data, HttpHeaderParser.parseCharset(entry.responseHeaders));
                        ArrayList<EditionStub> stubs = parseEditions(result, pubGuid);
                        if (stubs != null) {
                            if (!fromCache) {
                                // fileWasGood is called only for a list that parsed and came from
                                // the network, so a reply that fails to parse is never recorded
                                // this way.
                                RequestQueueSingleton.getInstance().fileWasGood(url, entry);
                            }
                            // Replaces any earlier list stored under the same key.
                            mEditionStubs.put(key, stubs);
                            // The first plain publication list decides the default edition.
                            if (mDefaultPublicationGuid == null && key.equals(pubGuid)) {
                                mDefaultPublicationGuid = pubGuid;
                            }
                            notifyEditionsDownloaded(stubs);
                        } else {
                            // Null means the text was not a list at all; an empty list still
                            // counts as success.
                            notifyEditionsFailed();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        notifyEditionsFailed();
                    }
                }

                @Override
                public void onFailure(String downloadedUrl, DownloadErrorHolder.DownloadError error) {
                    notifyEditionsFailed();
                }

                @Override
                public void onAddedToDownloadQueue() {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            notifyEditionsFailed();
        }
    }

    /**
     * Key a downloaded list is stored under. A url built from urls_getArchiveForDate is keyed by
     * the publication GUID plus the date filled into {DATE}; any other url by the GUID alone.
     */
    protected static String getEditionsKey(String pubGuid, String url) {
        // With the template "A{PUB_GUID}B{DATE}C" and GUID "g1", the prefix is "Ag1B" and the
        // suffix is "C". The url "Ag1BxyzC" is then keyed "g1xyz".
        try {
            String template = mContext.getString(R.string.urls_getArchiveForDate).replace("{PUB_GUID}", pubGuid);
            int dateIndex = template.indexOf("{DATE}");
            if (dateIndex >= 0) {
                String prefix = template.substring(0, dateIndex);
                String suffix = template.substring(dateIndex + "{DATE}".length());
                // The length check requires at least one character between the prefix and the
                // suffix; a url with an empty date gives the bare GUID.
                if (url.length() > prefix.length() + suffix.length() && url.startsWith(prefix) && url.endsWith(suffix)) {
                    return pubGuid + url.substring(prefix.length(), url.length() - suffix.length());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Also reached on an exception, so the key is never null as long as pubGuid is not.
        return pubGuid;
    }

    /**
     * Null when the text is not an edition list; an empty list when it holds no editions.
     */
    protected static ArrayList<EditionStub> parseEditions(String json, String pubGuid) {
        try {
            // Text that is not a JSON object throws here, and the method returns null.
            JSONObject root = new JSONObject(json);
            // A missing "Data" array gives an empty list, not null.
            JSONArray data = root.optJSONArray("Data");
            ArrayList<EditionStub> stubs = new ArrayList<EditionStub>();
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    // optJSONObject gives null for an element that is not an object, and the
                    // element is skipped.
                    JSONObject editionObject = data.optJSONObject(i);
                    if (editionObject == null) {
                        continue;
                    }
                    EditionStub stub = new EditionStub();
                    stub.mEditionGuid = editionObject.optString("editionguid");
                    stub.mName = editionObject.optString("editionname");
                    stub.mDate = editionObject.optString("editiondate");
                    stub.mPageCount = editionObject.optString("pagecount");
                    // The fallback covers a missing key, and the check below also covers a key
                    // that is present but empty.
                    stub.mPubGuid = editionObject.optString("publicationguid", pubGuid);
                    if (TextUtils.isEmpty(stub.mPubGuid)) {
                        stub.mPubGuid = pubGuid;
                    }
                    stub.mPubName = editionObject.optString("publicationname");
                    stub.mLastModified = editionObject.optString("lastmodified");
                    // An entry without a GUID cannot be opened or downloaded.
                    if (!TextUtils.isEmpty(stub.mEditionGuid)) {
                        stubs.add(stub);
                    }
                }
            }
            stubs.trimToSize();
            return stubs;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    protected static void notifyEditionsDownloaded(ArrayList<EditionStub> stubs) {
        try {
            // The listener may replace or clear itself while being called, so it is read once.
            Listeners.EditionsDownloadListener listener = mEditionsDownloadlistener;
            if (listener != null) {
                listener.editionsDownloaded(stubs);
            }
            if (mEditionsDownloadlisteners != null) {
                // Loops over a copy, so a listener that adds or removes listeners while being
                // called does not break the iteration.
                for (Listeners.EditionsDownloadListener other : new ArrayList<Listeners.EditionsDownloadListener>(mEditionsDownloadlisteners.values())) {
                    if (other != null) {
                        other.editionsDownloaded(stubs);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected static void notifyEditionsFailed() {
        try {
            // Same order as for success: the single listener first, then the map's listeners from
            // a copy.
            Listeners.EditionsDownloadListener listener = mEditionsDownloadlistener;
            if (listener != null) {
                listener.editionsFailed();
            }
            if (mEditionsDownloadlisteners != null) {
                for (Listeners.EditionsDownloadListener other : new ArrayList<Listeners.EditionsDownloadListener>(mEditionsDownloadlisteners.values())) {
                    if (other != null) {
                        other.editionsFailed();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Newest edition of the default publication (the first publication whose list was loaded);
     * null before any list has arrived.
     */
    public static EditionStub getDefaultEdition() {
        try {
            if (mDefaultPublicationGuid != null) {
                // When the default publication's list is empty or missing, the fallback below
                // takes over.
                EditionStub stub = getDefaultEdition(mDefaultPublicationGuid);
                if (stub != null) {
                    return stub;
                }
            }
            // The fallback takes the first item of any non-empty list. HashMap order is
            // unspecified, so which list wins is not fixed.
            for (ArrayList<EditionStub> stubs : mEditionStubs.values()) {
                if (stubs != null && stubs.size() > 0) {
                    return stubs.get(0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Newest edition of the publication, or null when its list has not been loaded or is empty.
     */
    public static EditionStub getDefaultEdition(String pubGuid) {
        try {
            ArrayList<EditionStub> stubs = mEditionStubs.get(pubGuid);
            if (stubs != null && stubs.size() > 0) {
                return stubs.get(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Looks in the loaded lists, then the downloaded editions, then the editions saved with pages.
     */
    public static EditionStub findEdition(String editionGuid) {
        try {
            if (TextUtils.isEmpty(editionGuid)) {
                return null;
            }
            for (ArrayList<EditionStub> stubs : mEditionStubs.values()) {
                if (stubs != null) {
                    for (EditionStub stub : stubs) {
                        // The loaded lists are matched ignoring case. The two lookups below match
                        // the GUID exactly.
                        if (editionGuid.equalsIgnoreCase(stub.mEditionGuid)) {
                            return stub;
                        }
                    }
                }
            }
            EditionStub downloaded = mDownloadedEditions.get(editionGuid);
            if (downloaded != null) {
                return downloaded;
            }
            if (mContext != null) {
                // Reads the single-edition file that saveEdition writes under the GUID.
                return SavedReaderContentIO.loadEdition(mContext, editionGuid);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Downloaded editions

    public static boolean isDownloadedEdition(String editionGuid) {
        try {
            return editionGuid != null && mDownloadedEditions.containsKey(editionGuid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean isDownloadingEdition(String editionGuid, String pubGuid) {
        try {
            // The in-memory map is checked first. The manager is then asked by zip url, which also
            // finds a job it has but that this process has not yet recorded.
            if (editionGuid != null && mDownloadingEditions.containsKey(editionGuid)) {
                return true;
            }
            return mDownloadManager != null && mDownloadManager.isDownloading(getEditionZipUrl(editionGuid, pubGuid));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * True while any edition download is under way.
     */
    public static boolean isDownloadingEdition() {
        // Counts only the downloads recorded in mDownloadingEditions, including ones still
        // unpacking.
        return !mDownloadingEditions.isEmpty();
    }

    /**
     * Downloaded editions, most recently downloaded first.
     */
    public static ArrayList<EditionStub> getDownloadedEditions() {
        // A copy, so sorting never touches the map.
        ArrayList<EditionStub> editions = new ArrayList<EditionStub>(mDownloadedEditions.values());
        try {
            Collections.sort(editions, new Comparator<EditionStub>() {
                @Override
                public int compare(EditionStub a, EditionStub b) {
                    Long timeA = mDownloadTimeStamps.get(a.mEditionGuid);
                    Long timeB = mDownloadTimeStamps.get(b.mEditionGuid);
                    long left = timeA != null ? timeA : 0;
                    long right = timeB != null ? timeB : 0;
                    // Descending order: with A at 200 and B at 100, compare(A, B) is -1, so A
                    // comes first. An edition without a time counts as 0 and sorts last.
                    return left < right ? 1 : (left == right ? 0 : -1);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return editions;
    }

    /**
     * Records the edition as downloaded (with the time, for the age-based clean-up) and keeps the
     * edition itself so it can be opened offline.
     */
    public static void saveEdition(EditionStub edition) {
        try {
            if (edition == null || TextUtils.isEmpty(edition.mEditionGuid)) {
                return;
            }
            // Holding the lock keeps both maps and their two files consistent with deleteEdition.
            synchronized (mDownloadedEditions) {
                mDownloadedEditions.put(edition.mEditionGuid, edition);
                // Saving an edition again moves its time forward.
                mDownloadTimeStamps.put(edition.mEditionGuid, System.currentTimeMillis());
                // The whole maps are rewritten every time, not appended to.
                SavedReaderContentIO.saveToFile(mContext, mDownloadedEditions, FILE_DOWNLOADED_EDITIONS);
                SavedReaderContentIO.saveToFile(mContext, mDownloadTimeStamps, FILE_DOWNLOAD_TIMESTAMPS);
            }
            // The edition is also written alone under its GUID, which findEdition reads back when
            // it is in no list.
            SavedReaderContentIO.saveToFile(mContext, edition, edition.mEditionGuid);
            if (mTrackingListener != null) {
                mTrackingListener.editionDownloaded(edition);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Zip of the whole edition: dns_root + urls_editionZip.
     */
    public static String getEditionZipUrl(String editionGuid, String pubGuid) {
        // Returns "" before init. isDownloadingEdition and cancelEditionDownload find a job by
        // building this url again from the GUIDs, so it must come out the same as when the job
        // started.
        try {
            String url = mContext.getString(R.string.dns_root) + mContext.getString(R.string.urls_editionZip);
            url = url.replace("{EGUID}", editionGuid);
            url = url.replace("{PUB_GUID}", pubGuid != null ? pubGuid : "");
            url = url.replace("{VERSIONID}", StaticUtils.getAppVersion(mContext));
            url = url.replace("{APPID}", mAppId);
            // Same platform ids as cacheEditionFeeds: "3" for a phone, "1" otherwise.
            url = url.replace("{PLATFORMID}", mIsPhone ? "3" : "1");
            return url;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Downloads the edition's zip and unpacks it into the edition folder. The listener hears of the
     * queueing, progress, and the end. Asking again for an edition already under way only adds the
     * listener; for an edition already downloaded the listener is told it has finished.
     */
    public static void downloadEdition(EditionStub edition, Listeners.EditionDownloadListener listener) {
        try {
            if (edition == null || TextUtils.isEmpty(edition.mEditionGuid)) {
                return;
            }
            // An edition that is already downloaded gets its listener told at once, without the
            // listener being registered.
            if (isDownloadedEdition(edition.mEditionGuid)) {
                if (listener != null) {
                    listener.editionDownloadFinished();
                }
                return;
            }
            // The listener is registered before the in-progress check, so a second caller joins a
            // running download and hears its progress and end.
            addEditionDownloadListener(edition.mEditionGuid, listener);
            if (listener != null) {
                // Called on the caller's thread, also when only joining a running download.
                listener.editionInQueue();
            }

            String zipUrl = getEditionZipUrl(edition.mEditionGuid, edition.mPubGuid);
            // An edition already under way is not started a second time.
            if (mDownloadingEditions.containsKey(edition.mEditionGuid)) {
                return;
            }
            if (mTrackingListener != null) {
                mTrackingListener.downloadEdition(edition);
            }
            // The cover, for the list of saved editions.
            downloadPageThumbnail(1, edition.mPubGuid, edition.mEditionGuid);
            // Both feed requests run independently of the zip download; a failure in either is
            // ignored.
            cacheEditionFeeds(edition);
            startEditionDownload(edition, zipUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the edition's page list and table of contents in the permanent cache, under the urls
     * the reader asks for, so a downloaded edition opens offline even if it was never read online.
     */
    protected static void cacheEditionFeeds(EditionStub edition) {
        try {
            String pagesUrl = mContext.getString(R.string.dns_root) + mContext.getString(R.string.urls_editionPages);
            pagesUrl = pagesUrl.replace("{APP_ID}", mAppId);
            pagesUrl = pagesUrl.replace("{EGUID}", edition.mEditionGuid);
            pagesUrl = pagesUrl.replace("{PLATFORMID}", mIsPhone ? "3" : "1");
            // Unlike the pages url, the contents url is its template with the GUID appended, and
            // it does not get the dns_root prefix.
            String contentsUrl = mContext.getString(R.string.urls_editioncontents) + edition.mEditionGuid;

            for (final String url : new String[]{pagesUrl, contentsUrl}) {
                RequestQueueSingleton.getInstance().download(url, true, new RequestQueueSingleton.DownloadListener() {
                    @Override
                    public void onSuccess(String downloadedUrl, boolean fromCache, Cache.Entry entry) {
                        // Only a copy fresh from the network is passed to fileWasGood; a cached
                        // copy is left as it is.
                        if (!fromCache) {
                            RequestQueueSingleton.getInstance().fileWasGood(url, entry);
                        }
                    }

                    @Override
                    public void onFailure(String downloadedUrl, DownloadErrorHolder.DownloadError error) {
                    }

                    @Override
                    public void onAddedToDownloadQueue() {
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected static void addEditionDownloadListener(String editionGuid, Listeners.EditionDownloadListener listener) {
        // A null listener is ignored, so downloadEdition can be called without one.
        if (listener == null) {
            return;
        }
        synchronized (mEditionDownloadListeners) {
            ArrayList<Listeners.EditionDownloadListener> listeners = mEditionDownloadListeners.get(editionGuid);
            if (listeners == null) {
                listeners = new ArrayList<Listeners.EditionDownloadListener>();
                mEditionDownloadListeners.put(editionGuid, listeners);
            }
            // contains uses equals, so passing the same listener again still gives it each event
            // only once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    protected static String getZipPath(EditionStub edition) {
        // For example, publication "p1" and edition "e1" give "<files>/zips/p1/e1.zip".
        return mContext.getFilesDir() + "/zips/" + edition.mPubGuid + "/" + edition.mEditionGuid + ".zip";
    }

    protected static String getEditionFolder(String pubGuid, String editionGuid) {
        // Ends in "/" so a hash(url) file name can be appended directly, as downloadPageThumbnail
        // does.
        return mContext.getFilesDir() + "/pdfs/" + pubGuid + "/" + editionGuid + "/";
    }

    /**
     * Hands the zip to the download manager; joining a job the manager already has (after a
     * restart) only attaches to it. Zips get no timeout, as they are large.
     */
    protected static void startEditionDownload(final EditionStub edition, final String zipUrl) {
        try {
            // Recorded before the job is handed over, so a downloadEdition call made meanwhile
            // joins instead of starting again.
            mDownloadingEditions.put(edition.mEditionGuid, edition);
            mEditionProgress.put(edition.mEditionGuid, 0);

            // The callbacks compare packets by identity, so only this exact object finishes the
            // download.
            final ZipDownloadStub packet = new ZipDownloadStub();
            packet.mEditionStub = edition;
            packet.mZipUrl = zipUrl;
            packet.mFileName = getZipPath(edition);

            // The description edition.toString() is what queryDownloads reads back with
            // EditionStub.fromString. The title starts with getName().
            mDownloadManager.download(zipUrl, edition.toString(), getName() + " " + edition.mName, null, new Listeners.ManagedDownloadListener() {
                @Override
                public void progressUpdate(int percentageComplete, ZipDownloadStub zipDownloadStub) {
                    try {
                        // Packets attached by others for the same url are ignored here; each
                        // follower handles its own.
                        if (zipDownloadStub == packet) {
                            mEditionProgress.put(edition.mEditionGuid, percentageComplete);
                            notifyEditionProgress(edition.mEditionGuid, percentageComplete);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void downloadFailed(ZipDownloadStub zipDownloadStub, DownloaderException downloaderException) {
                    try {
                        if (zipDownloadStub == packet) {
                            failEditionDownload(edition, downloaderException);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void downloadComplete(long downloadEditionId, String localUri, ZipDownloadStub zipDownloadStub) {
                    try {
                        // Readers attach packets of their own to follow a download; only this
                        // one finishes it.
                        if (zipDownloadStub == packet) {
                            final String uri = localUri;
                            final long downloadId = downloadEditionId;
                            // Copying and unzipping a large file happens on its own thread, never
                            // on the callback's thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        finishEditionDownload(edition, uri, packet);
                                        // The manager stopped tracking the zip when this callback
                                        // returned, so fileNoLongerNeeded finds nothing; the
                                        // system job and its file are removed here, after the copy.
                                        ((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE)).remove(downloadId);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, packet, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failure to hand over the job reaches the listeners at once as a failure.
            failEditionDownload(edition, new DownloaderException(DownloaderException.ERROR.EXCEPTION));
        }
    }

    /**
     * Runs off the main thread: copies the zip out of the download manager, unpacks it and records
     * the edition as downloaded.
     */
    protected static void finishEditionDownload(EditionStub edition, String localUri, ZipDownloadStub packet) {
        try {
            // Runs before anything is unpacked; the zip copy at packet.mFileName is what unzip
            // reads.
            boolean copied = copyDownloadedFile(mContext, localUri, packet.mFileName);
            if (mDownloadManager != null) {
                // Called whether or not the copy worked.
                mDownloadManager.fileNoLongerNeeded(packet.mZipUrl);
            }
            // With the short-circuit, unzip is not tried when the copy failed.
            if (!copied || !unzip(packet.mFileName, getEditionFolder(edition.mPubGuid, edition.mEditionGuid))) {
                failEditionDownload(edition, new DownloaderException(DownloaderException.ERROR.EXCEPTION));
                return;
            }
            // Only the copy is deleted, once its contents are in the edition folder.
            new File(packet.mFileName).delete();

            // The edition is saved before it leaves mDownloadingEditions, so at every moment at
            // least one of the two maps holds it.
            saveEdition(edition);
            mDownloadingEditions.remove(edition.mEditionGuid);
            mEditionProgress.remove(edition.mEditionGuid);

            // Taking the listeners removes them, so a later download of the same edition starts
            // with an empty list.
            final ArrayList<Listeners.EditionDownloadListener> listeners = takeEditionDownloadListeners(edition.mEditionGuid);
            // Listeners are called on the main thread, one at a time; an exception in one does not
            // stop the others.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listeners.EditionDownloadListener listener : listeners) {
                        try {
                            listener.editionDownloadFinished();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            failEditionDownload(edition, new DownloaderException(DownloaderException.ERROR.EXCEPTION));
        }
    }

    /**
     * May be called from any thread. The state is cleared and the tracking listener told on the
     * caller's thread, while the edition's listeners are told later on the main thread.
     */
    protected static void failEditionDownload(final EditionStub edition, final DownloaderException exception) {
        try {
            mDownloadingEditions.remove(edition.mEditionGuid);
            mEditionProgress.remove(edition.mEditionGuid);
            if (mTrackingListener != null) {
                mTrackingListener.editionDownloadFailed(edition);
            }
            // Removing the listeners here means a failure and a finish can never both reach the
            // same registration.
            final ArrayList<Listeners.EditionDownloadListener> listeners = takeEditionDownloadListeners(edition.mEditionGuid);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listeners.EditionDownloadListener listener : listeners) {
                        try {
                            listener.editionDownloadFailed(exception);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected static void notifyEditionProgress(String editionGuid, final int percent) {
        // Copied while holding the lock and then iterated on the main thread without it, so
        // listeners added in between do not change this round. Unlike a finish, progress leaves
        // the listeners registered.
        final ArrayList<Listeners.EditionDownloadListener> listeners;
        synchronized (mEditionDownloadListeners) {
            ArrayList<Listeners.EditionDownloadListener> current = mEditionDownloadListeners.get(editionGuid);
            listeners = current != null ? new ArrayList<Listeners.EditionDownloadListener>(current) : new ArrayList<Listeners.EditionDownloadListener>();
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listeners.EditionDownloadListener listener : listeners) {
                    try {
                        listener.updateEditionProgress(percent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    protected static ArrayList<Listeners.EditionDownloadListener> takeEditionDownloadListeners(String editionGuid) {
        synchronized (mEditionDownloadListeners) {
            ArrayList<Listeners.EditionDownloadListener> listeners = mEditionDownloadListeners.remove(editionGuid);
            // Never null, so callers can loop over the result directly.
            return listeners != null ? listeners : new ArrayList<Listeners.EditionDownloadListener>();
        }
    }

    /**
     * Stops an edition download; its listeners hear of it as a failure.
     */
    public static void cancelEditionDownload(String editionGuid, String pubGuid) {
        try {
            // Null when the edition is not marked as downloading, for example before
            // queryDownloads has picked it up.
            EditionStub edition = mDownloadingEditions.get(editionGuid);
            String zipUrl = getEditionZipUrl(editionGuid, pubGuid);
            // The job is found by the zip url built again from the two GUIDs.
            if (mDownloadManager != null && mDownloadManager.isDownloading(zipUrl)) {
                // The manager reports the cancellation to the edition's download listener.
                mDownloadManager.cancelDownload(zipUrl, new DownloaderException(DownloaderException.ERROR.REQUEST_CANCELLED));
            } else if (edition != null) {
                // When the manager no longer has the job but the edition is still marked as
                // downloading, its listeners are told directly.
                failEditionDownload(edition, new DownloaderException(DownloaderException.ERROR.REQUEST_CANCELLED));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies a finished system download (its content:// or file:// uri) to destination, replacing
     * what is there. Returns false when nothing could be copied.
     */
    public static boolean copyDownloadedFile(Context context, String localUri, String destination) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File target = new File(destination);
            // Creates the folders of the destination path first, since the zips folder may not
            // exist yet.
            target.getParentFile().mkdirs();
            if (target.exists()) {
                target.delete();
            }
            // The download manager's receiver hands on the file's uri, read as the reader reads it
            in = context.getContentResolver().openInputStream(Uri.parse(localUri));
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int length;
            // Copies in 8 KiB chunks until read returns -1.
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.flush();
            // The finally block still closes both streams; a failure while closing is only
            // printed, and true still stands.
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Unpacks every file of the zip into folder, flattening nothing: paths inside the zip are kept.
     * Entries that would land outside the folder are skipped.
     */
    protected static boolean unzip(String zipPath, String folder) {
        ZipInputStream zip = null;
        try {
            File root = new File(folder);
            root.mkdirs();
            // The trailing separator keeps a sibling such as ".../e1x" from passing a prefix check
            // meant for ".../e1".
            String rootPath = root.getCanonicalPath() + File.separator;
            zip = new ZipInputStream(new FileInputStream(zipPath));
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(root, entry.getName());
                // getCanonicalPath resolves "..", so an entry named "../e2/a.pdf" resolves outside
                // root and is skipped.
                if (!target.getCanonicalPath().startsWith(rootPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are created for entries whose folders have no entry of their
                    // own in the zip.
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    int length;
                    // ZipInputStream.read returns -1 at the end of the current entry, not at the
                    // end of the whole zip.
                    while ((length = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                    out.close();
                }
                zip.closeEntry();
            }
            // True also for an empty zip or one whose entries were all skipped.
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Pages and clean-up

    /**
     * Url of a page image by edition and page number, at mEditionCoverSize height.
     */
    public static String getPageImageUrl(int page, String pubGuid, String editionGuid) {
        // Uses the same height as the cover and thumbnail downloads, so getSavedPageFiles computes
        // the same file names.
        return getPageImageUrl(page, pubGuid, editionGuid, mEditionCoverSize);
    }

    /**
     * Url of a page image by edition and page number, at the given height in pixels.
     */
    public static String getPageImageUrl(int page, String pubGuid, String editionGuid, String height) {
        // A null GUID becomes "". Page 1 at height "300" puts 1 in {PNUM} and 300 in {HEIGHT}.
        return URL_PAGE_IMAGE.replace("{HEIGHT}", height)
                .replace("{EGUID}", editionGuid != null ? editionGuid : "")
                .replace("{PNUM}", Integer.toString(page))
                .replace("{PUB_GUID}", pubGuid != null ? pubGuid : "");
    }

    /**
     * Stores the page's image in the edition folder under hash(url), so saved pages and editions
     * show their pictures offline. Nothing happens when it is already there.
     */
    public static void downloadPageThumbnail(int page, String pubGuid, String editionGuid) {
        try {
            final String url = getPageImageUrl(page, pubGuid, editionGuid);
            // Named by hash(url), the same name getSavedPageFiles spares during clean-up.
            final File target = new File(getEditionFolder(pubGuid, editionGuid) + hash(url));
            if (target.exists()) {
                return;
            }
            RequestQueueSingleton.getInstance().download(url, new RequestQueueSingleton.DownloadListener() {
                @Override
                public void onSuccess(String downloadedUrl, boolean fromCache, Cache.Entry entry) {
                    OutputStream out = null;
                    try {
                        // A reply with no data writes no file, so a later call tries the download
                        // again.
                        if (entry != null && entry.data != null && entry.data.length > 0) {
                            target.getParentFile().mkdirs();
                            out = new FileOutputStream(target);
                            out.write(entry.data);
                            out.flush();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(String downloadedUrl, DownloadErrorHolder.DownloadError error) {
                }

                @Override
                public void onAddedToDownloadQueue() {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when some downloaded edition has no download time; those date from before the times
     * were kept and cannot be cleaned up by age.
     */
    public static boolean hasEditionsWithoutTimestamps() {
        try {
            // Stops at the first downloaded edition without a download time.
            for (String editionGuid : mDownloadedEditions.keySet()) {
                if (!mDownloadTimeStamps.containsKey(editionGuid)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes every downloaded edition that has no download time.
     */
    public static void clearEditionsWithoutTimestamps() {
        try {
            // The editions are collected first because deleteEdition removes entries from the map
            // being walked.
            ArrayList<EditionStub> toDelete = new ArrayList<EditionStub>();
            for (Map.Entry<String, EditionStub> entry : mDownloadedEditions.entrySet()) {
                if (!mDownloadTimeStamps.containsKey(entry.getKey())) {
                    toDelete.add(entry.getValue());
                }
            }
            for (EditionStub edition : toDelete) {
                deleteEdition(edition);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes a downloaded edition and its folder; the pages saved from it keep their own files.
     */
    public static void deleteEdition(EditionStub edition) {
        try {
            // Locks on the same map as saveEdition, so the maps and their files change together.
            synchronized (mDownloadedEditions) {
                mDownloadedEditions.remove(edition.mEditionGuid);
                mDownloadTimeStamps.remove(edition.mEditionGuid);
                SavedReaderContentIO.saveToFile(mContext, mDownloadedEditions, FILE_DOWNLOADED_EDITIONS);
                SavedReaderContentIO.saveToFile(mContext, mDownloadTimeStamps, FILE_DOWNLOAD_TIMESTAMPS);
            }
            // A file whose name is in getSavedPageFiles stays, together with its folder;
            // everything else in the edition folder goes.
            deleteFolder(new File(getEditionFolder(edition.mPubGuid, edition.mEditionGuid)), getSavedPageFiles());
            if (mTrackingListener != null) {
                mTrackingListener.editionDeleted(edition);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the pages cached while reading editions that were not downloaded, keeping the files
     * of the pages the user saved.
     */
    public static void deletePageCache() {
        try {
            File pdfs = new File(mContext.getFilesDir(), "pdfs");
            // null when the "pdfs" folder does not exist, in which case there is nothing to clear.
            File[] publications = pdfs.listFiles();
            if (publications == null) {
                return;
            }
            HashSet<String> keep = getSavedPageFiles();
            for (File publication : publications) {
                File[] editions = publication.listFiles();
                if (editions == null) {
                    continue;
                }
                for (File edition : editions) {
                    // Each folder is named by its edition GUID (see getEditionFolder), so
                    // downloaded editions are recognised by name and kept.
                    if (!isDownloadedEdition(edition.getName())) {
                        deleteFolder(edition, keep);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Names of the files that belong to saved pages: the page PDF and its thumbnail.
     */
    protected static HashSet<String> getSavedPageFiles() {
        // Reads the saved pages from disk on every call.
        HashSet<String> files = new HashSet<String>();
        try {
            HashMap<String, SavedReaderPage> pages = SavedReaderContentIO.loadSavedPages(mContext);
            for (SavedReaderPage page : pages.values()) {
                files.add(hash(page.pdfUrl));
                // The same page image url that downloadPageThumbnail builds, so the hashes match
                // the stored file names.
                files.add(hash(getPageImageUrl(page.pageNumber, page.publicationGuid, page.editionGuid)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return files;
    }

    /**
     * Deletes the folder's files except those named in keep; the folder goes too once empty.
     */
    protected static void deleteFolder(File folder, HashSet<String> keep) {
        // keep is matched by plain file name at every depth; a null keep deletes every file.
        try {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteFolder(file, keep);
                    } else if (keep == null || !keep.contains(file.getName())) {
                        file.delete();
                    }
                }
            }
            // A folder still holding a kept file stays; for example, an edition folder with one
            // saved page keeps that page's file and the folder.
            String[] left = folder.list();
            if (left == null || left.length == 0) {
                folder.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Sharing

    /**
     * Shares a link to the edition, or to one page of it, through the system share sheet.
     */
    public static void doShare(Activity activity, EditionStub edition, String pageName, boolean wholeEdition) {
        try {
            // For a single page, pageName "5" adds "&pnum=5" to the link and " - " +
            // mTranslatedPage + " 5" to the text, and the link is then appended to the text.
            String link = URL_SHARE.replace("{EGUID}", edition.mEditionGuid);
            String text = mTranslatedShareContent + " " + edition.mPubName + " " + edition.mName;
            if (!wholeEdition && !TextUtils.isEmpty(pageName)) {
                link += "&pnum=" + pageName;
                text += " - " + mTranslatedPage + " " + pageName;
            }
            text += " " + link;

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mTranslatedShareTitle);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            // The chooser uses mTranslatedShareTitle as its title, the same as the message
            // subject.
            activity.startActivity(Intent.createChooser(sendIntent, mTranslatedShareTitle));

            if (mTrackingListener != null) {
                // The tracking listener receives "edition" or "page" to say which kind of link was
                // shared.
                mTrackingListener.share(edition, wholeEdition ? "edition" : "page");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
