/*
 * Phone supplements pager. Each page is a new Fragment_MixedEdition_Supplement given the
 * publicationGuid at that position in mSupplements, and the page title is that publication's name.
 * The page count comes straight from mSupplements, and null counts as empty.
 */
package com.sollario.mustachetest.adapter.supplements;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.mustachetest.fragment.content.editions.Fragment_MixedEdition_Supplement;

import java.util.ArrayList;

/**
 * Phone supplements pager: one edition list (Fragment_MixedEdition_Supplement) per supplement
 * publication, titled with the publication's name.
 */
public class Adapter_Mixed_Supplements extends FragmentStatePagerAdapter {

    /**
     * Read on every call, so the pager sees changes to the list only after notifyDataSetChanged.
     */
    public ArrayList<AppConfig_Publication> mSupplements;

    public Adapter_Mixed_Supplements(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment_MixedEdition_Supplement fragment = new Fragment_MixedEdition_Supplement();
        try {
            // A null list or an out-of-range position still returns a fragment, just one without a
            // publicationGuid.
            fragment.publicationGuid = mSupplements.get(position).mPublicationGuid;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mSupplements != null ? mSupplements.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        try {
            return mSupplements.get(position).mPublicationName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Falls back to the base title, which is null for a PagerAdapter, when the list is
        // missing.
        return super.getPageTitle(position);
    }
}
