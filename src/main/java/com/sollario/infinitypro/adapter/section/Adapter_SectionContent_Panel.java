/*
 * Maps a section's article list onto RecyclerView rows, handing out articles in order. Every row
 * has a type from getItemViewType and a width in articles from getArticleCountForViewType.
 * getArticlePosition adds up the widths of earlier rows to find where a row's articles start, and
 * countRows walks the types until every article is placed. getItemCount stores the result in
 * mMaxItems, which the type methods can read. This class creates and binds only single article and
 * cover wrap rows; the double, triple and advert holders are declared here but never created by
 * it.
 */
package com.sollario.infinitypro.adapter.section;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.Adapter_Basic;
import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.config.AppConfig_Advert;
import com.sollario.infinitypro.widget.AdvertView;

import java.util.ArrayList;

/**
 * Base of the tablet section layouts, which lay a section's articles out as rows ("panels") of a
 * few articles each. A subclass says which row type each position has (getItemViewType), how many
 * articles that type takes (getArticleCountForViewType) and its layout (getLayout); the rows then
 * read their articles from getArticlePosition(position) + 1 on. When mCoverWrap is set it fills
 * row 0 and takes no article. The base binds the rows it defines itself: the single article and
 * the cover wrap.
 */
public class Adapter_SectionContent_Panel extends Adapter_Basic {

    /**
     * Any type other than TYPE_COVERWRAP is laid out, counted and bound as a single article row.
     */
    public static final int TYPE_SINGLE = 0;
    public static final int TYPE_COVERWRAP = 10;

    public ArrayList<Article> mArticles;
    public View.OnClickListener mArticleClickListener;
    public View.OnLongClickListener mArticleLongClickListener;
    /**
     * The typeface for summaries; headlines use the inherited mTypeface.
     */
    public Typeface mDescriptionTypeface;

    /**
     * A full width article over the rows, or null.
     */
    public Article mCoverWrap;
    /**
     * The leaderboard advert placed between rows, or null.
     */
    public AppConfig_Advert mLeaderBoardAd;
    /**
     * The orientation the rows are laid out for.
     */
    public int mOrientation;
    /**
     * The number of rows, worked out by getItemCount.
     */
    public int mMaxItems = 0;

    public Adapter_SectionContent_Panel(InfinityProApplication _application) {
        super(_application);
        try {
            // The orientation is read once here, so a rotation shows only in a new adapter or
            // after setting mOrientation.
            mOrientation = _application.getResources().getConfiguration().orientation;
            if (_application.mStyleHandler != null) {
                mTypeface = _application.mStyleHandler.mHeadlineTypeface;
                mDescriptionTypeface = _application.mStyleHandler.mBodyTypeface;
            }
            // The device kind picks whether the phone or the tablet leaderboard is used.
            mLeaderBoardAd = _application.getAdvertObject(_application.isPhone ? "Phone" : "Tablet", "Leaderboard");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The cover wrap takes row 0 only while it is set; clearing it moves every article row up
        // by one.
        if (mCoverWrap != null && position == 0) {
            return TYPE_COVERWRAP;
        }
        return TYPE_SINGLE;
    }

    /**
     * Articles a row of the type takes: one for a single article, none for the cover wrap.
     */
    protected int getArticleCountForViewType(int viewType) {
        // Any type a subclass adds must have its width returned here; otherwise it counts as one
        // article.
        return viewType == TYPE_COVERWRAP ? 0 : 1;
    }

    protected int getLayout(int viewType) {
        return viewType == TYPE_COVERWRAP ? R.layout.row_article_coverwrap : R.layout.row_section_single;
    }

    /**
     * The index of the last article placed before the row, so the row's articles start at the
     * result + 1 (-1 for the first row).
     */
    protected int getArticlePosition(int position) {
        // For example, with a cover wrap, row 1 gets 0 - 1 = -1 and starts at article 0. Row 2
        // gets 0 + 1 - 1 = 0 and starts at article 1.
        int count = 0;
        try {
            for (int i = 0; i < position; i++) {
                count += getArticleCountForViewType(getItemViewType(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count - 1;
    }

    /**
     * As many rows as it takes to place every article. Rows taking no article (adverts) count as
     * rows, but the list never ends on one.
     */
    @Override
    public int getItemCount() {
        try {
            int rows = countRows();
            if (rows != mMaxItems) {
                // Row types may depend on the number of rows, so the count is settled once more.
                mMaxItems = rows;
                rows = countRows();
                mMaxItems = rows;
            }
            return rows;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // If counting throws, the count is 0 and the list shows empty.
        return 0;
    }

    protected int countRows() {
        int articleCount = mArticles != null ? mArticles.size() : 0;
        if (articleCount == 0) {
            // With no articles, only a cover wrap can show, as a single row.
            return mCoverWrap != null ? 1 : 0;
        }
        int placed = 0;
        int rows = 0;
        // Bounded, so a layout whose rows take no articles cannot loop for ever.
        int maxRows = articleCount * 2 + 2;
        // For example, a cover wrap and 3 articles: row 0 places none and rows 1 to 3 place one
        // each. The loop stops with placed at 3 and 4 rows, well under maxRows of 8.
        while (placed < articleCount && rows < maxRows) {
            // The last row is counted even when its width is more than the articles left.
            placed += getArticleCountForViewType(getItemViewType(rows));
            rows++;
        }
        return rows;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        try {
            // getLayout and the holder must agree. A type a subclass adds with its own layout
            // still gets a single article holder here, unless the subclass overrides this method.
            View v = LayoutInflater.from(parent.getContext()).inflate(getLayout(viewType), parent, false);
            if (viewType == TYPE_COVERWRAP) {
                holder = getCoverWrap(v);
            } else {
                holder = new TabletHolder_SingleArticle(v, mArticleClickListener, mArticleLongClickListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return holder;
    }

    /**
     * The holder of the cover wrap row.
     */
    protected RecyclerView.ViewHolder getCoverWrap(View view) {
        // A subclass may return its own holder, but onBindViewHolder fills the row only when it is
        // a TabletHolder_SingleArticle.
        return new TabletHolder_SingleArticle(view, mArticleClickListener, mArticleLongClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof TabletHolder_SingleArticle) {
                TabletHolder_SingleArticle single = (TabletHolder_SingleArticle) holder;
                Article article = null;
                // The cover wrap row shows mCoverWrap rather than an entry of mArticles, which is
                // why its width is 0.
                if (getItemViewType(position) == TYPE_COVERWRAP) {
                    article = mCoverWrap;
                } else {
                    int articlePosition = getArticlePosition(position) + 1;
                    // A row past the last article, or a null list, leaves article null, and the
                    // card is hidden.
                    if (mArticles != null && articlePosition < mArticles.size()) {
                        article = mArticles.get(articlePosition);
                    }
                }

                if (article != null) {
                    loadImage(single.mImageView, article.Image);
                    loadText(single.mHeadline, article.Headline, mTypeface, false);
                    loadText(single.mDescription, article.Summary, mDescriptionTypeface, true);
                    if (single.mArticle != null) {
                        // The tag is rewritten on every bind, so a recycled card never keeps the
                        // previous row's article.
                        single.mArticle.setTag(article);
                        // Visibility is reset on each bind because an earlier bind may have hidden
                        // this recycled card.
                        single.mArticle.setVisibility(View.VISIBLE);
                    }
                } else if (single.mArticle != null) {
                    single.mArticle.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        try {
            if (holder instanceof TabletHolder_SingleArticle) {
                TabletHolder_SingleArticle single = (TabletHolder_SingleArticle) holder;
                if (single.mImageView != null) {
                    // The image and texts are emptied so the recycled holder keeps nothing of its
                    // last article until it is bound again.
                    single.mImageView.setImageDrawable(null);
                    single.mImageView.setImageBitmap(null);
                }
                if (single.mHeadline != null) single.mHeadline.setText(null);
                if (single.mDescription != null) single.mDescription.setText(null);
            } else if (holder instanceof TabletHolder_Advert) {
                ((TabletHolder_Advert) holder).mAdvert.onDestroy();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //<editor-fold desc="Holders">
    /**
     * One article across the row: image, headline and description.
     */
    public static class TabletHolder_SingleArticle extends RecyclerView.ViewHolder {
        /**
         * Says how many articles the holder shows. Row counting uses getArticleCountForViewType,
         * not these fields.
         */
        public static final int mArticleCount = 1;

        public View mArticle;
        public ImageView mImageView;
        public TextView mHeadline;
        public TextView mDescription;

        public TabletHolder_SingleArticle(View v, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener) {
            super(v);
            try {
                mArticle = v.findViewById(R.id.card_article_one);
                // A layout without a card_article_one view uses the whole row as the card, so
                // lookups and listeners work with either layout.
                if (mArticle == null) {
                    mArticle = v;
                }
                mImageView = (ImageView) mArticle.findViewById(R.id.article_image);
                mHeadline = (TextView) mArticle.findViewById(R.id.article_headline);
                mDescription = (TextView) mArticle.findViewById(R.id.article_description);

                mArticle.setOnClickListener(articleClickListener);
                mArticle.setOnLongClickListener(articleLongClickListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Two articles side by side, headlines only.
     */
    public static class TabletHolder_DoubleText extends RecyclerView.ViewHolder {
        public static final int mArticleCount = 2;

        public View mArticle;
        public View mArticle2;
        public TextView mHeadline;
        public TextView mHeadline2;

        public TabletHolder_DoubleText(View v, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener) {
            super(v);
            try {
                mArticle = v.findViewById(R.id.card_article_one);
                // Each card is optional; a missing card leaves its fields null and gets no
                // listeners.
                if (mArticle != null) {
                    mHeadline = (TextView) mArticle.findViewById(R.id.article_headline);
                    mArticle.setOnClickListener(articleClickListener);
                    mArticle.setOnLongClickListener(articleLongClickListener);
                }

                mArticle2 = v.findViewById(R.id.card_article_two);
                if (mArticle2 != null) {
                    mHeadline2 = (TextView) mArticle2.findViewById(R.id.article_headline);
                    mArticle2.setOnClickListener(articleClickListener);
                    mArticle2.setOnLongClickListener(articleLongClickListener);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Three articles side by side, headlines only.
     */
    public static class TabletHolder_TripleText extends TabletHolder_DoubleText {
        public static final int mArticleCount = 3;

        public View mArticle3;
        public TextView mHeadline3;

        public TabletHolder_TripleText(View v, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener) {
            // The parent constructor sets up the first two cards; this one adds only the third.
            super(v, articleClickListener, articleLongClickListener);
            try {
                mArticle3 = v.findViewById(R.id.card_article_three);
                if (mArticle3 != null) {
                    mHeadline3 = (TextView) mArticle3.findViewById(R.id.article_headline);
                    mArticle3.setOnClickListener(articleClickListener);
                    mArticle3.setOnLongClickListener(articleLongClickListener);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * An advert across the row.
     */
    public static class TabletHolder_Advert extends RecyclerView.ViewHolder {
        public AdvertView mAdvert;

        public TabletHolder_Advert(View v, InfinityProApplication application) {
            super(v);
            try {
                // Stays null when the row has no row_advert view; otherwise it is handed the
                // application.
                mAdvert = (AdvertView) v.findViewById(R.id.row_advert);
                if (mAdvert != null) {
                    mAdvert.setApplication(application);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    //</editor-fold>
}
