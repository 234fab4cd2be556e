/*
 * onActivityCreated builds the adapter and styles the views. It then registers a listener on the
 * application's mSectionsHandler, which is removed again in onDestroy. Every listener outcome
 * except updateAvailable ends in showSections, which rereads the handler's mAvailableSections and
 * stops the spinner. updateAvailable and pull-to-refresh both go through refresh, which shows the
 * spinner and asks the application to download. Rows come from the inner SectionsAdapter and open
 * Activity_Sections with the tapped section's id.
 */
package com.sollario.infinitypro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.activity.Activity_Sections;
import com.sollario.infinitypro.adapter.Adapter_Basic;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.object.Section;

import java.util.ArrayList;

/**
 * The sections of the feed, each with its colour and first headline; tapping one opens its
 * articles. Pulling down downloads the feed again; the list follows every sections update.
 */
public class Fragment_SectionList extends Fragment_Basic {

    protected SwipeRefreshLayout mSwipeRefresh;
    protected RecyclerView mRecyclerView;
    protected TextView mNoSections;
    protected SectionsAdapter mAdapter;
    protected Listeners.Listener_Sections mSectionsListener;

    @Override
    protected int getLayout() {
        return R.layout.fragment_section_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.sectionList_swipeRefresh);
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.sectionList_recyclerView);
            mNoSections = (TextView) rootView.findViewById(R.id.sectionList_noSections);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mAdapter = new SectionsAdapter(application);
            // Section names use the headline typeface and fall back to the app typeface when the
            // style has none.
            mAdapter.mTypeface = application.mStyleHandler.mHeadlineTypeface != null ? application.mStyleHandler.mHeadlineTypeface : application.mStyleHandler.mAppTypeface;
            mRecyclerView.setAdapter(mAdapter);

            mSwipeRefresh.setColorSchemeColors(application.mStyleHandler.getTintColour());
            mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });

            mNoSections.setText(application.getTranslatedString(R.string.sections_noneAvailable));
            mNoSections.setTextColor(application.mStyleHandler.mAppFontColour);

            // downloadComplete ignores its sections argument and fromCache. Like noUpdate and
            // downloadFailed, it redraws from the handler's current sections, which also turns the
            // spinner off.
            mSectionsListener = new Listeners.Listener_Sections() {
                @Override
                public void downloadComplete(ArrayList<Section> sections, boolean fromCache) {
                    showSections();
                }

                @Override
                public void noUpdate() {
                    showSections();
                }

                @Override
                public void updateAvailable() {
                    // An available update starts a new download. Its result comes back through
                    // downloadComplete or downloadFailed.
                    refresh();
                }

                @Override
                public void downloadFailed() {
                    showSections();
                }
            };
            // The listener list is held by the handler, so the handler keeps calling this fragment
            // until onDestroy removes it.
            application.mSectionsHandler.mSectionsListeners.add(mSectionsListener);

            // Shows whatever sections the handler already holds, so the screen has content before
            // any download finishes.
            showSections();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Downloads the feed again, showing it once it arrives.
     */
    public void refresh() {
        try {
            // refresh is public and is also reached from the listener, so it may run without a
            // swipe view.
            if (mSwipeRefresh != null) {
                mSwipeRefresh.setRefreshing(true);
            }
            // The spinner stays on until a listener callback reaches showSections.
            application.downloadSections(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void showSections() {
        try {
            // Listener callbacks can arrive after the fragment is detached. Without this check,
            // the views and adapter of a screen no longer shown would be updated.
            if (!isAdded()) {
                return;
            }
            mSwipeRefresh.setRefreshing(false);
            ArrayList<Section> sections = application.mSectionsHandler.mAvailableSections;
            mAdapter.mSections = sections;
            mAdapter.notifyDataSetChanged();
            // Null and empty both count as no sections and show the message. For example, a failed
            // first download with nothing held leaves the message visible.
            boolean hasSections = sections != null && sections.size() > 0;
            mNoSections.setVisibility(hasSections ? View.GONE : View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void openSection(Section section) {
        try {
            Intent intent = new Intent(getActivity(), Activity_Sections.class);
            // Only the section's id goes into the intent, under ARGS_SECTION.
            intent.putExtra(Activity_Sections.ARGS_SECTION, section.sectionId);
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Both checks cover the case where onActivityCreated failed before the listener was
            // registered.
            if (application != null && mSectionsListener != null) {
                application.mSectionsHandler.mSectionsListeners.remove(mSectionsListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * One row per section: its colour, name and first headline.
     */
    protected class SectionsAdapter extends Adapter_Basic<SectionHolder> {

        /**
         * The same list object as the handler's mAvailableSections, not a copy. showSections
         * reassigns it and then calls notifyDataSetChanged.
         */
        public ArrayList<Section> mSections;

        public SectionsAdapter(InfinityProApplication application) {
            super(application);
        }

        @Override
        public SectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_section_list, parent, false);
            return new SectionHolder(row);
        }

        @Override
        public void onBindViewHolder(SectionHolder holder, int position) {
            try {
                final Section section = mSections.get(position);
                holder.mColour.setBackgroundColor(section.sectionColour);
                holder.mName.setText(section.name);
                holder.mName.setTextColor(application.mStyleHandler.mHeadlineFontColour);
                if (mTypeface != null) {
                    holder.mName.setTypeface(mTypeface);
                }
                // A section with no articles gets an empty headline, so a recycled row never keeps
                // the text of the section it showed before.
                String headline = section.Articles != null && section.Articles.size() > 0 ? section.Articles.get(0).Headline : "";
                holder.mHeadline.setText(headline);
                holder.mHeadline.setTextColor(application.mStyleHandler.mBodyFontColour);
                // A new listener is set on every bind, so a recycled row always opens the section
                // it currently shows.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSection(section);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows until showSections first assigns the list.
            return mSections != null ? mSections.size() : 0;
        }
    }

    /**
     * Holds the three views of a card_section_list row, so binding does not search the layout each
     * time.
     */
    protected static class SectionHolder extends RecyclerView.ViewHolder {
        public View mColour;
        public TextView mName;
        public TextView mHeadline;

        public SectionHolder(View itemView) {
            super(itemView);
            mColour = itemView.findViewById(R.id.sectionList_colour);
            mName = (TextView) itemView.findViewById(R.id.sectionList_name);
            mHeadline = (TextView) itemView.findViewById(R.id.sectionList_headline);
        }
    }
}
