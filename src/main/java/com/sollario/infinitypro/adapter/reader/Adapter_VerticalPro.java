/*
 * Fills the vertical pager of one reader position. For a single column it defers to the base
 * adapter. For a spread, getCount takes the longest column, and getItem builds one page fragment
 * per row from the page at that index in each column, joining their pdf urls. instantiateItem and
 * destroyItem keep mFragments matched to the pages alive in the pager.
 */
package com.sollario.infinitypro.adapter.reader;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.sollario.infinitypro.fragment.reader.infinity.Fragment_VerticalPagePro;
import com.sollario.readersdk.adapters.InfinityVerticalAdapter;
import com.sollario.readersdk.components.objects.ReaderPage;
import com.sollario.readersdk.fragments.infinity.Fragment_InfinityVerticalPage;

import java.util.ArrayList;

/**
 * The pages of one reader position from top to bottom, as the app's page fragments. For a spread
 * (mColumns set, isDoublePaged) each position shows the pages at that height of every column side
 * by side. The live page fragments are kept in mFragments by position, for printing.
 */
public class Adapter_VerticalPro extends InfinityVerticalAdapter {

    public SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

    /**
     * The columns of a spread; null for a single page column (pages).
     */
    public ArrayList<ArrayList<ReaderPage>> mColumns;

    public Adapter_VerticalPro(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // The spread path needs both mColumns and isDoublePaged; otherwise the base adapter's
        // paging is used unchanged.
        if (mColumns == null || !isDoublePaged) {
            return super.getItem(position);
        }

        Fragment_InfinityVerticalPage fragment = null;
        try {
            fragment = getVerticalFragment();
            ArrayList<ReaderPage> shown = new ArrayList<ReaderPage>();
            StringBuilder urls = new StringBuilder();
            for (ArrayList<ReaderPage> column : mColumns) {
                // Columns shorter than the position are skipped. For example, columns of 4 and 3
                // pages give 4 positions, and position 3 shows only the first column's page.
                if (column != null && position < column.size()) {
                    ReaderPage page = column.get(position);
                    shown.add(page);
                    if (!TextUtils.isEmpty(page.pdfUrl)) {
                        // Urls are joined with commas and empty ones are skipped, so urls a and b
                        // give "a,b", and a single url has no comma.
                        if (urls.length() > 0) {
                            urls.append(",");
                        }
                        urls.append(page.pdfUrl);
                    }
                }
            }
            fragment.readerPages = shown;
            fragment.pdfUrl = urls.toString();
            fragment.mEdition = mEdition;
            fragment.horizontalPosition = horizontalPosition;
            // The fragment is double paged only when more than one page fell on this position, not
            // merely because the adapter is.
            fragment.isDoublePaged = shown.size() > 1;
            fragment.allowDoubleTapZoom = allowDoubleTapZoom;
            fragment.scaleChangeListener = scaleChangeListener;
            fragment.pageClickListener = pageClickListener;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fragment;
    }

    @Override
    public int getCount() {
        if (mColumns == null || !isDoublePaged) {
            return super.getCount();
        }
        // The longest column sets the count. Null columns count as empty, so an empty or all-null
        // mColumns gives 0 positions.
        int count = 0;
        for (ArrayList<ReaderPage> column : mColumns) {
            if (column != null && column.size() > count) {
                count = column.size();
            }
        }
        return count;
    }

    @Override
    protected Fragment_InfinityVerticalPage getVerticalFragment() {
        return new Fragment_VerticalPagePro();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof Fragment) {
            mFragments.put(position, (Fragment) item);
        }
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mFragments.remove(position);
        super.destroyItem(container, position, object);
    }
}
