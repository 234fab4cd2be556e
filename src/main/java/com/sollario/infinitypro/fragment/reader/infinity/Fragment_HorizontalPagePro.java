/*
 * Shows one horizontal position of the reader as a vertical ViewPager. onCreateView finds the
 * pager after the base class inflates the layout. onActivityCreated builds the adapter through
 * getPagerAdapter, fills it in setupAdapter, and only then attaches it along with the optional
 * page-change listener. The creator must set the public fields before onActivityCreated, because
 * setupAdapter copies them only once. Subclasses change the adapter by overriding those two
 * methods.
 */
package com.sollario.infinitypro.fragment.reader.infinity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.reader.Adapter_VerticalPro;
import com.sollario.readersdk.adapters.InfinityVerticalAdapter;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.ReaderPage;
import com.sollario.readersdk.fragments.Fragment_Basic;
import com.sollario.readersdk.utils.StaticUtils;

import java.util.ArrayList;

/**
 * One position of the reader: the pages of its column in a vertical pager, from the adapter
 * getPagerAdapter() gives.
 */
public class Fragment_HorizontalPagePro extends Fragment_Basic {

    /**
     * A list of columns, each a list of pages. This class hands only the first column to its
     * adapter.
     */
    public ArrayList<ArrayList<ReaderPage>> pageGroup;
    public EditionStub mEdition;
    public int horizontalPosition;
    public boolean isDoublePaged = false;
    public boolean allowDoubleTapZoom = true;
    public Listeners.ScaleChangeListener scaleChangeListener;
    public View.OnClickListener pageClickListener;
    public ViewPager.OnPageChangeListener verticalPageChangeListener;

    public InfinityVerticalAdapter verticalAdapter;
    protected ViewPager mVerticalPager;

    @Override
    protected int getLayout() {
        return R.layout.fragment_reader_horizontalpage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        try {
            mVerticalPager = (ViewPager) view.findViewById(R.id.reader_verticalPager);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            verticalAdapter = getPagerAdapter();
            // Without an adapter or a pager nothing is attached, and the pager stays empty.
            if (verticalAdapter != null && mVerticalPager != null) {
                // Filled before setAdapter, so the pager's first layout already sees the pages and
                // settings.
                setupAdapter(verticalAdapter);
                mVerticalPager.setAdapter(verticalAdapter);
                if (verticalPageChangeListener != null) {
                    mVerticalPager.addOnPageChangeListener(verticalPageChangeListener);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hands the column's pages to the adapter.
     */
    protected void setupAdapter(InfinityVerticalAdapter adapter) {
        try {
            // A null or empty group leaves adapter.pages as the adapter had it.
            if (pageGroup != null && pageGroup.size() > 0) {
                adapter.pages = pageGroup.get(0);
            }
            adapter.mEdition = mEdition;
            adapter.horizontalPosition = horizontalPosition;
            adapter.isDoublePaged = false;
            adapter.allowDoubleTapZoom = allowDoubleTapZoom;
            adapter.pageClickListener = pageClickListener;
            // getPagerAdapter already sets this listener, so this line only fills it in for an
            // adapter that arrives without one.
            if (adapter.scaleChangeListener == null) {
                adapter.scaleChangeListener = scaleChangeListener;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected InfinityVerticalAdapter getPagerAdapter() {
        InfinityVerticalAdapter result = null;
        try {
            // Any failure here is logged and gives null, which onActivityCreated treats as having
            // no adapter.
            result = new Adapter_VerticalPro(getChildFragmentManager());
            result.screenDensity = StaticUtils.getScreenDensityScale(getActivity());
            result.scaleChangeListener = this.scaleChangeListener;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }
        return result;
    }
}
