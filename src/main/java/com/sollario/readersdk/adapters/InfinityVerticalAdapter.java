/*
 * FragmentStatePagerAdapter for the vertical pager inside one horizontal position: each page in
 * pages gets its own Fragment_InfinityVerticalPage. That fragment holds a single-page list, the
 * page's own PDF url, and copies of the adapter's shared fields. Callers set those fields before
 * the pager first asks for items.
 */
package com.sollario.readersdk.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.ReaderPage;
import com.sollario.readersdk.fragments.infinity.Fragment_InfinityVerticalPage;

import java.util.ArrayList;

/**
 * The pages of one column of a page group, from top to bottom, one page fragment each (from
 * getVerticalFragment(), which subclasses may replace).
 */
public class InfinityVerticalAdapter extends FragmentStatePagerAdapter {

    public ArrayList<ReaderPage> pages;
    public EditionStub mEdition;
    /**
     * Copied unchanged into every page's fragment, so all of them report the same horizontal
     * position.
     */
    public int horizontalPosition;
    public boolean isDoublePaged;
    public boolean allowDoubleTapZoom = true;
    public float screenDensity = 1.0f;
    public Listeners.ScaleChangeListener scaleChangeListener;
    public View.OnClickListener pageClickListener;

    @SuppressWarnings("deprecation")
    public InfinityVerticalAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment_InfinityVerticalPage fragment = null;
        try {
            ReaderPage page = pages.get(position);
            // Runs before any field is set, so a subclass override receives a bare fragment.
            fragment = getVerticalFragment();
            // Each fragment gets a one-element list, unlike the horizontal adapter, which may pass
            // two pages of a spread.
            ArrayList<ReaderPage> shown = new ArrayList<ReaderPage>();
            shown.add(page);
            fragment.readerPages = shown;
            fragment.pdfUrl = page.pdfUrl;
            fragment.mEdition = mEdition;
            fragment.horizontalPosition = horizontalPosition;
            fragment.isDoublePaged = isDoublePaged;
            fragment.allowDoubleTapZoom = allowDoubleTapZoom;
            fragment.scaleChangeListener = scaleChangeListener;
            fragment.pageClickListener = pageClickListener;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Null when the position is out of range or a step throws.
        return fragment;
    }

    protected Fragment_InfinityVerticalPage getVerticalFragment() {
        return new Fragment_InfinityVerticalPage();
    }

    @Override
    public int getCount() {
        // A null page list gives an empty pager.
        return pages != null ? pages.size() : 0;
    }
}
