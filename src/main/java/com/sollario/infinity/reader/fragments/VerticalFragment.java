/*
 * Shows one reader page, or a two-page spread, of a PDF inside a fragment, with template-driven
 * views and Atex link data laid over the PDF canvas. onActivityCreated restores saved state. If
 * pdfUrl is set, it schedules setupReader, which downloads the comma-separated page files,
 * combines two of them into a spread when needed, and opens the result; otherwise it goes straight
 * to loadView. When the document loads, setReaderOrientation picks view modes and schedules the
 * Atex download, and loadView fetches templates whose ViewMaker output is placed by adjustPosition
 * and scaled by updateLayout and loopLayout. Click listeners cannot go in a Bundle, so they
 * survive recreation in static ClickListeners maps keyed by publication, edition and page ids.
 * Most methods catch and print every exception, so a failure leaves the page partly set up instead
 * of crashing.
 */
package com.sollario.infinity.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.activities.FragmentHolderActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.ClickListeners;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.tools.InfinityNewsdayReader_AtexLoader;
import com.sollario.infinity.reader.tools.InfinityToolManager;
import com.sollario.infinity.reader.tools.Infinity_LinkLoader;
import com.sollario.infinity.reader.tools.PDFUtils;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.readersdk.components.objects.ZipDownloadStub;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.json.JSONObject;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;

/**
 * The public fields are read in onActivityCreated. When there is no saved state, they must already
 * be set before the fragment reaches that callback, because nothing else in this class fills them.
 */
public class VerticalFragment extends BasicFragment {

    public static final String TAG = "VerticalFragment";

    /**
     * Comma-separated list of page PDF URLs. The first entry is the left page and an optional
     * second entry is the right page of a spread. Each downloaded file is stored under folderPath
     * with the MD5 of its URL as its name.
     */
    public String pdfUrl;
    /**
     * Comma-separated template ids: the first is for the left page and the second for the right
     * page of a spread. The values "0", "null" and "null,null" all mean that no template is
     * loaded.
     */
    public String viewId;
    public String publicationGuid;
    public String editionGuid;
    /**
     * Together with publicationGuid and editionGuid, this forms the key under which the click
     * listeners are parked in the static ClickListeners maps.
     */
    public String pid;
    public boolean isDoublePaged;
    /**
     * Zero-based page or spread index, saved under "pageNumber". Links and Atex parsing use
     * horizontalPosition + 1 as the page number, and getPageNumber derives the printed page pair
     * of a spread from it.
     */
    public int horizontalPosition;
    /**
     * Each canGo flag decides whether the matching arrow is shown and wired to its listener in
     * onActivityCreated.
     */
    public boolean canGoUp;
    public boolean canGoDown;
    public boolean canGoLeft;
    public boolean canGoRight;
    /**
     * Invoked with the PDF view as its argument whenever the change listener reports a tap.
     */
    public View.OnClickListener pageClickListener;
    public View.OnClickListener goUpListener;
    public View.OnClickListener goDownListener;
    public View.OnClickListener goLeftListener;
    public View.OnClickListener goRightListener;

    public float screenDensity;

    protected View leftView;
    protected View rightView;
    protected ProgressBar loadingSpinner;
    protected ImageView leftArrow;
    protected ImageView rightArrow;
    protected ImageView upArrow;
    protected ImageView downArrow;
    /**
     * Folder under the app's files dir, built as /pdfs/<publication>/<edition>/. Downloaded pages,
     * the combined spread file and cached Atex feeds are looked up here by MD5-derived names.
     */
    protected String folderPath;
    /**
     * Full path of the PDF that is actually opened, as built by getDoublePagePdf. For a single
     * page it is the downloaded file itself, and for a spread it is a combined file.
     */
    protected String page;
    /**
     * Canvas width and height captured once the document loads. They are the baseline for every
     * zoom ratio computed afterwards.
     */
    protected double originalWidth;
    protected double originalHeight;
    protected Listeners.PDFChangeListener changeListener;
    protected ViewMaker leftViewMaker;
    protected Template leftTemplate;
    protected ViewMaker rightViewMaker;
    protected Template rightTemplate;
    /**
     * Configuration orientation last read in loadTemplate. loopLayout chooses each view's portrait
     * or landscape layout from this value.
     */
    protected int orientation;
    protected InfinityToolManager toolManager;
    protected V3_PDFViewCtrl mPDFView;
    protected Handler mHandler;
    protected Runnable atexLoaderRunnable;
    /**
     * False while the Atex feed for the first page of the document is being handled. It becomes
     * true once the second page's feed has been requested, which both getPageNumber and parseAtex
     * consult.
     */
    protected boolean doneAtexLeft = false;
    protected InfinityNewsdayReader_AtexLoader atexLoader;
    protected String mAtexUrl;
    protected PS_HttpRetrieverV25 mAtexDownloader;
    protected V3_Listeners.ProgressListener progressListener;
    /**
     * Page URLs still to fetch. Being a stack, the last URL in pdfUrl is popped and downloaded
     * first.
     */
    protected Stack<String> downloads;
    /**
     * Zoom reported right after the document loads. loadTemplate passes it to each ViewMaker as
     * its screen density.
     */
    protected double normalZoom;
    /**
     * Timestamp string put into the Atex URL. It is empty when none is saved, and null once the
     * cache fallback has stripped it from the URL.
     */
    protected String mCacheBuster;
    protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 mAtexListener;
    protected ViewGroup rootView;
    /**
     * Last URL popped from the download stack; onDestroy cancels its download if it is non-empty.
     */
    protected String activeDownloadUrl;

    /**
     * Inflates the page layout and configures the PDF view control before keeping references to
     * the spinner and the four navigation arrows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This local stays null unless every lookup and setting below succeeds, so any exception
        // makes the fragment return no view at all.
        ViewGroup rootView = null;
        try {
            this.rootView = (ViewGroup) inflater.inflate(R.layout.view_pdfpage, container, false);
            this.mPDFView = (V3_PDFViewCtrl) this.rootView.findViewById(R.id.pdfPage_pdfView);
            this.mPDFView.setMaximumDoubleTapZoomLevel(getResources().getInteger(R.integer.max_zoom_level));
            this.mPDFView.setClientBackgroundColor(0, 0, 0, true);
            this.mPDFView.setupThumbnails(true, false, false, 0, 1024 * 1024 * 50, .1);
            this.mPDFView.setPageSpacing(0, 3, 0, 0);
            this.mPDFView.setZoomLimits(2, 1.0, 6.0);

            this.loadingSpinner = (ProgressBar) this.rootView.findViewById(R.id.pdfPage_loadingSpinner);
            this.leftArrow = (ImageView) this.rootView.findViewById(R.id.pdfPage_arrow_left);
            this.rightArrow = (ImageView) this.rootView.findViewById(R.id.pdfPage_arrow_right);
            this.upArrow = (ImageView) this.rootView.findViewById(R.id.pdfPage_arrow_right_up);
            this.downArrow = (ImageView) this.rootView.findViewById(R.id.pdfPage_arrow_right_down);

            // Only reached when nothing above threw, which is what makes the returned view
            // non-null.
            rootView = this.rootView;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    /**
     * Saves the plain values into the Bundle and parks the listeners, which a Bundle cannot hold,
     * in static maps.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putString("pdfUrl", this.pdfUrl);
            // The id is left out when it is null or "0", so a restored viewId is null and loadView
            // then skips templates.
            if (this.viewId != null && !this.viewId.equals("0")) {
                outState.putString("viewId", this.viewId);
            }
            outState.putString("publicationGuid", this.publicationGuid);
            outState.putString("editionGuid", this.editionGuid);
            outState.putString("pid", this.pid);
            outState.putBoolean("isDoublePaged", this.isDoublePaged);
            outState.putInt("pageNumber", this.horizontalPosition);
            outState.putBoolean("canGoUp", this.canGoUp);
            outState.putBoolean("canGoDown", this.canGoDown);
            outState.putBoolean("canGoLeft", this.canGoLeft);
            outState.putBoolean("canGoRight", this.canGoRight);

            // Built the same way in onActivityCreated so the listeners can be found again; null
            // ids simply concatenate as "null". A second fragment with the same three ids
            // overwrites the entries under this key.
            String key = this.publicationGuid + this.editionGuid + this.pid;
            ClickListeners.clickListeners.put(key, pageClickListener);
            ClickListeners.upClickListeners.put(key, goUpListener);
            ClickListeners.downClickListeners.put(key, goDownListener);
            ClickListeners.leftClickListeners.put(key, goLeftListener);
            ClickListeners.rightClickListeners.put(key, goRightListener);

            super.onSaveInstanceState(outState);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores state, builds the change listener, starts loading the page, and shows or hides the
     * arrows.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);

            // The no-argument Handler binds to the looper of the current thread, which is the main
            // thread during this callback.
            this.mHandler = new Handler();
            // This one runnable instance is kept so that setReaderOrientation can cancel a pending
            // Atex download with removeCallbacks before posting it again.
            this.atexLoaderRunnable = new Runnable() {

                @Override
                public void run() {
                    downloadAtex();
                }
            };

            // Listeners come back from the static maps under the same key used when saving. If
            // nothing was stored under it, the fields become null and the arrows get null click
            // listeners.
            if (savedInstanceState != null) {
                //restore our saved state if it exists
                this.pdfUrl = savedInstanceState.getString("pdfUrl");
                this.editionGuid = savedInstanceState.getString("editionGuid");
                this.pid = savedInstanceState.getString("pid");
                this.publicationGuid = savedInstanceState.getString("publicationGuid");
                this.viewId = savedInstanceState.getString("viewId");
                this.isDoublePaged = savedInstanceState.getBoolean("isDoublePaged");
                this.horizontalPosition = savedInstanceState.getInt("pageNumber");
                this.canGoUp = savedInstanceState.getBoolean("canGoUp");
                this.canGoDown = savedInstanceState.getBoolean("canGoDown");
                this.canGoLeft = savedInstanceState.getBoolean("canGoLeft");
                this.canGoRight = savedInstanceState.getBoolean("canGoRight");

                String key = this.publicationGuid + this.editionGuid + this.pid;
                this.pageClickListener = ClickListeners.clickListeners.get(key);
                this.goUpListener = ClickListeners.upClickListeners.get(key);
                this.goDownListener = ClickListeners.downClickListeners.get(key);
                this.goLeftListener = ClickListeners.leftClickListeners.get(key);
                this.goRightListener = ClickListeners.rightClickListeners.get(key);
            }

            //Set up the listeners for the PDF View.
            this.changeListener = new Listeners.PDFChangeListener() {
                @Override
                public void scaleChange() {
                    // For a spread, only half the canvas counts as one page's width. For example,
                    // with an original width of 1200 and a current canvas of 2400 in a spread,
                    // newWidth is 1200 and the zoom is 1.0.
                    double zoom;
                    int newWidth = (int) (mPDFView.getCanvasWidth() / (isDoublePaged ? 2 : 1));
                    zoom = (double) newWidth / originalWidth;
                    if (toolManager != null) {
                        toolManager.calculatedZoom = zoom;
                    }
                    // Templates are reloaded at the new scale so their overlays follow the zoom.
                    if (leftViewMaker != null) {
                        loadTemplate(leftViewMaker, true);
                    }
                    if (rightViewMaker != null) {
                        loadTemplate(rightViewMaker, false);
                    }
                }

                @Override
                public void moved() {
                    adjustPosition();
                }

                @Override
                public void tapped() {
                    if (pageClickListener != null) {
                        pageClickListener.onClick(mPDFView);
                    }
                }
            };

            // Must be set before getDoublePagePdf, which builds the page path from folderPath. It
            // also needs the activity, so it cannot be set earlier, in onCreateView.
            this.folderPath = getActivity().getFilesDir() + "/pdfs/" + this.publicationGuid + "/" + this.editionGuid + "/";
            // Without a pdfUrl, no document is loaded at all and templates are requested straight
            // away.
            if (pdfUrl != null && !pdfUrl.equalsIgnoreCase("")) {
                page = this.getDoublePagePdf();
                // Posted through the view's message queue with a 10 ms delay, so setupReader runs
                // after this callback has returned.
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupReader();
                    }
                }, 10);
            } else {
                this.loadView();
            }

            // Each arrow is shown, raised above the PDF view and wired to its listener only when
            // its flag is set; otherwise it is removed from layout.
            if (this.canGoUp) {
                upArrow.setVisibility(View.VISIBLE);
                upArrow.bringToFront();
                upArrow.setOnClickListener(this.goUpListener);
            } else {
                upArrow.setVisibility(View.GONE);
            }
            if (this.canGoDown) {
                downArrow.setVisibility(View.VISIBLE);
                downArrow.bringToFront();
                downArrow.setOnClickListener(this.goDownListener);
            } else {
                downArrow.setVisibility(View.GONE);
            }
            if (this.canGoLeft) {
                leftArrow.setVisibility(View.VISIBLE);
                leftArrow.bringToFront();
                leftArrow.setOnClickListener(this.goLeftListener);
            } else {
                leftArrow.setVisibility(View.GONE);
            }
            if (this.canGoRight) {
                rightArrow.setVisibility(View.VISIBLE);
                rightArrow.bringToFront();
                rightArrow.setOnClickListener(this.goRightListener);
            } else {
                rightArrow.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registers the document-load callback and the tool manager, then either downloads the missing
     * page files or opens the existing page file.
     */
    protected void setupReader() {
        try {
            if (this.mPDFView != null) {
                // The load callback records normalZoom, originalWidth and originalHeight before
                // calling loadView. That order matters because template sizing and zoom ratios all
                // divide by these baselines.
                this.mPDFView.setDocumentLoadListener(new PDFViewCtrl.DocumentLoadListener() {

                    @Override
                    public void onDocumentLoaded() {
                        try {
                            setReaderOrientation();

                            if (loadingSpinner != null) {
                                if (loadingSpinner.getVisibility() != View.GONE) {
                                    loadingSpinner.setVisibility(View.GONE);
                                }
                            }
                            normalZoom = mPDFView.getZoom();
                            originalWidth = mPDFView.getCanvasWidth();
                            originalHeight = mPDFView.getCanvasHeight();
                            loadView();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                // Tools are attached before any document is set, so taps and moves reach
                // changeListener from the start.
                this.setupPdfTools();
            }
            // The check is on the final page path. For a spread, a missing combined file triggers
            // the download chain, which skips parts that are already on disk.
            if (!pdfExists(page)) {
                downloadPage();
            } else {
                loadPagePdf();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the left and right overlay views so they track the screen position of their page's
     * origin. It does nothing until a tool manager exists.
     */
    protected void adjustPosition() {
        try {
            if (this.toolManager != null) {
                // The screen point of page point (0,0) on page 1, minus the canvas height, gives
                // the margins. For example, pos (40, 1800) with a canvas height of 1600 yields
                // leftMargin 40 and topMargin 200.
                double[] pos = this.mPDFView.convPagePtToScreenPt(0, 0, 1);
                int x = (int) pos[0];
                int y = (int) (pos[1] - this.mPDFView.getCanvasHeight());
                if (this.leftView != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.leftView.getLayoutParams();
                    params.leftMargin = x;
                    params.topMargin = y;
                    this.leftView.setLayoutParams(params);
                }
                // The same conversion on page 2 positions the right-hand overlay of a spread.
                pos = this.mPDFView.convPagePtToScreenPt(0, 0, 2);
                x = (int) pos[0];
                y = (int) (pos[1] - this.mPDFView.getCanvasHeight());
                if (this.rightView != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.rightView.getLayoutParams();
                    params.leftMargin = x;
                    params.topMargin = y;
                    this.rightView.setLayoutParams(params);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the download stack from pdfUrl and starts the one-at-a-time chain in
     * downloadSinglePage.
     */
    protected void downloadPage() {
        try {
            this.progressListener = new V3_Listeners.ProgressListener() {
                @Override
                public void interupted() {

                }

                @Override
                public void updateProgress(Integer progress) {
                    //Do nothing for now.
                }

                @Override
                public void finished() {
                    downloadSinglePage();
                }
            };
            this.downloads = new Stack<>();
            // For example, "A,B" pushes A then B, so B is fetched first and A last.
            String[] urls = this.pdfUrl.split(",");
            Collections.addAll(this.downloads, urls);
            this.downloadSinglePage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Processes one URL per call and re-enters itself from every outcome: file already present,
     * offline, download failed, or download complete. When the stack is empty, it builds the
     * spread or opens the single page. The isAdded check ends the chain once the fragment is
     * detached.
     */
    protected void downloadSinglePage() {
        try {
            if (isAdded()) {
                if (this.downloads.size() > 0) {
                    activeDownloadUrl = this.downloads.pop();
                    // Each file is named by the MD5 of its URL, the same naming that completeDps
                    // and getDoublePagePdf use to find it.
                    String localPid = StaticUtils.makeMd5(activeDownloadUrl);
                    File existingFile = new File(this.folderPath + localPid);
                    if (existingFile.exists()) {
                        this.downloadSinglePage();
                    } else {
                        // if network is available
                        if(application.isNetworkAvailable()) {
                            String fileName = this.folderPath + localPid;
                            ZipDownloadStub packet = new ZipDownloadStub();
                            packet.mFileName = fileName;
                            packet.mZipUrl = activeDownloadUrl;
                            ReaderManager.mDownloadManager.download(activeDownloadUrl, "Downloading Page", StaticUtils.makeMd5(activeDownloadUrl), new com.sollario.readersdk.components.Listeners.ManagedDownloadListener() {
                                @Override
                                public void progressUpdate(int progress, ZipDownloadStub thisZip) {

                                }

                                @Override
                                public void downloadFailed(ZipDownloadStub thisZip, DownloaderException e) {
                                    // A failed download also just continues the chain; completeDps
                                    // later checks which files actually exist.
                                    downloadSinglePage();
                                }

                                @Override
                                public void downloadComplete(long downloadId, String fileName, ZipDownloadStub thisPacket) {
                                    try {
                                        // The download manager reports a URI string, so only its
                                        // path part is used to locate the downloaded file.
                                        File oldFile = new File(Uri.parse(fileName).getPath());
                                        if (oldFile != null && oldFile.exists()) {
                                            // copy into filename specified in packet
                                            File newFile = new File(thisPacket.mFileName);

                                            // mkdirs creates the parent folders and also a
                                            // directory at the target path itself. The following
                                            // delete removes that empty directory, or an older
                                            // file at that path, so the copy can write a fresh
                                            // file there.
                                            newFile.mkdirs();
                                            if (newFile.exists()) {
                                                newFile.delete();
                                            }

                                            StaticUtils.copy(oldFile, newFile);

                                            if (ReaderManager.mDownloadManager != null) {
                                                String url = thisPacket.mZipUrl;
                                                ReaderManager.mDownloadManager.fileNoLongerNeeded(url);
                                            }
                                        }

                                        // The chain continues only while the fragment is still
                                        // attached, since the callback may arrive after it has
                                        // left.
                                        if(isAdded()){
                                            downloadSinglePage();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, packet);
                        } else {
                            // just continue to next download from stack
                            downloadSinglePage();
                        }
                    }
                } else {
                    // Reached once the stack is empty: a spread must be combined first, while a
                    // single page can be opened directly.
                    if (this.isDoublePaged) {
                        this.completeDps();
                    } else {
                        this.loadPagePdf();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the spread file at page from the downloaded parts, then opens it. Nothing happens
     * unless the first part exists.
     */
    protected void completeDps() {
        try {
            String[] pids = this.pdfUrl.split(",");
            //Assume we have the first file.
            String fileName = this.folderPath + StaticUtils.makeMd5(pids[0]);
            if (this.pdfExists(fileName)) {
                // With two parts, the right-hand file (pids[1]) is passed first and the left-hand
                // file second. A single part is combined with an empty path in place of the right
                // page.
                if (pids.length > 1) {
                    //assume right page only if there are 2 pids.
                    String fileName1 = this.folderPath + StaticUtils.makeMd5(pids[1]);
                    // If the second part is absent, no spread is written. loadPagePdf then finds a
                    // file only if one was built earlier.
                    if (this.pdfExists(fileName1)) {
                        //Both files exist, make the DPS.
                        PDFUtils.makeDoublePage(fileName1, fileName, this.page);
                    }
                } else {
                    //Only need to combine the one page.
                    PDFUtils.makeDoublePage("", fileName, this.page);
                }
                this.loadPagePdf();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the path of the file to open. For example, "A,B" gives folderPath + md5(A) + "_" +
     * md5(B), while a lone "A" gives folderPath + md5(A), which is the downloaded file itself.
     */
    protected String getDoublePagePdf() {
        String fileName = "";
        try {
            String[] pids = this.pdfUrl.split(",");
            if (pids.length > 1) {
                fileName = this.folderPath + StaticUtils.makeMd5(pids[0]) + "_" + StaticUtils.makeMd5(pids[1]);
            } else {
                fileName = this.folderPath + StaticUtils.makeMd5(pids[0]);
            }
        } catch (Exception ex) {
            // If building the path throws, the empty string is returned, and pdfExists then
            // reports false for it.
            ex.printStackTrace();
        }
        return fileName;
    }

    /**
     * Shows the spinner and hands the page file to the PDF view. The spinner is hidden again by
     * the document-load callback in setupReader.
     */
    protected void loadPagePdf() {
        try {
            if (this.isAdded() && this.mPDFView != null) {
                if (this.loadingSpinner != null) {
                    if (this.loadingSpinner.getVisibility() != View.VISIBLE) {
                        this.loadingSpinner.setVisibility(View.VISIBLE);
                    }
                    this.loadingSpinner.bringToFront();
                }
                if (pdfExists(page)) {
                    try {
                        PDFDoc doc = new PDFDoc(page);
                        this.mPDFView.setDoc(doc);
                    } catch (PDFNetException e) {
                        // A file that PDFNet cannot open is removed, so a later setupReader finds
                        // it missing and downloads or rebuilds it.
                        deleteBadFile();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Removes the file at page if it exists; any error is only printed.
     */
    protected void deleteBadFile() {
        try {
            File badFile = new File(page);
            if (badFile.exists()) {
                badFile.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests the overlay templates named in viewId when the build flag allows it. Otherwise, or
     * when there are no ids, it only makes sure the tool manager is attached.
     */
    protected void loadView() {
        try {
            boolean loadInfinity = getResources().getBoolean(R.bool.buildFlag_reader_loadInfinity);
            if (loadInfinity) {
                if (this.viewId != null && !this.viewId.equals("0") && !this.viewId.equals("null") && !this.viewId.equals("null,null")) {
                    String[] viewIds = this.viewId.split(",");
                    if (viewIds.length > 0) {
                        TemplateDownloader templateDownloader = new TemplateDownloader();

                        templateDownloader.appId = getString(R.string.config_appId);
                        templateDownloader.platformId = this.application.getTemplateApplicationPlatform();
                        templateDownloader.accountId = this.application.getAccountId();
                        templateDownloader.packageName = this.application.getPackageName();
                        templateDownloader.context = getActivity();

                        if(mPDFView != null){
                            // The size sent to the template service is page 1's size in PDF units,
                            // truncated to int. The same values are used for both the width and
                            // the screen width.
                            int ph = (int)mPDFView.getDoc().getPage(1).getPageHeight();
                            int pw = (int)mPDFView.getDoc().getPage(1).getPageWidth();

                            templateDownloader.width = Integer.toString(pw);
                            templateDownloader.screenWidth = templateDownloader.width;
                            templateDownloader.height = Integer.toString(ph);
                            templateDownloader.screenHeight = templateDownloader.height;

                        } else {
                            // Without a PDF view, the fragment's own size is used, with the width
                            // halved for spreads. For example, a view 1600 wide becomes "800".
                            if (this.isDoublePaged) {
                                templateDownloader.width = Integer.toString(this.getView().getWidth() / 2);
                            } else {
                                templateDownloader.width = Integer.toString(this.getView().getWidth());
                            }
                            templateDownloader.screenWidth = templateDownloader.width;
                            templateDownloader.height = Integer.toString(this.getView().getHeight());
                            templateDownloader.screenHeight = templateDownloader.height;
                        }

                        templateDownloader.templatesListener = new com.sollario.infinity.components.Listeners.TemplatesListener() {
                            @Override
                            public void templatesLoaded(HashMap<String, Template> templates) {

                                try {

                                    // An empty result falls back to attaching the tool manager
                                    // alone. A right template is looked up only for spreads with a
                                    // second id.
                                    if (templates.size() > 0) {
                                        String[] viewIds = viewId.split(",");
                                        leftTemplate = templates.get(viewIds[0]);
                                        if (isDoublePaged && viewIds.length > 1) {
                                            rightTemplate = templates.get(viewIds[1]);
                                        }
                                        // A ViewMaker is created only for a template that was
                                        // found. Its generated views are positioned later, in the
                                        // ReadyListener set up by setupLeftViewMaker or
                                        // setupRightViewMaker.
                                        if (leftTemplate != null) {
                                            setupLeftViewMaker();

                                            loadTemplate(leftViewMaker, true);
                                        }
                                        if (rightTemplate != null) {
                                            setupRightViewMaker();

                                            loadTemplate(rightViewMaker, false);
                                        }
                                    } else {
                                        addClickHandler();
                                    }

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void errored() {

                            }
                        };

                        // The ids are passed to the downloader as a list of Objects, in the same
                        // order as in viewId.
                        ArrayList<Object> ids = new ArrayList<Object>();
                        Collections.addAll(ids, viewIds);
                        ids.trimToSize();
                        templateDownloader.downloadTemplates(ids);
                    }
                } else {
                    this.addClickHandler();
                }
            } else {
                this.addClickHandler();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ensures that changeListener is connected through a tool manager even when no template
     * overlay is loaded.
     */
    protected void addClickHandler() {
        if (this.toolManager == null) {
            this.setupPdfTools();
        }
    }

    /**
     * Chooses page view and presentation modes from the spread flag, the device orientation and,
     * for single pages in portrait, the shape of page 1. It then reschedules the Atex download.
     */
    protected void setReaderOrientation() {
        try {
            if (this.isDoublePaged) {
                // Spreads use one mode pair in portrait. In landscape, the first position (index
                // 0) gets a different presentation mode from every later spread.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mPDFView.setPageViewMode(1);
                    mPDFView.setPagePresentationMode(1);
                } else {
                    mPDFView.setPageViewMode(0);
                    if (this.horizontalPosition == 0) {
                        mPDFView.setPagePresentationMode(5);
                    } else {
                        mPDFView.setPagePresentationMode(3);
                    }
                }
            } else {
                mPDFView.setPagePresentationMode(1);
                // In portrait, a page wider than it is tall gets a different view mode from an
                // upright page. Without a document, the upright-page mode is used.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    PDFDoc doc = mPDFView.getDoc();
                    if (doc != null) {
                        if (doc.getPageCount() > 0) {
                            // Page 1 is used for the aspect check here, as loadView does for the
                            // same document.
                            Page page = doc.getPage(1);
                            if (page != null) {
                                double pageWidth = page.getPageWidth();
                                double pageHeight = page.getPageHeight();
                                if (pageWidth > pageHeight) {
                                    mPDFView.setPageViewMode(1);
                                } else {
                                    mPDFView.setPageViewMode(2);
                                }
                            }
                        }
                    } else {
                        mPDFView.setPageViewMode(2);
                    }
                } else {
                    mPDFView.setPageViewMode(1);
                }
            }
            // doneAtexLeft is reset so the first page's feed is fetched again. Removing the
            // pending runnable before posting means repeated calls, such as a load followed by a
            // rotation, lead to a single download 350 ms after the last call.
            boolean loadAtex = getResources().getBoolean(R.bool.buildFlag_reader_loadAtex);
            if (loadAtex) {
                this.doneAtexLeft = false;
                this.mHandler.removeCallbacks(this.atexLoaderRunnable);
                this.mHandler.postDelayed(this.atexLoaderRunnable, 350);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Determine if the pdf exists already.
     */
    protected boolean pdfExists(String fileName){
        // Any exception, such as the NullPointerException that File throws for a null name, yields
        // false.
        boolean ret = false;
        try {
            File existingPdf = new File(fileName);
            ret = existingPdf.exists();
        } catch (Exception ex) {

        }
        return ret;
    }

    /**
     * The PDF view is paused before the fragment's own pause handling runs.
     */
    @Override
    public void onPause() {
        try {
            if (mPDFView != null) {
                this.mPDFView.pause();
            }
            super.onPause();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The PDF view and both view makers resume only after the superclass call.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            if (mPDFView != null) {
                this.mPDFView.resume();
            }
            if (leftViewMaker != null) {
                this.leftViewMaker.processOnResume();
            }
            if (rightViewMaker != null) {
                this.rightViewMaker.processOnResume();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tears down in order: the Atex loader and document first, then the pending page download, the
     * overlays, and finally the PDF view itself.
     */
    @Override
    public void onDestroy() {
        try {
            this.closeDoc();
            // Only the URL popped last is cancelled; URLs still on the stack were never started.
            if(!TextUtils.isEmpty(activeDownloadUrl))
                ReaderManager.mDownloadManager.cancelDownload(activeDownloadUrl, new DownloaderException(DownloaderException.ERROR.REQUEST_CANCELLED));

            // The view makers are destroyed only when a tool manager was created, which is the
            // state in which their views were generated.
            if (this.toolManager != null) {
                this.leftView = null;
                if (this.leftViewMaker != null) {
                    this.leftViewMaker.destroy();
                    this.leftViewMaker = null;
                }
                this.rightView = null;
                if (this.rightViewMaker != null) {
                    this.rightViewMaker.destroy();
                    this.rightViewMaker = null;
                }
            }

            if (this.mPDFView != null) {
                // References back to the activity and fragment are cleared before the PDF view is
                // detached from its parent and destroyed.
                if (this.atexLoader != null) {
                    this.atexLoader.context = null;
                }
                this.mPDFView.setToolManager(null);
                if (this.toolManager != null) {
                    this.toolManager.readerFragment = null;
                    this.toolManager = null;
                }
                this.mPDFView.closeTool();
                int length = this.mPDFView.getChildCount();
                if (length > 0) {
                    this.mPDFView.removeAllViews();
                }
                this.rootView.removeView(this.mPDFView);
                this.mPDFView.destroy();
                this.mPDFView = null;
            }
            super.onDestroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the PDF view to release memory it holds whenever the system reports low memory.
     */
    @Override
    public void onLowMemory() {
        try {
            super.onLowMemory();
            if (this.mPDFView != null) {
                this.mPDFView.purgeMemory();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels any Atex rendering before closing the document, since the loader draws into that
     * document.
     */
    protected void closeDoc() {
        try {
            if (this.mPDFView != null) {
                if (this.atexLoader != null) {
                    this.atexLoader.cancel();
                }
                this.mPDFView.closeDoc();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Configures the ViewMaker with orientation, zoom and density, then loads its template. Links
     * it reports are drawn into the PDF view. Precondition: the template for the chosen side must
     * be non-null.
     */
    public void loadTemplate(final ViewMaker viewMaker, final boolean isLeft) {
        try {
            if (this.isAdded() && this.mPDFView != null) {
                this.orientation = getActivity().getResources().getConfiguration().orientation;
                viewMaker.orientation = this.orientation;
                double newWidth = this.mPDFView.getCanvasWidth();
                // Unlike scaleChange, the full canvas width is used here. For example, a canvas of
                // 1500 against an originalWidth of 1000 gives a zoom of 1.5.
                double zoom = newWidth / originalWidth;
                viewMaker.zoom = zoom;
                viewMaker.setScreenDensity((float)this.normalZoom);
                viewMaker.isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
                if (isLeft) {
                    viewMaker.template = leftTemplate;
                    viewMaker.viewConfigurations = leftTemplate.viewConfigurations;
                } else {
                    viewMaker.template = rightTemplate;
                    viewMaker.viewConfigurations = rightTemplate.viewConfigurations;
                }
                viewMaker.loadTemplateVerticalFrag(new Listeners.GetPageLinksListener() {

                    @Override
                    public void gotLinkObjects(ArrayList<PS_Link> thisList) {
                        try {
                            for (PS_Link l : thisList) {
                                // Every link is given the same page number, position + 1; for
                                // example, horizontalPosition 3 tags all links with page 4.
                                l.page = horizontalPosition + 1;
                                l.isRect = true;
                            }

                            if (mPDFView != null) {
                                // The loader exists only for this batch: it places the links on
                                // the left or right page, the view is redrawn, and the loader is
                                // destroyed.
                                Infinity_LinkLoader ill = new Infinity_LinkLoader(getActivity(), thisList, mPDFView);
                                ill.processPage(isLeft);
                                mPDFView.update();
                                ill.destroy();
                                System.gc();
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

    /**
     * Creates and attaches the tool manager that reports zoom, move and tap events to
     * changeListener. The cast to InfinityReaderActivity throws under any other host activity, and
     * the catch below then leaves the fragment without tools.
     */
    protected void setupPdfTools(){
        try{
            if(this.mPDFView != null && this.isAdded()){
                ReaderView target = ((InfinityReaderActivity)getActivity()).getReaderView();
                if (target != null && target.readerFragment != null) {
                    this.toolManager = new InfinityToolManager(this.mPDFView, target.readerFragment);
                }else{
                    this.toolManager = new InfinityToolManager(this.mPDFView);
                }
                this.toolManager.changeListener = this.changeListener;
                boolean handleLocally = this.getResources().getBoolean(R.bool.buildFlag_reader_handleUriInternally);
                if(handleLocally) {
                    // JSON payloads are routed by their "tracking" value. For example, "mo_42"
                    // splits into ["mo","42"] and opens the popover starting at id 42, while an
                    // "ll_" prefix opens the "target" link. Values without an underscore are
                    // ignored.
                    this.toolManager.uriClickHandler = new Listeners.UriClickHandler() {

                        @Override
                        public void handleUri(String uri) {
                            try {
                                //json?
                                if (uri.startsWith("{")) {
                                    JSONObject rootObject = new JSONObject(uri);
                                    if (rootObject != null) {
                                        String[] splitId = rootObject.optString("tracking").split("_");
                                        if (splitId.length > 1) {
                                            String target = rootObject.optString("target");
                                            if (splitId[0].equals("mo")) {
                                                Intent intent = new Intent(getActivity(), FragmentHolderActivity.class);
                                                intent.putExtra("loadThisFragment", ReaderPopoverFragment.class.getName());
                                                intent.putExtra("startingId", splitId[1]);
                                                intent.putExtra("editionGuid", editionGuid);
                                                intent.putExtra("allowRotation", true);

                                                //add this for omniture.
                                                if (toolManager != null && toolManager.readerFragment != null) {
                                                    if(application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
                                                        HashMap<String, Object> extraData = toolManager.readerFragment.getOmnitureParams();
                                                        if (extraData != null) {
                                                            intent.putExtra("omnitureParams", extraData);
                                                        }
                                                    }
                                                    if (toolManager.readerFragment.sectionTitles != null) {
                                                        intent.putStringArrayListExtra("editionSections", toolManager.readerFragment.sectionTitles);
                                                    }
                                                }

                                                intent.putExtra("cachePath", application.getFilesDir().toString() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/");
                                                // The result comes back through onActivityResult,
                                                // which forwards only resultCode 777 to the view
                                                // makers.
                                                startActivityForResult(intent, 785);
                                            } else if (splitId[0].equals("ll")) {
                                                Activity activity = getActivity();
                                                if (activity instanceof BasicActivity) {
                                                    String omniture_pageName = ((BasicActivity) activity).omniture_pageName;
                                                }
                                                application.trackExternalLink(getActivity(), target);
                                                if (!target.startsWith("http://") && !target.startsWith("https://") && !target.contains("tel:") && !target.startsWith("sms:")) {
                                                    target = "http://" + target;
                                                }
                                                Intent view = new Intent("android.intent.action.VIEW", Uri.parse(target));
                                                // sms: targets are sent with SENDTO; every other
                                                // target is opened with VIEW.
                                                if (target.startsWith("sms:"))
                                                    view = new Intent("android.intent.action.SENDTO", Uri.parse(target));
                                                startActivity(view);
                                            }
                                        }
                                    }
                                } else {
                                    // Plain, non-JSON URIs get the same prefixing, except that
                                    // sms: is matched anywhere in the string rather than only at
                                    // the start.
                                    if (!uri.startsWith("http://") && !uri.startsWith("https://") && !uri.contains("tel:") && !uri.contains("sms:")) {
                                        uri = "http://" + uri;
                                    }
                                    Intent view = new Intent("android.intent.action.VIEW", Uri.parse(uri));
                                    if (uri.startsWith("sms:"))
                                        view = new Intent("android.intent.action.SENDTO", Uri.parse(uri));
                                    startActivity(view);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                }
                this.mPDFView.setToolManager(this.toolManager);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reapplies the view modes, which also reschedules Atex, and tells each view maker the new
     * orientation before it rotates its views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            setReaderOrientation();
            if (this.leftViewMaker != null) {
                this.leftViewMaker.isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
                this.leftViewMaker.eventMinion.doRotation();
            }
            if (this.rightViewMaker != null) {
                this.rightViewMaker.isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
                this.rightViewMaker.eventMinion.doRotation();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the left ViewMaker. Its ready callback stores the generated view as leftView, then
     * positions and scales it against page 1.
     */
    protected void setupLeftViewMaker() {
        try {
            this.leftViewMaker = new ViewMaker(this, this.rootView);
            this.leftViewMaker.readyListener = new com.sollario.infinity.components.Listeners.ReadyListener() {

                @Override
                public void viewsGenerated(View generatedView) {
                    try {
                        // Views can be generated before any tool manager exists, so one is created
                        // here to keep zoom and move events reaching the overlay.
                        if (toolManager == null) {
                            setupPdfTools();
                        }
                        leftView = generatedView;
                        leftView.setVisibility(View.VISIBLE);
                        leftView.bringToFront();
                        adjustPosition();
                        updateLayout(leftView, leftViewMaker);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors setupLeftViewMaker for the right page; adjustPosition places rightView at page 2's
     * origin.
     */
    protected void setupRightViewMaker() {
        try {
            this.rightViewMaker = new ViewMaker(this, this.rootView);
            this.rightViewMaker.readyListener = new com.sollario.infinity.components.Listeners.ReadyListener() {

                @Override
                public void viewsGenerated(View generatedView) {
                    try {
                        if (toolManager == null) {
                            setupPdfTools();
                        }
                        rightView = generatedView;
                        rightView.setVisibility(View.VISIBLE);
                        rightView.bringToFront();
                        adjustPosition();
                        updateLayout(rightView, rightViewMaker);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fits the template's root layout into the canvas while keeping its aspect ratio, then scales
     * every generated view by the resulting factor. For example, with a canvas of 1200×1600 and a
     * root of 600×900, the ratio is 0.667 and the height of 1800 is clamped to 1600. The width
     * becomes 1066, and screenAdjustment is max(1.777, 1.778) = 1.778.
     */
    protected void updateLayout(View generatedView, ViewMaker viewMaker) {
        try {
            try{
                int newWidth = (int) (this.mPDFView.getCanvasWidth() / (isDoublePaged ? 2 : 1));
                // The zoom comes from the width before clamping and is also published to the tool
                // manager.
                double zoom = (double) newWidth / originalWidth;
                if (this.toolManager != null) {
                    this.toolManager.calculatedZoom = zoom;
                }
                ViewConfiguration rootConfiguration = viewMaker.viewConfigurations.get(viewMaker.template.rootIdentifier);

                LayoutConfiguration rootLayout;
                if (viewMaker.isPortrait) {
                    rootLayout = rootConfiguration.portraitConfiguration;
                } else {
                    rootLayout = rootConfiguration.landscapeConfiguration;
                }
                // A template may define only one orientation, in which case the other one is used.
                // If both are missing, the NullPointerException below is caught by the outer
                // handler.
                if (rootLayout == null) {
                    if (!viewMaker.isPortrait) {
                        rootLayout = rootConfiguration.portraitConfiguration;
                    } else {
                        rootLayout = rootConfiguration.landscapeConfiguration;
                    }
                }

                // ratio is width over height of the template root, so newWidth / ratio is the
                // height that keeps the template's shape.
                double ratio = (double) rootLayout.position.width / rootLayout.position.height;
                double oldWidth = (double) rootLayout.position.width;
                double oldHeight = (double) rootLayout.position.height;
                // The height is derived from the canvas-based width using the template's aspect
                // ratio.
                int newHeight = (int) (newWidth / ratio);
                // Clamp to the canvas height and keep the aspect ratio
                if (newHeight > this.mPDFView.getCanvasHeight()) {
                    // Clamping the height recomputes the width from the same ratio, so the two
                    // adjustments stay nearly equal.
                    newHeight = (int) this.mPDFView.getCanvasHeight();
                    newWidth = (int) (newHeight * ratio);
                }
                double widthAdjustment = (double) newWidth / oldWidth;
                double heightAdjustment = (double) newHeight / oldHeight;
                double screenAdjustment;
                // Taking the larger factor scales the overlay up to the tighter fit rather than
                // down.
                screenAdjustment = Math.max(widthAdjustment, heightAdjustment);
                // The zoom passed on is never below 1, so overlays are not shrunk under the
                // baseline size.
                loopLayout(generatedView, this.mPDFView, zoom < 1 ? 1 : zoom, viewMaker, screenAdjustment);
            } catch(IllegalStateException ise){

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * recursive methods to load the layout params of all the views.
     * @param view view being processed
     * @param parent parent view
     */
    protected void loopLayout(View view, ViewGroup parent, double zoom, ViewMaker viewMaker, double screenAdjustment) {
        // Children are handled before their parent, so the recursion works from the leaves up.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int length = viewGroup.getChildCount();
            if (length > 0) {
                for (int i = 0; i < length; ++i) {
                    loopLayout(viewGroup.getChildAt(i), viewGroup, zoom, viewMaker, screenAdjustment);
                }
            }
        }
        // Each view's tag is its configuration id. It is looked up in the shared configurations
        // first, then in the ViewMaker's unique ones, and a view with no match keeps its current
        // bounds.
        String id = (String) view.getTag();
        ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(id);
        if (viewConfiguration == null) {
            viewConfiguration = viewMaker.uniqueConfigurations.get(id);
        }
        if (viewConfiguration != null) {
            LayoutConfiguration layoutConfig;
            // The orientation field set in loadTemplate decides the layout here, with the same
            // fallback to the other orientation as in updateLayout.
            if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutConfig = viewConfiguration.portraitConfiguration;
            } else {
                layoutConfig = viewConfiguration.landscapeConfiguration;
            }

            if (layoutConfig == null) {
                if (this.orientation != Configuration.ORIENTATION_PORTRAIT) {
                    layoutConfig = viewConfiguration.portraitConfiguration;
                } else {
                    layoutConfig = viewConfiguration.landscapeConfiguration;
                }
            }
            // All four template values are multiplied by the same factor. For example, x 10 with
            // zoom 1 and an adjustment of 1.778 becomes 17.
            double adjustment = (zoom * screenAdjustment);
            int x = (int) (layoutConfig.position.x * adjustment);
            int y = (int) (layoutConfig.position.y * adjustment);
            int w = (int) (layoutConfig.position.width * adjustment);
            int h = (int) (layoutConfig.position.height * adjustment);
            view.layout(x, y, w, h);
        }
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        view.bringToFront();
        parent.addView(view);
    }

    /**
     * Forwards results to both view makers only when resultCode is 777; any other result stops at
     * the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == 777) {
                if (this.leftViewMaker != null) {
                    this.leftViewMaker.onActivityResult(requestCode, resultCode, data);
                }
                if (this.rightViewMaker != null) {
                    this.rightViewMaker.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Begin Atex/Link handling
    protected void downloadAtex() {
        // Fills {EGUID} and {PNUM} in the configured Atex URL, sets the cache buster, and starts
        // the retrieval. Success parses the feed, while failure falls back to the cached copy or
        // to the next page.
        try {
            if (this.isAdded()) {
                this.mAtexUrl = this.getString(R.string.urls_atex);
                this.mAtexUrl = this.mAtexUrl.replace("{EGUID}", this.editionGuid);
                // This depends on doneAtexLeft, so the same method fetches the second page's feed
                // once that flag is true.
                String pageNumber = getPageNumber();
                this.mAtexUrl = this.mAtexUrl.replace("{PNUM}", pageNumber);
                this.mCacheBuster = "";
                this.mAtexListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {

                    @Override
                    public void finished(String result, boolean fromCache) {
                        if (isAdded() && mPDFView != null && mPDFView.getDoc() != null) {
                            try {
                                parseAtex(result, fromCache);

                                // The retriever is told that the feed parsed, and only after
                                // parseAtex has returned without throwing.
                                if (mAtexDownloader != null) {
                                    mAtexDownloader.fileParsedCorrectly(getActivity(), mAtexUrl, "feeds", fromCache);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void failed(DownloaderException dex) {
                        try{
                            // mCacheBuster is non-null after any normal setup, so a failure first
                            // tries the cached copy. downloadNextAtex is reached only when the
                            // cache buster is null.
                            if (mCacheBuster != null) {
                                tryLoadAtexFromCache();
                            } else {
                                downloadNextAtex();
                            }
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void cancelled() {

                    }

                };
                // When online, a new timestamp is stored per edition and page. Offline, that
                // stored value is reused so the URL, and therefore its MD5 cache name, matches the
                // last online request.
                if (this.application.isNetworkAvailable()) {
                    //get the cache buster stuff here.
                    this.mCacheBuster = Long.toString(System.currentTimeMillis());
                    this.mAtexUrl = this.mAtexUrl.replace("{CACHE_BUSTER}", this.mCacheBuster);
                    this.application.saveCacheBuster(this.editionGuid, pageNumber, this.mCacheBuster);
                } else {
                    this.mCacheBuster = this.application.getCacheBuster(this.editionGuid, pageNumber);
                    if (TextUtils.isEmpty(this.mCacheBuster)) {
                        // When no timestamp was ever saved, the whole cacheBuster query parameter
                        // is removed instead of being left as a placeholder.
                        this.mAtexUrl = this.mAtexUrl.replace("&cacheBuster={CACHE_BUSTER}", "");
                    } else {
                        this.mAtexUrl = this.mAtexUrl.replace("{CACHE_BUSTER}", this.mCacheBuster);
                    }
                }
                this.mAtexDownloader = application.getHttpRetriever(this.getActivity(), mAtexUrl, this.mAtexListener);
                if (mAtexDownloader != null) {
                    this.mAtexDownloader.execute();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests the second page's feed at most once per orientation pass, and only for documents
     * with more than one page.
     */
    protected void downloadNextAtex() {
        try {
            if (this.isAdded() && this.mPDFView != null && this.mPDFView.getDoc() != null && !this.doneAtexLeft && this.mPDFView.getDoc().getPageCount() > 1) {
                this.doneAtexLeft = true;
                downloadAtex();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the feed cached under folderPath by the MD5 of the current Atex URL. If it is missing,
     * the cacheBuster parameter is stripped and the lookup is tried once more.
     */
    protected void tryLoadAtexFromCache() {
        try {
            String md5 = StaticUtils.makeMd5(this.mAtexUrl);
            File md5File = new File(this.folderPath + md5);
            if (md5File.exists()) {
                String fileContent = StaticUtils.loadFileAsString(this.getActivity(), md5File.getAbsolutePath());
                if (!TextUtils.isEmpty(fileContent)) {
                    this.parseAtex(fileContent, true);
                }
            } else if (!TextUtils.isEmpty(this.mCacheBuster)) {

                //Try and get anything closest to the page
                this.mAtexUrl = this.mAtexUrl.replace("&cacheBuster=" + this.mCacheBuster, "");
                // Setting the cache buster to null makes the retry's isEmpty check true, so the
                // recursion stops after the second attempt.
                this.mCacheBuster = null;
                this.tryLoadAtexFromCache();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Turns the feed text into Atex objects and hands them to one loader that draws on the current
     * document. That loader is created only on the first call, bound to the document that is open
     * at that moment.
     */
    protected void parseAtex(String result, boolean fromCache) {
        try {
            if (isAdded() && this.mPDFView != null && this.mPDFView.getDoc() != null) {
                if (this.atexLoader == null) {
                    this.atexLoader = new InfinityNewsdayReader_AtexLoader();
                    this.atexLoader.context = getActivity();
                    this.atexLoader.handler = new Handler(Looper.getMainLooper());
                    this.atexLoader.viewCtrl = mPDFView;
                    this.atexLoader.doc = mPDFView.getDoc();
                    this.atexLoader.renderingFinishedListener = new Listeners.RenderingFinishedListener() {

                        @Override
                        public void renderingFinished() {
                            try {
                                if (isAdded() && mPDFView != null && mPDFView.getDoc() != null) {
                                    // After the first page's objects are drawn, the second page's
                                    // feed is fetched once, and only when the document has more
                                    // than one page.
                                    if (!doneAtexLeft && mPDFView.getDoc().getPageCount() > 1) {
                                        doneAtexLeft = true;
                                        downloadAtex();
                                    }
                                }
                            } catch (PDFNetException nex) {
                                nex.printStackTrace();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                }
                // The loader draws on page 2 of the document once doneAtexLeft is set, and on page
                // 1 before that.
                this.atexLoader.pnum = this.doneAtexLeft ? 2 : 1;
                int pageNumber = this.horizontalPosition + 1;
                String pid = Integer.toString(pageNumber);
                PS_AtexHandler atexHandler = new PS_AtexHandler(this.editionGuid, "", pid, this.application.getName());
                List<PS_AtexHandler.AtexObject> atexObjects = atexHandler.parse(result);
                // The parsed objects are loaded in reverse of the order the parser returned.
                java.util.Collections.reverse(atexObjects);
                this.atexLoader.load(atexObjects);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps the position to the printed page number used in the Atex URL. For a landscape spread at
     * position 3, the left pass gives "6" and the right pass "7". Position 0 gives "1" in both
     * passes, and a single page gives position + 1.
     */
    protected String getPageNumber() {
        String pnum = null;
        try {
            if (this.isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (this.horizontalPosition == 0) {
                    pnum = "1";
                } else {
                    if (!this.doneAtexLeft) {
                        pnum = Integer.toString(this.horizontalPosition * 2);
                    } else {
                        pnum = Integer.toString(this.horizontalPosition * 2 + 1);
                    }
                }
            } else {
                pnum = Integer.toString(this.horizontalPosition + 1);
            }
        } catch(Exception ex){
            // On an exception, pnum stays null, and downloadAtex's replace call then throws and is
            // caught there.
            ex.printStackTrace();
        }
        return pnum;
    }

}
