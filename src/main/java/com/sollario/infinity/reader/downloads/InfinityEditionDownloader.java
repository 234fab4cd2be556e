/*
 * Downloads one edition as a chain of asynchronous steps, each started from the callback of the
 * step before it. First the page-structure feed is fetched and parsed, and every page preview
 * image is requested. Then the edition zip is downloaded, copied into app storage and unzipped.
 * Finally a cover image is cached and a per-edition reader menu is fetched. The instance fields
 * carry one download's state between these callbacks. Reported failures of the feed, parsing, zip
 * download and unzip call the listener's interupted, and the end of the chain calls finished and
 * tells the application the edition is complete.
 */
package com.sollario.infinity.reader.downloads;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.filemanager.PS_UnZipper;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.concurrent.EditionParser;
import com.sollario.infinity.reader.objectified.CustomMenuItem;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.reader.parser.MenuParser;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdk.components.downloads.requests.CustomImageRequest;
import com.sollario.readersdk.components.objects.ZipDownloadStub;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.download.PS_EditionDownloader;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Implements the SDK's PS_EditionDownloader contract. The setters only store their arguments, and
 * the edition and application must be set before execute starts any network work.
 */
public class InfinityEditionDownloader implements PS_EditionDownloader {

    /**
     * Kept as a field so the retriever's success and failure callbacks report on the same URL that
     * was requested.
     */
    protected String pageUrl;
    /**
     * Last progress percentage sent during the thumbnail phase, used to skip repeated updates.
     */
    protected int oldProgress=0;
    /**
     * Number of previews to fetch, set before the first downloadThumbnail call and used as the
     * divisor of its percentage. The unzip listener's setTotal later overwrites it.
     */
    protected int totalFiles=0;
    /**
     * Set to null once the feed's outcome has been reported back to it, so later callbacks do not
     * report again.
     */
    protected PS_HttpRetrieverV25 pageStructureDownloader;
    protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 pageStructureListener;
    /**
     * Optional: every call on it in this class is guarded by a null check.
     */
    protected V3_Listeners.ProgressListener progressListener;
    /**
     * Set only when the zip step starts. doCancel uses it to cancel that download, so it is null
     * before then.
     */
    protected String zipUrl;
    /**
     * Must be set through setEdition before execute. Its guid and pubGuid are used in the URLs and
     * the storage paths.
     */
    protected PS_EditionModel edition;
    /**
     * Like pageStructureDownloader, set to null after its outcome is reported.
     */
    protected PS_HttpRetrieverV25 customMenuDownloader;
    protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 customMenuListener;
    protected String customMenuUrl;
    /**
     * Set by setApplication. Every step uses it for resources, network checks and file paths, so
     * nothing works before it is set.
     */
    protected InfinityApplication application;
    protected PS_EditionDataSource dataSource;
    public static final String TAG = "InfinityEditionDownloader";


    /**
     * Starts download of Pagestructure
     */
    protected void downloadEditionPages(String eGuid) {
        try{
            // Without a network no request is made and the progress listener is not called.
            if(application.isNetworkAvailable()) {
                // The URL is built from string resources by replacing each placeholder token.
                // String.replace swaps every occurrence and leaves the text unchanged when a token
                // is absent.
                pageUrl = application.getString(R.string.dns_root) + application.getString(R.string.urls_editionPages).replace("{EGUID}", eGuid);
                pageUrl = pageUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(application));
                pageUrl = pageUrl.replace("{APPID}", application.getString(R.string.config_appId));
                pageUrl = pageUrl.replace("{PLATFORMID}", application.getApplicationPlatform());

                // A successful download, from the network or the retriever's cache, goes to
                // parsePageStructure, which continues the chain.
                pageStructureListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                    @Override
                    public void finished(String result, boolean fromCache) {
                        parsePageStructure(result, fromCache);
                    }

                    @Override
                    public void failed(DownloaderException exception) {
                        try {
                            // Every failure first tells the listener the download was interrupted;
                            // the rest of the handling depends on the error type.
                            if(progressListener!=null)
                                progressListener.interupted();
                            // An I/O error cancels the application's download-manager entry for
                            // this edition, reports the URL as not parsed, and shows a toast
                            // through showError so it works from any thread.
                            if(exception.error().equals(DownloaderException.ERROR.IOEXCEPTION)){
                                try {
                                    application.getDownloadManager().cancelDownload(edition.guid);
                                    if(pageStructureDownloader!=null){
                                        pageStructureDownloader.fileDidNotParse(application,pageUrl, "feeds",false,false,false);
                                        pageStructureDownloader = null;
                                    }
                                    showError(application.getString(R.string.errors_noDownloadForEdition));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }else{
                                // Other errors, except BADDOWNLOAD_NOCACHE, report the feed as not
                                // parsed with the second flag set. A BADDOWNLOAD_NOCACHE error
                                // only interrupts.
                                if(!exception.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
                                    if (pageStructureDownloader != null) {
                                        pageStructureDownloader.fileDidNotParse(application, pageUrl, "feeds", false, true, false);
                                        pageStructureDownloader = null;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void cancelled() {
                        try {
                            if (progressListener != null)
                                progressListener.interupted();
                            // Cancellation reports the same not-parsed outcome as the non-I/O
                            // failures and clears the field so it is reported only once.
                            if (pageStructureDownloader != null) {
                                pageStructureDownloader.fileDidNotParse(application, pageUrl, "feeds", false, true,false);
                                pageStructureDownloader = null;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };


                // execute starts the request, and its result arrives later through
                // pageStructureListener.
                pageStructureDownloader = new PS_HttpRetrieverV25(application, pageUrl, "feeds", true,pageStructureListener);
                pageStructureDownloader.execute();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a toast with the given error message on the main thread
     */
    protected void showError(final String error) {
        try {
            // A Handler on the main looper lets callers on background threads show the toast,
            // since a Toast needs a thread with a looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    try {
                        Toast.makeText(application.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses PageStructure into ArrayList({@link ReaderPage})
     */
    protected void parsePageStructure(String pageStructure, final boolean fromCache)
    {
        try{
            // Parsing runs in an EditionParser started with execute, and its result comes back
            // through the listener. Single-page layout is requested by turning off double paging.
            EditionParser parser = new EditionParser();
            parser.isDoublePaged = false;
            parser.listener = new Listeners.EditionParserListener() {
                @Override
                public void editionParsed(Object[] packet) {
                    try {
                        // The first packet element holds page groups, each a list of items, each a
                        // list of pages. A null or empty result is treated as no downloadable
                        // edition.
                        ArrayList<ArrayList<ArrayList<ReaderPage>>> _pageGroups = ((ArrayList<ArrayList<ArrayList<ReaderPage>>>)packet[0]);
                        if(_pageGroups!=null&&_pageGroups.size()>0) {
                            // The feed is confirmed as parsed only when at least one group came
                            // back.
                            if(pageStructureDownloader!=null){
                                pageStructureDownloader.fileParsedCorrectly(application, pageUrl, "feeds", fromCache);
                                pageStructureDownloader = null;
                            }

                            // Every non-empty preview URL is pushed onto a stack, so previews are
                            // later popped in reverse of this walk order, last page first.
                            thumbnails = new Stack<String>();
                            for(ArrayList<ArrayList<ReaderPage>> group : _pageGroups) {
                                for (ArrayList<ReaderPage> item : group) {
                                    for (ReaderPage page : item) {
                                        if (StaticUtils.isNotEmptyOrNull(page.preview)) {
                                            thumbnails.push(page.preview);
                                        }
                                    }
                                }
                            }

                            // With previews, their count becomes the progress total and the
                            // thumbnail chain starts. With none, the chain goes straight to the
                            // zip.
                            if (thumbnails.size() > 0) {
                                String message = application.getString(R.string.toasts_downloadingThumbs) + application.getString(R.string.ellipsis);
                                Toast.makeText(application, message, Toast.LENGTH_SHORT).show();
                                totalFiles = thumbnails.size();
                                downloadThumbnail();
                            } else
                                downloadZip();
                        }else{
                            // An empty result shows a toast and interrupts, and the feed is not
                            // reported back to the retriever in this case.
                            Toast.makeText(application, application.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                            if (progressListener != null)
                                progressListener.interupted();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void failed() {
                    try{
                        // A parse failure reports the feed as not parsed, passing along whether
                        // the text came from cache.
                        if (pageStructureDownloader != null) {
                            pageStructureDownloader.fileDidNotParse(application, pageUrl, "feeds", fromCache, true,false);
                            pageStructureDownloader = null;
                        }
                        if(progressListener != null)
                            progressListener.interupted();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            parser.execute(pageStructure);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests counted as in flight: raised before each queue attempt and lowered in each response
     * callback.
     */
    protected int activeCount;
    /**
     * Preview URLs still to fetch. Rebuilt for each parsed page structure and emptied one pop at a
     * time by downloadThumbnail.
     */
    protected Stack<String> thumbnails;

    /**
     * Queues the next thumbnail request, then downloads the zip once none are left
     */
    protected void downloadThumbnail() {
        try {
            // Progress is the share of previews already popped. For example, with 4 previews and 3
            // left it is (4 - 3) / 4 * 100 = 25. The int cast truncates, so 1 of 3 gives 33.
            if(oldProgress != thumbnails.size()) {
                int updateProgress = (int) (((double) (totalFiles - thumbnails.size()) / (double) totalFiles) * 100);
                if (progressListener != null)
                    progressListener.updateProgress(updateProgress);
                oldProgress = updateProgress;
            }
            if(thumbnails.size()>0) {
                // The counter is raised before the check, and when it reaches 10 this call queues
                // nothing. Each call pops at most one preview.
                activeCount++;
                if (activeCount < 10) {
                    String thumbnail = thumbnails.pop();
                    // A width and height of 0 make Volley decode the image without scaling, and
                    // the bitmap is not used here. Success and error both lower the counter and
                    // call back in, so each finished request starts the next one and the chain
                    // moves past failed images.
                    ImageRequest request = new ImageRequest(thumbnail, new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap arg0) {
                            try {
                                if(activeCount>0) activeCount--;
                                downloadThumbnail();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 0, 0, null, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                if(activeCount>0) activeCount--;
                                downloadThumbnail();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    RequestQueueSingleton.getInstance().addToRequestQueue(request);
                }
            }else{
                //Start zip download.
                downloadZip();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests the edition zip download through the reader download manager
     */
    protected void downloadZip()
    {
        try
        {
            String message = application.getString(R.string.toasts_downloadingEdition) + application.getString(R.string.ellipsis);
            Toast.makeText(application, message, Toast.LENGTH_SHORT).show();

            // The zip goes to zips/<pubGuid>/<guid>.zip under the app's files directory, and the
            // directory is created first if it is missing.
            String zipDir =  application.getFilesDir().toString() + "/zips/" + edition.pubGuid + "/";
            final File zipDirectory = new File(zipDir);
            if (!zipDirectory.exists())
                zipDirectory.mkdirs();
            final String fileName =  zipDir + edition.guid + ".zip";

            // Built the same way as the page-structure URL, from its own resource template.
            zipUrl = application.getString(R.string.dns_root) + application.getString(R.string.urls_editionZip).replace("{EGUID}", edition.guid);
            zipUrl = zipUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(application));
            zipUrl = zipUrl.replace("{APPID}", application.getString(R.string.config_appId));
            zipUrl = zipUrl.replace("{PLATFORMID}", application.getApplicationPlatform());

            // If the manager is already downloading this URL, nothing is queued and this call
            // produces no callback, so the same zip is not fetched twice.
            if(!ReaderManager.mDownloadManager.isDownloading(zipUrl)){
                // The stub carries the target file name to the completion callback, which reads
                // mFileName back from the packet it receives.
                ZipDownloadStub packet =new ZipDownloadStub();
                packet.mFileName = fileName;
                packet.mZipUrl = zipUrl;

                ReaderManager.mDownloadManager.download(zipUrl, "Downloading Edition", fileName, new com.sollario.readersdk.components.Listeners.ManagedDownloadListener() {
                    @Override
                    public void progressUpdate(int progress,ZipDownloadStub _packet) {
                        try {
                            if (progressListener != null)
                                progressListener.updateProgress(progress);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void downloadFailed(ZipDownloadStub _packet,DownloaderException failure) {
                        // A failed zip download interrupts and shows a toast through showError.
                        try{
                            if(progressListener!=null)
                                progressListener.interupted();
                            showError(application.getString(R.string.errors_editionZipDownloadFailed));
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void downloadComplete(final long downloadId, String inputPath, ZipDownloadStub _packet) {
                        try {
                            // inputPath is a URI string whose path part names the file the manager
                            // wrote. If that file is missing, the callback returns without
                            // notifying the listener.
                            final File oldFile = new File(Uri.parse(inputPath).getPath());
                            if(oldFile==null||!oldFile.exists())
                                return;

                            // mkdirs followed by delete leaves the parent directories in place and
                            // nothing at the target path. If nothing was there, mkdirs creates an
                            // empty directory that delete then removes. If an old zip was there,
                            // mkdirs fails and delete removes the file.
                            final File newFile = new File(_packet.mFileName);
                            newFile.mkdirs();
                            if(newFile.exists())
                                newFile.delete();

                            // The copy runs off the main thread. The manager stops tracking the
                            // zip when this callback returns, so its copy is released by id once
                            // copied; unzipFile (which shows a toast) goes back to the main thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The system download is removed only after the copy, so
                                        // its file is still there while it is being read.
                                        // unzipFile is posted only after both steps succeed.
                                        StaticUtils.copy(oldFile, newFile);
                                        ((android.app.DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE)).remove(downloadId);
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                unzipFile();
                                            }
                                        });
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }).start();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                },packet);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Starts unzipping of Edition
     */
    protected void unzipFile(){
        // Paths are rebuilt from the edition rather than read from the packet, so they must match
        // downloadZip's layout: zips/<pubGuid>/<guid>.zip, extracted into pdfs/<pubGuid>/<guid>/.
        // fileName is relative and has no .zip extension because the files directory is passed to
        // the unzipper separately and deleteZip reuses the same name.
        try {
            String fileName = "/zips/" + edition.pubGuid + "/" + edition.guid;
            String extractLocation = application.getFilesDir().toString() + "/pdfs/" + edition.pubGuid + "/" + edition.guid + "/";

            File extractDir = new File(extractLocation);
            if (!extractDir.exists())extractDir.mkdirs();

            File zipFile = new File(application.getFilesDir().toString() + fileName + ".zip");
            // If the zip is not there, nothing is unzipped and the listener is never told, so the
            // chain stops here.
            if (zipFile.exists()) {
                File outputDir = new File(extractLocation);
                if (!outputDir.exists())
                    outputDir.mkdirs();

                String toast = application.getString(R.string.toast_unzipping) + application.getString(R.string.ellipsis);
                Toast.makeText(application, toast, Toast.LENGTH_SHORT).show();
                PS_UnZipper unzipper = new PS_UnZipper(fileName, application.getFilesDir().toString(), extractLocation, new PS_UnZipper.PS_UnZipListener() {
                    @Override
                    public void unZipError(Exception e) {
                        try {
                            e.printStackTrace();
                            if(progressListener != null)
                                progressListener.interupted();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void progressBarUpdate(int progress) {
                    }

                    @Override
                    public void progressBarMax(int max) {
                    }

                    @Override
                    public void finishedSuccessfully() {
                        try {
                            // On success the zip is deleted and then the cover is cached. The menu
                            // fetch runs from the cache callback whether or not the image loaded.
                            deleteZip(fileName);
                            InfinityEditionDownloader.cacheThumbnail(edition.guid, new com.sollario.infinity.components.Listeners.CallbackListener() {
                                @Override
                                public Object doCallback(Object... params) {
                                    downloadReaderMenu();
                                    return null;
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void setTotal(int total) {
                        // The unzipper's total overwrites totalFiles, which the thumbnail phase no
                        // longer needs.
                        totalFiles = total;
                    }

                    @Override
                    public void setCurrent(int current) {
                    }
                });
                unzipper.unzip();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Caches the thumbnail of a downloaded edition
     */
    public static void cacheThumbnail(String editionGuid,final com.sollario.infinity.components.Listeners.CallbackListener callbackListener)
    {
        // The image URL is built from the edition guid plus fixed query parameters.
        String moddedUrl = "http://images.example/get_image.aspx?h=300&eid="+editionGuid+"&fileType=.jpg";
        // Success and error both run the callback, so callers continue whether or not the image
        // was fetched. The bitmap itself is not used.
        Response.Listener<Bitmap> responseListener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                try{
                    callbackListener.doCallback();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    callbackListener.doCallback();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        CustomImageRequest request = new CustomImageRequest(moddedUrl, responseListener, 0, 0, null, errorListener);
        // Copies the response's cache entry into the queue's permanent cache under the request
        // URL. OutOfMemoryError is caught separately because it is an Error, not an Exception.
        request.cacheListener = new com.sollario.readersdk.components.Listeners.CacheListener() {
            @Override
            public void cacheEntry(Cache.Entry cached, String url) {
                try{
                    RequestQueueSingleton.getInstance().getPermCache().put(url, cached);
                } catch (OutOfMemoryError OoME) {
                    OoME.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        // Volley's own caching is switched on for this request as well.
        request.setShouldCache(true);

        RequestQueueSingleton.getInstance().addToRequestQueue(request);
    }

    /**
     * Deletes Zip File
     */
    protected void deleteZip(String fileName) {
        File zipFile;
        try {
            // The name is relative to the files directory and has no .zip extension, matching
            // unzipFile. File.delete returns false instead of throwing when the file is missing,
            // and that result is not checked.
            zipFile = new File(application.getFilesDir().toString() + fileName + ".zip");
            zipFile.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Final step of the chain. Every path that reports the whole download finished runs through
     * this method or parseReaderMenu.
     */
    protected void downloadReaderMenu(){
        try {
            // Without a network the menu step is skipped, and the download is reported complete at
            // once.
            if(application.isNetworkAvailable()) {
                // This URL uses the template platform rather than the application platform used
                // for the feed and zip, and fills {EDITION_GUID} instead of {EGUID}.
                customMenuUrl = application.getString(R.string.dns_root) + application.getString(R.string.urls_customReaderMenu);
                customMenuUrl = customMenuUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(application));
                customMenuUrl = customMenuUrl.replace("{APPID}", application.getString(R.string.config_appId));
                customMenuUrl = customMenuUrl.replace("{PLATFORMID}", application.getTemplateApplicationPlatform());
                customMenuUrl = customMenuUrl.replace("{EDITION_GUID}", edition.guid);

                customMenuListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                    @Override
                    public void finished(String result, boolean fromCache) {
                        try {
                            // A fetched menu, from network or cache, goes to parseReaderMenu,
                            // which reports completion.
                            parseReaderMenu(result, fromCache);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void cancelled() {
                        try {
                            // A cancelled menu fetch interrupts instead of completing, even though
                            // the edition files are already unpacked.
                            if (progressListener != null)
                                progressListener.interupted();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(DownloaderException dex) {
                        try{
                            // fileDidNotParse calls this listener again, with the cached menu or
                            // BADDOWNLOAD_NOCACHE, so the download is reported finished only once.
                            if(!dex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE) && customMenuDownloader != null) {
                                customMenuDownloader.fileDidNotParse(application, customMenuUrl, "feeds", false, true, false);
                                customMenuDownloader = null;
                            } else {
                                // This branch completes the download even though no menu was
                                // parsed.
                                if(progressListener != null)
                                    progressListener.finished();
                                application.editionDownloadComplete(edition.name);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };

                // The retriever comes from the application rather than being constructed here, and
                // if it returns null no request runs.
                customMenuDownloader = application.getHttpRetriever(application, customMenuUrl, customMenuListener);
                if (customMenuDownloader != null)
                    customMenuDownloader.execute();
            } else {
                if(progressListener != null)
                    progressListener.finished();
                application.editionDownloadComplete(edition.name);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void parseReaderMenu(String result, boolean fromCache) {
        try{
            // The parsed items are only checked for null here: the retriever is told the menu
            // parsed only when the parser returned a list. Completion is reported either way,
            // unless parsing throws, in which case the catch block logs the error and nothing is
            // reported.
            ArrayList<CustomMenuItem> menuItems = MenuParser.parseCustomMenu(result);
            if (menuItems!=null&&customMenuDownloader != null){
                customMenuDownloader.fileParsedCorrectly(application, customMenuUrl, "feeds", fromCache);
                customMenuDownloader = null;
            }
            if(progressListener!=null)
                progressListener.finished();

            application.editionDownloadComplete(edition.name);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void doCancel(boolean mayInterruptIfRunning) {
        try{
            // Only the page-structure task is cancelled, and only while it has not finished.
            // Thumbnail requests, unzipping and the menu fetch are not stopped here.
            if(pageStructureDownloader!=null&&!pageStructureDownloader.getStatus().equals(AsyncTask.Status.FINISHED))
                pageStructureDownloader.cancel(mayInterruptIfRunning);

            if(ReaderManager.mDownloadManager!=null){
                // The zip download is cancelled by URL with a REQUEST_CANCELLED error. zipUrl is
                // still null if the zip step never started.
                ReaderManager.mDownloadManager.cancelDownload(zipUrl,new DownloaderException(DownloaderException.ERROR.REQUEST_CANCELLED));
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public PS_EditionModel getEdition() {
        return edition;
    }

    @Override
    public void setEdition(PS_EditionModel downloadEdition) {
        edition = downloadEdition;
    }

    @Override
    public void setEditionDataSource(PS_EditionDataSource editionDataSource) {
        dataSource = editionDataSource;
    }

    /**
     * The context argument is ignored; every step uses the application set through setApplication.
     */
    @Override
    public void setContext(Context context) {

    }

    @Override
    public void setApplication(V3_Application application) {
        // The cast throws ClassCastException if the application is not an InfinityApplication, and
        // nothing here catches it.
        this.application = (InfinityApplication)application;
    }

    @Override
    public void setProgressListener(V3_Listeners.ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void execute() {
        try{
            // With no edition set, execute does nothing and no listener is called.
            if(edition!=null) {
                downloadEditionPages(edition.guid);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public String getEditionGuid() {
        // Returns an empty string when no edition has been set.
        return edition!=null ? edition.guid: "";
    }
}
