/*
 * Settings screen that lists the content sections in a RecyclerView so the user can drag them into
 * a new order. The adapter works on the sections handler's own list, so moves and toggles change
 * the application's sections directly. Changes are reported back through a listener that notifies
 * the handler and tracks single-section edits. Leaving the screen with back is blocked while the
 * handler reports no available sections.
 */
package com.sollario.infinitypro.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.Toast;

import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.Adapter_Settings_ReorderSections;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.component.SimpleItemTouchHelperCallback;
import com.sollario.infinitypro.object.Section;

import java.util.ArrayList;

public class Activity_Settings_ReorderSections extends Activity_BasicTitleToolbar{

    protected RecyclerView mSettingsRecyclerView;

    //Adapters
    protected Adapter_Settings_ReorderSections mSettingsAdapter;

    //Helpers
    protected Listeners.OnStartDragListener mStartDragListener;
    protected ItemTouchHelper mTouchHelper;

    //Listeners
    protected Listeners.Listener_SectionsChanged mSectionsChangedListener;

    @Override
    protected int getLayout() {
        return R.layout.activity_settings_reordersections;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupViews() {
        try{
            mSettingsRecyclerView = (RecyclerView) this.findViewById(R.id.settingsActivity_recyclerView);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupComponents() {
        try{
            // The drag callback reads mTouchHelper only when a drag starts. By then
            // setupComponents has created it further down, so the listener can be built first.
            mStartDragListener = new Listeners.OnStartDragListener() {
                @Override
                public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                    try{
                        mTouchHelper.startDrag(viewHolder);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            };

            mSettingsAdapter = new Adapter_Settings_ReorderSections(proApplication, mStartDragListener);

            //Setup Adapter Data
            mSettingsAdapter.mSections = proApplication.mSectionsHandler.mSections;
            // Records each section's active state at screen start, keyed by name. If two sections
            // share a name, the later one's value is kept.
            for(Section section : mSettingsAdapter.mSections){
                mSettingsAdapter.mFirstTimeRepository.put(section.name, section.isActive);
            }

            mSettingsAdapter.mTextColour = getResources().getColor(R.color.AppForeColor);
            mSettingsAdapter.mTypeface = proApplication.mStyleHandler.mAppTypeface;
            mSettingsAdapter.mTextColour = proApplication.mStyleHandler.mAppFontColour;

            // sectionsChanged asks the handler to notify about the changed list with true.
            // sectionChanged only records a tracking event, and only when tracking exists.
            mSectionsChangedListener = new Listeners.Listener_SectionsChanged() {
                @Override
                public void sectionsChanged() {
                    try{
                        proApplication.mSectionsHandler.notifySectionsChanged(true);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }

                @Override
                public void sectionChanged(Section section) {
                    try{
                        if(proApplication.mTrackingHandler != null){
                            proApplication.mTrackingHandler.trackContentSectionChanged(section);
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            };

            mSettingsAdapter.mSectionsChangedListener = mSectionsChangedListener;

            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            mSettingsRecyclerView.setLayoutManager(llm);

            // The touch helper is attached before the adapter is set, so drags work as soon as
            // rows appear.
            ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mSettingsAdapter, false, false);
            mTouchHelper = new ItemTouchHelper(callback);
            mTouchHelper.attachToRecyclerView(mSettingsRecyclerView);

            mSettingsRecyclerView.setAdapter(mSettingsAdapter);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void trackPage() {
        super.trackPage();

        try{
            if(proApplication.mTrackingHandler != null){
                proApplication.mTrackingHandler.trackViewSectionsReorder();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        try{
            ArrayList<Section> availableSections = proApplication.mSectionsHandler.mAvailableSections;
            if(availableSections != null && availableSections.size() > 0){
                super.onBackPressed();
            }else{
                Toast.makeText(this, proApplication.getTranslatedString(R.string.error_sectionSelectionMinimum), Toast.LENGTH_LONG).show();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
