/*
 * Builds the highlight screen from the edition list. loadContent makes index 0 the
 * mPrimaryEditionStub, gives the rest to the inherited mEditionsAdapter, and switches between the
 * editions and the no-content view. updatePrimaryEdition draws the primary cover, title and button
 * text from ReaderManager's current state, and runs again after every button tap and on resume.
 * initializeFragment wires the primary clicks, the archive divider title and the advert, so
 * assignViews must have found those views first.
 */
package com.sollario.infinitypro.fragment.content.edition.phone.singlepublicationhighlight;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.fragment.content.edition.phone.Fragment_Edition_Basic;
import com.sollario.infinitypro.object.config.AppConfig_Advert;
import com.sollario.infinitypro.widget.AdvertView;
import com.sollario.infinitypro.widget.HorizontalDivider;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.util.ArrayList;

/**
 * The newest edition of the publication shown large on top (cover, title and a read or download
 * button), the older ones in the list below (mArchiveContent). With no editions at all the
 * no-content view is shown instead.
 */
public class Fragment_Edition_SinglePublicationHighlight extends Fragment_Edition_Basic {

    /**
     * Holds the archive list and its divider. It is hidden together with the primary edition when
     * there is nothing to show.
     */
    protected View mArchiveContent;
    protected HorizontalDivider mHorizontalDivider;
    protected View mNoContentContainer;

    protected View mPrimaryEditionContainer;
    protected ImageView mPrimaryEditionImage;
    protected TextView mPrimaryEditionTitle;
    protected TextView mPrimaryEditionDownloadButton;
    /**
     * The first entry of mEditionList after the last loadContent, or null when the list is empty.
     */
    protected EditionStub mPrimaryEditionStub;
    protected AdvertView mAdvertView;

    @Override
    protected int getLayout() {
        return R.layout.fragment_edition_singlepublicationhighlight;
    }

    @Override
    protected void assignViews() {
        super.assignViews();
        try {
            mArchiveContent = rootView.findViewById(R.id.editionContent_archiveContent);
            if (mArchiveContent != null) {
                // The divider is looked up inside the archive container, so without that container
                // it stays null and gets neither title nor theme.
                mHorizontalDivider = (HorizontalDivider) mArchiveContent.findViewById(R.id.editionContent_horizontalDivider);
            }
            mNoContentContainer = rootView.findViewById(R.id.editionContent_nocontent);

            mPrimaryEditionContainer = rootView.findViewById(R.id.editionContent_primaryEdition);
            mPrimaryEditionImage = (ImageView) rootView.findViewById(R.id.editionContent_primaryEdition_image);
            mPrimaryEditionTitle = (TextView) rootView.findViewById(R.id.editionContent_primaryEdition_name);
            mPrimaryEditionDownloadButton = (TextView) rootView.findViewById(R.id.editionContent_primaryEdition_download);
            mAdvertView = (AdvertView) rootView.findViewById(R.id.editionContent_advert);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void initializeFragment() {
        super.initializeFragment();
        try {
            if (mPrimaryEditionContainer != null) {
                mPrimaryEditionContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (mPrimaryEditionStub != null) {
                                // The primary edition is always opened with position -1, the same
                                // value the download button uses.
                                onEditionClicked(mPrimaryEditionStub, -1);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }

            if (mPrimaryEditionDownloadButton != null) {
                mPrimaryEditionDownloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            onPrimaryDownloadClicked();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }

            if (mHorizontalDivider != null && mHorizontalDivider.mTitle != null) {
                mHorizontalDivider.mTitle.setText(application.getTranslatedString(R.string.reader_archive));
            }

            // The MPU of getAdUnitId, where the layout has its view; with none configured the view
            // hides itself.
            if (mAdvertView != null) {
                mAdvertView.setApplication(application);
                // getAdUnitId can be overridden, so a subclass can pick another advert while
                // keeping the medium rectangle size.
                mAdvertView.setAdConfig(getAdUnitId());
                mAdvertView.mAdSize = AdSize.MEDIUM_RECTANGLE;
                mAdvertView.makeAdvert();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens a downloaded primary edition; otherwise starts, or cancels, its download.
     */
    protected void onPrimaryDownloadClicked() {
        try {
            if (mPrimaryEditionStub != null && isAdded() && getActivity() != null) {
                if (ReaderManager.isDownloadedEdition(mPrimaryEditionStub.mEditionGuid)) {
                    onEditionClicked(mPrimaryEditionStub, -1);
                } else if (ReaderManager.isDownloadingEdition(mPrimaryEditionStub.mEditionGuid, mPrimaryEditionStub.mPubGuid)) {
                    ReaderManager.cancelEditionDownload(mPrimaryEditionStub.mEditionGuid, mPrimaryEditionStub.mPubGuid);
                } else {
                    // No listener is passed, so the button text changes only when
                    // updatePrimaryEdition runs again, after a tap or on resume.
                    application.downloadEdition(getActivity(), mPrimaryEditionStub, null, false, false);
                }
                // Rereads the state from ReaderManager so the button shows Read, Cancel or
                // Download after the action.
                updatePrimaryEdition();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void loadContent() {
        try {
            loadEditions();

            ArrayList<EditionStub> archive = null;
            // Cleared first so a null or empty list leaves no earlier primary edition behind.
            mPrimaryEditionStub = null;
            if (mEditionList != null && mEditionList.size() > 0) {
                mPrimaryEditionStub = mEditionList.get(0);
                // Example: with editions A, B and C, A becomes primary and the archive holds B and
                // C. With only A the archive is an empty list; with none it stays null.
                archive = new ArrayList<EditionStub>(mEditionList.subList(1, mEditionList.size()));
            }

            // While a refresh is running, an empty list does not bring up the no-content view.
            NoContentAvailable(mPrimaryEditionStub == null && !mIsRefreshing);
            updatePrimaryEdition();

            if (mEditionsAdapter != null) {
                mEditionsAdapter.mEditionList = archive;
                mEditionsAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the primary edition's cover, title and button text.
     */
    protected void updatePrimaryEdition() {
        try {
            if (mPrimaryEditionStub == null) {
                return;
            }
            if (mPrimaryEditionTitle != null) {
                // Falls back to the publication name when the edition's name is null or empty.
                mPrimaryEditionTitle.setText(!TextUtils.isEmpty(mPrimaryEditionStub.mName) ? mPrimaryEditionStub.mName : mPrimaryEditionStub.mPubName);
            }
            if (mPrimaryEditionImage != null) {
                // The cover is page 1 of the edition, at the reader's cover height.
                String url = "http://images.example/get_image.aspx?h=" + ReaderManager.mEditionCoverSize + "&eid=" + mPrimaryEditionStub.mEditionGuid + "&pnum=1&pguid=" + mPrimaryEditionStub.mPubGuid;
                if (!TextUtils.isEmpty(url)) {
                    mPrimaryEditionImage.setTag(url);
                    application.mImageHandler.loadImage(mPrimaryEditionImage, url, true);
                }
            }
            if (mPrimaryEditionDownloadButton != null) {
                int textId;
                // Same order as the tap handler: downloaded first, then downloading, else not
                // downloaded.
                if (ReaderManager.isDownloadedEdition(mPrimaryEditionStub.mEditionGuid)) {
                    textId = R.string.Read;
                } else if (ReaderManager.isDownloadingEdition(mPrimaryEditionStub.mEditionGuid, mPrimaryEditionStub.mPubGuid)) {
                    textId = R.string.Cancel;
                } else {
                    textId = R.string.Download;
                }
                mPrimaryEditionDownloadButton.setText(application.getTranslatedString(textId));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Swaps the editions for the no-content view, and back.
     */
    protected void NoContentAvailable(boolean isNoContent) {
        try {
            if (mPrimaryEditionContainer != null) {
                // The primary edition and the archive always share one visibility, and the
                // no-content view gets the opposite.
                mPrimaryEditionContainer.setVisibility(isNoContent ? View.GONE : View.VISIBLE);
            }
            if (mArchiveContent != null) {
                mArchiveContent.setVisibility(isNoContent ? View.GONE : View.VISIBLE);
            }
            if (mNoContentContainer != null) {
                mNoContentContainer.setVisibility(isNoContent ? View.VISIBLE : View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        try {
            if (application.mStyleHandler != null) {
                if (mPrimaryEditionTitle != null) {
                    mPrimaryEditionTitle.setTypeface(mTypeface);
                    mPrimaryEditionTitle.setTextColor(application.mStyleHandler.mAppFontColour);
                }
                if (mPrimaryEditionDownloadButton != null && application.mStyleHandler.mStyles != null) {
                    int background = application.mStyleHandler.mStyles.mHeaderBg;
                    int tint = application.mStyleHandler.getTintColour();
                    // setBackground exists from API 16; older devices use setBackgroundDrawable
                    // with the same selector.
                    if (Build.VERSION.SDK_INT >= 16) {
                        mPrimaryEditionDownloadButton.setBackground(application.mStyleHandler.selectorBackgroundColor(background, tint, true));
                    } else {
                        mPrimaryEditionDownloadButton.setBackgroundDrawable(application.mStyleHandler.selectorBackgroundColor(background, tint, true));
                    }
                    // The text selector takes the tint and header colours in the reverse order of
                    // the background selector.
                    mPrimaryEditionDownloadButton.setTextColor(application.mStyleHandler.selectorText(tint, background));
                }
                if (mHorizontalDivider != null) {
                    mHorizontalDivider.applyTheme();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The advert shown with this screen's editions: the home MPU.
     */
    protected AppConfig_Advert getAdUnitId() {
        return application.getAdvertObject("MPU", "Home");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the primary button after returning, since its download may have changed
        // meanwhile.
        updatePrimaryEdition();
    }
}
