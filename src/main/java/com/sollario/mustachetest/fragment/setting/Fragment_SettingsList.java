/*
 * Shows a vertical list of settings menu items in a RecyclerView. Callers set mItems and
 * mItemClickListener before the activity is created. onCreateView finds the list in the inflated
 * layout, then onActivityCreated builds an adapter from those fields and attaches it with a linear
 * layout manager. Exceptions in either step are printed and swallowed, leaving the list without an
 * adapter.
 */
package com.sollario.mustachetest.fragment.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinitypro.object.config.AppConfig_MenuItem;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.Adapter_Settings;
import com.sollario.mustachetest.fragment.Fragment_MustacheBasic;

import java.util.ArrayList;

public class Fragment_SettingsList extends Fragment_MustacheBasic
{
    public Adapter_Settings mSettingsAdapter;
    /**
     * Read once in onActivityCreated, so assigning a new list or listener afterwards does not
     * reach the current adapter.
     */
    public ArrayList<AppConfig_MenuItem> mItems;
    public View.OnClickListener mItemClickListener;

    protected RecyclerView mSettingsList;
    protected RecyclerView.LayoutManager mLayoutManager;

    @Override
    protected int getLayout()
    {
        return R.layout.fragment_settings_list;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater,container, savedInstanceState);
        try
        {
            mSettingsList = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        try
        {
            // Null when the layout has no recyclerView id or the lookup threw; the screen then
            // stays blank.
            if (mSettingsList != null)
            {
                mSettingsAdapter = new Adapter_Settings(getActivity());
                mSettingsAdapter.mItemClickListener = mItemClickListener;

                mSettingsAdapter.mItems = mItems;

                // The card background colour is passed to the adapter as its highlight colour.
                mSettingsAdapter.mHighlightColour = getResources().getColor(R.color.card_bg);
                mLayoutManager = new LinearLayoutManager(getActivity());
                ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
                mSettingsList.setLayoutManager(mLayoutManager);
                mSettingsList.setAdapter(mSettingsAdapter);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
