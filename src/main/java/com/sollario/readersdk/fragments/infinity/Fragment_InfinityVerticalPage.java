/*
 * Shows one edition page, or a spread of several pages, in a PDF view and keeps it in step with
 * the reader around it. onActivityCreated restores state, makes the edition folder and posts
 * setupReader. setupReader either opens the stored PDF or first fetches each missing url one at a
 * time from a stack, coming back to the main thread between files. Once the document loads, the
 * zoom baseline is recorded and, after a short delay, the overlay feed is fetched for document
 * page 1 and then, for a spread, page 2. Taps, zooms and links reach the holder's listeners
 * through the tool manager; onDestroy cancels work and tears down the view.
 */
package com.sollario.readersdk.fragments.infinity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.Cache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sollario.httputils.DownloaderException;
import com.sollario.readersdk.R;
import com.sollario.readersdk.activity.FragmentHolderActivity;
import com.sollario.readersdk.components.Consts;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.downloads.DownloadErrorHolder;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.ReaderPage;
import com.sollario.readersdk.components.objects.SavedReaderPage;
import com.sollario.readersdk.components.objects.ZipDownloadStub;
import com.sollario.readersdk.components.statics.ClickListeners;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.fragments.Fragment_Basic;
import com.sollario.readersdk.fragments.subsections.popovers.Fragment_ReaderPopover;
import com.sollario.readersdk.readertools.InfinityReaderToolManager;
import com.sollario.readersdk.readertools.InfinityReader_AtexLoader;
import com.sollario.readersdk.utils.StaticUtils;
import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.json.JSONObject;

import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;

/**
 * One reader page: downloads the page PDF (pdfUrl, or several comma-separated urls for a
 * spread) into the edition folder, shows it in a PDF view, lays the page's overlay links over it
 * and reports taps and zooms to the reader. Pages are stored as files/pdfs/<pub>/<edition>/ plus
 * ReaderManager.hash(url); a page unpacked from an edition zip under its own file name is found
 * as well.
 */
public class Fragment_InfinityVerticalPage extends Fragment_Basic {

    /**
     * Bundle keys written by onSaveInstanceState and read by restoreState; both must use the same
     * keys or restored pages lose their url and edition.
     */
    protected static final String STATE_PDF_URL = "pdfUrl";
    protected static final String STATE_POSITION = "horizontalPosition";
    protected static final String STATE_DOUBLE_PAGED = "isDoublePaged";
    protected static final String STATE_DOUBLE_TAP = "allowDoubleTapZoom";
    protected static final String STATE_EDITION = "edition";
    protected static final String STATE_PAGES = "readerPages";

    protected V3_PDFViewCtrl mPDFView;
    protected PDFDoc mDoc;
    protected ProgressBar mLoadingSpinner;
    protected Handler mHandler;
    protected Runnable atexLoaderRunnable;
    /**
     * False while overlays for document page 1 are fetched; set to true when moving on to page 2.
     * downloadAtex uses it to choose the page, and downloadNextAtex uses it to stop after the
     * second page.
     */
    protected boolean doneAtexLeft = false;
    protected InfinityReader_AtexLoader atexLoader;
    /**
     * Created in setupPdfTools. Its previousZoom is seeded on document load and updated with
     * calculatedZoom by updateZoom on every scale change.
     */
    protected InfinityReaderToolManager toolManager;
    protected Listeners.PDFChangeListener changeListener;

    // Zoom and canvas size when the document loaded; later zooms are measured against them
    protected double normalZoom = 1.0;
    protected double originalWidth;
    protected double originalHeight;

    public EditionStub mEdition;
    /**
     * Url of the page PDF, or the comma-separated urls of the pages of a spread.
     */
    public String pdfUrl;
    /**
     * Pages shown here, in order; null when the page was opened on its own (a saved page).
     */
    public ArrayList<ReaderPage> readerPages;
    /**
     * Used for the page number only when readerPages has no entry for a page; for example,
     * position 4 makes the first page number 5.
     */
    public int horizontalPosition;
    public boolean isDoublePaged = false;
    public boolean allowDoubleTapZoom = true;
    /**
     * Set by the holder before the fragment is shown. After recreation they come back from
     * ClickListeners, keyed by edition guid plus pdfUrl.
     */
    public View.OnClickListener pageClickListener;
    public Listeners.ScaleChangeListener scaleChangeListener;

    /**
     * Local file shown in the PDF view.
     */
    protected String page;
    protected String folderPath;
    /**
     * Url of the page download in flight, or null when none is running; onDestroy cancels it.
     */
    protected String activeDownloadUrl;
    /**
     * Urls still to check, with the next page in order on top; filled by downloadPage and drained
     * by downloadNextPageFile.
     */
    protected Stack<String> mDownloads;

    @Override
    protected int getLayout() {
        return R.layout.readersdk_fragment_infinity_page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        try {
            if (view != null) {
                mPDFView = (V3_PDFViewCtrl) view.findViewById(R.id.infinityPage_pdfView);
                mLoadingSpinner = (ProgressBar) view.findViewById(R.id.infinityPage_loadingSpinner);
                if (mPDFView != null) {
                    mPDFView.setClientBackgroundColor(255, 255, 255, true);
                    mPDFView.setPageSpacing(0, 0, 0, 0);
                    // Fit zoom up to six times; double tap zooms only when allowed.
                    mPDFView.setZoomLimits(2, 1.0, 6.0);
                    // Read only here, when the view is created, so later changes to
                    // allowDoubleTapZoom do not reach the PDF view.
                    mPDFView.setMaximumDoubleTapZoomLevel(allowDoubleTapZoom ? 3 : 1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Main-thread handler for the delayed overlay fetch and for resuming downloads after
            // their callbacks.
            mHandler = new Handler(Looper.getMainLooper());
            atexLoaderRunnable = new Runnable() {
                @Override
                public void run() {
                    downloadAtex();
                }
            };

            // Restoring comes first, so an edition saved with the state is kept and the arguments
            // are read only when none was saved.
            if (savedInstanceState != null) {
                restoreState(savedInstanceState);
            }
            if (mEdition == null) {
                mEdition = getEditionFromArguments();
            }

            changeListener = new Listeners.PDFChangeListener() {
                @Override
                public void moved() {
                }

                @Override
                public void scaleBegin() {
                }

                @Override
                public void scaleChange(boolean fullscreen) {
                    updateZoom(fullscreen);
                }

                @Override
                public boolean onMove() {
                    // Zoomed in, the page pans inside the PDF view; the pager does not move.
                    return false;
                }

                @Override
                public void tapped() {
                    onPDFtapped();
                }
            };

            // One folder per publication and edition, made up front so downloads can write there.
            // It must be set before getLocalPagePath, which builds every path from it.
            folderPath = getActivity().getFilesDir() + "/pdfs/" + getPublicationGuid() + "/" + getEditionGuid() + "/";
            new File(folderPath).mkdirs();

            if (!TextUtils.isEmpty(pdfUrl)) {
                // Only the first url of a spread names the file shown; for "a.pdf,b.pdf", page is
                // the path for a.pdf, and b.pdf is appended later in loadPagePdf.
                page = getLocalPagePath(pdfUrl.split(",")[0]);
                // Started once the view is laid out, so the PDF view knows its size.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isAdded()) {
                                setupReader();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else if (mLoadingSpinner != null) {
                // Advert positions and empty pages have no PDF to show.
                mLoadingSpinner.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The edition given in the arguments, either as "edition" or through a saved page
     * ("editionPage").
     */
    protected EditionStub getEditionFromArguments() {
        try {
            Bundle args = getArguments();
            if (args != null) {
                // An "edition" argument wins. Otherwise a SavedReaderPage is turned into the
                // edition ReaderManager knows, or into a stub filled from the saved guids and
                // names when the edition is not found.
                Object edition = args.get("edition");
                if (edition instanceof EditionStub) {
                    return (EditionStub) edition;
                }
                Serializable saved = args.getSerializable("editionPage");
                if (saved instanceof SavedReaderPage) {
                    SavedReaderPage savedPage = (SavedReaderPage) saved;
                    EditionStub stub = ReaderManager.findEdition(savedPage.editionGuid);
                    if (stub == null) {
                        stub = new EditionStub();
                        stub.mEditionGuid = savedPage.editionGuid;
                        stub.mName = savedPage.editionName;
                        stub.mPubGuid = savedPage.publicationGuid;
                        stub.mPubName = savedPage.publicationName;
                    }
                    return stub;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Path of a page's PDF: hash(url) in the edition folder, or, when only a copy from an edition
     * zip is there, the file under the url's own name.
     */
    protected String getLocalPagePath(String url) {
        // The hashed name is checked first because downloads write there. For a url ending in
        // p12.pdf, if no hashed file exists but the folder has a file named p12.pdf, that copy is
        // used. If neither exists, the hashed path is returned and later serves as the download
        // target.
        String hashed = folderPath + ReaderManager.hash(url);
        try {
            if (!new File(hashed).exists()) {
                String unzipped = folderPath + url.substring(url.lastIndexOf("/") + 1);
                if (new File(unzipped).exists()) {
                    return unzipped;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hashed;
    }

    protected void setupReader() {
        try {
            if (mPDFView != null) {
                // The listener is registered before any document is set, so the first load of this
                // page is caught.
                mPDFView.setDocumentLoadListener(new PDFViewCtrl.DocumentLoadListener() {
                    @Override
                    public void onDocumentLoaded() {
                        try {
                            if (isAdded() && mPDFView != null) {
                                // The view mode is set before the zoom is read, so normalZoom is
                                // the zoom the chosen mode produced.
                                setReaderOrientation();
                                if (mLoadingSpinner != null && mLoadingSpinner.getVisibility() != View.GONE) {
                                    mLoadingSpinner.setVisibility(View.GONE);
                                }
                                normalZoom = mPDFView.getZoom();
                                originalWidth = mPDFView.getCanvasWidth();
                                originalHeight = mPDFView.getCanvasHeight();
                                if (toolManager != null) {
                                    toolManager.previousZoom = normalZoom;
                                }
                                // Overlays start with the first page of the document.
                                doneAtexLeft = false;
                                // Any pending fetch is cancelled first, so repeated loads leave
                                // only one overlay fetch queued, 350 ms after the latest load.
                                mHandler.removeCallbacks(atexLoaderRunnable);
                                mHandler.postDelayed(atexLoaderRunnable, 350);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                setupPdfTools();
            }

            // A stored first page opens at once. Otherwise downloadPage fetches the missing urls
            // and ends in loadPagePdf itself.
            if (pdfExists(page)) {
                loadPagePdf();
            } else {
                downloadPage();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void setupPdfTools() {
        try {
            if (mPDFView != null && isAdded()) {
                toolManager = new InfinityReaderToolManager(mPDFView);
                toolManager.changeListener = changeListener;
                toolManager.uriClickHandler = getUriClickHandler();
                toolManager.mEdition = mEdition;
                mPDFView.setToolManager(toolManager);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Downloads every url of the page that is not stored yet, one after the other, then shows the
     * page. Offline, missing pages are skipped.
     */
    protected void downloadPage() {
        try {
            if (mLoadingSpinner != null) {
                // The spinner shows for the whole download chain; loadPagePdf hides it when it
                // finds no file.
                mLoadingSpinner.setVisibility(View.VISIBLE);
            }
            mDownloads = new Stack<String>();
            String[] urls = pdfUrl.split(",");
            // Last url pushed first, so they come off in page order.
            for (int i = urls.length - 1; i >= 0; i--) {
                if (!TextUtils.isEmpty(urls[i].trim())) {
                    mDownloads.push(urls[i].trim());
                }
            }
            downloadNextPageFile();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void downloadNextPageFile() {
        try {
            if (!isAdded()) {
                return;
            }
            // Stored urls and, when offline, every url are skipped without waiting. Starting one
            // download returns from the method; its callback calls back here through
            // nextOnMainThread, so only one page file is fetched at a time.
            while (!mDownloads.isEmpty()) {
                final String url = mDownloads.pop();
                if (pdfExists(getLocalPagePath(url)) || !StaticUtils.isConnected(getActivity())) {
                    continue;
                }

                activeDownloadUrl = url;
                final ZipDownloadStub packet = new ZipDownloadStub();
                // Saved under hash(url), the name getLocalPagePath checks first.
                packet.mFileName = folderPath + ReaderManager.hash(url);
                packet.mZipUrl = url;
                packet.mEditionStub = mEdition;
                ReaderManager.mDownloadManager.download(url, ReaderManager.hash(url), ReaderManager.getName() + " " + getString(R.string.downloadManager_downloadingPage), new Listeners.ManagedDownloadListener() {
                    @Override
                    public void progressUpdate(int percentageComplete, ZipDownloadStub zipDownloadStub) {
                    }

                    @Override
                    public void downloadFailed(ZipDownloadStub zipDownloadStub, DownloaderException downloaderException) {
                        // Only this fragment's own packet counts. A failed page is left missing
                        // and the chain moves on to the next url.
                        if (zipDownloadStub == packet) {
                            nextOnMainThread();
                        }
                    }

                    @Override
                    public void downloadComplete(long downloadId, String localUri, ZipDownloadStub zipDownloadStub) {
                        try {
                            // Readers prefetching the same url wait on the same download with
                            // packets of their own; each copies for itself.
                            if (zipDownloadStub == packet) {
                                // The copy is skipped when the file is already there. The download
                                // manager is then told the url is no longer needed before the next
                                // url is taken.
                                if (!new File(packet.mFileName).exists()) {
                                    ReaderManager.copyDownloadedFile(mApplication, localUri, packet.mFileName);
                                }
                                ReaderManager.mDownloadManager.fileNoLongerNeeded(packet.mZipUrl);
                                nextOnMainThread();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, packet);
                return;
            }

            activeDownloadUrl = null;
            // Recomputed once every url is handled, so page points at whichever copy of the first
            // page now exists.
            page = getLocalPagePath(pdfUrl.split(",")[0]);
            loadPagePdf();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Download callbacks arrive on the download thread; the next step touches views.
     */
    protected void nextOnMainThread() {
        // Before onActivityCreated sets the handler this does nothing, and the download chain
        // stops there.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    downloadNextPageFile();
                }
            });
        }
    }

    protected void loadPagePdf() {
        try {
            // When the first page is still missing, for example after an offline skip, nothing
            // opens and only the spinner is hidden.
            if (isAdded() && mPDFView != null && pdfExists(page)) {
                if (mLoadingSpinner != null) {
                    mLoadingSpinner.setVisibility(View.VISIBLE);
                    mLoadingSpinner.bringToFront();
                }
                mDoc = new PDFDoc(page);
                // A spread's other pages follow in the same document, shown facing the first.
                String[] urls = pdfUrl.split(",");
                // Other urls count only for a double-paged spread. Each contributes its first
                // page, and urls without a stored file are skipped, so a spread whose second file
                // is missing shows only its first page.
                for (int i = 1; isDoublePaged && i < urls.length; i++) {
                    if (pdfExists(getLocalPagePath(urls[i].trim()))) {
                        PDFDoc other = new PDFDoc(getLocalPagePath(urls[i].trim()));
                        mDoc.pagePushBack(other.getPage(1));
                        other.close();
                    }
                }
                mPDFView.setDoc(mDoc);
            } else if (mLoadingSpinner != null) {
                mLoadingSpinner.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A file that cannot be opened is broken; it is removed so the next visit fetches it again.
            new File(page).delete();
        }
    }

    protected boolean pdfExists(String fileName) {
        try {
            // Null and unreadable paths both count as missing.
            return fileName != null && new File(fileName).exists();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Portrait shows the whole page (landscape-shaped pages fit their width); landscape fits the
     * width so the page can be scrolled down. A spread shows its pages facing.
     */
    protected void setReaderOrientation() {
        try {
            if (mPDFView == null) {
                return;
            }
            // In portrait only the first page's shape decides the mode. For example, a first page
            // 800 wide and 600 high gets mode 1 instead of 2; landscape always uses mode 1.
            mPDFView.setPagePresentationMode(isDoublePaged ? PDFViewCtrl.e_facing : 1);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                int viewMode = 2;
                PDFDoc doc = mPDFView.getDoc();
                if (doc != null && doc.getPageCount() > 0) {
                    Page firstPage = doc.getPage(1);
                    if (firstPage != null && firstPage.getPageWidth() > firstPage.getPageHeight()) {
                        viewMode = 1;
                    }
                }
                mPDFView.setPageViewMode(viewMode);
            } else {
                mPDFView.setPageViewMode(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports the zoom relative to the zoom the page loaded with; Boolean.TRUE when it grew.
     */
    protected void updateZoom(boolean isDoubleTap) {
        try {
            if (mPDFView == null) {
                return;
            }
            double zoom = mPDFView.getZoom();
            // For example, normalZoom 0.5 and zoom 1.5 give a scale of 3.0. A normalZoom of 0 or
            // less reports 1.0 instead of dividing by it.
            double scale = normalZoom > 0 ? zoom / normalZoom : 1.0;
            Boolean zoomingIn = null;
            if (toolManager != null) {
                // zoomingIn stays null while no earlier zoom is known. For example, from 1.5 down
                // to 1.0 it is false. The new zoom then becomes the reference for the next change.
                if (toolManager.previousZoom > 0) {
                    zoomingIn = zoom > toolManager.previousZoom;
                }
                toolManager.previousZoom = zoom;
                toolManager.calculatedZoom = scale;
            }
            if (scaleChangeListener != null) {
                // isDoubleTap is the flag that scaleChange received from the tool manager.
                scaleChangeListener.scaledChanged(scale, zoomingIn, isDoubleTap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void onPDFtapped() {
        try {
            if (pageClickListener != null && mPDFView != null) {
                // The PDF view is passed as the clicked view.
                pageClickListener.onClick(mPDFView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the article popovers of the edition at the given article.
     */
    protected void loadArticlePopover(String articleId) {
        try {
            Intent intent = new Intent(getActivity(), FragmentHolderActivity.class);
            intent.putExtra("loadThisFragment", Fragment_ReaderPopover.class.getName());
            intent.putExtra("startingId", articleId);
            // The cast picks the Parcelable overload; the whole edition goes under the
            // "editionGuid" key. cachePath lets the popovers use this edition's folder.
            intent.putExtra("editionGuid", (Parcelable) mEdition);
            intent.putExtra("cachePath", folderPath);
            intent.putExtra("fragmentTitle", "");
            // Answered by the reader container under the internal uri request.
            getActivity().startActivityForResult(intent, Consts.Requests.REQUEST_INTERNAL_URI);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected String getEditionGuid() {
        // Returns "" rather than null, so the folder path, overlay url and listener key can always
        // be built.
        return mEdition != null ? mEdition.mEditionGuid : "";
    }

    protected String getPublicationGuid() {
        return mEdition != null ? mEdition.mPubGuid : "";
    }

    /**
     * Page number of the page shown (the first one of a spread).
     */
    protected int getPageNumber(int index) {
        try {
            if (readerPages != null && readerPages.size() > index) {
                // A pageNum that is not a number throws, which is caught and falls through to the
                // position. For example, horizontalPosition 4 with index 1 and no readerPages
                // gives 6.
                return Integer.parseInt(readerPages.get(index).pageNum);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return horizontalPosition + 1 + index;
    }

    protected void trackExternalLink(String url) {
        try {
            if (ReaderManager.mTrackingListener != null) {
                // Tracked against the first page of a spread, with the link as given, before any
                // scheme is added.
                ReaderManager.mTrackingListener.trackExternalLink(mEdition, getPageNumber(0), url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles tapped links. JSON links carry "tracking" as <type>_<id>: "mo" opens the article
     * popover with that id, "ll" opens "target". Anything else is opened as a link (tel:, sms:
     * and mail addresses go to the matching app).
     */
    protected Listeners.UriClickHandler getUriClickHandler() {
        return new Listeners.UriClickHandler() {
            @Override
            public void handleUri(String uri) {
                try {
                    if (!isAdded()) {
                        return;
                    }
                    // A leading brace marks a JSON link. For example, tracking "mo_123" opens the
                    // popover at "123". Tracking with no underscore splits into one part and is
                    // ignored, as are unknown types.
                    if (uri.startsWith("{")) {
                        JSONObject link = new JSONObject(uri);
                        String[] tracking = link.optString("tracking").split("_");
                        if (tracking.length > 1) {
                            if (tracking[0].equals("mo")) {
                                loadArticlePopover(tracking[1]);
                            } else if (tracking[0].equals("ll")) {
                                openLink(link.optString("target"));
                            }
                        }
                    } else {
                        openLink(uri);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    protected void openLink(String target) {
        try {
            if (TextUtils.isEmpty(target)) {
                return;
            }
            // Tracked before the intent is built, so links that later fail to open are still
            // counted.
            trackExternalLink(target);
            Intent intent;
            if (target.startsWith("tel:")) {
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(target));
            } else if (target.startsWith("sms:")) {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(target));
            } else if (target.contains("@") && !target.startsWith("http")) {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(target.startsWith("mailto:") ? target : "mailto:" + target));
            } else {
                if (!target.startsWith("http://") && !target.startsWith("https://")) {
                    target = "http://" + target;
                }
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            }
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the overlay objects (links, images, videos) of the page shown and draws them on the
     * PDF. A spread fetches its second page once the first is drawn (doneAtexLeft). The feed url
     * is urls_atex with {EGUID} and {PNUM}; the last good copy is kept for offline use.
     */
    protected void downloadAtex() {
        try {
            // Also runs after a delay or from callbacks, when the fragment or document may be
            // gone.
            if (!isAdded() || mPDFView == null || mPDFView.getDoc() == null) {
                return;
            }
            // docPage is 1 or 2, and the page number comes from entry docPage - 1. For example,
            // readerPages numbered "7" and "8" fetch the feeds for 7 and then 8.
            final int docPage = doneAtexLeft ? 2 : 1;
            final String pageNumber = Integer.toString(getPageNumber(docPage - 1));
            String url = getString(R.string.urls_atex);
            url = url.replace("{EGUID}", getEditionGuid());
            url = url.replace("{PNUM}", pageNumber);
            // The cache buster is left out so the offline copy is found under the same url.
            url = url.replace("&cacheBuster={CACHE_BUSTER}", "").replace("{CACHE_BUSTER}", "");
            final String atexUrl = url;

            RequestQueueSingleton.getInstance().download(atexUrl, new RequestQueueSingleton.DownloadListener() {
                @Override
                public void onSuccess(String downloadedUrl, boolean fromCache, Cache.Entry entry) {
                    try {
                        if (isAdded() && mPDFView != null && mPDFView.getDoc() != null) {
                            String result = new String(entry.data, HttpHeaderParser.parseCharset(entry.responseHeaders));
                            // Only fresh responses are stored as the last good copy; a cached one
                            // is already stored.
                            if (!fromCache) {
                                RequestQueueSingleton.getInstance().fileWasGood(atexUrl, entry);
                            }
                            parseAtex(result, pageNumber, docPage);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String downloadedUrl, DownloadErrorHolder.DownloadError error) {
                    // A failed feed leaves this page without overlays and moves on to the second
                    // page, if there is one.
                    downloadNextAtex();
                }

                @Override
                public void onAddedToDownloadQueue() {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void downloadNextAtex() {
        try {
            // Runs at most once per document load, since doneAtexLeft stops it after page 2, and
            // only when the document has more than one page. It is reached on failure, on an empty
            // parse and when rendering finishes.
            if (isAdded() && mPDFView != null && mPDFView.getDoc() != null && !doneAtexLeft && mPDFView.getDoc().getPageCount() > 1) {
                doneAtexLeft = true;
                downloadAtex();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void parseAtex(String result, String pageNumber, int docPage) {
        try {
            // Built once per fragment and reused for page 2; only pnum changes between calls. Its
            // document is the one shown at creation.
            if (atexLoader == null) {
                atexLoader = new InfinityReader_AtexLoader();
                atexLoader.context = getActivity();
                atexLoader.handler = new Handler(Looper.getMainLooper());
                atexLoader.viewCtrl = mPDFView;
                atexLoader.doc = mPDFView.getDoc();
                atexLoader.renderingFinishedListener = new Listeners.RenderingFinishedListener() {
                    @Override
                    public void renderingFinished() {
                        // Finishing page 1 starts page 2. After page 2, doneAtexLeft is true, so
                        // the chain ends.
                        downloadNextAtex();
                    }
                };
            }
            atexLoader.pnum = docPage;
            PS_AtexHandler atexHandler = new PS_AtexHandler(getEditionGuid(), "", pageNumber, ReaderManager.getName());
            List<PS_AtexHandler.AtexObject> objects = atexHandler.parse(result);
            if (objects != null) {
                // The loader draws in reverse order, so the first object of the feed ends on top.
                Collections.reverse(objects);
                atexLoader.load(objects);
            } else {
                // An empty parse moves on just like a failure.
                downloadNextAtex();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putString(STATE_PDF_URL, pdfUrl);
            outState.putInt(STATE_POSITION, horizontalPosition);
            outState.putBoolean(STATE_DOUBLE_PAGED, isDoublePaged);
            outState.putBoolean(STATE_DOUBLE_TAP, allowDoubleTapZoom);
            if (mEdition != null) {
                outState.putParcelable(STATE_EDITION, mEdition);
            }
            if (readerPages != null) {
                outState.putSerializable(STATE_PAGES, readerPages);
            }
            // Listeners cannot go into the Bundle; they wait in the shared maps under this page's key.
            String key = getEditionGuid() + pdfUrl;
            ClickListeners.clickListeners.put(key, pageClickListener);
            ClickListeners.scaleChangeListeners.put(key, scaleChangeListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("unchecked")
    protected void restoreState(Bundle savedInstanceState) {
        try {
            pdfUrl = savedInstanceState.getString(STATE_PDF_URL);
            horizontalPosition = savedInstanceState.getInt(STATE_POSITION);
            isDoublePaged = savedInstanceState.getBoolean(STATE_DOUBLE_PAGED);
            // Defaults to true to match the field, so state saved without this key keeps
            // double-tap zoom on.
            allowDoubleTapZoom = savedInstanceState.getBoolean(STATE_DOUBLE_TAP, true);
            Parcelable edition = savedInstanceState.getParcelable(STATE_EDITION);
            if (edition instanceof EditionStub) {
                mEdition = (EditionStub) edition;
            }
            Serializable pages = savedInstanceState.getSerializable(STATE_PAGES);
            if (pages instanceof ArrayList) {
                // Unchecked cast; the list is assumed to hold the ReaderPage items saved in
                // onSaveInstanceState.
                readerPages = (ArrayList<ReaderPage>) pages;
            }
            String key = getEditionGuid() + pdfUrl;
            // Listeners the holder has already set are kept; only missing ones come from the maps.
            if (pageClickListener == null) {
                pageClickListener = ClickListeners.clickListeners.get(key);
            }
            if (scaleChangeListener == null) {
                scaleChangeListener = ClickListeners.scaleChangeListeners.get(key);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        try {
            if (mPDFView != null) {
                // The PDF view pauses before the base class stamps the pause time.
                mPDFView.pause();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mPDFView != null) {
                // Resumes after super.onResume, so onHalfHour runs before the PDF view restarts.
                mPDFView.resume();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            if (mPDFView != null) {
                mPDFView.purgeMemory();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (mHandler != null) {
                // Drops a pending overlay fetch so it does not run against a closed view.
                mHandler.removeCallbacks(atexLoaderRunnable);
            }
            if (atexLoader != null) {
                atexLoader.cancel();
                atexLoader.context = null;
            }
            // A page download still running would otherwise carry on for a page nobody shows.
            if (!TextUtils.isEmpty(activeDownloadUrl) && ReaderManager.mDownloadManager != null) {
                // Only the url in flight is cancelled; urls left on the stack were never started.
                ReaderManager.mDownloadManager.cancelDownload(activeDownloadUrl, new DownloaderException(DownloaderException.ERROR.REQUEST_CANCELLED));
            }
            if (mPDFView != null) {
                // The tool manager is detached before the tool and document close. The view is
                // then destroyed and the field nulled, so late callbacks fail their null checks
                // and do nothing.
                mPDFView.setToolManager(null);
                mPDFView.closeTool();
                mPDFView.closeDoc();
                mPDFView.destroy();
                mPDFView = null;
            }
            toolManager = null;
            mDoc = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }
}
