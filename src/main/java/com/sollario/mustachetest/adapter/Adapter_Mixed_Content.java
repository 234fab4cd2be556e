/*
 * Serves as the base for the mixed pager adapters: it counts pages from mItems and keeps a
 * position-keyed SparseArray of live fragments. Subclasses add entries to that map, and
 * destroyItem removes them. updateForHeader forwards a header height to every registered fragment
 * implementing Listener_HeaderChanged.
 */
package com.sollario.mustachetest.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.component.Listeners;

import java.util.ArrayList;

public abstract class Adapter_Mixed_Content extends FragmentStatePagerAdapter {

    protected MustacheApplication mApplication;
    protected SparseArray<Fragment> registeredFragments;
    protected boolean isTablet;
    /**
     * Public and untyped, so subclasses decide what item types mean.
     */
    public ArrayList<?> mItems;

    public Adapter_Mixed_Content(FragmentManager fm) {
        super(fm);
        mApplication = MustacheApplication.getInstance();
        registeredFragments = new SparseArray<>();
        isTablet = mApplication.isTablet();
    }

    @Override
    public int getCount() {
        // A null mItems gives zero pages rather than an exception.
        int itemCount = 0;
        try {
            if (mItems != null) {
                itemCount = mItems.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemCount;
    }

    /**
     * Does nothing here; subclasses that keep fragments refresh them.
     */
    public void updateContent() {
        // TODO override this in child class
    }

    public void updateForHeader(int height) {
        try {
            int count = registeredFragments.size();
            // An exception from one listener ends the loop, so later fragments miss the height.
            for (int i = 0; i < count; i++) {
                Fragment fragment = registeredFragments.valueAt(i);
                if (fragment instanceof Listeners.Listener_HeaderChanged) {
                    Listeners.Listener_HeaderChanged listener = (Listeners.Listener_HeaderChanged) fragment;
                    listener.headerLoaded(height);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            // Removing the entry before the fragment is destroyed keeps the map limited to live
            // pages; removing an absent key leaves the map unchanged.
            registeredFragments.remove(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.destroyItem(container, position, object);
    }

}
