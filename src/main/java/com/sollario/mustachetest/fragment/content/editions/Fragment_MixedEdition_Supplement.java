/*
 * Shows a grid of editions inside a fragment built on the basic edition fragment, and swaps the
 * grid for a "no content" text when the loaded list is empty. The superclass drives the lifecycle.
 * This class hooks into it to set the refresh flag, colour the views from the application's "App"
 * colour scheme, build a colour-configured adapter and open a tapped edition through the
 * application singleton. The no-content TextView is found in onCreateView, so the later hooks can
 * only touch it once that view exists. Each hook catches and prints any exception instead of
 * passing it to the caller.
 */
package com.sollario.mustachetest.fragment.content.editions;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_Basic;
import com.sollario.infinitypro.fragment.content.edition.phone.Fragment_Edition_Basic;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.supplements.Adapter_Mixed_Supplements_Editions;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.components.objects.EditionStub;

public class Fragment_MixedEdition_Supplement extends Fragment_Edition_Basic
{
    /**
     * Null until onCreateView finds it. The instanceof checks below also serve as null checks,
     * because instanceof is false for null.
     */
    protected TextView mNoEditionsAvailable;
    protected MustacheApplication mApplication = MustacheApplication.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            // If the lookup or the cast fails, the field stays null and the root view is still
            // returned.
            mNoEditionsAvailable = (TextView) rootView.findViewById(R.id.editionContent_nocontent_text);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void checkPublication() {
    }

    @Override
    protected void initializeFragment() {
        // Set before calling super, so the flag already holds true while the superclass
        // initialises.
        mIsMultiRefreshOption = true;
        super.initializeFragment();
    }

    @Override
    protected void loadEditions() {
        // Visibility is decided from mEditionList only after super has loaded it.
        super.loadEditions();

        try {
            // A null list and an empty list both count as having no editions: a size of 0 hides
            // the grid and shows the text.
            if (mEditionList != null && mEditionList.size() > 0) {
                // Posted on every load, so that the last load decides what shows even while an
                // earlier load's posts still wait.
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mRecyclerView.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                if (mNoEditionsAvailable instanceof TextView) {
                    mNoEditionsAvailable.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mNoEditionsAvailable.setVisibility(View.INVISIBLE);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                // Mirrors the branch above with the visibilities swapped. INVISIBLE keeps the
                // grid's space in the layout instead of collapsing it.
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mRecyclerView.setVisibility(View.INVISIBLE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                if (mNoEditionsAvailable instanceof TextView) {
                    mNoEditionsAvailable.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mNoEditionsAvailable.setVisibility(View.VISIBLE);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();

        try {
            AppConfig_ColourScheme colourScheme;
            // Colours are applied only when both the config and its "App" scheme exist; otherwise
            // the views keep the colours from the layout.
            if (mApplication.mAppConfigRoot != null && mApplication.mAppConfigRoot.mColourScheme != null) {
                colourScheme = mApplication.mAppConfigRoot.mColourScheme.get("App");

                if (colourScheme != null) {
                    rootView.setBackgroundColor(colourScheme.mBackgroundColour);

                    if (mNoEditionsAvailable instanceof TextView) {
                        mNoEditionsAvailable.setTextColor(colourScheme.mForegroundColour);

                    }
                }

                colourScheme = mApplication.mAppConfigRoot.mColourScheme.get("Header");
            }

            // The typeface is set whether or not a colour scheme was found.
            if (mNoEditionsAvailable instanceof TextView) {
                mNoEditionsAvailable.setTypeface(mApplication.mStyleHandler.mAppTypeface);
            }

            mApplication.applyPlaceHolder(mBackgroundImage, "Main");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setupLayoutManager() {
        try {
            // The column count comes from the application for the current orientation, so portrait
            // and landscape can use different numbers of columns.
            mLayoutManager = new GridLayoutManager(getActivity(), mApplication.getSpanCount(getResources().getConfiguration().orientation));
            mRecyclerView.setLayoutManager(mLayoutManager);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected Adapter_EditionContent_Basic getEditionAdapter() {
        // The adapter takes the "App" foreground colour for its tint and titles, and the "App"
        // background colour. Without a scheme these fields are left untouched, but the typeface is
        // always assigned.
        Adapter_Mixed_Supplements_Editions adapter = new Adapter_Mixed_Supplements_Editions(application);

        try {
            AppConfig_ColourScheme colourScheme;
            if (mApplication.mAppConfigRoot != null && mApplication.mAppConfigRoot.mColourScheme != null) {
                colourScheme = mApplication.mAppConfigRoot.mColourScheme.get("App");

                if (colourScheme != null) {
                    adapter.tintColour = colourScheme.mForegroundColour;
                    adapter.backgroundColour = colourScheme.mBackgroundColour;
                    adapter.mTitleColour = colourScheme.mForegroundColour;
                }
            }

            adapter.mTypeface = mApplication.mStyleHandler.mAppTypeface;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return adapter;
    }

    @Override
    protected void onEditionClicked(EditionStub edition, int adapterPosition) {
        try {
            // Opening the edition is left entirely to the application; the adapter position is not
            // used.
            MustacheApplication.getInstance().loadEdition(getActivity(), edition);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_edition_supplement;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Rebinds every item when the fragment resumes, so rows show any state that changed
            // while it was away. Skipped if the adapter does not exist yet.
            if(mEditionsAdapter != null){
                mEditionsAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
