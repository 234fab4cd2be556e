/*
 * Downloads every page of one edition as a chain of asynchronous steps. downloadPages flattens
 * pageGroups into two LIFO stacks: one holds page PDFs, plus a per-page atex URL when that build
 * flag is on, and the other holds preview images. downloadThumbnail then fetches the previews one
 * after another and hands over to downloadPage, which pops and saves each remaining item. When the
 * stack is empty it either reports completion or starts the popover pass. Each step is started
 * from the callback of the one before, so the stacks, activeCount and totalDownloads are state
 * shared by all of those callbacks, and cancel stops the chain at its next step.
 */
package com.sollario.infinity.reader.downloads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.sollario.httputils.DownloaderException;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdk.components.objects.ZipDownloadStub;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class InfinityProgressiveDownloader {

    public PS_Edition edition;
    /**
     * Three levels of nesting; downloadPages walks all of them in order, so every ReaderPage is
     * queued once per occurrence, duplicates included.
     */
    public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
    public Listeners.EditionChangeListener editionChangeListener;
    public Context context;

    /**
     * Destination directory for saved items; it is joined directly with an MD5 file name, so files
     * land inside it only if it ends with a separator.
     */
    public String folderPath;
    /**
     * Dimensions stay strings with "0" as the default and are only forwarded to
     * TemplateDownloader.
     */
    public String width = "0";
    public String height = "0";
    public String landscapeWidth = "0";
    public String landscapeHeight = "0";

    /**
     * Built in the constructor; its finished callback is what moves the page chain on when the
     * download manager is already fetching a URL.
     */
    protected V3_Listeners.ProgressListener progressListener;
    protected boolean isCancelled = false;
    protected boolean downloadPopoverAssets = false;
    protected boolean downloadAtex = false;
    /**
     * Mixed stack: a ReaderPage resolves to its pdfUrl and a String is an atex URL; popping is
     * LIFO, so the last queued page is handled first.
     */
    protected Stack<Object> downloads;
    protected Stack<String> thumbnails;
    /**
     * Counts items started or skipped; it gates new thumbnail requests and decides when the skip
     * path pauses instead of recursing.
     */
    protected int activeCount;
    /**
     * Set once when the queues are built (page items plus thumbnails) and used as the denominator
     * of every reported percentage.
     */
    protected int totalDownloads;
    protected PopoverDownloader popoverDownloader;

    public InfinityProgressiveDownloader(){
        try
        {
            // Only finished does work; progress updates and interruptions from this listener are
            // ignored.
            progressListener = new V3_Listeners.ProgressListener() {
                @Override
                public void updateProgress(Integer progress) {
                }

                @Override
                public void interupted() {

                }

                @Override
                public void finished()
                {
                    if (progressListener != null)
                    {
                        // Example: 20 page items and 5 thumbnails give totalDownloads 25; with 15
                        // items still stacked this reports (25 - 15) / 25 = 40%.
                        int progress = (int) (100 * ((double) (totalDownloads - downloads.size()) / (double) totalDownloads));

                        //notify the progress
                        if (editionChangeListener != null){
                            editionChangeListener.progressUpdate(edition.editionguid, progress);
                        }
                    }

                    // Kept from going below zero before the chain continues.
                    if (activeCount > 0){
                        activeCount--;
                    }

                    //download the next page
                    downloadPage();
                }
            };
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * context, edition and pageGroups must be set first; build flags are re-read on every call,
     * and any exception is printed and ends the run with no finish notification.
     */
    public void downloadPages(){
        try
        {
            downloadPopoverAssets = context.getResources().getBoolean(R.bool.buildFlag_reader_downloadPopoverAssets);
            downloadAtex = context.getResources().getBoolean(R.bool.buildFlag_reader_loadAtex);

            //check if this is cancelled before beginning
            if (!isCancelled){
                if (editionChangeListener != null){
                    editionChangeListener.downloadStarted(edition.editionguid);
                }

                ArrayList<Object> viewIds = new ArrayList<>();
                downloads = new Stack<>();
                thumbnails = new Stack<>();

                //format the atex url
                String atex = context.getString(R.string.urls_atex);
                // {EGUID} and {CACHE_BUSTER} are filled once here; {PNUM} is filled per page
                // inside the loop.
                atex =  atex.replace("{EGUID}", edition.editionguid);

                // One timestamp is shared by every atex URL of this run and stored against each
                // page number through saveCacheBuster.
                String cacheBuster = Long.toString(System.currentTimeMillis());
                atex =  atex.replace("{CACHE_BUSTER}", cacheBuster);

                InfinityApplication application = (InfinityApplication)context.getApplicationContext();

                for (ArrayList<ArrayList<ReaderPage>> pageGroup: pageGroups){
                    for (ArrayList<ReaderPage> pages: pageGroup){
                        for (ReaderPage page: pages){
                            //add the item to download
                            downloads.push(page);

                            // The page is pushed before its atex URL, so after popping, the atex
                            // file of a page is fetched before its PDF.
                            if (downloadAtex){
                                downloads.push(atex.replace("{PNUM}", page.pageNum));

                                //save the cache buster for this page
                                application.saveCacheBuster(edition.editionguid, page.pageNum, cacheBuster);
                            }

                            // Only pages with a non-empty preview add a thumbnail, so thumbnails
                            // can hold fewer entries than there are pages.
                            if (StaticUtils.isNotEmptyOrNull(page.preview)){
                                thumbnails.push(page.preview);
                            }
                        }
                    }
                }

                //trim down the list of view ids
                viewIds.trimToSize();

                // Example: 10 pages with atex on and 4 previews give 20 + 4 = 24.
                totalDownloads = downloads.size();
                totalDownloads += thumbnails.size();

                if (viewIds.size() > 0){
                    //download the templates required for this edition
                    TemplateDownloader templateDownloader = new TemplateDownloader();
                    templateDownloader.appId = context.getString(R.string.config_appId);
                    templateDownloader.platformId = application.getApplicationPlatform();
                    templateDownloader.context = context;
                    templateDownloader.accountId = application.getAccountId();
                    templateDownloader.packageName = application.getPackageName();

                    templateDownloader.width = width;
                    templateDownloader.height = height;

                    templateDownloader.screenWidth = width;
                    templateDownloader.screenHeight = height;

                    templateDownloader.landscapeWidth = landscapeWidth;
                    templateDownloader.landscapeHeight = landscapeHeight;

                    templateDownloader.widthLandscape = landscapeWidth;
                    templateDownloader.heightLandscape = landscapeHeight;

                    templateDownloader.templatesListener = new Listeners.TemplatesListener() {
                        @Override
                        public void templatesLoaded(HashMap<String, Template> templates) {
                            //download the thumbnails
                            downloadThumbnail();
                        }

                        @Override
                        public void errored() {
                            //download the thumbnails
                            downloadThumbnail();
                        }
                    };

                    //download the templates
                    templateDownloader.downloadTemplates(viewIds);
                } else {
                    //download the thumbnails
                    downloadThumbnail();
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fetches previews one per callback: each response or error pops the next, and an empty stack
     * hands control to downloadPage.
     */
    protected void downloadThumbnail(){
        try
        {
            //check if this is cancelled
            if (!isCancelled){
                if (thumbnails.size() > 0){
                    activeCount++;

                    // A request starts only while fewer than ten are counted active; otherwise
                    // this call queues nothing.
                    if (activeCount < 10){
                        final String thumbnail  = thumbnails.pop();

                        // Max width and height of 0 make Volley decode the image at full size, and
                        // a null decode config uses its default.
                        ImageRequest imgRequest = new ImageRequest(thumbnail, new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                try
                                {
                                    // Both stacks count as pending here; with 24 total, 20
                                    // downloads and 2 thumbnails left, this reports (24 - 20 - 2)
                                    // / 24 = 8%.
                                    int progress = (int) (100 * ((double) (totalDownloads - downloads.size() - thumbnails.size()) / (double) totalDownloads));

                                    //notify the progress
                                    if (editionChangeListener != null){
                                        editionChangeListener.progressUpdate(edition.editionguid, progress);
                                    }

                                    if (activeCount > 0){
                                        activeCount--;
                                    }

                                    //download the next thumbnail
                                    downloadThumbnail();
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }

                            }
                        }, 0, 0, null,
                                new Response.ErrorListener() {
                                    // Mirrors the success path, so a failed preview still advances
                                    // the chain.
                                    public void onErrorResponse(VolleyError error) {
                                        try
                                        {
                                            int progress = (int) (100 * ((double) (totalDownloads - downloads.size() - thumbnails.size()) / (double) totalDownloads));

                                            //notify the progress
                                            if (editionChangeListener != null){
                                                editionChangeListener.progressUpdate(edition.editionguid, progress);
                                            }

                                            if (activeCount > 0){
                                                activeCount--;
                                            }

                                            //download the next thumbnail
                                            downloadThumbnail();
                                        }
                                        catch(Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                        );

                        // Access the RequestQueue through the singleton class.
                        RequestQueueSingleton.getInstance().addToRequestQueue(imgRequest);
                    }
                } else {
                    //download the page
                    downloadPage();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Pops one item, skips it if its file already exists, otherwise hands it to the shared
     * download manager whose callbacks call back in here; an empty stack ends the page pass.
     */
    protected void downloadPage(){
        try
        {
            //check if this is cancelled
            if (!isCancelled){
                if (downloads.size() > 0){
                    activeCount++;

                    //download the next pdf
                    Object download = downloads.pop();

                    String url = "";
                    if (download instanceof ReaderPage){
                        ReaderPage readerPage = (ReaderPage)download;
                        url = readerPage.pdfUrl;
                    } else if (download instanceof String){
                        url = (String)download;
                    }

                    // The MD5 of the URL is the local name, so a URL saved in an earlier run maps
                    // to the same file and is skipped without a request.
                    String localPid = StaticUtils.makeMd5(url);

                    //check if this file already exists
                    File file = new File(folderPath + localPid);

                    if (file.exists()){
                        // Each skipped file raises activeCount without lowering it, so after a run
                        // of present files the chain pauses for 500 ms and resets the counter
                        // instead of recursing deeper.
                        if (activeCount < 10){
                            //download the next page
                            downloadPage();
                        } else {
                            try
                            {
                                // Handler() binds to the calling thread's Looper; on a thread
                                // without one it throws, and the catch below continues at once
                                // instead.
                                Handler handler = new Handler();

                                final Runnable r = new Runnable() {
                                    public void run() {
                                        try
                                        {
                                            // The reset lets the next run of skipped files recurse
                                            // again before pausing.
                                            activeCount = 0;
                                            //download the next page
                                            downloadPage();
                                        }
                                        catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                };

                                handler.postDelayed(r, 500);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();

                                activeCount = 0;
                                //download the next page
                                downloadPage();
                            }
                        }
                    } else {
                        final String path = folderPath + localPid;

                        ZipDownloadStub packet = new ZipDownloadStub();
                        packet.mFileName = path;
                        packet.mZipUrl = url;

                        // If the manager is already downloading this URL, no listener is attached.
                        // The item is counted as done and the chain moves on to the next download.
                        if (!ReaderManager.mDownloadManager.isDownloading(url)) {
                            // The packet carries the destination path and URL, and comes back in
                            // downloadComplete as zipDownloadStub.
                            ReaderManager.mDownloadManager.download(url, "Downloading Page", localPid, new com.sollario.readersdk.components.Listeners.ManagedDownloadListener() {
                                @Override
                                public void progressUpdate(int progress, ZipDownloadStub pkt) {
                                }

                                @Override
                                public void downloadFailed(ZipDownloadStub pkt, DownloaderException exception) {
                                    try
                                    {
                                        if (progressListener != null)
                                        {
                                            // A failed page still counts toward progress and the
                                            // chain moves on; the failure is not reported
                                            // separately.
                                            int progress = (int) (100 * ((double) (totalDownloads - downloads.size()) / (double) totalDownloads));

                                            //notify the progress
                                            if (editionChangeListener != null){
                                                editionChangeListener.progressUpdate(edition.editionguid, progress);
                                            }
                                        }

                                        // Unlike finished, this decrement has no zero floor.
                                        activeCount--;

                                        //download the next page
                                        downloadPage();
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void downloadComplete(long progressId, String downloadInfo, ZipDownloadStub zipDownloadStub) {
                                    try
                                    {
                                        // downloadInfo is the uri of the temporary downloaded
                                        // file. Nothing is copied unless that file exists.
                                        File download = new File(Uri.parse(downloadInfo).getPath());

                                        if (download != null && download.exists())
                                        {
                                            File file = new File(zipDownloadStub.mFileName);

                                            //create the folder for this item
                                            file.mkdirs();

                                            if (file.exists()){
                                                file.delete();
                                            }

                                            //copy from download location to file system storage
                                            StaticUtils.copy(download, file);

                                            //notify the download manager that this is no longer needed
                                            InfinityApplication.getInstance();
                                            if (ReaderManager.mDownloadManager != null)
                                            {
                                                String mEpubURL = zipDownloadStub.mZipUrl;
                                                // The URL is the key the manager uses to release its
                                                // temporary copy.
                                                ReaderManager.mDownloadManager.fileNoLongerNeeded(mEpubURL);
                                            }
                                        }

                                        if (progressListener != null)
                                        {
                                            // Same formula as finished: remaining thumbnails are
                                            // not subtracted because that stack is empty by now.
                                            int progress = (int) (100 * ((double) (totalDownloads - downloads.size()) / (double) totalDownloads));

                                            //notify the progress
                                            if (editionChangeListener != null){
                                                editionChangeListener.progressUpdate(edition.editionguid, progress);
                                            }
                                        }

                                        activeCount--;

                                        //download the next page
                                        downloadPage();
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }, packet);
                        } else {
                            //continue with the next page
                            progressListener.finished();
                        }
                    }
                } else {
                    //download the popover assets
                    if (!downloadPopoverAssets){
                        if (editionChangeListener != null){
                            editionChangeListener.downloadFinished(edition.editionguid);
                        }
                    } else {
                        // Gets the same listener, folder and GUIDs; on this path this class sends
                        // no downloadFinished itself.
                        popoverDownloader = new PopoverDownloader();
                        popoverDownloader.editionChangeListener = editionChangeListener;
                        popoverDownloader.editionGuid = edition.editionguid;
                        popoverDownloader.publicationGuid = edition.pubguid;
                        popoverDownloader.folderPath = folderPath;
                        popoverDownloader.context = context;
                        popoverDownloader.downloadPopovers();
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets the flag checked on entry to downloadThumbnail and downloadPage; requests already
     * running still call back, but the chain stops there.
     */
    public void cancel(){
        //cancel the page downloads
        isCancelled = true;

        //cancel the popover download
        if (popoverDownloader != null){
            popoverDownloader.cancel();
            popoverDownloader = null;
        }
    }
}
