/*
 * Supplies one Fragment_MixedEdition_Saturn page per publication in mItems to a view pager, titled
 * with the publication name. Pages made in getItem are kept by position in registeredFragments and
 * removed in destroyItem, so the sparse array follows the pages the state adapter holds. The
 * caller must set mItems; while it is null the pager reports zero pages.
 */
package com.sollario.mustachetest.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.fragment.content.editions.Fragment_MixedEdition_Saturn;

import java.util.ArrayList;

public class Adapter_Mixed_SaturnPager extends FragmentStatePagerAdapter {
    public ArrayList<AppConfig_Publication> mItems;
    protected SparseArray<Fragment> registeredFragments = new SparseArray<>();
    /**
     * Computed once when the adapter is created, from the application's phone flag.
     */
    protected boolean isTablet = !MustacheApplication.getInstance().isPhone;
    public Adapter_Mixed_SaturnPager (FragmentManager fm){
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        try {
            AppConfig_Publication item = mItems.get(position);
            fragment = new Fragment_MixedEdition_Saturn();
            ((Fragment_MixedEdition_Saturn)fragment).publicationGuid = item.mPublicationGuid;
            // Records the page so destroyItem can drop it. An exception, such as mItems still
            // being null, yields a null fragment.
            registeredFragments.put(position, fragment);
        } catch (Exception ex) {
            ex.printStackTrace();
            fragment = null;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        int numPages = 0;
        try {
            if (mItems != null) {
                numPages = mItems.size();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return numPages;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title = null;
        try {
            // An empty or null list, or an exception such as an out-of-range position, falls back
            // to the base class's title.
            if (mItems != null && mItems.size() > 0) {

                title = mItems.get(position).mPublicationName;
            } else {
                 title = super.getPageTitle(position);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            title = super.getPageTitle(position);
        }
        return title;
    }

    public void updateContent() {
        try {
            for (int index = 0, length = registeredFragments.size(); index < length; index++) {
                Fragment itemFragment = registeredFragments.valueAt(index);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            // Removed before the base class destroys the fragment, so registeredFragments holds
            // only live pages.
            registeredFragments.remove(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.destroyItem(container, position, object);
    }
}
