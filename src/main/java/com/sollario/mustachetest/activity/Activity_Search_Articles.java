/*
 * Shows a searchable list built from every article in the application's available sections, and
 * opens an article when its row is tapped. onCreate builds the click listeners and a list or grid
 * layout manager, then initialiseSearchResults merges the sections' articles into mArticles and
 * prepares the adapter. The adapter is attached to the RecyclerView only inside doSearch. The
 * options menu wires a SearchView whose submit, or search-icon click, passes queries longer than
 * two characters to doSearch. doSearch filters by headline or description and flips the
 * ViewSwitcher between the result list and the empty view.
 */
package com.sollario.mustachetest.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.Section;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.Adapter_SearchResults;
import com.sollario.readersdk.utils.StaticUtils;

import java.util.ArrayList;

public class Activity_Search_Articles extends Activity_HeaderWithToolbar {

    /**
     * Merged articles of all available sections, in section order. It stays null until
     * initialiseSearchResults finds at least one section, and doSearch filters this list.
     */
    protected ArrayList<Article> mArticles;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected Adapter_SearchResults mSearchAdapter;
    protected RecyclerView mRecyclerView;
    protected View.OnClickListener mArticleClickListener;
    protected ViewSwitcher mViewSwitcher;
    protected MenuItem searchMenuItem;
    protected EditText    mSearchQueryText;
    protected View.OnClickListener mSearchClickListener;
    protected SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            mRecyclerView = findViewById(R.id.searchActivity_recyclerView);
            mViewSwitcher = findViewById(R.id.searchActivity_viewSwitcher);

            // Fires when the collapsed search icon is clicked. It reads the current query from
            // searchView, so it relies on onCreateOptionsMenu having assigned that field, and only
            // searches queries of three or more characters.
            mSearchClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String query = searchView.getQuery().toString();
                        if (!TextUtils.isEmpty(query) && query.length() > 2) {
                            doSearch(query);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            // Rows carry their Article as the view tag. A tap opens the article through the
            // application only when the tag really is an Article, so other clicks are ignored.
            mArticleClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Object tag = v.getTag();
                        if(tag instanceof Article) {
                            Article article = (Article)tag;
                            mApplication.loadArticle(v.getContext(), article);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            // Phones get a single vertical list. Other devices get a grid whose column count the
            // application picks for the current orientation; onConfigurationChanged adjusts that
            // count later.
            if(StaticUtils.isPhone(this)) {
                mLayoutManager = new LinearLayoutManager(this);
                ((LinearLayoutManager)mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
            } else {
                int orientation = getResources().getConfiguration().orientation;
                int spanCount = mApplication.getSpanCount(orientation);
                mLayoutManager = new GridLayoutManager(this, spanCount);
            }

            mRecyclerView.setLayoutManager(mLayoutManager);

            // Must come after mArticleClickListener is assigned, because initialiseSearchResults
            // hands that listener to the adapter.
            initialiseSearchResults();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Concatenates the article lists of all sections and keeps duplicates. For example, sections
     * holding 3, 0 and 5 articles give an mArticles of 8. With no sections, mArticles is left
     * unchanged and the adapter gets no list. A headline typeface from the style handler, when
     * present, replaces mTypeface before it is passed to the adapter.
     */
    protected void initialiseSearchResults() {
        try {
            ArrayList<Section> tempSections = mApplication.mSectionsHandler.mAvailableSections;
            if(tempSections != null && tempSections.size() > 0) {
                mArticles = new ArrayList<>();
                for(Section tempSection:tempSections) {
                    if(tempSection.Articles != null && tempSection.Articles.size() > 0) {
                        mArticles.addAll(tempSection.Articles);
                    }
                }
                mArticles.trimToSize();
            }
            mSearchAdapter = new Adapter_SearchResults(mApplication);
            mSearchAdapter.mArticleClickListener = mArticleClickListener;
            if (mApplication.mStyleHandler.mHeadlineTypeface != null) {
                mTypeface = mApplication.mStyleHandler.mHeadlineTypeface;
            }
            if (mTypeface != null) {
                mSearchAdapter.mTypeface = mTypeface;
            }
            if (mArticles != null && mArticles.size() > 0) {
                mSearchAdapter.mArticles = mArticles;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the toolbar with up navigation and a translated search title, and makes the app bar
     * and toolbar visible whenever they exist.
     */
    @Override
    protected void setupActionBar()
    {
        super.setupActionBar();
        try {
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(mApplication.mTranslationsHelper.getTranslation(R.string.str_search));
            }

            if(mAppBarLayout != null) {
                mAppBarLayout.setVisibility(View.VISIBLE);
            }
            if(mToolbar != null) {
                mToolbar.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Matches case-insensitively as a substring, checking Headline first and Description only if
     * the headline misses, so each article is added at most once. For example, "Rain" becomes
     * "rain" and matches the headline "Heavy rain warning". An empty query restores the activity
     * title and the full list. The adapter is reattached on every call.
     */
    protected void doSearch(String query) {
        try {
            ActionBar actionBar = getSupportActionBar();
            if(!TextUtils.isEmpty(query)) {
                if(actionBar != null) {
                    actionBar.setTitle("\""+query+"\"");
                }
                ArrayList<Article> results = new ArrayList<>();
                // Lowercasing here also means the tracking call below receives the lowercased
                // query.
                query = query.toLowerCase();
                for(Article article:mArticles) {
                    if(article.Headline.toLowerCase().contains(query)) {
                        results.add(article);
                    }else if(article.Description.toLowerCase().contains(query)) {
                        results.add(article);
                    }
                }
                results.trimToSize();
                mSearchAdapter.mArticles = results;
            } else {
                actionBar.setTitle(getTitle());
                mSearchAdapter.mArticles = mArticles;
            }
            // Child 1 is shown for an empty result, child 0 for the list.
            if(mSearchAdapter.mArticles.isEmpty()) {
                mViewSwitcher.setDisplayedChild(1);
            } else {
                mViewSwitcher.setDisplayedChild(0);
            }
            mSearchAdapter.notifyDataSetChanged();
            mRecyclerView.setAdapter(mSearchAdapter);
            if(mApplication.mUsesTracking) {
                mApplication.mTrackingHelper.trackArticleSearch(query);
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Only the grid needs updating on rotation; its span count is recomputed for the new
            // orientation.
            if (mLayoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) mLayoutManager;
                int spanCount = mApplication.getSpanCount(newConfig.orientation);
                gridLayoutManager.setSpanCount(spanCount);
                mSearchAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            applyTheme();
            // Clearing first keeps a recreated menu from holding duplicate items.
            menu.clear();
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.activity_search_articles, menu);

                searchMenuItem = menu.findItem(R.id.action_search);
                // Assigns the searchView field that mSearchClickListener and the submit handler
                // read.
                searchView = (android.support.v7.widget.SearchView) searchMenuItem.getActionView();
                searchView.setIconified(true);

                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                if (null != searchManager)
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                searchView.setOnSearchClickListener(mSearchClickListener);
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        return searchButtonClosed();
                    }
                });
                searchView.setQueryHint(mApplication.mTranslationsHelper.getTranslation(R.string.Search));
                // Recolours the SearchView's inner text field and icons.
                changeSearchViewTextColor(searchView);

                android.support.v7.widget.SearchView.OnQueryTextListener queryTextListener = new android.support.v7.widget.SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        try {
                            searchView.clearFocus();
                            searchView.setQuery("", false);
                            searchView.setIconified(true);
                            if (!TextUtils.isEmpty(query) && query.length() > 2) {
                                doSearch(query);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Returning false leaves text changes to the SearchView; results update
                        // only on submit.
                        return false;
                    }
                };
            searchView.setOnQueryTextListener(queryTextListener);

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns false, so the SearchView keeps its default close behaviour.
     */
    protected boolean searchButtonClosed() {
        boolean handled = false;

        return handled;
    }

    /**
     * Walks the view tree depth-first. An EditText gets mNavTint as its text and hint colour, plus
     * mTypeface when set; an ImageView's drawable gets a SRC_ATOP colour filter; a ViewGroup
     * recurses into every child. The last EditText visited is kept in mSearchQueryText.
     */
    protected void changeSearchViewTextColor(View view) {
        try {
            if (view != null) {
                if (view instanceof EditText) {
                    mSearchQueryText = (EditText)view;
                    mSearchQueryText.setTextColor(mNavTint);
                    mSearchQueryText.setHintTextColor(mNavTint);
                    if(mTypeface != null)
                    {
                        mSearchQueryText.setTypeface(mTypeface);
                    }
                    return;
                } else if (view instanceof ImageView) {
                    Drawable draw = ((ImageView) view).getDrawable();
                    draw.setColorFilter(mNavTint, PorterDuff.Mode.SRC_ATOP);
                    return;
                } else if (view instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) view;
                    int childCount = viewGroup.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        changeSearchViewTextColor(viewGroup.getChildAt(i));
                    }
                }
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_search_articles;
    }

    /**
     * Reports the search screen view only when the application has tracking enabled.
     */
    @Override
    protected void trackPage() {
        try {
            if(mApplication.mUsesTracking) {
                mApplication.mTrackingHelper.trackViewArticleSearch();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
