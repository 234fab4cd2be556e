/*
 * Shows the user's bookmarked saved content in a grid and lets them delete items through a
 * contextual action mode. A long press starts the mode. While it is active, taps toggle positions
 * into the adapter's selection instead of opening the article, and the menu deletes the selection
 * or, after a confirmation dialog, the whole list. setupViews looks up and styles the views.
 * setupComponents builds the adapter over the application's bookmark list and wires the listeners,
 * and its empty-state check depends on views found in setupViews. After each deletion the list is
 * saved to a file and the empty-state view is toggled, while the protected hooks let subclasses
 * change titles, texts, adapter and per-item deletion work.
 */
package com.sollario.infinitypro.activity;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.Adapter_Basic_SavedContent;
import com.sollario.infinitypro.adapter.Adapter_Bookmarked;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.component.io.SavedContentIO;
import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.widget.CustomTypefaceSpan;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class Activity_Bookmarked extends Activity_BasicTitleToolbar {

    protected RecyclerView mBookmarkedRecycler;
    protected RadioGroup mRadioGroup;
    protected TextView mBookmarkHint, mBookmarkNoneAvailable;
    protected RadioButton radioButton, radioButton2;

    protected RecyclerView.LayoutManager mLayoutManager;

    /**
     * Holds the view id of the last checked radio button, or -1 before any change; it is set in
     * bookmarkedSelectionChanged and not read elsewhere in this class.
     */
    protected int mCurrentTab = -1;
    /**
     * Declared as the basic saved-content adapter type so setupAdapter can supply another adapter;
     * its mSavedContent list and mSelected positions are read and changed directly by this class.
     */
    protected Adapter_Basic_SavedContent mBookmarkedAdapter;
    /**
     * True from onCreateActionMode until onDestroyActionMode; while true, taps toggle selection
     * instead of opening the article.
     */
    protected boolean isEditing = false;
    /**
     * Set only while an action mode is active and cleared on destroy; callers of setSubtitle or
     * finish on it rely on that, and a null here throws inside their try blocks.
     */
    protected ActionMode mCurrentMode;
    protected Listeners.Listener_SavedClickListener mArticleClickListener;
    protected View.OnLongClickListener mArticleLongClickListener;
    protected ActionMode.Callback mToolbarCallback;

    @Override
    protected int getLayout() {
        return R.layout.activity_bookmarked;
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        // Every lookup shares this one try, so an exception, for example a missing radio button
        // failing at setTypeface, skips all remaining setup such as the hint and the empty-state
        // text.
        try {
            mBookmarkedRecycler = (RecyclerView)findViewById(R.id.bookmarked_recyclerView);
            mRadioGroup = (RadioGroup)findViewById(R.id.bookmarked_rg);
            if (mRadioGroup != null) {
                // Hides the group by default; the checked-change listener is still attached, so a
                // subclass that shows the group gets tab changes routed to
                // bookmarkedSelectionChanged.
                setRadioGroupVisibility();
                mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        try {
                            bookmarkedSelectionChanged(checkedId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }

            radioButton = (RadioButton) findViewById(R.id.selectbookmarks_rb);
            radioButton.setTypeface(proApplication.mStyleHandler.mAppTypeface);
            radioButton2 = (RadioButton) findViewById(R.id.allbookmarks_rb);
            radioButton2.setTypeface(proApplication.mStyleHandler.mAppTypeface);
            applyTabColours();

            LinearLayout lL = (LinearLayout) findViewById(R.id.bookmarked_container);
            if (lL != null) {
                // The styled background is used only in the content edition when styles are loaded
                // and mAppBgColor differs from -2; every other case falls back to opaque white.
                if (proApplication.mIsContentEdition && proApplication.mStyleHandler.mStyles != null && proApplication.mStyleHandler.mStyles.mAppBgColor != -2) {
                    lL.setBackgroundColor(proApplication.mStyleHandler.mStyles.mAppBgColor);
                } else {
                    lL.setBackgroundColor(0xFFFFFFFF);
                }
            }

            mBookmarkHint = (TextView) findViewById(R.id.bookmark_hint);
            if (mBookmarkHint != null) {

                mBookmarkHint.setVisibility(View.VISIBLE);

                // The three placeholders are replaced with separate strings and the result is
                // parsed as HTML, so image tags in it are resolved by mImageGetter into the trash
                // icons.
                String content = getResources().getString(R.string.savedcontent_hint);
                content = content.replace("{CONTENT1}", getResources().getString(R.string.savedcontent_hint1));
                content = content.replace("{CONTENT2}", getResources().getString(R.string.savedcontent_hint2));
                content = content.replace("{CONTENT3}", getResources().getString(R.string.savedcontent_hint3));

                mBookmarkHint.setText(Html.fromHtml(content, mImageGetter, null));
                mBookmarkHint.setTypeface(proApplication.mStyleHandler.mAppTypeface);
                // The content edition colours the hint with the tint colour, and other editions
                // use the headline colour.
                if(proApplication.mIsContentEdition){
                    int normalCol = proApplication.mStyleHandler.getTintColour();
                    mBookmarkHint.setTextColor(normalCol);
                }else {
                    proApplication.mStyleHandler.applyHeadlineColour(mBookmarkHint);
                }
            }

            mBookmarkNoneAvailable = (TextView) findViewById(R.id.bookmark_noneAvailable);
            if (mBookmarkNoneAvailable != null) {
                // The empty-state text is set up only on non-phones; on phones it is hidden, and
                // checkBookmarkNumbers also skips phones, so no empty message ever appears there.
                if(!proApplication.isPhone){
                    mBookmarkNoneAvailable.setText(getNoneAvailableText());
                    proApplication.mStyleHandler.applyHeadlineColour(mBookmarkNoneAvailable);
                    mBookmarkNoneAvailable.setTypeface(proApplication.mStyleHandler.mAppTypeface);
                }else{
                    mBookmarkNoneAvailable.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();

        try {

            setupAdapter();

            mArticleClickListener = new Listeners.Listener_SavedClickListener() {
                public void clicked(int pos) {

                    try {

                        if (isEditing) {
                            // A missing position returns the default -1 and is added with value 0;
                            // a present one is removed. Tapping position 4 twice therefore adds
                            // and then removes it.
                            if (mBookmarkedAdapter.mSelected.get(pos, -1) == -1) {
                                mBookmarkedAdapter.mSelected.append(pos, 0);
                            } else {
                                mBookmarkedAdapter.mSelected.delete(pos);
                            }

                            // Builds a subtitle such as "2 " plus the translated suffix from the
                            // selection size, then updateSubtitle rewraps it in the app typeface.
                            mCurrentMode.setSubtitle(Integer.toString(mBookmarkedAdapter.mSelected.size()) + " " + proApplication.getTranslatedString(R.string.savedContent_toDelete));
                            updateSubtitle();
                            // Rebinding just this position lets the adapter redraw its selected
                            // state.
                            mBookmarkedAdapter.notifyItemChanged(pos);
                        } else {
                            clickedItem(pos);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            mArticleLongClickListener = new View.OnLongClickListener() {
                public boolean onLongClick(View view)
                {
                    try {
                        // The check stops a second long press from starting another mode while
                        // editing. Returning false reports the long press as not consumed.
                        if (!isEditing) {
                            mToolbar.startActionMode(mToolbarCallback);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return false;
                }
            };

            mToolbarCallback = new ActionMode.Callback() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    try
                    {
                        isEditing = true;

                        MenuInflater menuInflater = getMenuInflater();
                        menuInflater.inflate(R.menu.toolbar_cab_saved, menu);
                        // The title is set as plain text first and read back, so the span below
                        // can cover its full length in the app typeface.
                        mode.setTitle(getActionTitle());

                        CustomTypefaceSpan typeface = new CustomTypefaceSpan("", proApplication.mStyleHandler.mAppTypeface);
                        SpannableString title = new SpannableString(mode.getTitle());
                        title.setSpan(typeface, 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        mode.setTitle(title);

                        mCurrentMode = mode;
                        // On a fresh mode the subtitle is still empty, so updateSubtitle does
                        // nothing until the first tap sets one.
                        updateSubtitle();
                        onActionModeChanges(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework the menu was not changed.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                    boolean isProcessed = false;

                    try {

                        int itemId = menuItem.getItemId();
                        if (itemId == R.id.action_delete) {

                            deleteSelected();
                            // Ends the mode after deleting the selection, which clears editing
                            // state through onDestroyActionMode.
                            mode.finish();

                            isProcessed = true;
                        }else if(itemId == R.id.action_delete_all){

                            // The mode is not finished here: only the dialog's positive button
                            // finishes it, so cancelling leaves the mode and its selection as they
                            // were.
                            confirmDeleteAll();

                            isProcessed = true;
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // True only for the two delete items, so other menu items are left for the
                    // framework to handle.
                    return  isProcessed;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    try {
                        isEditing = false;

                        // Drains the selection from its first key and notifies each former
                        // position, so every item redraws unselected after editing ends.
                        while (mBookmarkedAdapter.mSelected.size() > 0) {
                            int pos = mBookmarkedAdapter.mSelected.keyAt(0);
                            mBookmarkedAdapter.mSelected.removeAt(0);
                            mBookmarkedAdapter.notifyItemChanged(pos);
                        }

                        mCurrentMode = null;

                        onActionModeChanges(false);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            mBookmarkedAdapter.mArticleClickListener = mArticleClickListener;
            mBookmarkedAdapter.mArticleLongClickListener = mArticleLongClickListener;

            // Creates the grid manager on first use with a span count for the current
            // configuration.
            onLayoutManagerUpdated(getResources().getConfiguration());

            mBookmarkedRecycler.setLayoutManager(mLayoutManager);
            mBookmarkedRecycler.setAdapter(mBookmarkedAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void onActionModeChanges(boolean onActionModeCreated){

    }

    protected void onLayoutManagerUpdated(Configuration newConfig){

        try {
            // Phones get 2 columns in portrait and 3 in landscape, ordinary tablets 3 and 4, and
            // extra-large tablets ask the application for a count. The 3 stays only if no branch
            // assigns.
            int spanCount = 3;

            if(proApplication.isPhone){
                spanCount = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3;
            }else{
                if(proApplication.isXLargeTab) {
                    spanCount = proApplication.getSpanCount(getResources().getConfiguration().orientation);
                }else{
                    spanCount = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 4;
                }
            }

            // A later call keeps the same manager and only changes its span count, so the recycler
            // never needs a new manager.
            if (mLayoutManager == null) {
                mLayoutManager = new GridLayoutManager(this, spanCount);
            } else {
                ((GridLayoutManager)mLayoutManager).setSpanCount(spanCount);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void updateSubtitle(){
        try {

            CustomTypefaceSpan typeface = new CustomTypefaceSpan("", proApplication.mStyleHandler.mAppTypeface);

            CharSequence subTitle = mCurrentMode.getSubtitle();
            // A null or empty subtitle is left alone, so a fresh mode keeps no subtitle.
            if (!TextUtils.isEmpty(subTitle)) {
                SpannableString title = new SpannableString(subTitle);
                title.setSpan(typeface, 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                mCurrentMode.setSubtitle(title);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected String getActionTitle(){
        return proApplication.getTranslatedString(R.string.savedContent_delete_articles);
    }

    protected void setupAdapter() {
        try {
            // The adapter receives the application's bookmark list reference, so the removals made
            // here change that same list.
            mBookmarkedAdapter = new Adapter_Bookmarked(proApplication);
            mBookmarkedAdapter.mSavedContent = proApplication.mBookmarkHandler.mBookmarked;

            // The headline typeface is preferred, then the app typeface; if both are null the
            // adapter keeps its own typeface.
            Typeface tf = proApplication.mStyleHandler.mHeadlineTypeface;
            if(tf == null){
                tf =proApplication.mStyleHandler.mAppTypeface;
            }

            if(tf != null){
                mBookmarkedAdapter.mTypeface = tf;
            }

            // Relies on mBookmarkNoneAvailable and mBookmarkedRecycler from setupViews; if they
            // are null the exception is caught and printed.
            checkBookmarkNumbers();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void checkBookmarkNumbers(){

        try {

            if(!proApplication.isPhone) {
                if (proApplication.mBookmarkHandler.mBookmarked != null && proApplication.mBookmarkHandler.mBookmarked.size() > 0) {
                    mBookmarkNoneAvailable.setVisibility(View.GONE);
                    mBookmarkedRecycler.setVisibility(View.VISIBLE);
                } else {
                    mBookmarkNoneAvailable.setVisibility(View.VISIBLE);
                    mBookmarkedRecycler.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    protected void deleteSelected() {
        try {
            // Works in two passes: first it collects the selected objects while positions still
            // match, then it removes them by object. Removing by position would shift later
            // indices: with positions 1 and 3 selected in five items, removing index 1 moves the
            // second item to index 2, which indexOf then finds and notifies.
            int deleting = mBookmarkedAdapter.mSelected.size();
            if (deleting > 0) {

                ArrayList<Object> remove = new ArrayList<>();

                for (int i = 0; i < deleting; i++) {
                    int pos = mBookmarkedAdapter.mSelected.keyAt(i);
                    Object article = mBookmarkedAdapter.mSavedContent.get(pos);
                    // Null entries at selected positions are skipped and so are never removed or
                    // tracked.
                    if (article != null) {
                        remove.add(article);
                    }
                }

                if (remove.size() > 0) {
                    for (Object article : remove) {
                        // The index is read before removal so notifyItemRemoved gets the position
                        // the item held.
                        int pos = mBookmarkedAdapter.mSavedContent.indexOf(article);
                        mBookmarkedAdapter.mSavedContent.remove(article);
                        mBookmarkedAdapter.notifyItemRemoved(pos);

                        extraDeletion(article);
                        trackDeletion(article);
                    }
                }

                mBookmarkedAdapter.mSelected.clear();
                // When the last item is gone the mode is finished, which runs onDestroyActionMode
                // and resets editing.
                if (mBookmarkedAdapter.getItemCount() == 0) {
                    mCurrentMode.finish();
                }

                // Saves the shortened list and then switches between the grid and the empty-state
                // message.
                saveChanges();
                checkBookmarkNumbers();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Per-item hook called for each deleted entry; it does nothing here.
     */
    protected void extraDeletion(Object savedContent){

    }

    protected void trackDeletion(Object savedContent){
        try {
            // Only Article entries are tracked, and only when a tracking handler exists.
            if (savedContent instanceof Article) {
                Article article = (Article) savedContent;
                if (proApplication.mTrackingHandler != null) {
                    proApplication.mTrackingHandler.trackDeleteArticle(article);
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    protected void confirmDeleteAll(){
        try {
            // The negative button has no listener, so it only dismisses the dialog.
            new AlertDialog.Builder(this)
                    .setTitle(proApplication.getTranslatedString(R.string.savedContent_confirmDeleteAll_title))
                    .setMessage(getDeleteAllResource())
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            deleteAll();
                            // Deleting everything and then finishing the mode leaves the screen
                            // out of editing with an empty list.
                            mCurrentMode.finish();
                        } catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }})
                    .setNegativeButton(android.R.string.no, null).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void deleteAll(){
        try {

            mBookmarkedAdapter.mSelected.clear();

            // The size is captured before clearing so the range notification covers every removed
            // item.
            int size = mBookmarkedAdapter.mSavedContent.size();

            // Hooks run for every entry before the list is cleared.
            for (Object article : mBookmarkedAdapter.mSavedContent) {
                extraDeletion(article);
                trackDeletion(article);
            }

            mBookmarkedAdapter.mSavedContent.clear();
            mBookmarkedAdapter.notifyItemRangeRemoved(0, size);

            saveChanges();
            checkBookmarkNumbers();

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    protected void saveChanges() {
        // Writes the whole current list to the fixed file name through SavedContentIO. There is no
        // try here, so a failure reaches the caller's catch before checkBookmarkNumbers runs.
        SavedContentIO.saveToFile(this, mBookmarkedAdapter.mSavedContent, "savedArticles.bodge");
    }

    protected void clickedItem(int pos) {

        try {

            if(!isEditing) {
                // Entries are cast to Article; anything else throws and is caught, so the tap does
                // nothing.
                Article article = (Article) mBookmarkedAdapter.mSavedContent.get(pos);
                if (article != null) {

                    proApplication.loadSavedArticle(this, article);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected String getDeleteAllResource() {
        return proApplication.getTranslatedString(R.string.savedContent_confirmDeleteAll_body_articles);
    }

    protected void applyTabColours(){
        try {
            int fore;
            int bg;
            int tint = proApplication.mStyleHandler.getTintColour();
            int forInv = proApplication.mStyleHandler.getInvertedTintColour();
            // Without loaded styles the tabs use the tint, its inverse, a bleached tint for the
            // selected background and a darker inverse for the selected text. With styles, the
            // header colours and their darker variants replace them.
            int selectedbg = proApplication.mStyleHandler.bleach(tint, 4.0F);
            int selectedFore = proApplication.mStyleHandler.getDarkerColour(forInv);

            if(proApplication.mStyleHandler.mStyles == null){
                bg = tint;
                fore = forInv;
            }else{
                selectedbg = proApplication.mStyleHandler.getDarkerColour(proApplication.mStyleHandler.mStyles.mHeaderBg);
                bg = proApplication.mStyleHandler.mStyles.mHeaderBg;
                selectedFore = proApplication.mStyleHandler.getDarkerColour(proApplication.mStyleHandler.mStyles.mHeaderFore);
                fore = proApplication.mStyleHandler.mStyles.mHeaderFore;
            }

            // A zero in any of the four colours aborts, leaving both buttons unstyled.
            if(bg == 0 || fore == 0 || selectedbg == 0 || selectedFore == 0){
                return;
            }

            proApplication.mStyleHandler.applyTabColour(radioButton, selectedbg, bg, selectedFore, fore);
            proApplication.mStyleHandler.applyTabColour(radioButton2, selectedbg, bg, selectedFore, fore);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected String getNoneAvailableText(){
        return proApplication.getTranslatedString(R.string.savedcontent_noneavailable);
    }

    protected void setRadioGroupVisibility() {
        try {
            // Hidden here; the method is protected so a subclass can show the group.
            mRadioGroup.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void bookmarkedSelectionChanged(int checkedId){
        try {
            mCurrentTab = checkedId;
            sortAdapterContents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void sortAdapterContents() {
        try {
            // Only reattaches the same adapter, which makes the recycler rebind every item.
            mBookmarkedRecycler.setAdapter(mBookmarkedAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {

            // The guard covers a resume before setupAdapter has produced an adapter.
            if(mBookmarkedAdapter != null) {
                sortAdapterContents();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        try {
            if (mTitle != null) {
                mTitle.setText(proApplication.getTranslatedString(R.string.drawer_bookmarked));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {

            // Only a grid manager is recomputed, and the full rebind redraws items under the new
            // span count.
            if (mLayoutManager instanceof GridLayoutManager) {
                onLayoutManagerUpdated(newConfig);
                mBookmarkedAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected Html.ImageGetter mImageGetter = new Html.ImageGetter() {

        @Override
        public Drawable getDrawable(String source) {
            try {
                int id;
                // Maps the two image names in the hint HTML to drawables; any other name returns
                // null.
                if (source.equals("trash.jpg")) {
                    id = R.drawable.ic_delete_white;
                } else if (source.equals("trash_all.jpg")) {
                    id = R.drawable.ic_delete_sweep_white;
                } else {
                    return null;
                }

                Drawable d = getResources().getDrawable(id);
                // Bounds are half the intrinsic size, with integer division before rounding, so a
                // 47-pixel-wide icon becomes 23 pixels wide.
                d.setBounds(0, 0, Math.round(d.getIntrinsicWidth() / 2), Math.round(d.getIntrinsicHeight() / 2));

                return d;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }
    };

    @Override
    protected void trackPage() {
        super.trackPage();
        try {
            // Page-view tracking is skipped when the application has no tracking handler.
            if (proApplication.mTrackingHandler != null) {
                proApplication.mTrackingHandler.trackViewBookmarked();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
