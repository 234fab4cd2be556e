/*
 * Backs a draggable list of section configs for one zone, with each row showing the section's
 * name, a drag handle and an active switch. Pressing a drag handle asks mDragStartListener to
 * start a drag. The touch helper then calls onItemMove, which reorders both mSections and the
 * zone's mAvailableSections, or onItemDismiss, which flips a section's active flag instead of
 * removing the row. Row switches write isActive back to their section. They report a change only
 * when the new state differs from the one recorded in mActiveSections, a map that every holder
 * shares by reference.
 */
package com.sollario.mustachetest.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.adapter.Adapter_Basic;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.object.config.AppConfig_SectionConfig;
import com.sollario.mustachetest.object.config.AppConfig_SectionZone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class Adapter_SectionsReorder extends Adapter_Basic implements Listeners.ItemTouchHelperAdapter{

    //region ---- Variables ----
    public Listeners.Listener_SectionsChanged mSectionsChangedListener;
    /**
     * Called with the row's holder when the drag handle is pressed; it is read without a null
     * check, and any exception is caught in the touch listener.
     */
    public Listeners.OnStartDragListener mDragStartListener;
    /**
     * Rows in display order; the positions given to binding, moving and dismissing all index into
     * this list.
     */
    public ArrayList<AppConfig_SectionConfig> mSections;
    /**
     * Applied to each title once, when its holder is created, so changing it later only affects
     * new holders.
     */
    public int mTextColour = Color.BLACK;
    /**
     * Zone whose mAvailableSections list is swapped at the same positions as mSections in
     * onItemMove.
     */
    public AppConfig_SectionZone mSectionZone;
    /**
     * Last reported active state per section name. Every holder shares this map as
     * mFirstTimeRepository, so sections with the same name share one entry.
     */
    public HashMap<String, Boolean> mActiveSections = new HashMap<>();
    //endregion


    //region ---- Constructor ----
    public Adapter_SectionsReorder(InfinityProApplication _app)
    {
        super(_app);
    }
    //endregion


    //region ---- Methods ----
    //region ---- Recycler Methods ----
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Stays null if inflating or wiring the views throws, because the exception is only
        // printed.
        RecyclerView.ViewHolder holder = null;

        try
        {
            int layoutToInflate = 0;
            View theView = null;

            // Only view type 0 gets a layout; for any other type theView stays null.
            if (viewType == 0)
            {
                layoutToInflate = R.layout.card_settings_section_reorder;
            }

            if (layoutToInflate != 0)
            {
                theView = LayoutInflater.from(parent.getContext()).inflate(layoutToInflate, parent, false);
            }

            SettingsHolder settingsHolder = new SettingsHolder(theView);
            settingsHolder.mSectionsChangedListener = mSectionsChangedListener;
            settingsHolder.titleTextView = (TextView) theView.findViewById(R.id.setting_section_title);
            settingsHolder.imageView = (ImageView) theView.findViewById(R.id.setting_dragHandle);
            settingsHolder.activeSwitch = (SwitchCompat) theView.findViewById(R.id.settings_activeToggle);
            // Title colour is fixed at creation time and is not set again on bind.
            settingsHolder.titleTextView.setTextColor(mTextColour);

            //Setup the switch colour
            int tintColour = application.mStyleHandler.getTintColour();

            ColorStateList styleCsl = application.mStyleHandler.selectorText(application.mStyleHandler.getInvertedTintColour(), tintColour, tintColour);
            // mutate() gives this switch's thumb its own drawable state, so the tint list does not
            // spread to other drawables that share that state.
            final Drawable wrappedDrawable = DrawableCompat.wrap(settingsHolder.activeSwitch.getThumbDrawable().mutate());
            DrawableCompat.setTintList(wrappedDrawable, styleCsl);

            // The map is shared, not copied, so what one row records is seen by every other row of
            // this adapter.
            settingsHolder.mFirstTimeRepository = mActiveSections;
            // The checked-change listener is installed once per holder; later binds only change
            // which section it writes to.
            settingsHolder.setupSwitch();

            holder = settingsHolder;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return holder;
    }

    @Override //Called when recyclerview is about to use a view
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        try
        {
            // position indexes mSections, the same list that getItemCount sizes.
            AppConfig_SectionConfig Section = mSections.get(position);
            SettingsHolder settingsHolder = (SettingsHolder) holder;

            //Set the name
            loadText(settingsHolder.titleTextView, Section.mName, mTypeface, false);

            //Setup the image view
            settingsHolder.imageView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    try
                    {
                        // Only the initial press starts a drag; later move and up events are
                        // ignored here.
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN)
                        {
                            mDragStartListener.onStartDrag(holder);
                        }
                    }
                    catch (Exception ex) {ex.printStackTrace();}
                    // Returning false leaves the event unconsumed, so the view's own handling
                    // still runs.
                    return false;
                }
            });

            // The section must be assigned before setActiveStatus. Its setChecked call fires the
            // switch listener when the checked state changes, and that listener writes to whatever
            // section the holder holds at that moment.
            settingsHolder.section = Section;
            settingsHolder.setActiveStatus();

            // Clears any click listener on the row; taps have no effect and only the drag handle
            // and switch respond.
            holder.itemView.setOnClickListener(null);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public int getItemCount() {

        int items = 0;

        try
        {
            // A null list yields zero rows instead of an exception.
            if (mSections!=null)
                items = mSections.size();
        }
        catch (Exception ex) { ex.printStackTrace();}

        return items;
    }
    //endregion


    //region ---- Setup Methods ----
    @Override
    public void onItemDismiss(int position)
    {
        // A swipe toggles the section's active flag and keeps the row. For example, an active
        // section becomes inactive, and the rebind from notifyItemChanged unchecks its switch.
        // That setChecked can also run the switch listener, which updates mActiveSections.
        try
        {
            AppConfig_SectionConfig Section = mSections.get(position);
            Section.isActive = !Section.isActive;

            notifyItemChanged(position);

            if (mSectionsChangedListener != null)
                mSectionsChangedListener.sectionsChanged();
        }
        catch (Exception ex) { ex.printStackTrace();}
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition)
    {
        try
        {
            //Swap step by step so items move whilst they're being dragged.

            if (fromPosition < toPosition)
            {
                // Adjacent swaps carry the item one slot at a time. Moving from 1 to 3 swaps (1,2)
                // and then (2,3), so the dragged item ends at 3 and the two items it passed shift
                // to 1 and 2.
                for (int i = fromPosition; i < toPosition; i++)
                {
                    Collections.swap(mSections, i, i + 1);

                    //Also update the underlying section zones order
                    Collections.swap(mSectionZone.mAvailableSections, i, i + 1);
                }
            }
            else
            {
                for (int i = fromPosition; i > toPosition; i--)
                {
                    Collections.swap(mSections, i, i - 1);

                    //Also update the underlying section zones order
                    Collections.swap(mSectionZone.mAvailableSections, i, i - 1);
                }
            }

            // One notifyItemMoved is sent for the whole move, after the data is already in its
            // final order.
            notifyItemMoved(fromPosition, toPosition);

            //Ensure the positions are correct
            AppConfig_SectionConfig MovedSection = mSections.get(toPosition);
            MovedSection.mIndex = toPosition;

            MovedSection = mSectionZone.mAvailableSections.get(toPosition);
            MovedSection.mIndex = toPosition;

            if (mSectionsChangedListener != null)
                mSectionsChangedListener.sectionsChanged();
        }
        catch (Exception ex) { ex.printStackTrace();}

        // Returns true even when an exception was caught part-way through the swaps.
        return true;
    }
    //endregion
    //endregion


    //region ---- ViewHolder ----
    private static class SettingsHolder extends RecyclerView.ViewHolder implements Listeners.ItemTouchHelperViewHolder
    {
        //region ---- Variables ----
        public TextView titleTextView;
        public ImageView imageView;
        public SwitchCompat activeSwitch;
        public AppConfig_SectionConfig section;
        public Listeners.Listener_SectionsChanged mSectionsChangedListener;
        /**
         * The adapter's mActiveSections map, shared by reference. The switch listener compares
         * against it and updates it, so a state is reported only once per change.
         */
        public HashMap<String, Boolean> mFirstTimeRepository;
        //endregion


        //region ---- Constructor ----
        public SettingsHolder(View itemView)
        {
            super(itemView);
        }
        //endregion


        //region ---- Methods ----
        protected void setActiveStatus()
        {
            try
            {
                // When the checked state actually changes, this fires the listener from
                // setupSwitch.
                activeSwitch.setChecked(section.isActive);

                if (section.isActive)
                {
                }

                // Resets the light grey set by onItemSelected, which is why onItemClear routes
                // through this method.
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            catch (Exception ex) {ex.printStackTrace();}
        }

            public void setupSwitch()
            {
                try
                {
                    // Without a switch view no listener is installed, and the row's active state
                    // cannot be changed from the UI.
                    if (activeSwitch != null)
                    {
                        activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                            {
                                try
                                {
                                    // The switch state becomes the section's state, which also
                                    // covers programmatic setChecked calls made during binding.
                                    section.isActive = activeSwitch.isChecked();

                                    //Verify the first time preference
                                    if (mFirstTimeRepository != null && (mFirstTimeRepository.get(section.mName) != section.isActive))
                                    {
                                        if (mSectionsChangedListener != null)
                                        {
                                            mSectionsChangedListener.sectionsChanged();
                                        }

                                        // Recording the new state means a repeat of the same value
                                        // is not reported twice.
                                        mFirstTimeRepository.put(section.mName, section.isActive);
                                    }
                                } catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        //endregion


        //region ---- Touch Methods ----
        @Override
        public void onItemSelected()
        {
            try
            {
                // Light grey marks the row while it is selected by the touch helper.
                itemView.setBackgroundColor(Color.LTGRAY);
            }
            catch (Exception ex) { ex.printStackTrace();}
        }

        @Override
        public void onItemClear()
        {
            // Restores the switch state and the transparent background once the drag or swipe
            // ends.
            try { setActiveStatus();}
            catch (Exception ex) { ex.printStackTrace();}
        }
        //endregion
    }
    //endregion
}
