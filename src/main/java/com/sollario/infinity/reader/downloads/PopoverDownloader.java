/*
 * Downloads an edition's popover files in two passes and reports progress and completion through
 * editionChangeListener. downloadPopovers fetches the asset list, and parseAssetList loads its
 * URLs into the mDownloads stack. downloadPopover then pops one URL at a time into a
 * PageDownloader, and progressListener starts the next download when the current one ends. When
 * the stack empties while isAssetsList is true, downloadPopoverContents fetches the popover list,
 * and parsePopoverList queues its stub URLs the same way. The fields mDownloadUrl, mDownloader,
 * mListener, mDownloads and totalDownloads are shared by both passes, so callers must set context,
 * editionGuid, publicationGuid and the listener before calling downloadPopovers.
 */
package com.sollario.infinity.reader.downloads;

import android.content.Context;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.reader.objectified.PopoverStub;
import com.sollario.infinity.reader.parser.PopoverListParser;
import com.sollario.infinity.reader.parser.PopoverParser;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.components.V3_Listeners;

import java.util.ArrayList;
import java.util.Stack;

public class PopoverDownloader
{
    public Context context;
    /**
     * Set only by cancel. downloadPopover checks it before starting each item, and both failed
     * callbacks check it before reporting completion.
     */
    protected boolean isCancelled = false;
    /**
     * True while the stack holds asset-list URLs. parsePopoverList clears it, so the next time the
     * stack empties the whole job finishes instead of fetching the popover list again.
     */
    protected boolean isAssetsList = true;
    public Listeners.EditionChangeListener editionChangeListener;
    public String folderPath;
    public String editionGuid;
    public String publicationGuid;
    /**
     * A Stack pops the last-added URL first, so the files download in reverse list order.
     */
    protected Stack<String> mDownloads;
    /**
     * Holds the list URL while a list request is running, and is then overwritten with the MD5 of
     * each asset URL, which is handed to PageDownloader.
     */
    protected String mDownloadUrl;
    /**
     * The retriever for the current list request. It is nulled after fileParsedCorrectly or
     * fileDidNotParse, so each outcome is reported to it only once.
     */
    protected PS_HttpRetrieverV25 mDownloader;
    protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 mListener;
    protected PageDownloader pageDownloader;
    protected V3_Listeners.ProgressListener progressListener;
    protected InfinityApplication application;
    /**
     * Size of the current queue when it was filled; it is the denominator of the progress
     * percentage.
     */
    protected int totalDownloads;
    /**
     * Does nothing without a context. Progress is reported through editionChangeListener, and
     * downloadFinished fires once no URLs are left, once either list parses empty or fails to
     * parse, or once a list request fails.
     */
    public void downloadPopovers() {
        try {
            if (context != null) {
                application = InfinityApplication.getInstance();

                //Download the asset list
                mDownloadUrl = context.getString(R.string.dns_root) + context.getString(R.string.urls_readerPopover_assets);
                // String.replace throws on a null editionGuid, and the catch at the end then
                // leaves the method without starting anything.
                mDownloadUrl = mDownloadUrl.replace("{EDITION_GUID}", editionGuid);

                mListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                    @Override
                    public void finished(String value, boolean cached) {
                        parseAssetList(value, cached);
                    }

                    @Override
                    public void cancelled() {

                    }

                    @Override
                    public void failed(DownloaderException dex) {
                        try
                        {
                            // Any other error goes to fileDidNotParse, which calls this listener
                            // again with the cached copy or BADDOWNLOAD_NOCACHE; only then is the
                            // download finished.
                            if (!dex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE) && mDownloader != null)
                            {
                                mDownloader.fileDidNotParse(context, mDownloadUrl, "feeds", false, true, false);
                                mDownloader = null;
                            }
                            else if (!isCancelled && editionChangeListener != null) {
                                editionChangeListener.downloadFinished(editionGuid);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };

                //Listener for attempting to download popovers, move to next if succeeds or fails
                progressListener = new V3_Listeners.ProgressListener() {
                    @Override
                    public void updateProgress(Integer progress) {

                    }

                    @Override
                    public void finished() {
                        try {
                            // The item that just finished was already popped, so the items left on
                            // the stack are the ones not yet done. With totalDownloads 8 and 3
                            // left, completed is 5, 5/8 is 0.625, and the cast truncates that to
                            // 62.
                            int completed = totalDownloads - mDownloads.size();
                            double percentComplete = (double)completed / totalDownloads;
                            int percentCompleteInt = (int)(percentComplete * 100);

                            if(editionChangeListener != null) {
                                editionChangeListener.progressUpdate(editionGuid, percentCompleteInt);
                            }
                            // The next download starts only from this callback, so items run
                            // strictly one after another.
                            downloadPopover();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void interupted() {
                        // An interrupted item is skipped without a progress update, so one failed
                        // file does not stop the queue.
                        downloadPopover();
                    }
                };
                doDownload();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void doDownload() {
        try {
            // If the application returns no retriever, nothing is fetched and no listener is
            // called from here.
            mDownloader = application.getHttpRetriever(context, mDownloadUrl, mListener);
            if (mDownloader != null) {
                mDownloader.execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void parseAssetList(String value, boolean cached) {
        try {
            ArrayList<String> assetList = PopoverParser.parseAssetsList(value);
            if (assetList != null) {
                int size = assetList.size();
                if (size > 0) {
                    // The list is marked as good only when it produced at least one URL; an empty
                    // list is never reported back to the retriever.
                    if (mDownloader != null && application != null) {
                        mDownloader.fileParsedCorrectly(application, mDownloadUrl, "feeds", cached);
                        mDownloader = null;
                    }

                    totalDownloads = size;
                    //Put it into buckets for downloading one by one
                    mDownloads = new Stack<String>();
                    mDownloads.addAll(assetList);

                    //Begin downloading now
                    downloadPopover();
                } else {
                    //Nothing to download
                    if(editionChangeListener != null) {
                        editionChangeListener.downloadFinished(editionGuid);
                    }
                }
            } else {
                //Failed to parse, something went wrong
                if(editionChangeListener != null) {
                    editionChangeListener.downloadFinished(editionGuid);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void downloadPopover() {
        try {
            if (!isCancelled && application != null) {
                if (mDownloads.size() > 0) {
                    String url = mDownloads.pop();
                    // Spaces are encoded only in the request URL; the hash below is taken from the
                    // raw URL, which is the same form CustomWebViewFragment rebuilds by decoding
                    // %20 before hashing.
                    String[] urls = new String[]{url.replace(" ", "%20")};
                    // This is the same MD5 name that CustomWebViewFragment looks for in its cache
                    // folder.
                    mDownloadUrl = StaticUtils.makeMd5(url);

                    pageDownloader = new PageDownloader(publicationGuid, editionGuid, mDownloadUrl, context, progressListener);
                    pageDownloader.execute(urls);
                } else {
                    //No more urls queued
                    if (isAssetsList) {
                        //We've just downloaded the assets, now try downloading the actual page data
                        downloadPopoverContents();
                    } else {
                        //We've finished everything now
                        if(editionChangeListener != null) {
                            editionChangeListener.downloadFinished(editionGuid);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void downloadPopoverContents() {
        try {
            //Download the popover list
            mDownloadUrl = context.getString(R.string.dns_root) + context.getString(R.string.urls_readerPopovers);
            mDownloadUrl = mDownloadUrl.replace("{EDITION_GUID}", editionGuid);

            // Replacing mListener before doDownload routes this request's result to
            // parsePopoverList instead of parseAssetList.
            mListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                @Override
                public void finished(String value, boolean cached) {
                    parsePopoverList(value, cached);
                }

                @Override
                public void cancelled() {

                }

                @Override
                public void failed(DownloaderException dex) {
                    try
                    {
                        // fileDidNotParse calls this listener again with the cached copy or
                        // BADDOWNLOAD_NOCACHE; only then is the download finished.
                        if(!dex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE) && mDownloader != null)
                        {
                            mDownloader.fileDidNotParse(application, mDownloadUrl, "feeds", false, true, false);
                            mDownloader = null;
                        }
                        else if (!isCancelled && editionChangeListener != null) {
                            editionChangeListener.downloadFinished(editionGuid);
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            doDownload();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void parsePopoverList(String value, boolean cached) {
        try {
            ArrayList<PopoverStub> list = PopoverListParser.parsePopoverList(value);

            if (list != null) {
                // Unlike the asset list, this list is marked as parsed correctly even when it
                // holds no popovers.
                if (mDownloader != null) {
                    mDownloader.fileParsedCorrectly(context, mDownloadUrl, "feeds", cached);
                    mDownloader = null;
                }

                int size = list.size();
                if (size > 0) {
                    mDownloads = new Stack<String>();
                    for (PopoverStub stub : list) {
                        mDownloads.add(stub.url);
                    }
                    // This must be cleared before downloadPopover runs, so that emptying this
                    // second queue reports downloadFinished.
                    isAssetsList = false;
                    // Resetting the total makes progress restart from zero for the popover pass.
                    totalDownloads = size;
                    downloadPopover();
                } else if (editionChangeListener != null) {
                    //Nothing to download
                    editionChangeListener.downloadFinished(editionGuid);
                }
            } else if (editionChangeListener != null) {
                //Failed to parse, or no popovers listed
                editionChangeListener.downloadFinished(editionGuid);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void cancel() {
        try {
            // Nulling context makes any later downloadPopovers call do nothing. Because
            // downloadPopover sees the flag, no further queued item starts after the current one.
            isCancelled = true;
            context = null;

            if (pageDownloader != null) {
                // Only the running page download is cancelled; a list request already in flight is
                // left to finish.
                pageDownloader.cancel(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
