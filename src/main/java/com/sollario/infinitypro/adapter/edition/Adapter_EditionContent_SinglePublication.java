/*
 * Turns mEditionList into pager pages for the single publication screen. The pager asks getCount
 * for the number of pages and getItem for each page. getItem makes a fresh page fragment through
 * getItemFragment and hands it its edition and the two listeners. The list and listeners are
 * public fields that the owner sets before the pager reads them.
 */
package com.sollario.infinitypro.adapter.edition;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.sollario.infinitypro.fragment.content.edition.phone.singlepublication.Fragment_Edition_SinglePublicationItem;
import com.sollario.readersdk.components.objects.EditionStub;

import java.util.ArrayList;

/**
 * One page per edition of the single publication screen, newest first. Each page gets its edition
 * (also as the "edition" argument, so a rebuilt page finds it again) and the screen's previous and
 * next listeners.
 */
public class Adapter_EditionContent_SinglePublication extends FragmentStatePagerAdapter {

    public ArrayList<EditionStub> mEditionList;
    public View.OnClickListener mPrevClickListener;
    public View.OnClickListener mNextClickListener;

    @SuppressWarnings("deprecation")
    public Adapter_EditionContent_SinglePublication(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment_Edition_SinglePublicationItem fragment = null;
        try {
            // If a step fails, for example a position past the list or a null list, the exception
            // is printed and the fragment is returned as far as it got. That is null when
            // getItemFragment itself failed, otherwise a page without its arguments.
            fragment = getItemFragment();
            EditionStub edition = mEditionList.get(position);
            Bundle arguments = new Bundle();
            arguments.putParcelable("edition", edition);
            fragment.setArguments(arguments);
            // The edition is also set directly, so the page has it without reading its arguments.
            // The listeners are set only here, so a page restored from saved state without getItem
            // gets none.
            fragment.mStub = edition;
            fragment.mPrevClickListener = mPrevClickListener;
            fragment.mNextClickListener = mNextClickListener;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fragment;
    }

    /**
     * The page fragment; subclasses give their own.
     */
    protected Fragment_Edition_SinglePublicationItem getItemFragment() {
        return new Fragment_Edition_SinglePublicationItem();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the pager can be attached before the editions are
        // loaded.
        return mEditionList != null ? mEditionList.size() : 0;
    }

    /**
     * Pages are rebuilt when the list changes, so a refreshed list shows at once.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
