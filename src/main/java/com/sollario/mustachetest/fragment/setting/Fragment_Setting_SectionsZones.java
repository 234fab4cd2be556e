/*
 * Lists the app config's section zones in a vertical RecyclerView through Adapter_SectionsZones,
 * and saves them whenever the adapter reports a section change. The recycler view is found in
 * onCreateView, and the layout manager and adapter are attached in onActivityCreated. When the
 * adapter signals sectionsChanged, the sections handler is flagged if it is a
 * MixedSectionsHandler. Each zone is then written to its own file named after the zone.
 */
package com.sollario.mustachetest.fragment.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.object.Section;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.Adapter_SectionsZones;
import com.sollario.mustachetest.component.Consts;
import com.sollario.mustachetest.component.helper.MixedSectionsHandler;
import com.sollario.mustachetest.fragment.Fragment_MustacheBasic;
import com.sollario.mustachetest.object.config.AppConfig_SectionZone;
import com.sollario.subscriptionservice.subscription.component.io.SavedObjectsIO;

public class Fragment_Setting_SectionsZones extends Fragment_MustacheBasic
{


    /**
     * Null if the layout lacks settings_recyclerView; then onActivityCreated builds no adapter.
     */
    protected RecyclerView mRecyclerView;
    protected Adapter_SectionsZones mAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;


    public boolean mIsLoadedAsFragment = false;

    //LifeCycle
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        try {
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.settings_recyclerView);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try
        {
            if(mRecyclerView != null) {
                //Layout manager
                mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                mRecyclerView.setLayoutManager(mLayoutManager);

                //adapter
                mAdapter = new Adapter_SectionsZones(mMustacheApplication);
                // The adapter receives the config's own list reference, not a copy, so the zones
                // it saves are the ones held in mAppConfigRoot.
                mAdapter.mZones = mMustacheApplication.mAppConfigRoot.mSectionZones;
                // Only whole-list changes are handled; the per-section callback below has an empty
                // body.
                mAdapter.mSectionsListener = new Listeners.Listener_SectionsChanged() {
                    @Override
                    public void sectionsChanged() {
                        try
                        {
                            //Mark sections as changed
                            if(mMustacheApplication.mSectionsHandler instanceof MixedSectionsHandler)
                            {
                                ((MixedSectionsHandler)mMustacheApplication.mSectionsHandler).mSectionsChanged = true;
                            }

                            //Keep the zones for the next config parse (Parser_Config.updateSectionZoneFromSaved)
                            for (AppConfig_SectionZone zone : mAdapter.mZones)
                            {
                                // Every zone is rewritten on each change, under the file prefix
                                // plus the zone's name, so two zones with the same name would
                                // write to the same file.
                                SavedObjectsIO.saveToFile(mMustacheApplication, zone, Consts.FILE_ZONE_PREFIX + zone.mName);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void sectionChanged(Section section) {
                    }
                };
                // The adapter is attached last, after its zones and listener are set.
                mRecyclerView.setAdapter(mAdapter);

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    //LAYOUT
    @Override
    protected int getLayout() {
        // The base class supplies the root view that onCreateView searches for the recycler view.
        return R.layout.fragment_setting_sectionszones;
    }

}
