/*
 * Looks up R.id.viewPager after super.onCreate and passes each page selection to the abstract
 * pageChanged, while subclasses fill the pages in loadContent. When the layout has no such view,
 * mViewPager stays null and no listener is attached.
 */
package com.sollario.mustachetest.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.sollario.mustachetest.R;

/**
 * A header screen around a ViewPager (R.id.viewPager). Subclasses fill the pager in loadContent
 * and hear of every page selected through pageChanged.
 */
public abstract class Activity_ViewPagerWithHeaders extends Activity_WithHeader
{
    protected ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            mViewPager = (ViewPager) findViewById(R.id.viewPager);
            if (mViewPager != null)
            {
                mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
                {
                    // ViewPager reports a selection on swipes and setCurrentItem changes, not for
                    // the page shown first, so a subclass must handle that initial page itself.
                    @Override
                    public void onPageSelected(int position)
                    {
                        try
                        {
                            // An exception thrown by a subclass's handler is caught here, so a
                            // failing page change does not break paging.
                            pageChanged(position);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the pages; called by the subclass once the screen is set up.
     */
    protected abstract void loadContent();

    /**
     * The page at position became the current one.
     */
    protected abstract void pageChanged(int position);
}
