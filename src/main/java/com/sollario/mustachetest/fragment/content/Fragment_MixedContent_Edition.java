/*
 * Chooses and hosts the edition screen for the app's configured template. loadContent reads the
 * phone or tablet template id from the app config, builds the matching child fragment into
 * mContentFragment, and commits it into R.id.editionFragment_content through the child fragment
 * manager. If this fragment is not yet added, the call is stored and replayed from
 * onActivityCreated. If the activity does not allow commits, onResume retries. Header size, theme
 * and activity results that reach this fragment are passed on to the child, and the last header is
 * stored so it can be replayed once the child is committed.
 */
package com.sollario.mustachetest.fragment.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sollario.infinitypro.fragment.content.edition.phone.Fragment_Edition_Basic;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.activity.Activity_Basic;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.fragment.content.editions.Fragment_MixedEdition_Archive;
import com.sollario.mustachetest.fragment.content.editions.Fragment_MixedEdition_ArchiveGrid;
import com.sollario.mustachetest.fragment.content.editions.Fragment_MixedEdition_MultiPublication;
import com.sollario.mustachetest.fragment.content.editions.Fragment_MixedEdition_MultiPublicationTablet;
import com.sollario.mustachetest.fragment.content.editions.Fragment_MixedEdition_Pluto_Phone;
import com.sollario.mustachetest.fragment.content.editions.Fragment_MixedEdition_Pluto_Tablet;
import com.sollario.mustachetest.fragment.content.editions.Fragment_MixedEdition_SaturnContainer;
import com.sollario.mustachetest.fragment.content.editions.Fragment_MixedEdition_SinglePublication;
import com.sollario.mustachetest.fragment.content.editions.Fragment_MixedEdition_SinglePublicationHighlight;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.mustachetest.object.config.AppConfig_Header;

public class Fragment_MixedContent_Edition extends Fragment_Mixed_Content {

    /**
     * Child fragment chosen by loadContent and rebuilt on every call; read by theme, header and
     * activity-result forwarding.
     */
    protected Fragment mContentFragment;
    /**
     * Set after a successful commit so that repeated onResume calls do not replace the child
     * again; loadContent resets it so a new child can be committed.
     */
    protected boolean mHasCommitted;
    /**
     * Last header object and last raw height received. commitFragment replays the header object if
     * one is set, otherwise the height if it is non-zero.
     */
    protected AppConfig_Header mCurrentHeader;
    protected int mHeaderHeight = 0;
    protected ImageView mToolbarImageView;
    /**
     * Deferred loadContent call made before the fragment was added; only the latest call is kept,
     * since each one overwrites it.
     */
    protected Runnable mAfterAddedRunner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        return root;
    }

    @Override
    public void init(Activity context) {
		try {
            applyTheme();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }

    @Override
    public void loadContent(final boolean isRefresh) {
        try {
            if (isAdded()) {
                mHasCommitted = false;

                String templateId;
                // isPhone picks the phone or tablet template entry; the Vulcan, Archive and LaLib
                // setup methods check it again to choose the phone or tablet variant.
                if (mMustacheApplication.isPhone) {
                    templateId = mMustacheApplication.mAppConfigRoot.mTemplates.mPhone;
                } else {
                    templateId = mMustacheApplication.mAppConfigRoot.mTemplates.mTablet;
                }

                // Template ids are matched case-insensitively. For example, "vulcan" on a tablet
                // builds Fragment_MixedEdition_MultiPublicationTablet, and both "Archive_A" and
                // "Rainbow" map to the archive screens. A null templateId throws a
                // NullPointerException here, which the outer catch prints.
                if (templateId.equalsIgnoreCase("Luna")) {
                    setupSinglePublicationFragment();
                } else if (templateId.equalsIgnoreCase("Sirius")) {
                    setupSinglePublicationHighlightFragment();
                } else if (templateId.equalsIgnoreCase("Vulcan")) {
                    setupMultiPublicationFragment();
                } else if (templateId.equalsIgnoreCase("Archive_A") || templateId.equalsIgnoreCase("Rainbow")) {
                    setupArchiveFragment();
                } else if (templateId.equalsIgnoreCase("Saturn")) {
                    setupSaturnFragment();
                } else if (templateId.equalsIgnoreCase("LaLib")) {
                    setupPlutoFragment();
                } else {
                    // The exception is caught below and printed, so no commit happens for that
                    // call.
                    throw new Exception("### Fatal Error ### Unknown template: [" + templateId + "]");
                }

                if (mContentFragment == null) {
                    throw new Exception("### Edition Content fragment is null");
                } else {
                    // The refresh flag is set before the commit so the child sees it when it
                    // starts; other child types do not receive it.
                    if (mContentFragment instanceof Fragment_Edition_Basic) {
                        ((Fragment_Edition_Basic) mContentFragment).mIsCoreRefresh = isRefresh;
                    } else if(mContentFragment instanceof Fragment_MixedEdition_SaturnContainer) {
                        ((Fragment_MixedEdition_SaturnContainer) mContentFragment).mIsCoreRefresh = isRefresh;
                    }

                    commitFragment();
                }
            } else {
                // Not attached yet; onActivityCreated runs this later
                mAfterAddedRunner = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadContent(isRefresh);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getHeaderTitle() {
        return null;
    }

    @Override
    public String getHeaderType() {
        return "home";
    }

    protected void commitFragment() {
        try {
            // Assumes the host activity is an Activity_Basic; when its mAllowCommit is false
            // nothing is committed, and onResume tries again.
            boolean canCommitFragments = ((Activity_Basic) getActivity()).mAllowCommit;
            if (canCommitFragments) {
                if (mContentFragment != null) {
                    if (!mHasCommitted) {
                        FragmentTransaction pendingTransaction = getChildFragmentManager().beginTransaction();
                        pendingTransaction.replace(R.id.editionFragment_content, mContentFragment);
                        pendingTransaction.commit();

                        mHasCommitted = true;
                        // Header information received before the child existed is replayed now, so
                        // the child gets its offset without waiting for the next header update.
                        if(mCurrentHeader != null) {
                            updateForHeader(mCurrentHeader);
                        } else if(mHeaderHeight != 0) {
                            updateForHeader(mHeaderHeight);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Retries a commit that was skipped while commits were not allowed; mHasCommitted prevents
        // a second replace on later resumes.
        super.onResume();
        try {
            commitFragment();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The runner is cleared after one run, so each stored call is replayed at most once;
            // by this point isAdded is true and loadContent proceeds.
            if (mAfterAddedRunner != null) {
                mAfterAddedRunner.run();
                mAfterAddedRunner = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_content_editions;
    }

    protected void setupSinglePublicationFragment() {
        try {
            mContentFragment = new Fragment_MixedEdition_SinglePublication();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void setupSinglePublicationHighlightFragment() {
        try {
            mContentFragment = new Fragment_MixedEdition_SinglePublicationHighlight();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void setupMultiPublicationFragment() {
        try {
            if (mMustacheApplication.isPhone) {
                mContentFragment = new Fragment_MixedEdition_MultiPublication();
            } else {
                mContentFragment = new Fragment_MixedEdition_MultiPublicationTablet();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void setupArchiveFragment() {
        try {
            if (mMustacheApplication.isPhone) {
                mContentFragment = new Fragment_MixedEdition_Archive();
            } else {
                mContentFragment = new Fragment_MixedEdition_ArchiveGrid();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void setupSaturnFragment() {
        try {
            mContentFragment = new Fragment_MixedEdition_SaturnContainer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void setupPlutoFragment() {
        try {
            if (mMustacheApplication.isPhone) {
                mContentFragment = new Fragment_MixedEdition_Pluto_Phone();
            } else {
                mContentFragment = new Fragment_MixedEdition_Pluto_Tablet();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean handleMenuClick(View v) {
        return false;
    }

    @Override
    public void applyTheme() {
        try {
            // Each config section is checked for null and skipped when it is absent.
            if (mMustacheApplication.mAppConfigRoot != null) {
                if (mMustacheApplication.mAppConfigRoot.mPlaceholders != null) {
                    if (mToolbarImageView != null && !TextUtils.isEmpty(mMustacheApplication.mAppConfigRoot.mPlaceholders.mHeaderImageUrl)) {
                        // The tag holds the URL being loaded into the image view.
                        mToolbarImageView.setTag(mMustacheApplication.mAppConfigRoot.mPlaceholders.mHeaderImageUrl);
                        MustacheApplication.mImageHandler.loadImage(mToolbarImageView, mMustacheApplication.mAppConfigRoot.mPlaceholders.mHeaderImageUrl, false);
                    }
                }
                if (mMustacheApplication.mAppConfigRoot.mColourScheme != null) {
                    // Only the colour scheme stored under the "App" key sets the root background.
                    AppConfig_ColourScheme colourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                    if (colourScheme != null) {
                        if (rootView != null) {
                            rootView.setBackgroundColor(colourScheme.mBackgroundColour);
                        }
                    }
                }
            }

            // Theme changes reach the child only for these two types; other child fragments are
            // not re-themed from here.
            if (mContentFragment instanceof Fragment_Edition_Basic) {
                Fragment_Edition_Basic basicEdition = (Fragment_Edition_Basic) mContentFragment;
                basicEdition.applyTheme();
            } else if(mContentFragment instanceof Fragment_MixedEdition_SaturnContainer) {
                Fragment_MixedEdition_SaturnContainer container = (Fragment_MixedEdition_SaturnContainer) mContentFragment;
                container.applyContentTheme();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void nightModeNeedsUpdate() {
    }

    @Override
    public void updateForHeader(final AppConfig_Header header) {
        try {
            // Stored even when the child does not listen, so commitFragment can replay it later.
            mCurrentHeader = header;
            if (mContentFragment instanceof Listeners.Listener_HeaderChanged) {
                // header.mHeight is scaled by mScreenDensityScale and rounded. For example, a
                // height of 56 at a scale of 2.0 gives 112.
                int headerHeight = Math.round(header.mHeight * mScreenDensityScale);
                ((Listeners.Listener_HeaderChanged) mContentFragment).headerLoaded(headerHeight);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void updateForHeader(int headerHeight) {
        try {
            // The height is passed through unscaled and stored so that commitFragment can replay
            // it.
            mHeaderHeight = headerHeight;
            if (mContentFragment instanceof Listeners.Listener_HeaderChanged) {
                ((Listeners.Listener_HeaderChanged) mContentFragment).headerLoaded(headerHeight);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if(mContentFragment != null) {
                // Results arriving at this fragment are forwarded to the child so it can handle
                // the requests it started.
                mContentFragment.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
