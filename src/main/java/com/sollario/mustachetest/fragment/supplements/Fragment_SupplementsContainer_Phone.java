/*
 * Pages through supplements in a ViewPager with left and right arrow buttons that are labelled
 * with the neighbouring supplement names. After the base setupSupplements fills mSupplements, the
 * override builds an Adapter_Mixed_Supplements over it, wires a page-change listener and the
 * button clicks, and sets the button state for page 0. updateSelection alone decides which arrows
 * show and what they say, and it runs on every page selection. The buttons only move the pager by
 * one page. applyTheme adds button backgrounds, text colours and typeface on top of the base
 * theming.
 */
package com.sollario.mustachetest.fragment.supplements;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.supplements.Adapter_Mixed_Supplements;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;

public class Fragment_SupplementsContainer_Phone extends Fragment_SupplementsContainer {

    protected ViewPager mViewPager;
    protected Button mLeftButton;
    protected Button mRightButton;
    protected Adapter_Mixed_Supplements mAdapter;
    protected ViewPager.OnPageChangeListener mPageChangeListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call finds the selection text; the views below are looked up from the same
        // root.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        try {
            mLeftButton = (Button) rootView.findViewById(R.id.supplements_leftArrow);
            mRightButton = (Button) rootView.findViewById(R.id.supplements_rightArrow);
            mViewPager = (ViewPager) rootView.findViewById(R.id.supplements_viewPager);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    protected void setupSupplements() {
        super.setupSupplements();

        try {
            // With no supplements, mAdapter is not assigned (null on first run), and the pager
            // below still receives it.
            if (mSupplements != null && mSupplements.size() > 0) {
                mAdapter = new Adapter_Mixed_Supplements(getChildFragmentManager());
                mAdapter.mSupplements = mSupplements;
            }

            if (mViewPager != null) {
                mPageChangeListener = new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Swipes and arrow clicks both end here, so the arrow labels follow the
                        // pager's current page.
                        updateSelection(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                };

                mViewPager.setOnPageChangeListener(mPageChangeListener);
                mViewPager.setAdapter(mAdapter);

                //Initial Selection
                updateSelection(0);
            }

            // A layout without these buttons leaves the arrows unwired; updateSelection then
            // throws on them and catches it.
            if (mLeftButton != null) {
                mLeftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        previousSupplement();
                    }
                });
            }

            if (mRightButton != null) {
                mRightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextSupplement();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void nextSupplement() {
        try {
            // ViewPager clamps the index to its page range, so pressing past the last page stays
            // on it.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void previousSupplement() {
        try {
            // Likewise clamped at page 0.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows only the arrows that have a neighbour. With A, B, C: position 0 hides left and shows
     * "B >"; position 2 shows "< B" and hides right; position 1 shows "< A" and "C >". A null list
     * makes size() throw, which is caught and leaves the buttons as they were.
     */
    protected void updateSelection(int position) {
        try {
            // With zero or one supplement there is nothing to page to, so both arrows are hidden.
            if (mSupplements.size() > 1) {
                if (position == 0) {
                    mLeftButton.setVisibility(View.GONE);
                    mRightButton.setVisibility(View.VISIBLE);
                    mRightButton.setText(mSupplements.get(1).mPublicationName + " >");
                } else if (position == mSupplements.size() - 1) {
                    mLeftButton.setVisibility(View.VISIBLE);
                    mRightButton.setVisibility(View.GONE);
                    mLeftButton.setText("< " + mSupplements.get(mSupplements.size() - 2).mPublicationName);
                } else {
                    mLeftButton.setVisibility(View.VISIBLE);
                    mRightButton.setVisibility(View.VISIBLE);
                    mLeftButton.setText("< " + mSupplements.get(position - 1).mPublicationName);
                    mRightButton.setText(mSupplements.get(position + 1).mPublicationName + " >");
                }
            } else {
                mLeftButton.setVisibility(View.GONE);
                mRightButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        try {
            if (mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null) {
                // Opaque black foreground and opaque white background, used when the scheme has no
                // "App" entry.
                int mForeground = 0xff000000;
                int mBackground = 0xffffffff;

                AppConfig_ColourScheme mColourSchemeList = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                if (mColourSchemeList != null) {
                    mForeground = mColourSchemeList.mForegroundColour;
                    mBackground = mColourSchemeList.mBackgroundColour;
                }
                // Both buttons take the foreground colour as background, and text colour comes
                // from selectorText of the two colours.
                mMustacheApplication.mStyleHandler.applyBackground(mLeftButton, 0, mForeground, false);
                mMustacheApplication.mStyleHandler.applyBackground(mRightButton, 0, mForeground, false);
                mLeftButton.setTextColor(mMustacheApplication.mStyleHandler.selectorText(mForeground, mBackground));
                mRightButton.setTextColor(mMustacheApplication.mStyleHandler.selectorText(mForeground, mBackground));
            }

            // The typeface is applied even when there is no colour scheme.
            mLeftButton.setTypeface(mMustacheApplication.mStyleHandler.mAppTypeface);
            mRightButton.setTypeface(mMustacheApplication.mStyleHandler.mAppTypeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
