/*
 * Shows article search results as cards with a headline and a section, with the section coloured
 * by section. Each card view gets the shared click listener when it is created and its Article as
 * a tag when it is bound, so the listener can tell which result was tapped. Text is set through
 * the base loadText, so it is applied on the UI queue in the adapter's typeface and limited to the
 * lines that fit.
 */
package com.sollario.infinitypro.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.object.Article;

import java.util.ArrayList;

public class Adapter_SearchResults extends Adapter_Basic {

    public View.OnClickListener mArticleClickListener;
    public ArrayList<Article> mArticles;

    public Adapter_SearchResults(InfinityProApplication _application){
        super(_application);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SearchResultHolder holder = null;
        try {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_search, parent, false);
            // Attached only at creation, so mArticleClickListener must be set before the first
            // holders are made.
            v.setOnClickListener(mArticleClickListener);

            holder = new SearchResultHolder(v);

            application.mStyleHandler.applyBackground(holder.container, false, false);

        }catch(Exception ex){ex.printStackTrace();}
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            Article article = mArticles.get(position);
            SearchResultHolder searchResultHolder;

            if (holder instanceof SearchResultHolder) {
                searchResultHolder = (SearchResultHolder) holder;


                loadText(searchResultHolder.mHeadline, article.Headline);
                loadText(searchResultHolder.mSection, article.Section);

                // A result of -2 is replaced by the header foreground colour when styles are
                // loaded; any other value is used as it is.
                int colour = application.mSectionsHandler.getSectionColour(article.Section);
                if(colour == -2 && application.mStyleHandler != null && application.mStyleHandler.mStyles != null)
                    colour = application.mStyleHandler.mStyles.mHeaderFore;

                searchResultHolder.mSection.setTextColor(colour);

                searchResultHolder.itemView.setTag(article);
            }
        }catch(Exception ex){ex.printStackTrace();}
    }

    @Override
    public int getItemCount() {
        // With a null list no rows are requested, so onBindViewHolder never reads mArticles in
        // that case.
        return mArticles != null ? mArticles.size() : 0;
    }

    /**
     * Looks up the container, headline and section views once per holder; the container receives
     * the style handler's background in onCreateViewHolder.
     */
    protected static class SearchResultHolder extends RecyclerView.ViewHolder{

        public TextView mHeadline;
        public TextView mSection;
        public View container;

        public SearchResultHolder(View itemView) {
            super(itemView);
            try {
                container = itemView.findViewById(R.id.container);
                mHeadline = (TextView) itemView.findViewById(R.id.article_headline);
                mSection = (TextView) itemView.findViewById(R.id.article_section);
            }catch(Exception ex){ex.printStackTrace();}
        }
    }
}
