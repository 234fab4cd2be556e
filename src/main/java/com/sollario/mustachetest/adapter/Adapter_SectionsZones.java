/*
 * Shows one card per section zone. Each card holds a nested, draggable Adapter_SectionsReorder
 * list and a switch that turns every listed section in that zone on or off. The nested adapter,
 * its ItemTouchHelper and its drag-start listener are built on a holder's first bind and reused
 * when the holder is recycled. Every bind then rebuilds the nested list from the zone. The zone
 * switch writes isActive on all listed sections and rebinds the nested list, and the row switches
 * then report changes through the sections listener.
 */
package com.sollario.mustachetest.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.component.SimpleItemTouchHelperCallback;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.object.config.AppConfig_SectionConfig;
import com.sollario.mustachetest.object.config.AppConfig_SectionZone;

import java.util.ArrayList;

public class Adapter_SectionsZones extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //region ---- Variables ----
    public ArrayList<AppConfig_SectionZone> mZones;
    /**
     * Passed to each nested reorder adapter when it is created.
     */
    protected MustacheApplication mApplication;
    /**
     * Copied into a nested adapter only when that adapter is created, so replacing it later does
     * not reach adapters that already exist.
     */
    public Listeners.Listener_SectionsChanged mSectionsListener;
    //endregion


    //region ---- Constructor ----
    public Adapter_SectionsZones(MustacheApplication _app)
    {
        mApplication = _app;
    }
    //endregion


    //region ---- Methods ----
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Stays null if inflation throws, because the exception is only printed.
        SectionsZonesViewHolder holder = null;

        try
        {
            View ActivityView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_settings_sectionszones, parent, false);
            holder = new SectionsZonesViewHolder(ActivityView);
        }
        catch (Exception ex) { ex.printStackTrace();}

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        try
        {
            if (holder instanceof SectionsZonesViewHolder)
            {
                SectionsZonesViewHolder szholder = (SectionsZonesViewHolder)holder;
                AppConfig_SectionZone sectionZone = mZones.get(position);

                // A null zone leaves the holder showing whatever it was last bound to.
                if (sectionZone != null)
                {
                    szholder.mSectionNameText.setText(sectionZone.mName);

                    RecyclerView.Adapter adapter = szholder.mRecyclerView.getAdapter();

                    // The holder has no adapter only on its first bind; after that, the same
                    // nested adapter and touch helper are reused for whichever zone the holder
                    // shows.
                    if (adapter == null)
                    {
                        Adapter_SectionsReorder reorderAdapter = new Adapter_SectionsReorder(mApplication);
                        adapter = reorderAdapter;
                        szholder.mAdapter = reorderAdapter;
                        reorderAdapter.mSectionsChangedListener = mSectionsListener;

                        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(reorderAdapter, false, false);
                        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
                        // Attaching the helper lets drags and swipes on nested rows reach the
                        // reorder adapter through the callback.
                        touchHelper.attachToRecyclerView(szholder.mRecyclerView);

                        // The drag handle in each nested row calls this on press, which hands the
                        // row to the touch helper to start dragging.
                        reorderAdapter.mDragStartListener = new Listeners.OnStartDragListener() {
                            @Override
                            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                                try
                                {
                                    if (touchHelper != null)
                                        touchHelper.startDrag(viewHolder);
                                }
                                catch (Exception ex) {ex.printStackTrace();}
                            }
                        };

                        szholder.mRecyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext(), LinearLayoutManager.VERTICAL, false));
                        szholder.mRecyclerView.setAdapter(adapter);
                    }

                    if (adapter instanceof Adapter_SectionsReorder)
                    {
                        //Set the list for the reorder adapter
                        Adapter_SectionsReorder RecyclerAdapter = (Adapter_SectionsReorder) adapter;
                        // A fresh list on every bind stops a recycled holder from keeping rows
                        // from the zone it showed before.
                        RecyclerAdapter.mSections = new ArrayList<>();

                        //Only take those items with a section id
                        for (AppConfig_SectionConfig section : sectionZone.mAvailableSections)
                        {
                            // Sections with id 0 are left out. Example: ids 5, 0 and 7 give two
                            // rows, so nested positions no longer match indexes in
                            // mAvailableSections.
                            if (section.mSectionId != 0)
                                RecyclerAdapter.mSections.add(section);
                        }
                        RecyclerAdapter.mSections.trimToSize();
                        // The reorder adapter swaps this zone's mAvailableSections when rows are
                        // moved.
                        RecyclerAdapter.mSectionZone = sectionZone;

                        //Check if all are on, and if so switch the switch on
                        boolean allOn = true;

                        for (AppConfig_SectionConfig section : RecyclerAdapter.mSections)
                        {
                            // Seeds the map that row switches compare against. Entries are added
                            // but never cleared, so names from a zone the holder showed earlier
                            // stay in it.
                            RecyclerAdapter.mActiveSections.put(section.mName, section.isActive);

                            if (!section.isActive)
                                allOn = false;
                        }

                        // The listener is detached while the switch is set, so that setting
                        // it does not switch every section on or off again. The switch is
                        // always set from this zone, so a recycled holder does not keep its
                        // checked state from another zone.
                        szholder.mSectionSwitch.setOnCheckedChangeListener(null);
                        szholder.mSectionSwitch.setChecked(allOn);
                        szholder.mSectionSwitch.setOnCheckedChangeListener(szholder.mCheckedChangeListener);

                        // Rebinds every nested row, and each row's setActiveStatus brings its
                        // switch in line with its section.
                        RecyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        catch (Exception ex) { ex.printStackTrace();}
    }

    @Override
    public int getItemCount()
    {
        int items = 0;

        try
        {
            // A null zone list yields zero cards.
            if (mZones!=null)
                items = mZones.size();
        }
        catch (Exception ex) { ex.printStackTrace();}

        return items;
    }
    //endregion


    //region ---- ViewHolder ----
    public class SectionsZonesViewHolder extends RecyclerView.ViewHolder
    {
        //region ---- Variables ----
        public TextView mSectionNameText;
        public RecyclerView mRecyclerView;
        public SwitchCompat mSectionSwitch;
        public CompoundButton.OnCheckedChangeListener mCheckedChangeListener;
        /**
         * Set on the holder's first bind. The switch listener reads it when it fires, and it is
         * read without a null check, so an exception there would be caught.
         */
        public Adapter_SectionsReorder mAdapter;
        //endregion


        //region ---- Constructor ----
        public SectionsZonesViewHolder(View itemView)
        {
            super(itemView);

            try
            {
                mSectionNameText = (TextView) itemView.findViewById(R.id.sectionsZones_sectionName);
                mRecyclerView = (RecyclerView) itemView.findViewById(R.id.sectionsZones_recyclerView);
                mSectionSwitch = (SwitchCompat) itemView.findViewById(R.id.sectionsZones_sectionSwitch);

                // instanceof is also false for a null view, so a layout without the switch
                // installs no listener.
                if (mSectionSwitch instanceof SwitchCompat)
                {
                    mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            try
                            {
                                // Example: turning the switch off sets every listed section
                                // inactive. The rebind then unchecks each row switch that was on,
                                // and each of those rows reports sectionsChanged once, if its
                                // state differs from the one in mActiveSections.
                                for (AppConfig_SectionConfig section : mAdapter.mSections)
                                {
                                    section.isActive = isChecked;
                                }

                                mAdapter.notifyDataSetChanged();
                            }
                            catch (Exception ex) { ex.printStackTrace();}
                        }
                    };

                    // onBindViewHolder detaches and reattaches this same listener around its own
                    // setChecked call.
                    mSectionSwitch.setOnCheckedChangeListener(mCheckedChangeListener);
                }
            }
            catch (Exception ex) { ex.printStackTrace();}
        }
        //endregion
    }
    //endregion
}
