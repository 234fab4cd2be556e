/*
 * Makes the reader's popover pager build Fragment_Mixed_PopoverItem pages through the
 * getPopoverItem hook, and keeps the rest of PopoverAdapter's behaviour.
 */
package com.sollario.mustachetest.adapter;

import android.support.v4.app.FragmentManager;

import com.sollario.mustachetest.fragment.Fragment_Mixed_PopoverItem;
import com.sollario.readersdk.adapters.PopoverAdapter;
import com.sollario.readersdk.fragments.subsections.popovers.Fragment_PopoverItem;

/**
 * Reader article popovers shown with the app's translations (Fragment_Mixed_PopoverItem pages).
 */
public class Adapter_PopoverItems extends PopoverAdapter {

    public Adapter_PopoverItems(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    protected Fragment_PopoverItem getPopoverItem() {
        return new Fragment_Mixed_PopoverItem();
    }
}
