/*
 * Callback interfaces through which reader components report events to whoever implements them:
 * network and download progress, edition parsing and loading, page rendering and gestures, search,
 * saved content and tracking hooks. Nested interfaces are implicitly static, so an implementer
 * names them directly, such as Listeners.EditionParserListener. Many pair a success callback with
 * a failure callback, so an implementer needs to handle both outcomes. InterfaceDeliverer is the
 * one generic type; it carries any response type together with a status code.
 */
package com.sollario.readersdk.components;

import android.graphics.Bitmap;

import com.android.volley.Cache;
import com.android.volley.VolleyError;
import com.sollario.httputils.DownloaderException;
import com.sollario.readersdk.components.downloads.DownloadErrorHolder;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.Popover;
import com.sollario.readersdk.components.objects.ReaderAdvert;
import com.sollario.readersdk.components.objects.ReaderPage;
import com.sollario.readersdk.components.objects.SavedReaderPage;
import com.sollario.readersdk.components.objects.ZipDownloadStub;
import com.sollario.readersdk.widgets.VolleyImageView;
import com.sollario.readersdkv3.xml.links.PS_Link;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;

import java.util.ArrayList;

import org.json.JSONObject;

public class Listeners
{

    public interface TextSizeUpdater
    {
        void updateTextSize(String textSize);
        void refreshPage();
        /**
         * Returns nothing; the print text comes back through the PrintStringGetter that is passed
         * in.
         */
        void getPrintPage(PrintStringGetter listener);
    }

    public interface PrintStringGetter
    {
        /**
         * Gets the JSON as a raw String, so the implementer parses it itself.
         */
        void getPrintString(String jsonObj);
    }

    public interface ReaderConnectionChecker
    {
        void isDisconnected();
        void isConnected();
    }

    public interface UriHandledChecker
    {
        void uriHasBeenHandled(boolean edit);
    }

    public interface SavedContentListener
    {
        void savedEditionsChanged();
        void savedPagesChanged();
    }

    public interface DeletedSavedContentListener
    {
        /**
         * Gets the item as a plain Object, so the implementer casts it to whatever its list holds;
         * position is that item's index in the list.
         */
        void deleteItem(Object itemObject, int position);
    }

    public interface PageSelectedListener
    {
        void leftPageSelected();
        void rightPageSelected();
    }

    public interface ThumbClickListener
    {
        void pageClicked(int relEditionPosition, int pageNumber);
    }

    public interface ScaleChangeListener
    {
        /**
         * switchOnZoom is a boxed Boolean and may be null, unlike animate, so unboxing it without
         * a null check can throw.
         */
        void scaledChanged(double currentScale, Boolean switchOnZoom, boolean animate);
    }

    public interface ResponseObserver
    {
        /**
         * Both callbacks pass the VolleyImageView involved, so one observer can serve several
         * image views and tell them apart.
         */
        void onError(VolleyImageView volleyImageView, VolleyError error);
        void onSuccess(VolleyImageView volleyImageView, Bitmap response);
    }

    public interface PageChangeListener
    {
        void pageChangedTo(int position, ReaderAdvert readerAdvert);
    }

    public interface RenderingFinishedListener
    {
        void renderingFinished();
    }

    public interface PopoverLoadedListener
    {
        void loaded(Popover popover, int pageNumber);
    }

    public interface OverlayListener
    {
        void hideOverlay();
        void showOverlay();
    }

    /**
     * Ends either with the parsed JSON result or with the VolleyError, depending on the outcome.
     */
    public interface RegFinishedListener
    {
        void onFinished(JSONObject result);
        void onErrored(VolleyError error);
    }

    public interface SearchUpdateListener
    {
        void searchQueryChanged(String query);
        /**
         * The complete flag tells a final result list apart from a partial one.
         */
        void searchResultsChanged(ArrayList<PS_SearchResult> results, boolean complete);
    }

    public interface EditionParserListener
    {
        /**
         * Pages arrive as three levels of nested lists of ReaderPage, along with the total
         * pageCount.
         */
        void editionParsed(ArrayList<ArrayList<ArrayList<ReaderPage>>> globalSectionsArray, int pageCount);
        void editionParseFailed();
    }

    public interface DownloadProgressListener
    {
        /**
         * editionId and itemGuid identify which download the progress or failure belongs to, so
         * one listener can follow several items.
         */
        void progressUpdate(long editionId, int progress, String itemGuid);
        void failed(long editionId, String itemGuid);
    }

    public interface EditionDownloadListener
    {
        void editionDownloadFailed(DownloaderException downloaderException);
        void editionDownloadFinished();
        void editionInQueue();
        /**
         * Progress is a boxed Integer, so unboxing it without a null check can throw if null is
         * passed.
         */
        void updateEditionProgress(Integer progress);
    }

    public interface EditionsDownloadListener
    {
        void editionsDownloaded(ArrayList<EditionStub> editionStubs);
        void editionsFailed();
    }

    public interface EditionLoadedListener
    {
        void editionLoaded(EditionStub editionStub);
    }

    /**
     * Hooks for edition downloads, deletions, sharing, opening screens, search, article popovers
     * and links. Most pass the EditionStub involved. Page numbers are an int in trackExternalLink
     * but a String in trackPageChange.
     */
    public interface TrackingListener
    {
        void downloadPage(SavedReaderPage savedReaderPage);

        void editionDownloaded(EditionStub editionStub);
        void editionDownloadFailed(EditionStub editionStub);

        void editionDeleted(EditionStub editionStub);

        void share(EditionStub editionStub, String shareType);
        void shareArticle(EditionStub editionStub, Popover articlePopover);

        void openSavedContent();
        void openArchive();
        void openSearch();
        void openPagesBrowser();
        void search(EditionStub editionStub, String query, boolean archive);

        void trackArticlePopover(Popover articlePopover);
        void trackArticleTextSizeChange(EditionStub editionStub, Popover articlePopover, boolean increase);

        void trackExternalLink(EditionStub editionStub, int pageNumber, String url);
        void trackPageChange(EditionStub editionStub, String pageNumber);
        void downloadEdition(EditionStub edition);
    }

    /**
     * Identifies editions only by their guid string, not by an EditionStub.
     */
    public interface EditionsListener
    {
        void editionDeleted(String editionGuid);
        void editionFinished(String editionGuid);
        void downloadStarted(String editionGuid);
    }

    public interface CompleteFailedListener
    {
        void failed();
        void complete();
    }

    public interface PopoverLinkInterface
    {
        public void linkClicked(String url);
    }

    public interface ReaderAdvertInterface
    {
        public ReaderAdvert[] getAdverts();
    }

    public interface CacheListener
    {
        /**
         * Hands over a Volley Cache.Entry together with the key it belongs to.
         */
        public void cacheEntry(Cache.Entry entry, String cacheKey);
    }

    /**
     * Each callback carries the ZipDownloadStub, so one listener can tell several managed
     * downloads apart.
     */
    public interface ManagedDownloadListener
    {
        void downloadFailed(ZipDownloadStub zipDownloadStub, DownloaderException downloaderException);
        void downloadComplete(long downloadEditionId, String editionName, ZipDownloadStub zipDownloadStub);
        void progressUpdate(int percentageComplete, ZipDownloadStub zipDownloadStub);
    }

    public interface PhotoVideoSpinnerDisplayListener
    {
        void showSpinner();
        void hideSpinner();
        void downloadError(DownloadErrorHolder.DownloadError downloadError);
    }

    public interface PDFChangeListener
    {
        void moved();
        void scaleBegin();
        void scaleChange(boolean fullscreen);
        /**
         * The only callback here that returns a value, a boolean handed back to the caller.
         */
        boolean onMove();
        void tapped();
    }

    public interface ProgressiveDownloadListener
    {
        void progressiveDownloadUpdate(int percentRead);
        void progressiveDownloadComplete();
        void ProgressiveDownloadFailed();
    }

    public interface GetPageLinksListener
    {
        void gotLinkObjects(ArrayList<PS_Link> links);
    }

    public interface NetworkListener
    {
        public void networkSlow(boolean issueDetected);
    }

    public interface UriClickHandler
    {
        public void handleUri(String uri);
    }


    public interface InterfaceDeliverer<T>
    {
        /**
         * Delivers a response of type T together with an integer status code.
         */
        public void deliver(T response, int statusCode);
    }
}
