package com.sollario.infinitypro.adapter;

import android.graphics.Color;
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
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.object.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The sections with a drag handle and an on/off switch, for putting them in the user's order.
 * Moves and switches change mSections itself and are reported to mSectionsChangedListener; a
 * switch flipped away from the state it had when the screen opened (mFirstTimeRepository) is also
 * reported on its own.
 */
public class Adapter_Settings_ReorderSections extends Adapter_Basic implements Listeners.ItemTouchHelperAdapter {

    public ArrayList<Section> mSections;
    public HashMap<String, Boolean> mFirstTimeRepository = new HashMap<String, Boolean>();
    public Listeners.Listener_SectionsChanged mSectionsChangedListener;
    public int mTextColour = Color.BLACK;

    protected Listeners.OnStartDragListener mDragStartListener;

    public Adapter_Settings_ReorderSections(InfinityProApplication _application, Listeners.OnStartDragListener dragStartListener) {
        super(_application);
        mDragStartListener = dragStartListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SectionHolder holder = null;
        try {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_settings_reordersection, parent, false);
            holder = new SectionHolder(row);
            holder.mTitle.setTextColor(mTextColour);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        try {
            final Section section = mSections.get(position);
            final SectionHolder sectionHolder = (SectionHolder) holder;

            loadText(sectionHolder.mTitle, section.name, mTypeface, false);

            sectionHolder.mDragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN && mDragStartListener != null) {
                            mDragStartListener.onStartDrag(holder);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            });

            // The listener is removed while the state is set, so binding never reports a change.
            sectionHolder.mActiveSwitch.setOnCheckedChangeListener(null);
            sectionHolder.mActiveSwitch.setChecked(section.isActive);
            sectionHolder.mActiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        section.isActive = isChecked;
                        Boolean firstState = mFirstTimeRepository.get(section.name);
                        if (mSectionsChangedListener != null) {
                            if (firstState == null || firstState != isChecked) {
                                mSectionsChangedListener.sectionChanged(section);
                            }
                            mSectionsChangedListener.sectionsChanged();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mSections != null ? mSections.size() : 0;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        try {
            // Swapped step by step, so the rows in between move as the row is dragged.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mSections, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mSections, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);

            if (mSectionsChangedListener != null) {
                mSectionsChangedListener.sectionsChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * A swiped row switches its section on or off rather than going away.
     */
    @Override
    public void onItemDismiss(int position) {
        try {
            Section section = mSections.get(position);
            section.isActive = !section.isActive;
            notifyItemChanged(position);
            if (mSectionsChangedListener != null) {
                mSectionsChangedListener.sectionChanged(section);
                mSectionsChangedListener.sectionsChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected static class SectionHolder extends RecyclerView.ViewHolder implements Listeners.ItemTouchHelperViewHolder {
        public TextView mTitle;
        public ImageView mDragHandle;
        public SwitchCompat mActiveSwitch;

        public SectionHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.reorderSection_title);
            mDragHandle = (ImageView) itemView.findViewById(R.id.reorderSection_dragHandle);
            mActiveSwitch = (SwitchCompat) itemView.findViewById(R.id.reorderSection_activeToggle);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
