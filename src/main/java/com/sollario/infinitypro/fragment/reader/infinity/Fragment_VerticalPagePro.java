/*
 * Customises the inherited vertical page reader for the app: it paints the PDF holder white for
 * content editions, tints the loading spinner and drops page taps for archive editions.
 * setupReader registers a document-load listener and then either loads the page PDF from disk or
 * downloads it. When a document opens, the listener hides the spinner, stores zoom and canvas size
 * as the baseline and may queue the delayed atex loader. Article popovers open in a holder
 * activity, atex downloads depend on the app configuration, and printPage sends mDoc to a print
 * job.
 */
package com.sollario.infinitypro.fragment.reader.infinity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.activity.Activity_FragmentHolderPro;
import com.sollario.readersdk.components.Consts;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.fragments.infinity.Fragment_InfinityVerticalPage;
import com.sollario.readersdk.fragments.subsections.popovers.Fragment_ReaderPopover;

import pdftron.PDF.PDFNet;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Print;

public class Fragment_VerticalPagePro extends Fragment_InfinityVerticalPage {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Super runs first so that any mPDFView it sets up exists for the holder lookup below; if
        // it stays null the background step is skipped.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        try {
            if (mPDFView != null) {
                // The view's direct parent is cast to FrameLayout; any other parent type throws
                // ClassCastException, which the catch swallows, leaving the background unchanged.
                FrameLayout mHolder = (FrameLayout) mPDFView.getParent();
                if (mHolder != null) {
                    InfinityProApplication application = InfinityProApplication.getInstance();
                    if (application.mIsContentEdition) {
                        // Opaque white behind the pages, only for content editions; other editions
                        // keep the layout's own background.
                        mHolder.setBackgroundColor(0xffffffff);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            if (mLoadingSpinner != null) {
                InfinityProApplication application = InfinityProApplication.getInstance();
                // Both drawables are tinted because a ProgressBar draws one in determinate mode
                // and the other in indeterminate mode.
                application.mStyleHandler.applyTint(mLoadingSpinner.getProgressDrawable());
                application.mStyleHandler.applyTint(mLoadingSpinner.getIndeterminateDrawable());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPDFtapped() {
        try {
            InfinityProApplication application = InfinityProApplication.getInstance();
            if (pageClickListener != null && mPDFView != null) {
                // Archive editions swallow the tap, so the click listener is never told; a null
                // listener or view also skips it.
                if (!application.mIsArchiveEdition) {
                    pageClickListener.onClick(mPDFView);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupReader() {
        try {
            if (mPDFView != null) {
                // Registered before loadPagePdf or downloadPage runs below, so the callback is
                // already in place whenever a document finishes loading.
                mPDFView.setDocumentLoadListener(new PDFViewCtrl.DocumentLoadListener() {
                    @Override
                    public void onDocumentLoaded() {
                        try {
                            // The callback can arrive after the fragment is detached; isAdded
                            // guards the getResources and view access that follow.
                            if (isAdded()) {
                                if (mPDFView != null) {
                                    setReaderOrientation();

                                    if (mLoadingSpinner != null && mLoadingSpinner.getVisibility() != View.GONE) {
                                        mLoadingSpinner.setVisibility(View.GONE);
                                    }

                                    // Zoom and canvas size at first load become the baseline, and
                                    // the tool manager's previousZoom is seeded with the same
                                    // zoom.
                                    normalZoom = mPDFView.getZoom();
                                    originalWidth = mPDFView.getCanvasWidth();
                                    originalHeight = mPDFView.getCanvasHeight();

                                    //set tool variables
                                    if (toolManager != null) {
                                        toolManager.previousZoom = normalZoom;
                                    }

                                    //Atex loading is controlled by a build flag
                                    boolean loadAtexFlag = getResources().getBoolean(R.bool.buildFlag_reader_loadAtex);
                                    if (loadAtexFlag) {
                                        // Resetting doneAtexLeft and removing any pending runnable
                                        // before posting keeps a single atex load queued even
                                        // after repeated loads; it runs 350 ms later on mHandler.
                                        doneAtexLeft = false;
                                        mHandler.removeCallbacks(atexLoaderRunnable);
                                        mHandler.postDelayed(atexLoaderRunnable, 350);
                                    }
                                }
                            }
                        } catch (NoSuchFieldError nsf) {
                            nsf.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                });

                setupPdfTools();

                if (Consts.isDebug) {
                    Log.d("VerticalFragment", "PDF Version: " + PDFNet.getVersion());
                }
            }

            //Check if downloaded edition
            boolean downloadedEdition = ReaderManager.isDownloadedEdition(mEdition.mEditionGuid);
            boolean pdfExists = pdfExists(page);

            if (Consts.isDebug) {
                Log.w("VerticalFragment", "downloaded: " + downloadedEdition + " pageExists: " + pdfExists + " for " + page);
            }

            // A page loads directly only when its edition is marked downloaded and its PDF exists;
            // for example, a downloaded edition missing this page's file still goes through
            // downloadPage.
            if (downloadedEdition && pdfExists) {
                //Attempt to pull PDF
                loadPagePdf();
            } else {
                //Download file, then attempt again
                downloadPage();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void loadArticlePopover(String articleId) {
        try {
            //Launch the popover fragment in a holder activity
            Intent i = new Intent(getActivity(), Activity_FragmentHolderPro.class);
            // The extras name the popover fragment class and the starting article id; the whole
            // edition object goes in as a Parcelable under the key editionGuid.
            i.putExtra("loadThisFragment", Fragment_ReaderPopover.class.getName());
            i.putExtra("startingId", articleId);
            i.putExtra("editionGuid", (Parcelable) mEdition);

            // Path is the files dir, then /pdfs/, the publication guid and the edition guid, with
            // a trailing slash, e.g. files/pdfs/P/E/.
            String cachePath = getActivity().getFilesDir().toString() + "/pdfs/" + mEdition.mPubGuid + "/" + mEdition.mEditionGuid + "/";
            i.putExtra("cachePath", cachePath);
            i.putExtra("fragmentTitle", "");

            // Started from the hosting activity, so the result goes to that activity's
            // onActivityResult with request code 785, not to this fragment.
            getActivity().startActivityForResult(i, 785);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void downloadAtex() {
        try {
            InfinityProApplication application = InfinityProApplication.getInstance();
            // Atex downloads when no config is loaded, or when the config has content with mPopup
            // set; a config without content, or with mPopup false, skips it.
            if (application.mAppConfig == null ||
                    (application.mAppConfig != null && application.mAppConfig.mContent != null && application.mAppConfig.mContent.mPopup)) {
                super.downloadAtex();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void printPage() {
        try {
            // The job is titled with the edition name; a null edition throws and is only logged.
            Print.startPrintJob(getActivity(), mEdition.mName, mDoc);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
