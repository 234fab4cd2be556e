/*
 * Supplies a TemplateFragment per tab button, pointing it at the URL in the button's Tab tag and
 * starting its template download as soon as it is created. Created fragments are cached by
 * position in registeredFragments, so each tab's download starts only once per adapter.
 */
package com.sollario.infinity.components.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.Tab;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.infinity.widgets.TabViewButton;

import java.util.ArrayList;

public class TabContentAdapter extends FragmentStatePagerAdapter {

    protected SparseArray<TemplateFragment> registeredFragments = new SparseArray<>();
    public ArrayList<TabViewButton> tabs;
    public Listeners.ViewChangeListener viewChangeListener;

    public TabContentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        TemplateFragment fragment = null;
        try {
            // Revisited pages reuse the cached fragment whose download already ran.
            fragment = registeredFragments.get(position);
            if (fragment == null) {
                Bundle bundle = new Bundle();
                fragment = TemplateFragment.newInstance(bundle);
                fragment.viewChangeListener = viewChangeListener;
                TabViewButton button = tabs.get(position);
                Tab tag = (Tab) button.getTag();
                fragment.templateUrl = tag.url;
                fragment.downloadTemplateJson();
                registeredFragments.put(position, fragment);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // On any failure the pager receives null rather than a partly set-up fragment.
            fragment = null;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // tabs must be assigned before the pager asks for pages.
        return tabs.size();
    }
}
