/*
 * Changes only the page fragment the base pager creates, through the getItemFragment hook; paging,
 * counting and state handling stay with Adapter_EditionContent_SinglePublication.
 */
package com.sollario.mustachetest.adapter;

import android.support.v4.app.FragmentManager;

import com.sollario.infinitypro.adapter.edition.Adapter_EditionContent_SinglePublication;
import com.sollario.infinitypro.fragment.content.edition.phone.singlepublication.Fragment_Edition_SinglePublicationItem;
import com.sollario.mustachetest.fragment.content.editions.Fragment_MixedEdition_SinglePublicationItem;

/**
 * Pager of the single-publication template whose pages are the mustache cover pages
 * (Fragment_MixedEdition_SinglePublicationItem), styled from the config.
 */
public class Adapter_Mixed_SinglePublication extends Adapter_EditionContent_SinglePublication {

    public Adapter_Mixed_SinglePublication(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    protected Fragment_Edition_SinglePublicationItem getItemFragment() {
        // Returns a new instance on every call, and the base class sets it up as one of its pages.
        return new Fragment_MixedEdition_SinglePublicationItem();
    }
}
