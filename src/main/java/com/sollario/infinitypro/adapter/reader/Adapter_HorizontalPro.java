/*
 * Gives the horizontal reader pager the app's own page fragment classes and keeps track of which
 * fragments are alive. getItem takes the fragment the base adapter returns and, when it is a page
 * fragment, hands it its page group, edition, position and the reader's listeners. instantiateItem
 * and destroyItem keep mFragments in step with the pager, and destroyItem then reports the
 * position that went to mFragmentDestroyedListener.
 */
package com.sollario.infinitypro.adapter.reader;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.fragment.reader.infinity.Fragment_DPSPro;
import com.sollario.infinitypro.fragment.reader.infinity.Fragment_HorizontalPagePro;
import com.sollario.readersdk.adapters.InfinityHorizontalAdapter;
import com.sollario.readersdk.fragments.Fragment_Basic;

/**
 * The reader's positions from left to right: a single page position as a Fragment_HorizontalPagePro
 * (its column scrolls vertically), a spread as a Fragment_DPSPro. The live fragments are kept in
 * mFragments by position; mFragmentDestroyedListener hears when one goes.
 */
public class Adapter_HorizontalPro extends InfinityHorizontalAdapter {

    public SparseArray<Fragment> mFragments = new SparseArray<Fragment>();
    public Listeners.Listener_FragmentDestroyed mFragmentDestroyedListener;

    public Adapter_HorizontalPro(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // Only Fragment_HorizontalPagePro fragments are set up here; any other fragment from the
        // base comes back untouched.
        Fragment fragment = super.getItem(position);
        try {
            if (fragment instanceof Fragment_HorizontalPagePro) {
                Fragment_HorizontalPagePro page = (Fragment_HorizontalPagePro) fragment;
                // For a position past pageGroups the exception is printed, and the fragment comes
                // back with none of the fields below set.
                page.pageGroup = pageGroups.get(position);
                page.mEdition = mEdition;
                page.horizontalPosition = position;
                // True only when the page is also a Fragment_DPSPro.
                page.isDoublePaged = fragment instanceof Fragment_DPSPro;
                page.allowDoubleTapZoom = allowDoubleTapZoom;
                page.scaleChangeListener = scaleChangeListener;
                page.pageClickListener = pageClickListener;
                page.verticalPageChangeListener = verticalPageChangeListener;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fragment;
    }

    @Override
    protected Fragment_Basic getDPSFragment() {
        return new Fragment_DPSPro();
    }

    @Override
    protected Fragment_Basic getHorizontalFragment() {
        return new Fragment_HorizontalPagePro();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The fragment is recorded from instantiateItem rather than getItem, so the map holds
        // whatever the base returns for the position, whether newly made or reused.
        Object item = super.instantiateItem(container, position);
        if (item instanceof Fragment) {
            mFragments.put(position, (Fragment) item);
        }
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The position is removed before the base destroys the fragment and before the listener
        // runs, so the listener already finds it gone from mFragments.
        mFragments.remove(position);
        super.destroyItem(container, position, object);
        try {
            if (mFragmentDestroyedListener != null) {
                mFragmentDestroyedListener.fragmentDestroyed(position);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
