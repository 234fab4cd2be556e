/*
 * Shows one publication's editions in a ViewPager, one page per edition. initializeFragment builds
 * the previous, next and page-change listeners. setupAdapter hands the two click listeners to a
 * new pager adapter, and loadContent gives that adapter the edition list and refreshes it. The
 * button listeners share the pager and adapter, and keep the current item between 0 and the
 * adapter's last index.
 */
package com.sollario.infinitypro.fragment.content.edition.phone.singlepublication;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_SinglePublication;
import com.sollario.infinitypro.fragment.content.edition.phone.Fragment_Edition_Basic;

/**
 * The editions of one publication as pages, one edition each, newest first; previous and next
 * buttons step through them.
 */
public class Fragment_Edition_SinglePublication extends Fragment_Edition_Basic {

    protected ViewPager mViewPager;
    protected Adapter_EditionContent_SinglePublication mSinglePubAdapter;
    /**
     * Created in initializeFragment and copied into the adapter by setupAdapter. If setupAdapter
     * ran first, the adapter would hold null listeners.
     */
    protected View.OnClickListener mPreviousClickListener;
    protected View.OnClickListener mNextClickListener;
    /**
     * Forwards every selected page to pageSelected, which subclasses override.
     */
    protected ViewPager.OnPageChangeListener mPageChangeListener;

    @Override
    protected int getLayout() {
        return R.layout.fragment_edition_singlepublication;
    }

    @Override
    protected void assignViews() {
        super.assignViews();
        try {
            mViewPager = (ViewPager) rootView.findViewById(R.id.editionContent_viewPager);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void initializeFragment() {
        super.initializeFragment();
        try {
            mPreviousClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int current = mViewPager.getCurrentItem();
                        // On the first page (index 0) there is nothing earlier, so the tap does
                        // nothing.
                        if (current > 0) {
                            mViewPager.setCurrentItem(current - 1, true);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            mNextClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int current = mViewPager.getCurrentItem();
                        // With 3 editions the last index is 2: from 1 the pager moves to 2, and
                        // from 2 it stays. A null adapter means there are no pages, so nothing
                        // moves.
                        if (mSinglePubAdapter != null && current < mSinglePubAdapter.getCount() - 1) {
                            mViewPager.setCurrentItem(current + 1, true);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    try {
                        pageSelected(position);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // findViewById gives null when the layout has no such view, so the listener is only
            // attached when the pager was found.
            if (mViewPager != null) {
                mViewPager.addOnPageChangeListener(mPageChangeListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Editions are pages here, so there is no list layout.
     */
    @Override
    public void setupLayoutManager() {
    }

    @Override
    protected void setupAdapter() {
        try {
            mSinglePubAdapter = new Adapter_EditionContent_SinglePublication(getChildFragmentManager());
            // The adapter passes these listeners on to its pages, so every page's buttons step the
            // same pager.
            mSinglePubAdapter.mPrevClickListener = mPreviousClickListener;
            mSinglePubAdapter.mNextClickListener = mNextClickListener;
            mViewPager.setAdapter(mSinglePubAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void loadContent() {
        try {
            loadEditions();
            if (mSinglePubAdapter != null) {
                // The adapter receives the same list object that loadEditions left in
                // mEditionList, and notifyDataSetChanged makes the pager rebuild its pages from
                // it.
                mSinglePubAdapter.mEditionList = mEditionList;
                mSinglePubAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The page now shown.
     */
    protected void pageSelected(int position) {
    }
}
