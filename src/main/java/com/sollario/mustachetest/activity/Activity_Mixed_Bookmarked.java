/*
 * Shows the application's bookmarked saved content in a grid RecyclerView and lets the user select
 * items and delete them through a toolbar action mode. onCreate builds the views, then the
 * adapter, then wires a click listener, a long-click listener and the action-mode callback into
 * the adapter before attaching it. The callback sets isEditing and mCurrentMode, which the click
 * listener, updateSubtitle and deleteSelected read. Every deletion edits the adapter's list,
 * writes it to a file and refreshes the empty-state view. Protected hooks let subclasses change
 * titles, texts, sorting and per-item deletion work.
 */
package com.sollario.mustachetest.activity;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sollario.infinitypro.adapter.Adapter_Basic_SavedContent;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.object.Article;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.Adapter_Mixed_Bookmarked;
import com.sollario.subscriptionservice.subscription.component.io.SavedObjectsIO;
import com.sollario.infinitypro.widget.CustomTypefaceSpan;

import java.util.ArrayList;

public class Activity_Mixed_Bookmarked extends Activity_HeaderWithToolbar {

    /**
     * Stays -1 until the RadioGroup listener reports a change. bookmarkedSelectionChanged then
     * stores the checked button id it receives here.
     */
    protected int mCurrentTab = -1;

    protected TextView mBookmarkHint;
    protected TextView mBookmarkNoneAvailable;

    protected Adapter_Basic_SavedContent mBookmarkedAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected RecyclerView mBookmarkedRecycler;

    protected RadioButton radioButton;
    protected RadioButton radioButton2;
    protected RadioGroup mRadioGroup;

    //Listeners
    protected Listeners.Listener_SavedClickListener mArticleClickListener;
    protected View.OnLongClickListener mArticleLongClickListener;

    /**
     * Non-null only while the action mode is shown. onCreateActionMode sets it and
     * onDestroyActionMode clears it.
     */
    protected ActionMode mCurrentMode;
    protected ActionMode.Callback mToolbarCallback;
    /**
     * True only between onCreateActionMode and onDestroyActionMode. Item clicks use it to choose
     * between toggling a selection and opening the item.
     */
    protected boolean isEditing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setupViews();
            setupAdapter();

            //Listeners
            mArticleClickListener = new Listeners.Listener_SavedClickListener() {
                @Override
                public void clicked(int position) {
                    try {
                        if (isEditing) {
                            //Update the necessary Adapter values
                            if (mBookmarkedAdapter.mSelected.get(position, -1) == -1) {
                                mBookmarkedAdapter.mSelected.append(position, 0);
                            } else {
                                mBookmarkedAdapter.mSelected.delete(position);
                            }

                            //Update the subtitle
                            mCurrentMode.setSubtitle(Integer.toString(mBookmarkedAdapter.mSelected.size()) + " " + mApplication.mTranslationsHelper.getTranslation(R.string.savedContent_toDelete));
                            updateSubtitle();

                            //Update the adapter
                            mBookmarkedAdapter.notifyItemChanged(position);
                        } else {
                            clickedItem(position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            mArticleLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        // Only starts the action mode when none is open, so a second long press
                        // while editing does nothing.
                        if (!isEditing) {
                            mToolbar.startActionMode(mToolbarCallback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return false;
                }
            };

            // Assigned after the long-click listener, which is fine because that listener reads
            // the field only when a long press happens.
            mToolbarCallback = new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    try {
                        isEditing = true;

                        // Inflate a menu resource providing context menu items
                        MenuInflater inflater = getMenuInflater();
                        inflater.inflate(R.menu.toolbar_cab_saved, menu);

                        //Apply the menu title
                        mode.setTitle(getActionTitle());
                        // The span covers the whole title, so the action mode title is drawn in
                        // the app typeface rather than the default one.
                        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(
                                "", mApplication.mStyleHandler.mAppTypeface);
                        SpannableString str = new SpannableString(mode.getTitle());
                        str.setSpan(typefaceSpan, 0, str.length(),
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        mode.setTitle(str);

                        //Store temporary variable
                        mCurrentMode = mode;
                        updateSubtitle();

                        //Finish up
                        onActionModeChanges(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Returns true even if the setup above threw, so the action mode still opens.
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Return false if nothing is done
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    boolean returnVal = false;

                    try {
                        switch (item.getItemId()) {
                            // Deletes the selection and then finishes the mode, which runs
                            // onDestroyActionMode and resets the editing state.
                            case R.id.action_delete:
                                deleteSelected();

                                //Return
                                returnVal = true;
                                mode.finish();
                                break;
                            // Only shows the confirmation dialog. The mode is finished from the
                            // dialog's positive button, so choosing cancel keeps editing active.
                            case R.id.action_delete_all:
                                confirmDeleteAll();

                                //Return
                                returnVal = true;
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        returnVal = false;
                    }

                    return returnVal;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    try {
                        isEditing = false;

                        //Clear selections
                        while (mBookmarkedAdapter.mSelected.size() > 0) {
                            int key = mBookmarkedAdapter.mSelected.keyAt(0);
                            mBookmarkedAdapter.mSelected.removeAt(0);
                            mBookmarkedAdapter.notifyItemChanged(key);
                        }

                        //Clean up temporary variables
                        mCurrentMode = null;
                        onActionModeChanges(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // The adapter was created in setupAdapter before the listeners existed, so they are
            // handed over here.
            mBookmarkedAdapter.mArticleClickListener = mArticleClickListener;
            mBookmarkedAdapter.mArticleLongClickListener = mArticleLongClickListener;

            //Apply manager
            onLayoutManagerUpdated(getResources().getConfiguration());
            mBookmarkedRecycler.setLayoutManager(mLayoutManager);
            mBookmarkedRecycler.setAdapter(mBookmarkedAdapter);
            applyTheme();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the {CONTENT1} placeholder in the hint with the editing text when the mode opens,
     * or with the default text when it closes. The result is rendered as HTML.
     */
    protected void onActionModeChanges(boolean onActionModeCreated) {
        try {
            if (mBookmarkHint != null) {
                //Set the hint text
                String hintText = getResources().getString(R.string.savedcontent_hint);
                if (onActionModeCreated) {
                    hintText = hintText.replace("{CONTENT1}", mApplication.mTranslationsHelper.getTranslation(R.string.savedcontent_hint2));
                } else {
                    hintText = hintText.replace("{CONTENT1}", mApplication.mTranslationsHelper.getTranslation(R.string.savedcontent_hint1));
                }

                //Assign it
                mBookmarkHint.setText(Html.fromHtml(hintText));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onLayoutManagerUpdated(Configuration config) {
        try {
            // Span counts: a phone gets 2 columns in portrait and 3 otherwise. An extra-large
            // tablet takes its count from the application using the resources' current
            // orientation. Any other device gets 4 columns, or 3 in portrait.
            int iSpanCount = 3;

            if (mApplication.isPhone) {
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    iSpanCount = 2;
                }
            } else if (mApplication.isXLargeTab) {
                iSpanCount = mApplication.getSpanCount(getResources().getConfiguration().orientation);
            } else {
                iSpanCount = 4;
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    iSpanCount = 3;
                }
            }

            //Apply layout manager
            if (mLayoutManager == null) {
                mLayoutManager = new GridLayoutManager(this, iSpanCount);
            } else {
                ((GridLayoutManager) mLayoutManager).setSpanCount(iSpanCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-applies the app typeface to whatever subtitle the mode already holds. A null or empty
     * subtitle is left alone. It needs mCurrentMode to be set, otherwise the exception is caught
     * and printed.
     */
    protected void updateSubtitle() {
        try {
            CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(
                    "", mApplication.mStyleHandler.mAppTypeface);
            CharSequence subtitle = mCurrentMode.getSubtitle();

            //Only set if necessary
            if (!TextUtils.isEmpty(subtitle)) {
                SpannableString str = new SpannableString(subtitle);
                str.setSpan(typefaceSpan, 0, str.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                mCurrentMode.setSubtitle(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*** NOTE: Override points do not have <em>try/catch</em>*/
    protected String getActionTitle() {
        return mApplication.mTranslationsHelper.getTranslation(R.string.savedContent_delete_articles);
    }

    protected void setupAdapter() {
        try {
            //Apply adapter
            mBookmarkedAdapter = new Adapter_Mixed_Bookmarked(mApplication);
            // The adapter now refers to the same list object as the bookmark handler. Removals
            // made here therefore change the list that checkBookmarkNumbers inspects.
            mBookmarkedAdapter.mSavedContent = mApplication.mBookmarkHandler.mBookmarked;

            //Headline font
            Typeface newTypeface = mApplication.mStyleHandler.mHeadlineTypeface;
            // Uses the headline typeface, falling back to the app typeface. If both are null, the
            // adapter keeps its own typeface.
            if (newTypeface == null) {
                //Default to the app font
                newTypeface = mApplication.mStyleHandler.mAppTypeface;
            }

            //Only set if non-null
            if (newTypeface != null) {
                mBookmarkedAdapter.mTypeface = newTypeface;
            }

            //Update the message
            checkBookmarkNumbers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void checkBookmarkNumbers() {
        try {
            // A null or empty bookmark list shows the "none available" text and hides the grid;
            // otherwise the grid is shown and the text hidden.
            if (mApplication.mBookmarkHandler.mBookmarked != null && mApplication.mBookmarkHandler.mBookmarked.size() > 0) {
                mBookmarkNoneAvailable.setVisibility(View.GONE);
                mBookmarkedRecycler.setVisibility(View.VISIBLE);
            } else {
                mBookmarkNoneAvailable.setVisibility(View.VISIBLE);
                mBookmarkedRecycler.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Items are collected first and removed by object afterwards, because removing by position
     * while looping would shift later positions. For example, with rows 1 and 3 of five selected,
     * the item at 1 is removed and notified at 1. The former row 3 is now found by indexOf at 2
     * and notified at 2.
     */
    protected void deleteSelected() {
        try {
            //Get the current items
            int iSelected = mBookmarkedAdapter.mSelected.size();
            if (iSelected > 0) {
                //Get the list of article to delete
                ArrayList<Object> deleted = new ArrayList<>();
                for (int i = 0; i < iSelected; i++) {
                    int key = mBookmarkedAdapter.mSelected.keyAt(i);
                    Object content = mBookmarkedAdapter.mSavedContent.get(key);

                    //Add to the list if non-null
                    if (content != null) {
                        deleted.add(content);
                    }
                }

                //Individually remove
                if (deleted.size() > 0) {
                    for (Object content : deleted) {
                        // The index is read before removal, so the notification uses the position
                        // the item held.
                        int current = mBookmarkedAdapter.mSavedContent.indexOf(content);
                        mBookmarkedAdapter.mSavedContent.remove(content);
                        mBookmarkedAdapter.notifyItemRemoved(current);

                        //Extra
                        extraDeletion(content);

                        //Track
                        trackDeletion(content);
                    }
                }

                //Finalise
                mBookmarkedAdapter.mSelected.clear();
                if (mBookmarkedAdapter.getItemCount() == 0) {
                    mCurrentMode.finish();
                }

                //Save
                saveChanges();
                checkBookmarkNumbers();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-item hook, empty here. It runs for each removed object, before trackDeletion.
     */
    protected void extraDeletion(Object content) {
    }

    protected void trackDeletion(Object content) {
        try {
            //Check type; nothing is tracked yet
            if (content instanceof Article) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The negative button has no listener, so it only dismisses the dialog. The positive button
     * deletes everything and then closes the action mode.
     */
    protected void confirmDeleteAll() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(mApplication.mTranslationsHelper.getTranslation(R.string.savedContent_confirmDeleteAll_title))
                    .setMessage(mApplication.mTranslationsHelper.getTranslation(getDeleteAllResource()))
                    .setPositiveButton(mApplication.mTranslationsHelper.getTranslation(R.string.str_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        deleteAll();
                                        mCurrentMode.finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                    .setNegativeButton(mApplication.mTranslationsHelper.getTranslation(R.string.str_cancel), null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs both per-item hooks for every object before the list is cleared.
     */
    protected void deleteAll() {
        try {
            //Clear and save
            mBookmarkedAdapter.mSelected.clear();
            // The size is captured before clear, so the range notification gets the real count.
            // For example, with 7 items it notifies the range (0, 7).
            int numSaved = mBookmarkedAdapter.mSavedContent.size();

            //Extra
            for (Object content : mBookmarkedAdapter.mSavedContent) {
                extraDeletion(content);

                //Track
                trackDeletion(content);
            }

            //Clear
            mBookmarkedAdapter.mSavedContent.clear();
            mBookmarkedAdapter.notifyItemRangeRemoved(0, numSaved);

            //Finalise
            saveChanges();
            checkBookmarkNumbers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the adapter's whole current list under a fixed file name, so an emptied list is saved
     * as empty.
     */
    protected void saveChanges() {
        try {
            SavedObjectsIO.saveToFile(this, mBookmarkedAdapter.mSavedContent, "savedArticles.bodge");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Outside editing, it treats the item at the tapped position as an Article and passes it to
     * the application's loader. A null entry opens nothing.
     */
    protected void clickedItem(int position) {
        try {
            if (!isEditing) {
                Article article = (Article) mBookmarkedAdapter.mSavedContent.get(position);

                //Open
                if (article != null) {
                    mApplication.loadSavedArticle(this, article);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook that picks the string resource for the delete-all confirmation message.
     */
    protected int getDeleteAllResource() {
        return R.string.savedContent_confirmDeleteAll_body_articles;
    }

    /**
     * The grid is looked up without a null check, but each optional view is checked before use.
     * The radio group is hidden by setRadioGroupVisibility unless a subclass changes that.
     */
    protected void setupViews() {
        try {
            mBookmarkedRecycler = findViewById(R.id.bookmarked_recyclerView);

            //Radio group
            mRadioGroup = findViewById(R.id.bookmarked_rg);

            if (mRadioGroup != null) {
                setRadioGroupVisibility();

                // The listener forwards the checked button id, not an index.
                mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int i) {
                        try {
                            bookmarkedSelectionChanged(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                //Add the necessary font
                radioButton = findViewById(R.id.selectbookmarks_rb);
                if (radioButton != null) {
                    radioButton.setTypeface(mApplication.mStyleHandler.mAppTypeface);
                }

                radioButton2 = findViewById(R.id.allbookmarks_rb);
                if (radioButton2 != null) {
                    radioButton2.setTypeface(mApplication.mStyleHandler.mAppTypeface);
                }

                //Check styles
                if (mApplication.mStyleHandler.mStyles != null) {
                    int iDefaultColour = mApplication.getMixedStyleHandler().getHeaderBackgroundColour("Default");
                    int iPrimary = mApplication.mStyleHandler.getDarkerColour(iDefaultColour);

                    int iSecondary = mApplication.mStyleHandler.getDarkerColour(mNavTint);

                    if (radioButton != null) {
                        mApplication.mStyleHandler.applyTabColour(radioButton, iPrimary, iDefaultColour, iSecondary, mNavTint);
                    }
                    if (radioButton2 != null) {
                        mApplication.mStyleHandler.applyTabColour(radioButton2, iPrimary, iDefaultColour, iSecondary, mNavTint);
                    }
                } else {
                    if (radioButton != null) {
                        mApplication.mStyleHandler.applyTabColour(radioButton, mNavTint);
                    }
                    if (radioButton2 != null) {
                        mApplication.mStyleHandler.applyTabColour(radioButton2, mNavTint);
                    }
                }
            }

            mBookmarkHint = findViewById(R.id.bookmark_hint);
            if (mBookmarkHint != null) {
                mBookmarkHint.setVisibility(View.VISIBLE);

                //Set the hint text
                String hintText = getResources().getString(R.string.savedcontent_hint);
                // Starts with the default text, matching the state that onActionModeChanges(false)
                // restores.
                hintText = hintText.replace("{CONTENT1}", mApplication.mTranslationsHelper.getTranslation(R.string.savedcontent_hint1));

                //Assign it
                mBookmarkHint.setText(Html.fromHtml(hintText));
                mBookmarkHint.setTextColor(Color.BLACK);
                mBookmarkHint.setTypeface(mApplication.mStyleHandler.mAppTypeface);
            }

            mBookmarkNoneAvailable = findViewById(R.id.bookmark_noneAvailable);
            if (mBookmarkNoneAvailable != null) {
                //Set text
                mBookmarkNoneAvailable.setText(getNoneAvailableText());
                mApplication.mStyleHandler.applyHeadlineColour(mBookmarkNoneAvailable);
                mBookmarkNoneAvailable.setTypeface(mApplication.mStyleHandler.mAppTypeface);
            }

            //Hide the settings button
            ImageView mSettingsButton = findViewById(R.id.savedContent_menu);
            if (mSettingsButton != null) {
                mSettingsButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String getNoneAvailableText() {
        return mApplication.getTranslatedString(R.string.savedcontent_noneavailable);
    }

    /**
     * Hook; the base class hides the radio group.
     */
    protected void setRadioGroupVisibility() {
        try {
            mRadioGroup.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty hook; it runs before the adapter is re-attached.
     */
    protected void sortAdapterContents() {
    }

    /**
     * Setting the same adapter again makes the grid rebind every row after sorting.
     */
    protected void bookmarkedSelectionChanged(int position) {
        try {
            this.mCurrentTab = position;

            sortAdapterContents();
            mBookmarkedRecycler.setAdapter(mBookmarkedAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // Only recomputes the span count when the manager is a grid, then rebinds all items
            // for the new column widths.
            if (mLayoutManager instanceof GridLayoutManager) {
                onLayoutManagerUpdated(newConfig);
                mBookmarkedAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_mixed_bookmarked;
    }

    @Override
    protected void trackPage() {
        // The base tracking runs first, and the bookmark view is tracked only when the application
        // enables tracking.
        super.trackPage();
        try {
            //Track the page and app events
            if (mApplication.mUsesTracking) {
                mApplication.mTrackingHelper.trackViewBookmarked();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setupActionBar() {
        // Turns on the title and up navigation, sets the translated bookmark title, and makes the
        // app bar and toolbar visible when they exist.
        super.setupActionBar();
        try {
            //Apply parent title
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);

                //Change the title
                actionBar.setTitle(mApplication.mTranslationsHelper.getTranslation(R.string.drawer_bookmarked));
            }

            if (mAppBarLayout != null) {
                mAppBarLayout.setVisibility(View.VISIBLE);
            }

            if (mToolbar != null) {
                mToolbar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
