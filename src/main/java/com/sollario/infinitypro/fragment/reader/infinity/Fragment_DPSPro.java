/*
 * Turns the single-column reader page into a double page spread. It builds the same vertical
 * adapter as its parent, then, after the parent's setup, marks it double paged and gives it every
 * column in pageGroup rather than only the first, whose pages the parent has already set.
 */
package com.sollario.infinitypro.fragment.reader.infinity;

import com.sollario.infinitypro.adapter.reader.Adapter_VerticalPro;
import com.sollario.readersdk.adapters.InfinityVerticalAdapter;
import com.sollario.readersdk.utils.StaticUtils;

/**
 * A double page spread of the reader: the columns of its position side by side, each height of
 * them one spread page in the vertical pager.
 */
public class Fragment_DPSPro extends Fragment_HorizontalPagePro {

    @Override
    protected void setupAdapter(InfinityVerticalAdapter adapter) {
        super.setupAdapter(adapter);
        try {
            // Set after super.setupAdapter, which sets isDoublePaged to false, so this order is
            // what keeps it true.
            adapter.isDoublePaged = true;
            if (adapter instanceof Adapter_VerticalPro) {
                ((Adapter_VerticalPro) adapter).mColumns = pageGroup;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected InfinityVerticalAdapter getPagerAdapter() {
        InfinityVerticalAdapter result = null;
        try {
            result = new Adapter_VerticalPro(getChildFragmentManager());
            // Same construction as the parent's getPagerAdapter; on any failure the result is null
            // and onActivityCreated attaches nothing.
            result.screenDensity = StaticUtils.getScreenDensityScale(getActivity());
            result.scaleChangeListener = this.scaleChangeListener;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }
        return result;
    }
}
