/*
 * Shows a list of Article objects as RecyclerView cards, one card per list position, each inflated
 * from card_article. The application object supplies the styling, the body typeface, the
 * relative-time flag and the bookmark state. Click listeners assigned to the public fields are
 * wired into each card when its holder is created. onCreateViewHolder styles a new card once
 * (shadow or padding, tinted share and bookmark icons), onBindViewHolder fills the text, image,
 * tags and bookmark icon for a position, and onViewRecycled clears the image. Each method wraps
 * its work in a try block that prints exceptions instead of throwing them.
 */
package com.sollario.infinitypro.adapter.section;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.Adapter_Basic;
import com.sollario.infinitypro.component.PressedEffectStateListDrawable;
import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.utils.ProStaticUtils;

import java.util.ArrayList;

public class Adapter_SectionContent_CardRecycled extends Adapter_Basic {

    //============================================================
    // Global Variables
    //============================================================
    public ArrayList<Article> mArticles;
    /**
     * Typeface for the summary and timestamp text, taken from the style handler; it stays null if
     * the constructor's lookup throws.
     */
    protected Typeface mBodyTypeface;
    /**
     * When true, convertLastUpdated is asked for relative times; the value comes from the
     * buildFlags_useXhoursAgo boolean resource.
     */
    protected boolean useXhoursAgo;

    //============================================================
    // Listeners
    //============================================================
    public View.OnClickListener mArticleClickListener;
    /**
     * Optional; it is attached to a card only when non-null at the time the card is created.
     */
    public View.OnLongClickListener mArticleLongClickListener;
    /**
     * Both button listeners are passed to ArticleHolder when a holder is built, so they must be
     * set before the first cards are created.
     */
    public View.OnClickListener mShareClickListener;
    public View.OnClickListener mBookmarkClickListener;

    //============================================================
    // Constructors
    //============================================================
    public Adapter_SectionContent_CardRecycled(InfinityProApplication _application) {
        super(_application);
        try {
            // If this line throws, the typeface stays null and useXhoursAgo keeps its default of
            // false, because the catch only prints.
            mBodyTypeface = _application.mStyleHandler.mBodyTypeface;
            useXhoursAgo = _application.getResources().getBoolean(
                    R.bool.buildFlags_useXhoursAgo);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_article, parent, false);
            // The listener is read at creation time, so assigning the field later does not reach
            // cards that already exist.
            layout.setOnClickListener(mArticleClickListener);
            if (mArticleLongClickListener != null) {
                layout.setOnLongClickListener(mArticleLongClickListener);
            }

            ArticleHolder holder = new ArticleHolder(layout, mShareClickListener, mBookmarkClickListener);
            // Drop-shadow mode lifts the inner container by 8 pixels (ViewCompat takes pixels, not
            // dp) and styles only that container. The else branch styles the whole card and adds
            // an 8 dp top gap instead; for example, at density 2.0 that gap is 16 px.
            if (application.mAppConfig != null && application.mAppConfig.mTemplate.mTableViewusesdropShadows) {
                ViewCompat.setElevation(holder.mArticleContainer, 8);
                ViewCompat.setTranslationZ(holder.mArticleContainer, 8);
                application.mStyleHandler.applyBackground(holder.mArticleContainer, false, true);
            } else {
                application.mStyleHandler.applyBackground(layout, false, true);
                int padding = (int) (8 * parent.getContext().getResources().getDisplayMetrics().density);
                layout.setPadding(0, padding, 0, 0);
            }

            int backgroundColour = application.mStyleHandler.getTintColour();
            int foregroundColour = application.mStyleHandler.getInvertedTintColour();
            // mutate() gives this view its own drawable state, so the colour filter does not tint
            // other users of the same resource. The tinted icon is then wrapped together with both
            // colours.
            holder.mBookmarkButton.getDrawable().mutate().setColorFilter(backgroundColour, PorterDuff.Mode.SRC_ATOP);
            holder.mBookmarkButton.setImageDrawable(new PressedEffectStateListDrawable(holder.mBookmarkButton.getDrawable(), foregroundColour, backgroundColour));

            application.mStyleHandler.applyBackground(holder.mBookmarkButton, false, false);
            holder.mShareButton.getDrawable().mutate().setColorFilter(backgroundColour, PorterDuff.Mode.SRC_ATOP);
            holder.mShareButton.setImageDrawable(new PressedEffectStateListDrawable(holder.mShareButton.getDrawable(), foregroundColour, backgroundColour));

            application.mStyleHandler.applyBackground(holder.mShareButton, false, false);
            application.mStyleHandler.applyHeadlineColour(holder.mHeadline);
            application.mStyleHandler.applyBodyColour(holder.mDescription);
            application.mStyleHandler.applyBodyColour(holder.mLastUpdated);

            // Returns null if any step above threw.
            return holder;
        } catch (Exception x) {
            x.printStackTrace();
        }
        return null;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        try {
            if (holder instanceof ArticleHolder) {
                ArticleHolder viewHolder = (ArticleHolder) holder;
                // Both the bitmap and the drawable are cleared so a reused card shows no stale
                // picture while its next image loads.
                viewHolder.mImage.setImageBitmap(null);
                viewHolder.mImage.setImageDrawable(null);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof ArticleHolder) {
                ArticleHolder viewHolder = (ArticleHolder) holder;
                // The adapter position is used directly as the list index, so an index outside
                // mArticles throws and is caught, leaving the card unbound.
                Article article = mArticles.get(position);

                loadText(viewHolder.mHeadline, article.Headline);
                loadText(viewHolder.mDescription, article.Summary, mBodyTypeface, true);
                loadImage(viewHolder.mImage, article.Image);
                loadText(viewHolder.mLastUpdated, ProStaticUtils.convertLastUpdated(article.LastUpdated, useXhoursAgo), mBodyTypeface, false);

                // The card and both buttons carry the bound Article, so the shared listeners can
                // read it back through getTag.
                holder.itemView.setTag(article);
                viewHolder.mBookmarkButton.setTag(article);
                viewHolder.mShareButton.setTag(article);

                // The bookmark icon is rebuilt on every bind because bookmark state can change
                // between binds. This replaces the wrapper set in onCreateViewHolder with a
                // freshly tinted and wrapped icon that matches the current state.
                Drawable bookmarkIcon = application.mBookmarkHandler.isBookmarked(article) ? ContextCompat.getDrawable(application, R.drawable.ic_full_bookmarks) : ContextCompat.getDrawable(application, R.drawable.ic_open_bookmarks);
                bookmarkIcon = bookmarkIcon.mutate();
                viewHolder.mBookmarkButton.setImageDrawable(bookmarkIcon);
                int backgroundColour = application.mStyleHandler.getTintColour();
                int foregroundColour = application.mStyleHandler.getInvertedTintColour();
                viewHolder.mBookmarkButton.getDrawable().setColorFilter(backgroundColour, PorterDuff.Mode.SRC_ATOP);
                viewHolder.mBookmarkButton.setImageDrawable(new PressedEffectStateListDrawable(viewHolder.mBookmarkButton.getDrawable(), foregroundColour, backgroundColour));
                application.mStyleHandler.applyBackground(viewHolder.mBookmarkButton, false, false);
            }

        } catch (Exception x) {
            x.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        try {
            // A null list counts as zero items.
            if (mArticles != null) {
                return mArticles.size();
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return 0;
    }


    //============================================================
    // View Holders
    //============================================================
    public static class ArticleHolder extends RecyclerView.ViewHolder {
        public ImageView mImage;
        public TextView mHeadline;
        public TextView mDescription;
        public TextView mLastUpdated;
        public LinearLayout mArticleContainer;
        public ImageView mShareButton;
        public ImageView mBookmarkButton;

        /**
         * The view lookups run in order, so if one cast or a null button throws, the remaining
         * fields stay null and any listener that was not yet set stays unset.
         */
        public ArticleHolder(View layout, View.OnClickListener shareClickListener, View.OnClickListener bookmarkClickListener) {
            super(layout);
            try {
                mArticleContainer = (LinearLayout) layout.findViewById(R.id.card_article_container);
                mImage = (ImageView) layout.findViewById(R.id.article_image);
                mHeadline = (TextView) layout.findViewById(R.id.article_headline);
                mDescription = (TextView) layout.findViewById(R.id.article_description);
                mLastUpdated = (TextView) layout.findViewById(R.id.article_timeStamp);
                mShareButton = (ImageView) layout.findViewById(R.id.article_shareButton);
                mShareButton.setOnClickListener(shareClickListener);
                mBookmarkButton = (ImageView) layout.findViewById(R.id.article_bookmarkButton);
                mBookmarkButton.setOnClickListener(bookmarkClickListener);
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }
}
