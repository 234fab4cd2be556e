/*
 * Arranges news articles for the front page as a mix of multi-article rows and the rows that the
 * parent news adapter already builds. getItemViewType picks a numeric row type for each adapter
 * position from the orientation, whether the device is an extra-large tablet, and whether a
 * cover-wrap or cube ad is present. getLayout and getArticleCountForViewType map each type to its
 * layout and to how many articles it holds. onCreateViewHolder creates and styles holders for
 * types 3, 4, 5, 10 and 11 and passes other types to the parent. onBindViewHolder lets the parent
 * bind first, then fills the extra slots of the horizontal rows. The fields mArticles, mCoverWrap,
 * mCubeAd, mOrientation, usesWhite and mDescriptionTypeface come from the parent adapter.
 */
package com.sollario.infinitypro.adapter.section;

import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.object.Article;

public class Adapter_SectionContent_News_FrontPage extends Adapter_SectionContent_News {
    //============================================================
    // Constructors
    //============================================================
    public Adapter_SectionContent_News_FrontPage(InfinityProApplication _application) {
        super(_application);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stays null, and is returned as null, if inflating or building the holder throws.
        RecyclerView.ViewHolder holder = null;
        try {
            // Create a new view.
            final View v = LayoutInflater.from(parent.getContext()).inflate(getLayout(viewType), parent, false);
            // Type 3 is a single-article row that reuses the panel adapter's single-article
            // holder.
            if (viewType == 3) {
                holder = new Adapter_SectionContent_Panel.TabletHolder_SingleArticle(v, mArticleClickListener, mArticleLongClickListener);
                Adapter_SectionContent_Panel.TabletHolder_SingleArticle viewHolder = ((Adapter_SectionContent_Panel.TabletHolder_SingleArticle) holder);
                application.mStyleHandler.applyBackground(viewHolder.mArticle, false, usesWhite);
            } else if (viewType == 4 || viewType == 11) {
                if (viewType == 4) {
                    holder = new TabletHolder_NewsFrontPage_Horizontal(v, mArticleClickListener, mArticleLongClickListener);
                } else {
                    holder = new TabletHolder_NewsFrontPage_Horizontal_XLarge(v, mArticleClickListener, mArticleLongClickListener);
                    TabletHolder_NewsFrontPage_Horizontal_XLarge viewHolder = ((TabletHolder_NewsFrontPage_Horizontal_XLarge) holder);
                    application.mStyleHandler.applyBackground(viewHolder.mArticle4, false, usesWhite);
                    application.mStyleHandler.applyHeadlineColour(viewHolder.mHeadline4);
                    application.mStyleHandler.applyBodyColour(viewHolder.mDescription4);
                    application.mStyleHandler.applyHeadlineColour(viewHolder.mHeadline4);
                    application.mStyleHandler.applyBodyColour(viewHolder.mDescription4);
                }
                // This cast succeeds for both type 4 and type 11 because the XLarge holder is a
                // subclass.
                TabletHolder_NewsFrontPage_Horizontal viewHolder = ((TabletHolder_NewsFrontPage_Horizontal) holder);
                application.mStyleHandler.applyBackground(viewHolder.mArticle, false, usesWhite);
                application.mStyleHandler.applyBackground(viewHolder.mArticle2, false, usesWhite);
                application.mStyleHandler.applyBackground(viewHolder.mArticle3, false, usesWhite);
                application.mStyleHandler.applyHeadlineColour(viewHolder.mHeadline2);
                application.mStyleHandler.applyBodyColour(viewHolder.mDescription2);
                application.mStyleHandler.applyHeadlineColour(viewHolder.mHeadline3);
                application.mStyleHandler.applyBodyColour(viewHolder.mDescription3);
            } else if (viewType == 5) {
                holder = new Adapter_SectionContent_News.TabletHolder_QuintupleArticle(v, mArticleClickListener, mArticleLongClickListener);
                Adapter_SectionContent_News.TabletHolder_QuintupleArticle viewHolder = ((Adapter_SectionContent_News.TabletHolder_QuintupleArticle) holder);
                application.mStyleHandler.applyBackground(viewHolder.mArticle, false, usesWhite);
                application.mStyleHandler.applyBackground(viewHolder.mArticle2, false, usesWhite);
                application.mStyleHandler.applyBackground(viewHolder.mArticle3, false, usesWhite);
                application.mStyleHandler.applyBackground(viewHolder.mArticle4, false, usesWhite);
                application.mStyleHandler.applyBackground(viewHolder.mArticle5, false, usesWhite);
                application.mStyleHandler.applyHeadlineColour(viewHolder.mHeadline);
                application.mStyleHandler.applyHeadlineColour(viewHolder.mHeadline2);
                application.mStyleHandler.applyHeadlineColour(viewHolder.mHeadline3);
                application.mStyleHandler.applyHeadlineColour(viewHolder.mHeadline4);
                application.mStyleHandler.applyHeadlineColour(viewHolder.mHeadline5);
                application.mStyleHandler.applyBodyColour(viewHolder.mDescription);
                application.mStyleHandler.applyBodyColour(viewHolder.mDescription2);
                application.mStyleHandler.applyBodyColour(viewHolder.mDescription3);
                application.mStyleHandler.applyBodyColour(viewHolder.mDescription4);
                application.mStyleHandler.applyBodyColour(viewHolder.mDescription5);
            } else if (viewType == 10) {
                // Type 10 is the cover-wrap row built by the parent's getCoverWrap.
                holder = getCoverWrap(v);
            } else {
                // Any other type, such as the parent's 0, 1, 2, 6, 7 and 9, is created by the
                // parent.
                holder = super.onCreateViewHolder(parent, viewType);
            }
        } catch (Exception x) {
            x.printStackTrace();
            holder = null;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The parent binds its slots first, and this method then adds the front-page extras on
        // top.
        super.onBindViewHolder(holder, position);
        try {
            if (holder instanceof TabletHolder_NewsFrontPage_Horizontal) {
                TabletHolder_NewsFrontPage_Horizontal viewHolder = (TabletHolder_NewsFrontPage_Horizontal) holder;
                // Article indexes are counted from the row's first index. The image comes from
                // pos+1, the third card from pos+3 and the fourth card from pos+4. For example,
                // with pos 6 and 9 articles, article 7 supplies the image; 9 is not below 9, so
                // cards three and four are hidden. With 11 articles, cards 9 and 10 are both
                // shown.
                int pos = getArticlePosition(position);
                int articleCount = mArticles.size();
                if (pos + 1 < articleCount) {
                    Article article = mArticles.get(pos + 1);
                    loadImage(viewHolder.mImageView, article.Image);
                    if (pos + 3 < articleCount) {
                        Article article2 = mArticles.get(pos + 3);
                        viewHolder.mArticle3.setTag(article2);
                        loadText(viewHolder.mHeadline3, article2.Headline);
                        loadText(viewHolder.mDescription3, article2.Summary, mDescriptionTypeface, true);
                        viewHolder.mArticle3.setVisibility(View.VISIBLE);
                        // Only the XLarge holder has a fourth card, and it is hidden whenever its
                        // index runs past the list.
                        if (holder instanceof TabletHolder_NewsFrontPage_Horizontal_XLarge) {
                            TabletHolder_NewsFrontPage_Horizontal_XLarge xLargeViewHolder = (TabletHolder_NewsFrontPage_Horizontal_XLarge) holder;
                            if (pos + 4 < articleCount) {
                                Article article3 = mArticles.get(pos + 4);
                                xLargeViewHolder.mArticle4.setTag(article3);
                                loadText(xLargeViewHolder.mHeadline4, article3.Headline);
                                loadText(xLargeViewHolder.mDescription4, article3.Summary, mDescriptionTypeface, true);
                                xLargeViewHolder.mArticle4.setVisibility(View.VISIBLE);
                            } else {
                                xLargeViewHolder.mArticle4.setVisibility(View.GONE);
                            }

                        }
                    } else {
                        viewHolder.mArticle3.setVisibility(View.GONE);
                        if (holder instanceof TabletHolder_NewsFrontPage_Horizontal_XLarge) {
                            TabletHolder_NewsFrontPage_Horizontal_XLarge xLargeViewHolder = (TabletHolder_NewsFrontPage_Horizontal_XLarge) holder;
                            xLargeViewHolder.mArticle4.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } catch (Exception x) {
            x.printStackTrace();
        }

    }


    @Override
    protected int getArticleCountForViewType(int viewType) {
        // A type 10 cover wrap uses no articles. For type 11, the count is 4 on extra-large
        // tablets and otherwise 3; if that check throws, the count falls through to the parent.
        if (viewType == 3) {
            return 1;
        } else if (viewType == 4) {
            return 3;
        } else if (viewType == 5) {
            return 5;
        } else if (viewType == 11) {
            try {
                if (application.isXLargeTablet()) {
                    return 4;
                }
                return 3;
            } catch (Exception x) {
                x.printStackTrace();
            }
        } else if (viewType == 10) {
            return 0;
        }
        return super.getArticleCountForViewType(viewType);
    }

    @Override
    protected int getLayout(int viewType) {
        try {
            // Types 3, 4 and 11 share one header layout and differ only in the holder that is
            // built around it.
            if (viewType == 3 || viewType == 4 || viewType == 11) {
                return R.layout.row_section_news_header_front;
            } else if (viewType == 5) {
                return R.layout.row_section_news_quintuplearticle;
            } else if (viewType == 10) {
                return R.layout.row_article_coverwrap;
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return super.getLayout(viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // When a cover wrap exists, it takes position 0 and every later position is shifted down
        // by one. In portrait, rows cycle through four types by realPosition mod 4. A remainder of
        // 1 becomes cube-ad type 6 only past the first cycle on extra-large tablets; for example,
        // position 6 with a cover wrap gives realPosition 5, which maps to type 6. In landscape,
        // row 0 is a header, even rows are type 9 or 4, and odd rows are type 7 with a cube ad and
        // type 5 without one.
        int realPosition = position;
        try {
            if (mCoverWrap != null) {
                if (position == 0) {
                    return 10;
                }
                realPosition--;
            }
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                if (realPosition % 4 == 0) {
                    return 3;
                } else if (mCubeAd != null && realPosition % 4 == 1 && realPosition > 1 && application.isXLargeTablet()) {
                    return 6;
                } else if (realPosition % 4 == 1) {
                    return 1;
                } else if (realPosition % 4 == 2) {
                    return 0;
                } else if (realPosition % 4 == 3) {
                    return 2;
                }
            } else {
                if (realPosition == 0) {
                    return (application.isXLargeTablet() ? 11 : 4);
                } else if (realPosition % 2 == 0) {
                    return application.isXLargeTablet() ? 9 : 4;
                }
                return (mCubeAd != null ? 7 : 5);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        // Reached only when an exception was caught above, because every branch of both the
        // portrait and landscape chains returns.
        return super.getItemViewType(position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        try {
            // Clears the horizontal row's image and extra slot text so a reused row does not show
            // stale content. The null checks cover layouts that lack the third or fourth card,
            // where those lookups found nothing.
            if (holder instanceof TabletHolder_NewsFrontPage_Horizontal) {
                TabletHolder_NewsFrontPage_Horizontal viewHolder = (TabletHolder_NewsFrontPage_Horizontal) holder;
                if (viewHolder.mImageView != null) {
                    viewHolder.mImageView.setImageDrawable(null);
                    viewHolder.mImageView.setImageBitmap(null);
                }
                if (viewHolder.mHeadline3 != null) {
                    viewHolder.mHeadline3.setText(null);
                }
                if (viewHolder.mDescription3 != null) {
                    viewHolder.mDescription3.setText(null);
                }
                if (holder instanceof TabletHolder_NewsFrontPage_Horizontal_XLarge) {
                    TabletHolder_NewsFrontPage_Horizontal_XLarge xLargeViewHolder = (TabletHolder_NewsFrontPage_Horizontal_XLarge) holder;
                    if (xLargeViewHolder.mHeadline4 != null) {
                        xLargeViewHolder.mHeadline4.setText(null);
                    }
                    if (xLargeViewHolder.mDescription4 != null) {
                        xLargeViewHolder.mDescription4.setText(null);
                    }
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    //============================================================
    // View Holders
    //============================================================
    public static class TabletHolder_NewsFrontPage_Horizontal extends Adapter_SectionContent_Magazine.TabletHolder_DoubleTextWithDescription {
        /**
         * Set to 3 here and to 4 in the XLarge subclass, matching what getArticleCountForViewType
         * returns for types 4 and 11 on extra-large tablets.
         */
        public static final int mArticleCount = 3;
        public View mArticle3;
        public TextView mHeadline3;
        public TextView mDescription3;
        public ImageView mImageView;

        /**
         * The parent holder supplies the first two cards, including mArticle; the image view is
         * looked up inside that first card. The third card is optional, and its fields stay null
         * when the layout has no card_article_three.
         */
        public TabletHolder_NewsFrontPage_Horizontal(View layout, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener) {
            super(layout, articleClickListener, articleLongClickListener);
            try {
                mImageView = (ImageView) mArticle.findViewById(R.id.article_image);
                // Article 3
                mArticle3 = layout.findViewById(R.id.card_article_three);
                if (mArticle3 != null) {
                    mHeadline3 = (TextView) mArticle3.findViewById(R.id.article_headline);
                    mDescription3 = (TextView) mArticle3.findViewById(R.id.article_description);
                    mArticle3.setOnClickListener(articleClickListener);
                    mArticle3.setOnLongClickListener(articleLongClickListener);
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    public static class TabletHolder_NewsFrontPage_Horizontal_XLarge extends TabletHolder_NewsFrontPage_Horizontal {
        public static final int mArticleCount = 4;
        public View mArticle4;
        public TextView mHeadline4;
        public TextView mDescription4;

        /**
         * The fourth card is optional in the same way; without card_article_four, its fields stay
         * null and the bind and recycle code skip or hide it.
         */
        public TabletHolder_NewsFrontPage_Horizontal_XLarge(View layout, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener) {
            super(layout, articleClickListener, articleLongClickListener);
            try {
                // Article 4
                mArticle4 = layout.findViewById(R.id.card_article_four);
                if (mArticle4 != null) {
                    mHeadline4 = (TextView) mArticle4.findViewById(R.id.article_headline);
                    mDescription4 = (TextView) mArticle4.findViewById(R.id.article_description);
                    mArticle4.setOnClickListener(articleClickListener);
                    mArticle4.setOnLongClickListener(articleLongClickListener);
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }


}
