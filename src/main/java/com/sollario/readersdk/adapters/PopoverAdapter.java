/*
 * Builds each pager page as a Fragment_PopoverItem and hands it its url from mUrls, the shared
 * mCachePath, its position as pageNumber, and the shared loadedListener. The owner sets the three
 * public fields before paging starts, and the page count follows mUrls.
 */
package com.sollario.readersdk.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.fragments.subsections.popovers.Fragment_PopoverItem;

import java.util.ArrayList;

/**
 * One article page per url, in list order; the pages come from getPopoverItem(), which
 * subclasses may replace.
 */
public class PopoverAdapter extends FragmentStatePagerAdapter {

    public ArrayList<String> mUrls;
    public String mCachePath;
    public Listeners.PopoverLoadedListener loadedListener;

    @SuppressWarnings("deprecation")
    public PopoverAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // If anything fails while building the page, such as a null mUrls or a position past its
        // end, the exception is printed and the item is returned as built so far, which may be
        // null.
        Fragment_PopoverItem item = null;
        try {
            item = getPopoverItem();
            item.mDownloadUrl = mUrls.get(position);
            item.mCachePath = mCachePath;
            item.pageNumber = position;
            item.loadedListener = loadedListener;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return item;
    }

    protected Fragment_PopoverItem getPopoverItem() {
        return new Fragment_PopoverItem();
    }

    @Override
    public int getCount() {
        // A null mUrls gives an empty pager rather than an exception.
        return mUrls != null ? mUrls.size() : 0;
    }
}
