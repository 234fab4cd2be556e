/*
 * downloadPages flattens pageGroups into a list of urls with duplicates removed, stacks it, and
 * calls downloadNextPage. That method pops urls until it finds one with no file yet and hands it
 * to ReaderManager.mDownloadManager. Only the completion for this downloader's own packet copies
 * the file into place and starts the next page, so one page is in flight at a time. isCancelled is
 * shared by that chain and by every posted runnable: cancel() or a failed page sets it, which ends
 * the chain and silences later reports.
 */
package com.sollario.readersdk.components.downloads;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.sollario.httputils.DownloaderException;
import com.sollario.readersdk.R;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.ReaderPage;
import com.sollario.readersdk.components.objects.ZipDownloadStub;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Downloads an edition page by page in the background, in reading order, into folderPath. Each
 * page is stored under ReaderManager.hash(pdfUrl), the name the reader looks for, and pages
 * already there are skipped. Progress, completion and failure go to mListener, on the main thread.
 */
public class ProgressiveDownloader {

    public String editionGuid;
    public String publicationGuid;
    /**
     * Must end with a path separator, because file names are built as folderPath + hash(url) with
     * nothing between them.
     */
    public String folderPath;
    public Application mApplication;
    public Listeners.ProgressiveDownloadListener mListener;
    /**
     * Groups of columns of pages, walked group by column by page to give the reading order.
     */
    public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;

    /**
     * Urls not yet started, with the next page in reading order on top.
     */
    protected Stack<String> mWaitingPages;
    /**
     * Number of distinct urls when downloading started, including pages already on disk, so
     * skipped pages count as done in the percentage.
     */
    protected int mTotalPages;
    /**
     * The url currently handed to the download manager, kept so cancel() can stop it; null when
     * nothing is in flight.
     */
    protected String mActiveUrl;
    protected boolean isCancelled = false;
    /**
     * Every listener call is posted here, so listeners always run on the main thread whatever
     * thread the download callbacks use.
     */
    protected Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void downloadPages() {
        try {
            // Clearing the flag lets a cancelled downloader be started again; pages finished
            // before the cancel are found on disk and skipped.
            isCancelled = false;
            ArrayList<String> urls = new ArrayList<String>();
            if (pageGroups != null) {
                for (ArrayList<ArrayList<ReaderPage>> group : pageGroups) {
                    for (ArrayList<ReaderPage> column : group) {
                        for (ReaderPage page : column) {
                            // Adverts and pages without a valid PDF have nothing to download.
                            if (page != null && !page.isAdvert && page.pdfUrl != null && page.pdfUrl.length() > 0 && !urls.contains(page.pdfUrl)) {
                                urls.add(page.pdfUrl);
                            }
                        }
                    }
                }
            }

            // Pushed last page first, so popping gives the pages in reading order.
            mWaitingPages = new Stack<String>();
            for (int i = urls.size() - 1; i >= 0; i--) {
                mWaitingPages.push(urls.get(i));
            }
            mTotalPages = urls.size();

            // A null folderPath throws here; the exception is printed and nothing is downloaded.
            new File(folderPath).mkdirs();
            downloadNextPage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void downloadNextPage() {
        try {
            if (isCancelled) {
                return;
            }

            String url = null;
            // Pages whose file already exists are popped and dropped here without any request
            // being made.
            while (!mWaitingPages.isEmpty()) {
                String candidate = mWaitingPages.pop();
                if (!new File(folderPath + ReaderManager.hash(candidate)).exists()) {
                    url = candidate;
                    break;
                }
            }

            // Also reached at once when every page is on disk or the list is empty; then 100 is
            // reported and completion follows.
            if (url == null) {
                mActiveUrl = null;
                reportProgress(100);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mListener != null && !isCancelled) {
                                mListener.progressiveDownloadComplete();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                return;
            }

            // Pages before this one are done: with 20 pages and 15 still waiting after the pop,
            // 4 are finished, which is 20 percent.
            if (mTotalPages > 0) {
                reportProgress(((mTotalPages - mWaitingPages.size() - 1) * 100) / mTotalPages);
            }

            mActiveUrl = url;
            // The listener compares callbacks against this packet by identity, so each page
            // request is told apart from others on the same url.
            final ZipDownloadStub packet = new ZipDownloadStub();
            packet.mFileName = folderPath + ReaderManager.hash(url);
            packet.mZipUrl = url;

            ReaderManager.mDownloadManager.download(url, ReaderManager.hash(url), ReaderManager.getName() + " " + mApplication.getString(R.string.downloadManager_downloadingPage), new Listeners.ManagedDownloadListener() {
                @Override
                public void progressUpdate(int percentageComplete, ZipDownloadStub zipDownloadStub) {
                }

                @Override
                public void downloadFailed(ZipDownloadStub zipDownloadStub, DownloaderException downloaderException) {
                    try {
                        // Only the first failure is reported: setting isCancelled ends the chain
                        // and makes any later failure or progress report silent.
                        if (zipDownloadStub == packet && !isCancelled) {
                            isCancelled = true;
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (mListener != null) {
                                            mListener.ProgressiveDownloadFailed();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void downloadComplete(long downloadEditionId, String localUri, ZipDownloadStub zipDownloadStub) {
                    try {
                        // Other readers may wait on the same url with packets of their own.
                        if (zipDownloadStub == packet) {
                            // Copies first, then releases the system download, then moves on;
                            // downloadNextPage runs on whatever thread delivered this callback.
                            ReaderManager.copyDownloadedFile(mApplication, localUri, packet.mFileName);
                            ReaderManager.mDownloadManager.fileNoLongerNeeded(packet.mZipUrl);
                            downloadNextPage();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The cancel check happens when the runnable runs, so reports queued just before a cancel are
     * dropped as well.
     */
    protected void reportProgress(final int percent) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mListener != null && !isCancelled) {
                        mListener.progressiveDownloadUpdate(percent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Stops after the page in progress; that page's system download is cancelled too.
     */
    public void cancel() {
        try {
            isCancelled = true;
            // If the manager answers this cancel with downloadFailed, isCancelled is already true,
            // so no failure is reported to mListener.
            if (mActiveUrl != null && ReaderManager.mDownloadManager != null) {
                ReaderManager.mDownloadManager.cancelDownload(mActiveUrl, new DownloaderException(DownloaderException.ERROR.REQUEST_CANCELLED));
            }
            mActiveUrl = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
