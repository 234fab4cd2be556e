/*
 * Extends the saved content list so that selected items use their own layout with a tinted tick.
 * The constructor reads a build flag and picks a highlight colour from the app config.
 * getItemViewType returns type 2 for any position found in mSelected, getLayout maps that type to
 * the selected card layout, and onBindViewHolder shows the tick on selected holders. Every other
 * type goes to the parent.
 */
package com.sollario.mustachetest.adapter.reader;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.adapter.Adapter_Basic_SavedContent;
import com.sollario.infinitypro.adapter.reader.Adapter_SavedContentPro;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;

public class Adapter_Mixed_SavedContentPro extends Adapter_SavedContentPro {

    //PROTECTED
    protected boolean mShowSelectedTick = false;
    protected int mHighlightColour = 0;

    //CONSTRUCTOR
    public Adapter_Mixed_SavedContentPro(InfinityProApplication _application) {
        super(_application);

        try {
            mShowSelectedTick = _application.getResources().getBoolean(R.bool.buildFlag_reader_showTickSelected);

            MustacheApplication mustacheApplication = (MustacheApplication) MustacheApplication.getInstance();
            // The highlight colour comes first from the "Header" scheme's background. If that is
            // missing or 0, the "App" scheme's foreground is used, so a header background of 0
            // falls through to the app foreground. If both are missing, the colour stays 0.
            if (mustacheApplication.mAppConfigRoot != null && mustacheApplication.mAppConfigRoot.mColourScheme != null) {
                AppConfig_ColourScheme colourScheme = mustacheApplication.mAppConfigRoot.mColourScheme.get("Header");
                if (colourScheme != null) mHighlightColour = colourScheme.mBackgroundColour;
                if (mHighlightColour == 0) {
                    colourScheme = mustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                    if (colourScheme != null) mHighlightColour = colourScheme.mForegroundColour;
                }
            }
        }
        catch (Exception ex ){
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // A position counts as selected when its key is in mSelected. If the lookup throws,
            // the parent's type is used.
            if(mSelected.indexOfKey(position) >= 0){
                return 2;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        return super.getItemViewType(position);
    }

    @Override
    protected int getLayout(int viewType){
        // View type 2 marks a selected item
        switch(viewType){
            case 2:
                return R.layout.card_article_saved_selected;
            default:
                return super.getLayout(viewType);
        }
    }

    @Override
    protected Adapter_Basic_SavedContent.SavedContentHolder getViewHolder(View _view, int viewType){
        if(viewType == 2){
            try {
                SelectedViewHolder viewHolder = new SelectedViewHolder(_view, mArticleClickListener);

                if(viewHolder.mTick != null){
                    // mutate() gives this view its own drawable state, so the colour filter does
                    // not spread to other views that share the same drawable.
                    viewHolder.mTick.getDrawable().mutate().setColorFilter(mHighlightColour, PorterDuff.Mode.SRC_ATOP);
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }

        return super.getViewHolder(_view, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
        super.onBindViewHolder(vh, i);
        try {
            if (vh instanceof SelectedViewHolder) {
                SelectedViewHolder viewHolder = (SelectedViewHolder) vh;
                // Only holders of the selected type show the tick. If mTick is null, the exception
                // is caught and printed.
                viewHolder.mTick.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Holder for selected rows. It adds only the tick image to the saved content holder.
     */
    public class SelectedViewHolder extends Adapter_Basic_SavedContent.SavedContentHolder{
        public ImageView mTick;

        public SelectedViewHolder(View v, Listeners.Listener_SavedClickListener _listener) {
            super(v, _listener);
        }
    }
}
