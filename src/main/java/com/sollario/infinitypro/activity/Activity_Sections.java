/*
 * Shows the articles of one section, chosen by the int id passed in the launch extras, as a
 * vertical list of cards with pull-to-refresh. onCreate finds the matching Section among the
 * sections the application already holds, and does so before the base class builds the screen.
 * setupViews and setupComponents then wire the refresh layout, the card adapter and its click
 * handlers. A refresh asks the application to download sections, and the result comes back through
 * a listener kept in the sections handler's list, which swaps in the new copy of the same section.
 * Bookmarking, sharing and opening articles are handed to application-wide handlers, with the
 * article carried in each clicked view's tag.
 */
package com.sollario.infinitypro.activity;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.section.Adapter_SectionContent_CardRecycled;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.component.PressedEffectStateListDrawable;
import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.Section;

import java.util.ArrayList;

public class Activity_Sections extends Activity_BasicTitleToolbar {

    /**
     * Extra key holding the section id as an int; a missing key reads as -1, which onCreate treats
     * as no section.
     */
    public static final String ARGS_SECTION = "section";
    protected ImageView mBackgroundImage;
    protected RecyclerView mContentRecyclerView;
    protected SwipeRefreshLayout mSwipeRefresh;
    protected Adapter_SectionContent_CardRecycled mAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected SwipeRefreshLayout.OnRefreshListener mRefreshListener;
    /**
     * Section being shown. It stays null when the id is missing or matches no cached section, and
     * then no title, article list or tracking is taken from it. After each successful refresh it
     * is replaced by the matching section from the new list.
     */
    protected Section mSection;
    /**
     * Callback registered with the sections handler while the activity lives; it ends the refresh
     * spinner and swaps in updated section data.
     */
    protected Listeners.Listener_Sections mSectionsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All of this runs before super.onCreate, so mSection and proApplication are already set
        // when the base class's creation work begins.
        try{
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                int sectionId = extras.getInt(ARGS_SECTION, -1);

                if(sectionId != -1){
                    proApplication = InfinityProApplication.getInstance();

                    // Linear search of the application's cached sections, where the first equal id
                    // wins and a null or empty cache leaves mSection null. For example, id 7 with
                    // cached ids 3, 7, 9 stops at the second entry.
                    ArrayList<Section> cachedSections = proApplication.mSectionsHandler.mAvailableSections;
                    if(cachedSections != null && cachedSections.size() > 0) {
                        for (Section nextSection : cachedSections) {
                            if (nextSection.sectionId == sectionId) {
                                mSection = nextSection;
                                break;
                            }
                        }
                    }

                    // The application holds a single close listener, so each new section activity
                    // replaces the one set by any earlier instance; invoking it finishes this
                    // activity.
                    proApplication.mCloseSectionActivityListener = new Listeners.Listener_CloseSectionActivity() {
                        @Override
                        public void killSectionActivity() {
                            try{
                                finish();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                }
            }

            // Tracks the view only when a section was actually found and tracking is configured.
            if(mSection != null && proApplication.mTrackingHandler != null){
                proApplication.mTrackingHandler.trackSection(mSection.name);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();

        try {
            // Pulling to refresh shows the spinner and starts a section download; whichever
            // mSectionsListener callback the download ends with clears the spinner.
            mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        mSwipeRefresh.setRefreshing(true);
                        proApplication.downloadSections(false);

                        if (proApplication.mTrackingHandler != null) {
                            proApplication.mTrackingHandler.trackContentRefreshPulled();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            mSwipeRefresh.setOnRefreshListener(mRefreshListener);

            // Single-column vertical list of cards.
            mLayoutManager = new LinearLayoutManager(this);
            mContentRecyclerView.setLayoutManager(mLayoutManager);

            mAdapter = new Adapter_SectionContent_CardRecycled(proApplication);
            // Card headlines use the style handler's headline typeface.
            mAdapter.mTypeface = proApplication.mStyleHandler.mHeadlineTypeface;
            if(mSection != null){
                // The adapter shares the section's own article list rather than a copy of it.
                // After a refresh it is pointed at the new section's list.
                mAdapter.mArticles = mSection.Articles;
            }
            // Each card view carries its Article as the view tag; clicks on views with any other
            // tag are ignored.
            mAdapter.mArticleClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Object nextClick = v.getTag();
                        if(nextClick instanceof Article) {
                            loadArticle((Article) nextClick);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            // A long press on a card toggles its bookmark, like the bookmark button does, and
            // returns true so the press is consumed and no ordinary click follows.
            mAdapter.mArticleLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        saveArticle(v);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
            };

            mAdapter.mShareClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Object nextClick = v.getTag();
                        if (nextClick instanceof Article) {
                            doShare((Article) nextClick);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            // Here the clicked view is the bookmark button itself, so saveArticle updates that
            // icon directly.
            mAdapter.mBookmarkClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        saveArticle(v);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            mContentRecyclerView.setAdapter(mAdapter);

            mSectionsListener = new Listeners.Listener_Sections() {
                @Override
                public void downloadComplete(final ArrayList<Section> sections, boolean fromCache) {
                    try {
                        // runOnUiThread runs the block at once when already on the UI thread and
                        // otherwise posts it, so the adapter and spinner updates happen on the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    mSwipeRefresh.setRefreshing(false);
                                    // Matches by id against the new list and points both mSection
                                    // and the adapter at the new section's articles. If no section
                                    // with that id comes back, the old list stays on screen.
                                    if (mSection != null && sections != null) {
                                        for (Section nextSection : sections) {
                                            if (nextSection.sectionId == mSection.sectionId) {
                                                mSection = nextSection;
                                                mAdapter.mArticles = mSection.Articles;
                                                mAdapter.notifyDataSetChanged();
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                @Override
                public void noUpdate() {
                    try{
                        mSwipeRefresh.setRefreshing(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void downloadFailed() {
                    try{
                        mSwipeRefresh.setRefreshing(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                @Override
                public void updateAvailable() {
                    try{
                        mSwipeRefresh.setRefreshing(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            // Registered here and removed again in onDestroy, so the handler does not keep a
            // reference to this activity after it finishes.
            proApplication.mSectionsHandler.mSectionsListeners.add(mSectionsListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Toggles the bookmark of the Article in the view's tag, then redraws the icon as full when
     * the bookmark was just added and open when it was just removed. The view is either the
     * bookmark ImageView itself or a card holding one, found by id. Views without an Article tag
     * are ignored.
     */
    protected void saveArticle(View v) {
        try{
            Object nextArticle = v.getTag();
            if(nextArticle instanceof Article) {
                Article articleToSave = (Article) nextArticle;
                int drawableId;
                boolean isBookmarked = proApplication.mBookmarkHandler.isBookmarked(articleToSave);
                if (!isBookmarked) {
                    proApplication.mBookmarkHandler.doBookmark(articleToSave);
                    drawableId = R.drawable.ic_full_bookmarks;
                } else {
                    proApplication.mBookmarkHandler.removeBookmark(articleToSave);
                    drawableId = R.drawable.ic_open_bookmarks;

                }

                ImageView bookmarkView;
                if (v instanceof ImageView) {
                    bookmarkView = (ImageView) v;
                } else {
                    bookmarkView = (ImageView) v.findViewById(R.id.article_bookmarkButton);
                }

                if (bookmarkView != null) {
                    // mutate gives this icon its own drawable state, so the colour filter set next
                    // does not change other uses of the same resource.
                    Drawable drawable = ContextCompat.getDrawable(application, drawableId).mutate();
                    bookmarkView.setImageDrawable(drawable);

                    int tintColour = proApplication.mStyleHandler.getTintColour();
                    int invertedTintColour = proApplication.mStyleHandler.getInvertedTintColour();

                    // SRC_ATOP paints the style tint over the icon's opaque pixels and keeps its
                    // shape.
                    bookmarkView.getDrawable().setColorFilter(tintColour, PorterDuff.Mode.SRC_ATOP);

                    // Wraps the tinted icon in a state-list drawable built from the inverted tint
                    // and tint colours, and shows that in place of the plain icon.
                    PressedEffectStateListDrawable pressedStateDrawable = new PressedEffectStateListDrawable(bookmarkView.getDrawable(), invertedTintColour, tintColour);
                    bookmarkView.setImageDrawable(pressedStateDrawable);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // Rebinds every row only when the list is non-empty; nothing happens when the adapter
            // was never created or holds no articles.
            if(mAdapter != null && mAdapter.getItemCount() > 0){
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        try {
            // mSectionsListener is null only when setupComponents stopped before creating it, and
            // then there is nothing to remove.
            if (mSectionsListener != null) {
                proApplication.mSectionsHandler.mSectionsListeners.remove(mSectionsListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    protected void loadArticle(Article nextArticle) {
        try {
            proApplication.loadArticle(Activity_Sections.this, nextArticle);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void doShare(Article nextArticle){
        try{
            proApplication.doShare(nextArticle, Activity_Sections.this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        try {
            // setupComponents dereferences mSwipeRefresh and mContentRecyclerView, so it depends
            // on these lookups having run first.
            mSwipeRefresh = (SwipeRefreshLayout)findViewById(R.id.sectionsActivity_swipeRefreshLayout);
            mContentRecyclerView = (RecyclerView) findViewById(R.id.sectionsActivity_recyclerView);
            mBackgroundImage = (ImageView) findViewById(R.id.backgroundImg);
            loadBackgroundImage(getResources().getConfiguration());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Whatever the configuration, hides the background image view and paints the
     * sectionsActivity_parent layout white when that layout exists. It runs at setup and again on
     * each configuration change.
     */
    protected void loadBackgroundImage(Configuration configuration){
        try {
            mBackgroundImage.setVisibility(View.GONE);
            RelativeLayout parentLayout = (RelativeLayout)findViewById(R.id.sectionsActivity_parent);
            if(parentLayout != null){
                parentLayout.setBackgroundColor(Color.WHITE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        try{
            if(mSection != null) {
                // The section's name becomes the toolbar title; without a section, the title set
                // by the base class stays.
                mTitle.setText(mSection.name);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            loadBackgroundImage(newConfig);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        // Supplies the layout that must contain the swipe layout, recycler view and background
        // image ids looked up in setupViews.
        return R.layout.activity_sections;
    }
}
