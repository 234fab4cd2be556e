/*
 * Displays a single edition as one pager page and drives its download and reading. onCreateView
 * takes the stub from a field set beforehand or from the "edition" argument, inflates the views,
 * wires the clicks, applies styling, reads the edition's state from ReaderManager and writes it to
 * the download button. mEditionStatus and mProgress are the shared state: checkEdition and the
 * listener from getDownloadListener set them, and downloadStatus only reads them. Listener
 * callbacks pass through updateOnUiThread, which changes the state on the UI thread and drops the
 * listener once a download ends.
 */
package com.sollario.infinitypro.fragment.content.edition.phone.singlepublication;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.httputils.DownloaderException;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.activity.Activity_Reader;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;

/**
 * One page of the single publication screen: an edition's cover and title, a download button
 * showing the edition's state (mEditionStatus: 0 not downloaded, 1 downloading, 2 downloaded) and
 * previous and next buttons. Tapping the cover opens the edition.
 */
public class Fragment_Edition_SinglePublicationItem extends Fragment {

    /**
     * The three values mEditionStatus can hold. downloadStatus treats any other value like
     * STATUS_NOT_DOWNLOADED.
     */
    public static final int STATUS_NOT_DOWNLOADED = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;

    public InfinityProApplication application;
    /**
     * Set directly by whoever creates the fragment, or read from the "edition" argument in
     * onCreateView while it is still null.
     */
    public EditionStub mStub;
    /**
     * Given to the previous and next buttons unchanged, so the owner of these listeners decides
     * how navigation works.
     */
    public View.OnClickListener mPrevClickListener;
    public View.OnClickListener mNextClickListener;

    protected View rootView;
    protected ImageView mCoverImage;
    protected TextView mTitleTxtView;
    protected TextView mDownloadBtn;
    protected LinearLayout mPrevBtn;
    protected LinearLayout mNextBtn;

    protected int mEditionStatus = STATUS_NOT_DOWNLOADED;
    /**
     * Percent shown on the button while downloading. At 0 the button shows the Cancel text
     * instead.
     */
    protected int mProgress = 0;
    /**
     * Non-null while this fragment follows a download. checkEdition uses it to avoid attaching a
     * second listener, and it is cleared when a download ends or is cancelled.
     */
    protected Listeners.EditionDownloadListener mDownloadListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            application = InfinityProApplication.getInstance();
            // A stub set before the view is created wins over the argument. An argument that is
            // not an EditionStub leaves mStub null, so setupViews shows no title or cover and
            // checkEdition returns early.
            if (mStub == null && getArguments() != null) {
                Parcelable edition = getArguments().getParcelable("edition");
                if (edition instanceof EditionStub) {
                    mStub = (EditionStub) edition;
                }
            }

            rootView = inflater.inflate(R.layout.fragment_edition_singlepublication_item, container, false);
            mCoverImage = (ImageView) rootView.findViewById(R.id.editionItem_cover);
            mTitleTxtView = (TextView) rootView.findViewById(R.id.editionItem_title);
            mDownloadBtn = (TextView) rootView.findViewById(R.id.editionItem_download);
            mPrevBtn = (LinearLayout) rootView.findViewById(R.id.editionItem_previous);
            mNextBtn = (LinearLayout) rootView.findViewById(R.id.editionItem_next);

            // Order matters: the views must be found before setupViews and styleViews use them,
            // and checkEdition sets the state that downloadStatus then displays.
            setupViews();
            styleViews();
            checkEdition();
            downloadStatus();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    protected void setupViews() {
        try {
            if (mStub != null) {
                if (mTitleTxtView != null) {
                    mTitleTxtView.setText(mStub.mName);
                }
                if (mCoverImage != null) {
                    // The cover is page 1 of the edition, at the reader's cover height.
                    String url = "http://images.example/get_image.aspx?h=" + ReaderManager.mEditionCoverSize + "&eid=" + mStub.mEditionGuid + "&pnum=1&pguid=" + mStub.mPubGuid;
                    // The view's tag holds the URL being loaded into it.
                    mCoverImage.setTag(url);
                    application.mImageHandler.loadImage(mCoverImage, url, true);
                    mCoverImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                onEditionClicked();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }

            if (mDownloadBtn != null) {
                mDownloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            onDownloadClicked();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }

            // The listeners are read from the fields at this moment, so setting mPrevClickListener
            // or mNextClickListener after the view exists leaves the buttons unchanged.
            setupPreviousButton();
            setupNextButton();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void setupPreviousButton() {
        try {
            if (mPrevBtn != null) {
                mPrevBtn.setOnClickListener(mPrevClickListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void setupNextButton() {
        try {
            if (mNextBtn != null) {
                mNextBtn.setOnClickListener(mNextClickListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Title and button in the app's font and colours.
     */
    protected void styleViews() {
        try {
            if (application.mStyleHandler != null) {
                if (mTitleTxtView != null) {
                    mTitleTxtView.setTextColor(application.mStyleHandler.mAppFontColour);
                    if (application.mStyleHandler.mAppTypeface != null) {
                        mTitleTxtView.setTypeface(application.mStyleHandler.mAppTypeface);
                    }
                }
                if (mDownloadBtn != null) {
                    application.mStyleHandler.applyBackground(mDownloadBtn, true, false);
                    mDownloadBtn.setTextColor(application.mStyleHandler.selectorText(application.mStyleHandler.getInvertedTintColour(), application.mStyleHandler.getTintColour()));
                    if (application.mStyleHandler.mAppTypeface != null) {
                        mDownloadBtn.setTypeface(application.mStyleHandler.mAppTypeface);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works out the edition's state, and follows a running download's progress.
     */
    protected void checkEdition() {
        try {
            if (mStub == null) {
                return;
            }
            // A downloaded edition wins over one that is also listed as downloading, because it is
            // checked first.
            if (ReaderManager.isDownloadedEdition(mStub.mEditionGuid)) {
                mEditionStatus = STATUS_DOWNLOADED;
            } else if (ReaderManager.isDownloadingEdition(mStub.mEditionGuid, mStub.mPubGuid)) {
                mEditionStatus = STATUS_DOWNLOADING;
                // The progress map may be missing or may lack this edition. Both cases give 0, so
                // the button shows Cancel until the first progress update.
                Integer progress = ReaderManager.mEditionProgress != null ? ReaderManager.mEditionProgress.get(mStub.mEditionGuid) : null;
                mProgress = progress != null ? progress : 0;
                // Only the first check during a running download attaches a listener through
                // ReaderManager.downloadEdition. Later checks, such as from onResume, see the
                // stored listener and skip the call.
                if (mDownloadListener == null) {
                    mDownloadListener = getDownloadListener();
                    ReaderManager.downloadEdition(mStub, mDownloadListener);
                }
            } else {
                mEditionStatus = STATUS_NOT_DOWNLOADED;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected Listeners.EditionDownloadListener getDownloadListener() {
        return new Listeners.EditionDownloadListener() {
            @Override
            public void editionDownloadFailed(DownloaderException downloaderException) {
                // A failure resets the state to not downloaded with progress 0.
                updateOnUiThread(STATUS_NOT_DOWNLOADED, 0);
            }

            @Override
            public void editionDownloadFinished() {
                // Finishing sets the state to downloaded with progress 100.
                updateOnUiThread(STATUS_DOWNLOADED, 100);
            }

            @Override
            public void editionInQueue() {
                updateOnUiThread(STATUS_DOWNLOADING, 0);
            }

            @Override
            public void updateEditionProgress(Integer progress) {
                // Queueing and progress keep the state at downloading; a null progress counts as
                // 0.
                updateOnUiThread(STATUS_DOWNLOADING, progress != null ? progress : 0);
            }
        };
    }

    protected void updateOnUiThread(final int status, final int progress) {
        try {
            // Callbacks that arrive after the fragment is detached are dropped, so the state is
            // not changed then, and a later onResume rereads it from ReaderManager.
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mEditionStatus = status;
                            mProgress = progress;
                            // Any final status clears the listener, so checkEdition attaches a
                            // fresh one for the next download.
                            if (status != STATUS_DOWNLOADING) {
                                mDownloadListener = null;
                            }
                            downloadStatus();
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
     * Stops following a download (it was cancelled) and resets the button.
     */
    protected void blankDownloads() {
        try {
            mDownloadListener = null;
            mProgress = 0;
            mEditionStatus = STATUS_NOT_DOWNLOADED;
            downloadStatus();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the state on the download button.
     */
    protected void downloadStatus() {
        try {
            if (mDownloadBtn == null || application == null) {
                return;
            }
            switch (mEditionStatus) {
                case STATUS_DOWNLOADING:
                    // Example: at 42 the button reads "42%"; at 0 it reads the translated Cancel,
                    // matching what a tap would do in onDownloadClicked.
                    mDownloadBtn.setText(mProgress > 0 ? mProgress + "%" : application.getTranslatedString(R.string.Cancel));
                    break;
                case STATUS_DOWNLOADED:
                    mDownloadBtn.setText(application.getTranslatedString(R.string.Read));
                    break;
                default:
                    mDownloadBtn.setText(application.getTranslatedString(R.string.Download));
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens a downloaded edition, cancels a running download, or starts one.
     */
    protected void onDownloadClicked() {
        try {
            if (isAdded() && getActivity() != null && mStub != null) {
                // The read case uses the status field, while the cancel case asks ReaderManager
                // directly, so a download started from another screen is cancelled here too.
                if (mEditionStatus == STATUS_DOWNLOADED) {
                    onEditionClicked();
                } else if (ReaderManager.isDownloadingEdition(mStub.mEditionGuid, mStub.mPubGuid)) {
                    ReaderManager.cancelEditionDownload(mStub.mEditionGuid, mStub.mPubGuid);
                    blankDownloads();
                } else {
                    // The listener is stored before checkEdition runs, so checkEdition finds it
                    // set and does not call ReaderManager.downloadEdition a second time.
                    mDownloadListener = getDownloadListener();
                    application.downloadEdition(getActivity(), mStub, mDownloadListener, false, false);
                    checkEdition();
                    downloadStatus();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the edition in the reader once the payment check lets it through.
     */
    protected void onEditionClicked() {
        try {
            if (mStub != null && isAdded() && getActivity() != null) {
                // Position -1 is passed. The reader is started with the item that onSuccess
                // receives, cast to Parcelable, not with mStub.
                application.checkPaymentsMethod(getActivity(), mStub, -1, new com.sollario.subscriptionservice.subscription.component.Listeners.Listener_PaymentResponse() {
                    @Override
                    public void onSuccess(Object item, int position) {
                        try {
                            // The payment check may answer after the fragment is gone, so
                            // attachment is tested again before the reader is started.
                            if (isAdded() && getActivity() != null) {
                                Intent readerIntent = new Intent(getActivity(), Activity_Reader.class);
                                readerIntent.putExtra("edition", (Parcelable) item);
                                startActivity(readerIntent);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The state is reread on every return, since a download may have started, finished or
            // been cancelled while the fragment was paused.
            checkEdition();
            downloadStatus();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
