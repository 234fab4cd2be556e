/*
 * FragmentStatePagerAdapter for the horizontal reader pager. pageGroups is nested three deep:
 * position, then column, then pages. For each position, getItem chooses a spread or single-page
 * fragment. It then copies the caller-set fields into that fragment: the first page of each shown
 * column, the joined PDF urls, the edition, and the listeners. The adapter only reads these
 * fields, so callers set them, and call notifyDataSetChanged after changing pageGroups.
 */
package com.sollario.readersdk.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.ReaderPage;
import com.sollario.readersdk.fragments.Fragment_Basic;
import com.sollario.readersdk.fragments.infinity.Fragment_InfinityVerticalPage;

import java.util.ArrayList;

/**
 * The reader's pages from left to right, one pager position per page group. A group with one
 * column is a single page; a group with two columns is a spread. Each column's first page is
 * shown. The fragments come from getHorizontalFragment() and getDPSFragment(), which subclasses
 * may replace.
 */
public class InfinityHorizontalAdapter extends FragmentStatePagerAdapter {

    /**
     * Group, then column, then page; only the first page of each column is shown here.
     */
    public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
    public EditionStub mEdition;
    public boolean isDoublePaged;
    public boolean allowDoubleTapZoom = true;
    public Listeners.ScaleChangeListener scaleChangeListener;
    public ViewPager.OnPageChangeListener verticalPageChangeListener;
    public View.OnClickListener pageClickListener;

    @SuppressWarnings("deprecation")
    public InfinityHorizontalAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment_Basic fragment = null;
        try {
            ArrayList<ArrayList<ReaderPage>> group = pageGroups.get(position);
            // A spread needs both double-paged mode and at least two columns; in double-paged mode
            // a one-column group, such as a cover, still gets the single-page fragment.
            boolean isSpread = isDoublePaged && group.size() > 1;
            fragment = isSpread ? getDPSFragment() : getHorizontalFragment();

            // A subclass fragment that is not a Fragment_InfinityVerticalPage is returned without
            // any pages or listeners set.
            if (fragment instanceof Fragment_InfinityVerticalPage) {
                Fragment_InfinityVerticalPage page = (Fragment_InfinityVerticalPage) fragment;
                ArrayList<ReaderPage> shown = new ArrayList<ReaderPage>();
                StringBuilder urls = new StringBuilder();
                for (ArrayList<ReaderPage> column : group) {
                    // Null or empty columns add no page and no url.
                    if (column != null && column.size() > 0) {
                        ReaderPage readerPage = column.get(0);
                        shown.add(readerPage);
                        // Urls are comma-joined with no leading or doubled commas: columns with
                        // urls "a" and "b" give "a,b", and a column with an empty url is left out.
                        if (!TextUtils.isEmpty(readerPage.pdfUrl)) {
                            if (urls.length() > 0) {
                                urls.append(",");
                            }
                            urls.append(readerPage.pdfUrl);
                        }
                    }
                    // Only the left page of a group that is not shown as a spread.
                    if (!isSpread) {
                        // Stops after the first column when not a spread, so a two-column group in
                        // single-paged mode shows only its left page.
                        break;
                    }
                }
                page.readerPages = shown;
                page.pdfUrl = urls.toString();
                page.mEdition = mEdition;
                page.horizontalPosition = position;
                page.isDoublePaged = isSpread;
                page.allowDoubleTapZoom = allowDoubleTapZoom;
                page.scaleChangeListener = scaleChangeListener;
                page.pageClickListener = pageClickListener;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // An exception here yields a null fragment.
        return fragment;
    }

    /**
     * Fragment for a spread.
     */
    protected Fragment_Basic getDPSFragment() {
        return new Fragment_InfinityVerticalPage();
    }

    /**
     * Fragment for a single page.
     */
    protected Fragment_Basic getHorizontalFragment() {
        return new Fragment_InfinityVerticalPage();
    }

    @Override
    public int getCount() {
        // A null pageGroups gives an empty pager.
        return pageGroups != null ? pageGroups.size() : 0;
    }
}
