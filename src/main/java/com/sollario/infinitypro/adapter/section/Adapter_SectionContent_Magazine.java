/*
 * Feeds a RecyclerView with a tablet magazine grid in which each row holds two to four article
 * cards, an advert with cards, a leaderboard advert or a cover wrap, chosen by row position and
 * orientation. getItemViewType maps a position to a numeric row type. getLayout and
 * onCreateViewHolder turn that type into an inflated layout and a styled holder, and
 * getArticleCountForViewType says how many articles each type uses. onBindViewHolder fills the
 * cards, starting at the article after the index returned by getArticlePosition. The holder
 * classes form inheritance chains, so binding and recycling test the most specific class first and
 * nested checks add the extra cards of deeper subclasses, while most methods catch and print their
 * own exceptions.
 */
package com.sollario.infinitypro.adapter.section;

import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.config.AppConfig_Advert;
import com.sollario.infinitypro.widget.AdvertView;

/**
 * Magazine-style section adapter laid out for tablets, cycling through four row types.
 */
public class Adapter_SectionContent_Magazine extends Adapter_SectionContent_Panel
{
    /**
     * The only row type with a named constant; the others are the bare literals 0 to 8 and 10.
     * Each value is matched separately in getItemViewType, getLayout, onCreateViewHolder and
     * getArticleCountForViewType, so a new row type has to be added to all four.
     */
    protected static final int TYPE_LEADERBOARD = 9;

    /**
     * Cube advert config for the portrait advert row. It stays null unless the MPU config passes
     * the check in the constructor, and getItemViewType only picks row type 2 when it is non-null.
     */
    protected AppConfig_Advert mCubeAd;

    /**
     * Passed as the last argument of applyBackground for most row types. It is only read in
     * onCreateViewHolder, so a change reaches only holders created afterwards. The double-article
     * row (type 6) passes false whatever its value.
     */
    public boolean usesWhite = false;

    public Adapter_SectionContent_Magazine(InfinityProApplication application)
    {
        super(application);

        try {
            //Note: the MPU advert is only used as the cube advert when it has both an ad unit and a network
            if(application.mAppConfig != null && application.mAppConfig.mAdverts != null)
            {
                // TextUtils.isEmpty treats both null and "" as empty, so a config with a missing
                // or blank ad unit or network leaves mCubeAd null.
                AppConfig_Advert mpuAdvertConfig = application.mAppConfig.mAdverts.mMpu;

                if (mpuAdvertConfig != null && !TextUtils.isEmpty(mpuAdvertConfig.mAdUnit) && !TextUtils.isEmpty(mpuAdvertConfig.mNetwork))
                    mCubeAd = mpuAdvertConfig;
            }
        } catch (Exception ex)
        {
            // An exception while reading the config leaves mCubeAd null, and construction still
            // completes.
            ex.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Stays null for any viewType that no branch below matches, and is reset to null if
        // inflation or styling throws; the caller then receives null.
        RecyclerView.ViewHolder viewHolder = null;

        try {
            // attachToRoot is false so the RecyclerView attaches the row itself, while the parent
            // still supplies the layout params.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(getLayout(viewType), parent, false);

            // Header row: card one only gets a background here, while card two's headline and the
            // description, which sits in card two, are also coloured.
            if (viewType == 0) // header
            {
                viewHolder = new TabletHolder_Header(v, mArticleClickListener, mArticleLongClickListener);

                TabletHolder_Header headerHolder = (TabletHolder_Header) viewHolder;

                application.mStyleHandler.applyBackground(headerHolder.mArticle, false, usesWhite);
                application.mStyleHandler.applyBackground(headerHolder.mArticle2, false, usesWhite);

                application.mStyleHandler.applyHeadlineColour(headerHolder.mHeadline2);
                application.mStyleHandler.applyBodyColour(headerHolder.mDescription);
            }
            else if (viewType == 5) // header with a third article
            {
                // Type 5 inflates the same layout as type 0. The third card and its right-hand
                // views are looked up by card_article_three and stay null if the layout lacks it.
                viewHolder = new TabletHolder_Header_Landscape(v, mArticleClickListener, mArticleLongClickListener);

                TabletHolder_Header_Landscape headerHolder = (TabletHolder_Header_Landscape) viewHolder;

                application.mStyleHandler.applyBackground(headerHolder.mArticle, false, usesWhite);
                application.mStyleHandler.applyBackground(headerHolder.mArticle2, false, usesWhite);
                application.mStyleHandler.applyBackground(headerHolder.mArticle3, false, usesWhite);

                application.mStyleHandler.applyHeadlineColour(headerHolder.mHeadline2);
                application.mStyleHandler.applyHeadlineColour(headerHolder.mRightHeadline2);
                application.mStyleHandler.applyBodyColour(headerHolder.mDescription);
                application.mStyleHandler.applyBodyColour(headerHolder.mRightDescription2);
            }
            else if (viewType == 1) // triple article
            {
                // Types 1 and 4 both build TabletHolder_TripleArticle but inflate different
                // layouts (triple linear and triple without advert).
                viewHolder = new TabletHolder_TripleArticle(v, mArticleClickListener, mArticleLongClickListener);

                TabletHolder_TripleArticle tripleHolder = (TabletHolder_TripleArticle)viewHolder;

                application.mStyleHandler.applyBackground(tripleHolder.mArticle, false, usesWhite);
                application.mStyleHandler.applyBackground(tripleHolder.mArticle2, false, usesWhite);
                application.mStyleHandler.applyBackground(tripleHolder.mArticle3, false, usesWhite);

                application.mStyleHandler.applyHeadlineColour(tripleHolder.mHeadline);
                application.mStyleHandler.applyHeadlineColour(tripleHolder.mHeadline2);
                application.mStyleHandler.applyHeadlineColour(tripleHolder.mHeadline3);
                application.mStyleHandler.applyBodyColour(tripleHolder.mDescription);
                application.mStyleHandler.applyBodyColour(tripleHolder.mDescription2);
                application.mStyleHandler.applyBodyColour(tripleHolder.mDescription3);
            }
            else if (viewType == 6) // double article
            {
                // TabletHolder_DoubleArticle inherits the card, headline and description lookups
                // from its parent classes and adds one image per card.
                viewHolder = new TabletHolder_DoubleArticle(v, mArticleClickListener, mArticleLongClickListener);

                TabletHolder_DoubleArticle doubleHolder = (TabletHolder_DoubleArticle) viewHolder;
                application.mStyleHandler.applyBackground(doubleHolder.mArticle, false, false);
                application.mStyleHandler.applyBackground(doubleHolder.mArticle2, false, false);

                application.mStyleHandler.applyHeadlineColour(doubleHolder.mHeadline);
                application.mStyleHandler.applyHeadlineColour(doubleHolder.mHeadline2);
                application.mStyleHandler.applyBodyColour(doubleHolder.mDescription);
                application.mStyleHandler.applyBodyColour(doubleHolder.mDescription2);
            }
            else if (viewType == 3) // double text with description
            {
                // Type 3 is the last row of each portrait cycle and shows text only, with no
                // images.
                viewHolder = new TabletHolder_DoubleTextWithDescription(v, mArticleClickListener, mArticleLongClickListener);

                TabletHolder_DoubleTextWithDescription doubleHolder = (TabletHolder_DoubleTextWithDescription) viewHolder;
                application.mStyleHandler.applyBackground(doubleHolder.mArticle, false, usesWhite);
                application.mStyleHandler.applyBackground(doubleHolder.mArticle2, false, usesWhite);

                application.mStyleHandler.applyHeadlineColour(doubleHolder.mHeadline);
                application.mStyleHandler.applyHeadlineColour(doubleHolder.mHeadline2);
                application.mStyleHandler.applyBodyColour(doubleHolder.mDescription);
                application.mStyleHandler.applyBodyColour(doubleHolder.mDescription2);
            }
            else if (viewType == 2) // double article with advert
            {
                // Type 2 inflates the triple-advert layout shared with type 7 but builds the
                // two-article holder, so only cards one and two and the cube advert are looked up.
                viewHolder = new TabletHolder_DoubleArticleWithAdvert(v, mArticleClickListener, mArticleLongClickListener);

                TabletHolder_DoubleArticleWithAdvert doubleHolder = (TabletHolder_DoubleArticleWithAdvert)viewHolder;
                application.mStyleHandler.applyBackground(doubleHolder.mArticle, false, usesWhite);
                application.mStyleHandler.applyBackground(doubleHolder.mArticle2, false, usesWhite);
                application.mStyleHandler.applyHeadlineColour(doubleHolder.mHeadline);
                application.mStyleHandler.applyBodyColour(doubleHolder.mDescription);

                //Cube advert
                doubleHolder.mCubeAd.mAdSize = AdSize.MEDIUM_RECTANGLE;
                // The size set just above is MEDIUM_RECTANGLE, the 300 by 250 dp unit. Config and
                // application are attached at creation, but the ad request itself only happens in
                // onBindViewHolder through makeAdvert.
                doubleHolder.mCubeAd.setAdConfig(mCubeAd);
                doubleHolder.mCubeAd.setApplication(application);
            } else if (viewType == 7) // triple article with advert
            {
                // Type 7 uses the same layout and cube advert as type 2, and its holder adds card
                // two's image and description plus a text-only third card.
                viewHolder = new TabletHolder_TripleArticleWithAdvert(v, mArticleClickListener, mArticleLongClickListener);

                TabletHolder_TripleArticleWithAdvert tripleHolder = (TabletHolder_TripleArticleWithAdvert) viewHolder;
                application.mStyleHandler.applyBackground(tripleHolder.mArticle, false, usesWhite);
                application.mStyleHandler.applyBackground(tripleHolder.mArticle2, false, usesWhite);
                application.mStyleHandler.applyBackground(tripleHolder.mArticle3, false, usesWhite);

                application.mStyleHandler.applyHeadlineColour(tripleHolder.mHeadline);
                application.mStyleHandler.applyHeadlineColour(tripleHolder.mHeadline2);
                application.mStyleHandler.applyHeadlineColour(tripleHolder.mHeadline3);
                application.mStyleHandler.applyBodyColour(tripleHolder.mDescription);
                application.mStyleHandler.applyBodyColour(tripleHolder.mDescription2);
                application.mStyleHandler.applyBodyColour(tripleHolder.mDescription3);
            }
            else if (viewType == 4) // triple article without advert
            {
                // Type 4 is the portrait fallback for the advert slot when no advert row is used;
                // it takes three articles where type 2 takes two.
                viewHolder = new TabletHolder_TripleArticle(v, mArticleClickListener, mArticleLongClickListener);

                TabletHolder_TripleArticle tripleHolder = (TabletHolder_TripleArticle)viewHolder;

                application.mStyleHandler.applyBackground(tripleHolder.mArticle, false, usesWhite);
                application.mStyleHandler.applyBackground(tripleHolder.mArticle2, false, usesWhite);
                application.mStyleHandler.applyBackground(tripleHolder.mArticle3, false, usesWhite);

                application.mStyleHandler.applyHeadlineColour(tripleHolder.mHeadline);
                application.mStyleHandler.applyHeadlineColour(tripleHolder.mHeadline2);
                application.mStyleHandler.applyBodyColour(tripleHolder.mDescription);
                application.mStyleHandler.applyBodyColour(tripleHolder.mDescription2);
                application.mStyleHandler.applyBodyColour(tripleHolder.mDescription3);
            }
            else if (viewType == 8) // quad article without advert
            {
                // Type 8 closes each landscape cycle. Its fourth card has a headline and a
                // description but no image view.
                viewHolder = new TabletHolder_QuadArticleWithoutAdvert(v, mArticleClickListener, mArticleLongClickListener);

                TabletHolder_QuadArticleWithoutAdvert quadHolder = (TabletHolder_QuadArticleWithoutAdvert)viewHolder;

                application.mStyleHandler.applyBackground(quadHolder.mArticle, false, usesWhite);
                application.mStyleHandler.applyBackground(quadHolder.mArticle2, false, usesWhite);
                application.mStyleHandler.applyBackground(quadHolder.mArticle3, false, usesWhite);
                application.mStyleHandler.applyBackground(quadHolder.mArticle4, false, usesWhite);

                application.mStyleHandler.applyHeadlineColour(quadHolder.mHeadline);
                application.mStyleHandler.applyHeadlineColour(quadHolder.mHeadline2);
                application.mStyleHandler.applyHeadlineColour(quadHolder.mHeadline3);
                application.mStyleHandler.applyHeadlineColour(quadHolder.mHeadline4);
                application.mStyleHandler.applyBodyColour(quadHolder.mDescription);
                application.mStyleHandler.applyBodyColour(quadHolder.mDescription2);
                application.mStyleHandler.applyBodyColour(quadHolder.mDescription3);
                application.mStyleHandler.applyBodyColour(quadHolder.mDescription4);
            }
            else if (viewType == TYPE_LEADERBOARD)
            {
                // TabletHolder_Advert takes the application instead of the article click
                // listeners.
                viewHolder = new TabletHolder_Advert(v, application);

                TabletHolder_Advert advertHolder = (TabletHolder_Advert) viewHolder;

                // With ads disabled or no leaderboard config, the row is still created but its
                // advert is hidden. getArticleCountForViewType gives it 0 articles, so no article
                // is skipped.
                if(application.isAdsEnabled && mLeaderBoardAd != null)
                {
                    advertHolder.mAdvert.setAdConfig(mLeaderBoardAd);
                }
                else
                {
                    advertHolder.mAdvert.setVisibility(View.GONE);
                }
            } else if(viewType == 10) // cover wrap
            {
                // getCoverWrap builds this holder, and getItemViewType returns type 10 only for
                // position 0 while mCoverWrap is set.
                viewHolder = getCoverWrap(v);
            }
        }
        catch (Exception e)
        {
            // Any failure gives a null holder here instead of an exception escaping to the
            // RecyclerView.
            e.printStackTrace();
            viewHolder = null;
        }

        return viewHolder;
    }

    @Override
    protected int getLayout(int viewType)
    {

        try
        {
            // Types 0 and 5 share one header layout; the type 5 holder's null checks cover the
            // case where it has no third card.
            if(viewType == 0 || viewType == 5)
            {
                return R.layout.row_section_mag_header;
            }
            else if(viewType == 1)
            {
                return R.layout.row_section_mag_triplelinear;
            }
            else if(viewType == 3)
            {
                return R.layout.row_section_mag_doubletextonly;
            }
            else if(viewType == 6)
            {
                return R.layout.row_section_mag_doublearticle;
            }
            else if (viewType == 2 || viewType == 7)
            {
                // Both advert row types, double (2) and triple (7), inflate this layout, and their
                // holders find the cube advert in it by R.id.cubead.
                return R.layout.row_section_mag_triplearticleadvert;
            }
            else if (viewType == 4)
            {
                return R.layout.row_section_mag_triplearticlenoadvert;
            } else if(viewType == 8)
            {
                return R.layout.row_section_mag_quadarticlenoadvert;
            }
            else if(viewType == TYPE_LEADERBOARD)
            {
                return R.layout.row_advert_leaderboard;
            }  else if(viewType == 10)
            {
                return R.layout.row_article_coverwrap;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Types not matched above, and any exception, fall back to the parent's layout choice.
        return super.getLayout(viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The parent's binding runs before the tablet-specific binding below.
        super.onBindViewHolder(holder, position);

        try
        {
            //Assign data
            int articlePosition = getArticlePosition(position);
            // The row's first article is at articlePosition+1, and each further card takes the
            // next index. Example: with articlePosition 4 and 6 articles, card one gets index 5,
            // and card two would need index 6, which fails the size check, so it is hidden.
            int articlesLength = mArticles.size();

            if(articlePosition+1 < articlesLength) //Only bind when this row has an article
            {
                Article article = mArticles.get(articlePosition+1);

                // Order matters, because each subclass must be tested before the class it extends.
                // TabletHolder_Header_Landscape matches here as a Header and is handled by the
                // nested check. TabletHolder_DoubleArticle and its subclasses are tested before
                // TabletHolder_DoubleTextWithDescription and TabletHolder_DoubleText, which they
                // extend; otherwise their images would never be loaded.
                if(holder instanceof TabletHolder_Header)
                {
                    TabletHolder_Header headerHolder = (TabletHolder_Header)holder;

                    // Header card one shows only image and headline. The second article's summary
                    // goes to mDescription, which sits in card two.
                    loadImage(headerHolder.mImageView, article.Image);
                    loadText(headerHolder.mHeadline, article.Headline, mTypeface, false);
                    headerHolder.mArticle.setTag(article);

                    if(articlePosition+2 < articlesLength)
                    {
                        article = mArticles.get(articlePosition+2);

                        loadImage(headerHolder.mImageView2, article.Image);
                        loadText(headerHolder.mHeadline2, article.Headline, mTypeface, false);
                        loadText(headerHolder.mDescription, article.Summary, mDescriptionTypeface, true);

                        headerHolder.mArticle2.setTag(article);

                        // VISIBLE is set again on every bind because a recycled holder may have
                        // had this card hidden by an earlier bind near the end of the list.
                        headerHolder.mArticle2.setVisibility(View.VISIBLE);

                        if(holder instanceof TabletHolder_Header_Landscape)
                        {
                            TabletHolder_Header_Landscape headerLandscapeHolder = (TabletHolder_Header_Landscape)holder;

                            // mArticle3 is null when the inflated header layout has no
                            // card_article_three, and the third article is then not shown.
                            if(headerLandscapeHolder.mArticle3 != null)
                            {
                                if(articlePosition+3 < articlesLength)
                                {
                                    article = mArticles.get(articlePosition+3);

                                    loadImage(headerLandscapeHolder.mRightImageView2, article.Image);
                                    loadText(headerLandscapeHolder.mRightHeadline2, article.Headline, mTypeface, false);
                                    loadText(headerLandscapeHolder.mRightDescription2, article.Summary, mDescriptionTypeface, true);

                                    headerLandscapeHolder.mArticle3.setTag(article);

                                    headerLandscapeHolder.mArticle3.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    headerLandscapeHolder.mArticle3.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    else
                    {
                        // With no second article, card two and any third card are hidden together.
                        headerHolder.mArticle2.setVisibility(View.GONE);

                        if (holder instanceof TabletHolder_Header_Landscape)
                        {
                            TabletHolder_Header_Landscape headerLandscapeHolder = (TabletHolder_Header_Landscape) holder;
                            if (headerLandscapeHolder.mArticle3 != null)
                            {
                                headerLandscapeHolder.mArticle3.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                else if(holder instanceof TabletHolder_DoubleArticle)
                {
                    TabletHolder_DoubleArticle doubleHolder = (TabletHolder_DoubleArticle)holder;

                    loadImage(doubleHolder.mImageView, article.Image);
                    loadText(doubleHolder.mHeadline, article.Headline, mTypeface, false);
                    loadText(doubleHolder.mDescription, article.Summary, mDescriptionTypeface, true);
                    doubleHolder.mArticle.setTag(article);

                    if(articlePosition+2 < articlesLength)
                    {
                        article = mArticles.get(articlePosition+2);

                        loadImage(doubleHolder.mImageView2, article.Image);
                        loadText(doubleHolder.mHeadline2, article.Headline, mTypeface, false);
                        loadText(doubleHolder.mDescription2, article.Summary, mDescriptionTypeface, true);
                        doubleHolder.mArticle2.setTag(article);

                        doubleHolder.mArticle2.setVisibility(View.VISIBLE);

                        // Triple and quad holders extend TabletHolder_DoubleArticle, so they reach
                        // this branch and fill their extra cards in these nested checks.
                        if(holder instanceof TabletHolder_TripleArticle)
                        {
                            TabletHolder_TripleArticle tripleHolder = (TabletHolder_TripleArticle)holder;

                            if(articlePosition+3 < articlesLength)
                            {
                                article = mArticles.get(articlePosition+3);
                                loadImage(tripleHolder.mImageView3, article.Image);
                                loadText(tripleHolder.mHeadline3, article.Headline, mTypeface, false);
                                loadText(tripleHolder.mDescription3, article.Summary, mDescriptionTypeface, true);

                                tripleHolder.mArticle3.setTag(article);

                                tripleHolder.mArticle3.setVisibility(View.VISIBLE);

                                if(holder instanceof TabletHolder_QuadArticleWithoutAdvert)
                                {
                                    TabletHolder_QuadArticleWithoutAdvert quadHolder = (TabletHolder_QuadArticleWithoutAdvert)holder;

                                    // Example: with articlePosition 0 and 5 articles, indices 1 to
                                    // 4 fill all four cards. With 4 articles, index 4 is out of
                                    // range, so the fourth card is hidden.
                                    if(articlePosition+4 < articlesLength)
                                    {
                                        // The fourth card gets its headline, summary and tag here,
                                        // but no image.
                                        Article articleThree = mArticles.get(articlePosition+4);

                                        loadText(quadHolder.mHeadline4, articleThree.Headline, mTypeface, false);
                                        loadText(quadHolder.mDescription4, articleThree.Summary, mDescriptionTypeface, true);
                                        quadHolder.mArticle4.setTag(articleThree);
                                        quadHolder.mArticle4.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        quadHolder.mArticle4.setVisibility(View.GONE);
                                    }
                                }
                            }
                            else
                            {
                                // Without a third article, the quad row's fourth card is hidden as
                                // well.
                                tripleHolder.mArticle3.setVisibility(View.GONE);

                                if(holder instanceof TabletHolder_QuadArticleWithoutAdvert)
                                {
                                    TabletHolder_QuadArticleWithoutAdvert quadHolder = (TabletHolder_QuadArticleWithoutAdvert)holder;
                                    quadHolder.mArticle4.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    else
                    {
                        // Without a second article, every later card of triple and quad rows is
                        // hidden too.
                        doubleHolder.mArticle2.setVisibility(View.GONE);

                        if(holder instanceof TabletHolder_TripleArticle)
                        {
                            TabletHolder_TripleArticle tripleHolder = (TabletHolder_TripleArticle)holder;
                            tripleHolder.mArticle3.setVisibility(View.GONE);

                            if(holder instanceof TabletHolder_QuadArticleWithoutAdvert)
                            {
                                TabletHolder_QuadArticleWithoutAdvert quadHolder = (TabletHolder_QuadArticleWithoutAdvert)holder;
                                quadHolder.mArticle4.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                else if (holder instanceof TabletHolder_DoubleArticleWithAdvert)
                {
                    TabletHolder_DoubleArticleWithAdvert advertHolder = (TabletHolder_DoubleArticleWithAdvert)holder;

                    // In the advert rows card one is text only, with headline and summary.
                    loadText(advertHolder.mHeadline, article.Headline, mTypeface, false);
                    loadText(advertHolder.mDescription, article.Summary, mDescriptionTypeface, true);
                    advertHolder.mArticle.setTag(article);

                    if(articlePosition+2 < articlesLength)
                    {
                        // articleOne is the row's second article. article keeps the first, whose
                        // image the triple-advert branch loads below.
                        Article articleOne = mArticles.get(articlePosition+2);

                        loadText(advertHolder.mHeadline2, articleOne.Headline, mTypeface, false);

                        advertHolder.mArticle2.setTag(articleOne);

                        advertHolder.mArticle2.setVisibility(View.VISIBLE);

                        if (holder instanceof TabletHolder_TripleArticleWithAdvert)
                        {
                            TabletHolder_TripleArticleWithAdvert tripleHolder = ((TabletHolder_TripleArticleWithAdvert) holder);

                            // In the triple-advert row the first article's image goes to
                            // mImageView and the second's to mImageView2, and the second article
                            // also gets its summary.
                            loadImage(tripleHolder.mImageView, article.Image);
                            loadImage(tripleHolder.mImageView2, articleOne.Image);
                            loadText(advertHolder.mHeadline2, articleOne.Headline, mTypeface, true);
                            loadText(tripleHolder.mDescription2, articleOne.Summary, mDescriptionTypeface, true);

                            if (articlePosition + 3 < articlesLength)
                            {
                                // article is reused for the row's third article, which fills a
                                // text-only card.
                                article = mArticles.get(articlePosition + 3);
                                loadText(tripleHolder.mHeadline3, article.Headline, mTypeface, false);
                                loadText(tripleHolder.mDescription3, article.Summary, mDescriptionTypeface, true);
                                tripleHolder.mArticle3.setTag(article);
                                tripleHolder.mArticle3.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                tripleHolder.mArticle3.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            // The double-advert row shows one image, the second article's, through
                            // the image view found in card two.
                            loadImage(advertHolder.mImageView, articleOne.Image);
                        }
                    }
                    else
                    {
                        advertHolder.mArticle2.setVisibility(View.GONE);

                        if (holder instanceof TabletHolder_TripleArticleWithAdvert)
                        {
                            TabletHolder_TripleArticleWithAdvert tripleHolder = (TabletHolder_TripleArticleWithAdvert) holder;
                            tripleHolder.mArticle3.setVisibility(View.GONE);
                        }
                    }

                    // The cube advert request is made on every bind of an advert row, whether or
                    // not card two is shown. onViewRecycled calls onDestroy on the same view.
                    advertHolder.mCubeAd.makeAdvert();
                }
                else if (holder instanceof TabletHolder_DoubleTextWithDescription)
                {
                    TabletHolder_DoubleTextWithDescription textHolder = (TabletHolder_DoubleTextWithDescription) holder;

                    // Text-only double row: headline and summary for each of two cards, with no
                    // images.
                    loadText(textHolder.mHeadline, article.Headline, mTypeface, false);
                    loadText(textHolder.mDescription, article.Summary, mDescriptionTypeface, true);
                    textHolder.mArticle.setTag(article);

                    if(articlePosition+2 < articlesLength)
                    {
                        article = mArticles.get(articlePosition+2);

                        loadText(textHolder.mHeadline2, article.Headline, mTypeface, false);
                        loadText(textHolder.mDescription2, article.Summary, mDescriptionTypeface, true);
                        textHolder.mArticle2.setTag(article);

                        textHolder.mArticle2.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        textHolder.mArticle2.setVisibility(View.GONE);
                    }
                }
                else if (holder instanceof TabletHolder_DoubleText)
                {
                    // Headline-only double row. It comes last because
                    // TabletHolder_DoubleTextWithDescription and its subclasses also match
                    // TabletHolder_DoubleText.
                    TabletHolder_DoubleText textHolder = (TabletHolder_DoubleText) holder;

                    loadText(textHolder.mHeadline, article.Headline, mTypeface, false);
                    textHolder.mArticle.setTag(article);

                    if(articlePosition+2 < articlesLength)
                    {
                        Article article1 = mArticles.get(articlePosition+2);

                        loadText(textHolder.mHeadline2, article1.Headline, mTypeface, false);
                        textHolder.mArticle2.setTag(article1);

                        textHolder.mArticle2.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        textHolder.mArticle2.setVisibility(View.GONE);
                    }
                }
                else if (holder instanceof TabletHolder_Advert)
                {
                    // Like all binding in this method, this only runs when articlePosition+1 is
                    // inside the article list, so a leaderboard row past the last article makes no
                    // ad request.
                    TabletHolder_Advert advertHolder = (TabletHolder_Advert)holder;

                    // The advert config is only set in onCreateViewHolder when ads are enabled and
                    // mLeaderBoardAd exists. Otherwise the view was hidden there and no ad request
                    // is made.
                    if(advertHolder.mAdvert.mAdvertConfig != null)
                    {
                        // Orientation is read from the current resources at bind time rather than
                        // from mOrientation. Portrait gets the 320 by 50 dp banner and landscape
                        // the 728 by 90 dp leaderboard.
                        if(application.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            advertHolder.mAdvert.mAdSize = AdSize.BANNER;
                        }
                        else
                        {
                            advertHolder.mAdvert.mAdSize = AdSize.LEADERBOARD;
                        }

                        // makeAdvert is called after mAdSize is set, so the request uses the size
                        // chosen for the orientation.
                        advertHolder.mAdvert.makeAdvert();
                    }
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Counts match the cards each type shows. Types 0, 6, 2 and 3 take 2 articles, types 5, 1, 7
     * and 4 take 3, type 8 takes 4, and the cover wrap and leaderboard take 0. Example: one
     * portrait cycle of types 0, 1, 2, 3 uses 2+3+2+2 = 9 articles. It uses 7 when slot 2 is the
     * leaderboard and 10 when it is type 4. Unlike the other methods, there is no try/catch here.
     */
    @Override
    protected int getArticleCountForViewType(int viewType)
    {
        int count;

        if(viewType == 0)
        {
            count = 2;
        }
        else if(viewType == 5)
        {
            count = 3;
        }
        else if(viewType == 1 || viewType == 7 || viewType == 4)
        {
            count = 3;
        }
        else if(viewType == 6 || viewType == 2)
        {
            count = 2;
        }
        else if(viewType == 3)
        {
            count = 2;
        }
        else if(viewType == 8)
        {
            count = 4;
        }
        else if(viewType == 10 || viewType == TYPE_LEADERBOARD)
        {
            count = 0;
        }
        else
        {
            // Types not listed here defer to the parent's count.
            count = super.getArticleCountForViewType(viewType);
        }

        return count;
    }

    /**
     * Rows repeat every four positions, and an optional cover wrap at position 0 shifts the rest
     * down by one. Example: with a cover wrap in portrait, position 5 becomes 4, and 4%4 = 0 gives
     * the header type 0. In landscape, position 6 becomes 5, and 5%4 = 1 gives the double article
     * type 6.
     */
    @Override
    public int getItemViewType(int position)
    {
        int type = 1;

        try
        {
            // getArticleCountForViewType gives the cover wrap 0 articles, like the leaderboard.
            if(mCoverWrap != null)
            {
                if(position == 0)
                {
                    return 10;
                }
                else
                {
                    // The shift makes the four-row cycle start with a header right after the cover
                    // wrap.
                    position--;
                }
            }

            //Note: There will only be 1 type of DOUBLE_TEXT layout in portrait

            if(mOrientation == Configuration.ORIENTATION_PORTRAIT)
            {
                // Portrait cycle: header (0), triple (1), an advert-dependent slot, then double
                // text with description (3). mOrientation is a stored field, while leaderboard
                // sizing in onBindViewHolder reads the live configuration.
                if(position%4 == 0)
                {
                    type = 0;
                }
                else if(position%4 == 1)
                {
                    type = 1;
                }
                else if(position%4 == 2)
                {
                    // Slot 2 picks the cube row (2) on extra-large tablets when a cube config
                    // exists, otherwise the leaderboard when its config exists, and otherwise the
                    // triple row (4). Ads being disabled also gives 4. Because type 2 takes 2
                    // articles and type 4 takes 3, this choice changes how many articles each
                    // cycle uses.
                    if(application.isAdsEnabled)
                    {
                        //On extra-large tablets with a cube advert, part of the row is filled with the advert
                        if(mCubeAd != null && application.isXLargeTablet())
                        {
                            type = 2;
                        }
                        else if(mLeaderBoardAd != null)
                        {
                            type = TYPE_LEADERBOARD;
                        }
                        else
                        {
                            type = 4;
                        }
                    }
                    else
                    {
                        type = 4;
                    }
                }
                else if(position%4 == 3)
                {
                    type = 3;
                }
            }
            else
            {
                // Landscape repeats header with a third article (5), double article (6),
                // leaderboard (9) and quad article (8) every four rows. Unlike portrait, slot 2
                // here does not check isAdsEnabled; with ads disabled, onCreateViewHolder hides
                // the leaderboard row's advert instead.
                if(position%4 == 0)
                {
                    type = 5;
                }
                else if(position%4 == 1)
                {
                    type = 6;
                }
                else if(position%4 == 2)
                {
                    type = TYPE_LEADERBOARD;
                }
                else if(position%4 == 3)
                {
                    type = 8;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // If the cover wrap shift already ran, the parent receives the shifted position.
            type = super.getItemViewType(position); //Fall back to the parent's row type
        }

        return type;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        // Recycling clears text and images so a reused holder shows no previous article. Each
        // image is cleared through both setImageDrawable and setImageBitmap.
        super.onViewRecycled(holder);

        try
        {
            //Cleanup views
            if(holder instanceof TabletHolder_DoubleArticleWithAdvert)
            {
                TabletHolder_DoubleArticleWithAdvert cubeHolder = (TabletHolder_DoubleArticleWithAdvert)holder;

                // This pairs with the makeAdvert call in onBindViewHolder; the next bind of this
                // holder calls makeAdvert again.
                cubeHolder.mCubeAd.onDestroy();
                // Each view is null-checked because a holder leaves a field null when its layout
                // lacks that view.
                if(cubeHolder.mHeadline != null) cubeHolder.mHeadline.setText(null);
                if(cubeHolder.mHeadline2 != null) cubeHolder.mHeadline2.setText(null);
                if(cubeHolder.mDescription != null) cubeHolder.mDescription.setText(null);
                if(cubeHolder.mImageView != null)
                {
                    cubeHolder.mImageView.setImageDrawable(null);
                    cubeHolder.mImageView.setImageBitmap(null);
                }

                // The triple-advert holder also clears the views it adds: the second image, the
                // third headline and the two extra descriptions.
                if(holder instanceof TabletHolder_TripleArticleWithAdvert)
                {
                    TabletHolder_TripleArticleWithAdvert tripleArticleWithAdvert = (TabletHolder_TripleArticleWithAdvert) holder;

                    if(tripleArticleWithAdvert.mImageView2 != null)
                    {
                        tripleArticleWithAdvert.mImageView2.setImageDrawable(null);
                        tripleArticleWithAdvert.mImageView2.setImageBitmap(null);
                    }

                    if(tripleArticleWithAdvert.mHeadline3 != null) tripleArticleWithAdvert.mHeadline3.setText(null);

                    if(tripleArticleWithAdvert.mDescription2 != null) tripleArticleWithAdvert.mDescription2.setText(null);
                    if(tripleArticleWithAdvert.mDescription3 != null) tripleArticleWithAdvert.mDescription3.setText(null);
                }
            }
            else if(holder instanceof TabletHolder_DoubleTextWithDescription)
            {
                // TabletHolder_DoubleArticle, TabletHolder_TripleArticle and the quad holder also
                // land here through inheritance. The nested checks clear the images and extra
                // cards of each deeper subclass.
                TabletHolder_DoubleTextWithDescription doubleText = (TabletHolder_DoubleTextWithDescription)holder;
                if(doubleText.mDescription != null) doubleText.mDescription.setText(null);
                if(doubleText.mDescription2 != null) doubleText.mDescription2.setText(null);

                if(holder instanceof TabletHolder_DoubleArticle)
                {
                    TabletHolder_DoubleArticle doubleArticle = (TabletHolder_DoubleArticle) holder;
                    if(doubleArticle.mImageView != null)
                    {
                        doubleArticle.mImageView.setImageDrawable(null);
                        doubleArticle.mImageView.setImageBitmap(null);
                    }
                    if(doubleArticle.mImageView2 != null)
                    {
                        doubleArticle.mImageView2.setImageDrawable(null);
                        doubleArticle.mImageView2.setImageBitmap(null);
                    }

                    if(holder instanceof TabletHolder_TripleArticle)
                    {
                        TabletHolder_TripleArticle tripleArticle = (TabletHolder_TripleArticle) holder;

                        if(tripleArticle.mHeadline3 != null) tripleArticle.mHeadline3.setText(null);
                        if(tripleArticle.mDescription3 != null) tripleArticle.mDescription3.setText(null);

                        if(tripleArticle.mImageView3 != null)
                        {
                            tripleArticle.mImageView3.setImageDrawable(null);
                            tripleArticle.mImageView3.setImageBitmap(null);
                        }

                        if(holder instanceof TabletHolder_QuadArticleWithoutAdvert)
                        {
                            TabletHolder_QuadArticleWithoutAdvert quadArticleWithoutAdvert = (TabletHolder_QuadArticleWithoutAdvert) holder;

                            if(quadArticleWithoutAdvert.mHeadline4 != null) quadArticleWithoutAdvert.mHeadline4.setText(null);
                            if(quadArticleWithoutAdvert.mDescription4 != null) quadArticleWithoutAdvert.mDescription4.setText(null);
                        }
                    }
                }
            }
            else if(holder instanceof TabletHolder_Header)
            {
                // This branch also covers TabletHolder_Header_Landscape, whose right-hand card is
                // cleared in the nested check.
                TabletHolder_Header holderHeader = (TabletHolder_Header) holder;
                if(holderHeader.mImageView != null)
                {
                    holderHeader.mImageView.setImageDrawable(null);
                    holderHeader.mImageView.setImageBitmap(null);
                }

                if(holderHeader.mImageView2 != null)
                {
                    holderHeader.mImageView2.setImageDrawable(null);
                    holderHeader.mImageView2.setImageBitmap(null);
                }

                if(holderHeader.mHeadline != null) holderHeader.mHeadline.setText(null);
                if(holderHeader.mHeadline2 != null) holderHeader.mHeadline2.setText(null);

                if(holderHeader.mDescription != null) holderHeader.mDescription.setText(null);

                if(holder instanceof TabletHolder_Header_Landscape)
                {
                    TabletHolder_Header_Landscape landscapeHeader = (TabletHolder_Header_Landscape)holder;
                    if(landscapeHeader.mRightImageView2 != null)
                    {
                        landscapeHeader.mRightImageView2.setImageDrawable(null);
                        landscapeHeader.mRightImageView2.setImageBitmap(null);
                    }

                    if(landscapeHeader.mRightHeadline2 != null) landscapeHeader.mRightHeadline2.setText(null);
                    if(landscapeHeader.mRightDescription2 != null) landscapeHeader.mRightDescription2.setText(null);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Extends the two-card header with an optional third card, looked up as card_article_three.
     * When that card is missing from the layout, the card and its three child fields stay null,
     * and binding skips it.
     */
    public static class TabletHolder_Header_Landscape extends TabletHolder_Header
    {
        /**
         * Because it is static, this field hides the parent's mArticleCount rather than overriding
         * it, so the value read depends on the class named at the access. It equals the count
         * getArticleCountForViewType gives type 5.
         */
        public static final int mArticleCount = 3;

        public View mArticle3;

        public ImageView mRightImageView2;

        public TextView mRightHeadline2;

        public TextView mRightDescription2;

        public TabletHolder_Header_Landscape(View v, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener)
        {
            super(v, articleClickListener, articleLongClickListener);

            try
            {
                // Every card uses the same child ids (article_image, article_headline,
                // article_description), so children are looked up inside the card view rather than
                // across the whole row.
                mArticle3 = v.findViewById(R.id.card_article_three);
                if(mArticle3 != null)
                {
                    mRightImageView2 = (ImageView) mArticle3.findViewById(R.id.article_image);
                    mRightHeadline2 = (TextView) mArticle3.findViewById(R.id.article_headline);
                    mRightDescription2 = (TextView) mArticle3.findViewById(R.id.article_description);

                    mArticle3.setOnClickListener(articleClickListener);
                    mArticle3.setOnLongClickListener(articleLongClickListener);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    //<editor-fold desc="View Holders">
    public static class TabletHolder_Header extends RecyclerView.ViewHolder
    {
        /**
         * Equals the count getArticleCountForViewType gives type 0.
         */
        public static final int mArticleCount = 2;

        public View mArticle;

        public View mArticle2;

        public ImageView mImageView;

        public ImageView mImageView2;

        public TextView mHeadline;

        public TextView mHeadline2;

        /**
         * Found inside card two, not card one; card one has no description view in this holder.
         */
        public TextView mDescription;

        /**
         * Each card is optional, and if its id is missing, the card field and its child fields
         * stay null. onViewRecycled null-checks these views before clearing them.
         */
        public TabletHolder_Header(View v, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener)
        {
            super(v);

            try
            {
                mArticle = v.findViewById(R.id.card_article_one);
                if(mArticle != null)
                {
                    mImageView = (ImageView) mArticle.findViewById(R.id.article_image);
                    mHeadline = (TextView) mArticle.findViewById(R.id.article_headline);

                    // The same listener instances serve every card, and onBindViewHolder sets each
                    // card's tag to the Article it shows.
                    mArticle.setOnClickListener(articleClickListener);
                    mArticle.setOnLongClickListener(articleLongClickListener);
                }

                mArticle2 = v.findViewById(R.id.card_article_two);
                if(mArticle2 != null)
                {
                    mImageView2 = (ImageView) mArticle2.findViewById(R.id.article_image);
                    mHeadline2 = (TextView) mArticle2.findViewById(R.id.article_headline);
                    mDescription = (TextView) mArticle2.findViewById(R.id.article_description);

                    mArticle2.setOnClickListener(articleClickListener);
                    mArticle2.setOnLongClickListener(articleLongClickListener);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * mArticle and mArticle2 are inherited through TabletHolder_DoubleTextWithDescription from
     * TabletHolder_DoubleText. This class only adds the image view of each card.
     */
    public static class TabletHolder_DoubleArticle extends TabletHolder_DoubleTextWithDescription
    {
        public static final int mArticleCount = 2;

        public ImageView mImageView;

        public ImageView mImageView2;

        public TabletHolder_DoubleArticle(View v, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener)
        {
            super(v, articleClickListener, articleLongClickListener);

            try
            {
                // These lookups run after super(...), which has already set mArticle and
                // mArticle2.
                if(mArticle != null) mImageView = (ImageView) mArticle.findViewById(R.id.article_image);
                if(mArticle2 != null) mImageView2 = (ImageView) mArticle2.findViewById(R.id.article_image);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds a third card with headline, description and image on top of the two image cards, with
     * the same click listeners.
     */
    public static class TabletHolder_TripleArticle extends TabletHolder_DoubleArticle
    {
        public static final int mArticleCount = 3;

        public View mArticle3;

        public TextView mHeadline3;

        public TextView mDescription3;

        public ImageView mImageView3;

        public TabletHolder_TripleArticle(View v, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener)
        {
            super(v, articleClickListener, articleLongClickListener);

            try
            {
                // A layout without card_article_three leaves all four third-card fields null.
                mArticle3 = v.findViewById(R.id.card_article_three);
                if(mArticle3 != null)
                {
                    mHeadline3 = (TextView) mArticle3.findViewById(R.id.article_headline);
                    mDescription3 = (TextView) mArticle3.findViewById(R.id.article_description);
                    mImageView3 = (ImageView) mArticle3.findViewById(R.id.article_image);

                    mArticle3.setOnClickListener(articleClickListener);
                    mArticle3.setOnLongClickListener(articleLongClickListener);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds a fourth card that has only a headline and a description. That is why binding gives it
     * no image and recycling clears only its text.
     */
    public static class TabletHolder_QuadArticleWithoutAdvert extends TabletHolder_TripleArticle
    {
        public static final int mArticleCount = 4;

        public View mArticle4;

        public TextView mHeadline4;

        public TextView mDescription4;

        public TabletHolder_QuadArticleWithoutAdvert(View v, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener)
        {
            super(v, articleClickListener, articleLongClickListener);

            try
            {
                // The fourth card gets the same click and long-click listeners as the others.
                mArticle4 = v.findViewById(R.id.card_article_four);
                if(mArticle4 != null)
                {
                    mHeadline4 = (TextView) mArticle4.findViewById(R.id.article_headline);
                    mDescription4 = (TextView) mArticle4.findViewById(R.id.article_description);

                    mArticle4.setOnClickListener(articleClickListener);
                    mArticle4.setOnLongClickListener(articleLongClickListener);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Extends the advert row with card two's image and description, plus a third card that has a
     * headline and description but no image.
     */
    public static class TabletHolder_TripleArticleWithAdvert extends TabletHolder_DoubleArticleWithAdvert
    {
        public static final int mArticleCount = 3;

        public ImageView mImageView2;

        public TextView mDescription2;

        public View mArticle3;

        public TextView mHeadline3;

        public TextView mDescription3;

        public TabletHolder_TripleArticleWithAdvert(View v, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener)
        {
            super(v, articleClickListener, articleLongClickListener);

            try
            {
                // Only card two's views are looked up here; card two's click listeners were
                // already set by the parent constructor.
                if(mArticle2 != null)
                {
                    mImageView2 = (ImageView) mArticle2.findViewById(R.id.article_image);
                    mDescription2 = (TextView) mArticle2.findViewById(R.id.article_description);
                }

                mArticle3 = v.findViewById(R.id.card_article_three);
                if(mArticle3 != null)
                {
                    mHeadline3 = (TextView) mArticle3.findViewById(R.id.article_headline);
                    mDescription3 = (TextView) mArticle3.findViewById(R.id.article_description);

                    mArticle3.setOnClickListener(articleClickListener);
                    mArticle3.setOnLongClickListener(articleLongClickListener);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Base advert row: card one holds headline and description only, card two holds an image and a
     * headline, and mCubeAd is the advert view for the cube advert.
     */
    public static class TabletHolder_DoubleArticleWithAdvert extends RecyclerView.ViewHolder
    {
        /**
         * Equals the count getArticleCountForViewType gives type 2.
         */
        public static final int mArticleCount = 2;

        public View mArticle;

        public TextView mHeadline;

        public TextView mDescription;

        public View mArticle2;

        public ImageView mImageView;

        public TextView mHeadline2;

        public AdvertView mCubeAd;

        public TabletHolder_DoubleArticleWithAdvert(View v, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener)
        {
            super(v);
            
            try
            {
                mArticle = v.findViewById(R.id.card_article_one);
                if(mArticle != null)
                {
                    mHeadline = (TextView) mArticle.findViewById(R.id.article_headline);
                    mDescription = (TextView) mArticle.findViewById(R.id.article_description);

                    mArticle.setOnClickListener(articleClickListener);
                    mArticle.setOnLongClickListener(articleLongClickListener);
                }

                mArticle2 = v.findViewById(R.id.card_article_two);
                if(mArticle2 != null)
                {
                    // mImageView belongs to card two, because card one in this row has no image
                    // view.
                    mImageView = (ImageView) mArticle2.findViewById(R.id.article_image);
                    mHeadline2 = (TextView) mArticle2.findViewById(R.id.article_headline);

                    mArticle2.setOnClickListener(articleClickListener);
                    mArticle2.setOnLongClickListener(articleLongClickListener);
                }

                // Looked up from itemView, the whole row, rather than from a card.
                mCubeAd = (AdvertView) itemView.findViewById(R.id.cubead);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds a description view to each of the two cards that TabletHolder_DoubleText sets up.
     */
    public static class TabletHolder_DoubleTextWithDescription extends TabletHolder_DoubleText
    {
        public static final int mArticleCount = 2;

        public TextView mDescription;

        public TextView mDescription2;

        public TabletHolder_DoubleTextWithDescription(View v, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener)
        {
            super(v, articleClickListener, articleLongClickListener);

            try
            {
                // Each lookup is skipped when its card is missing, leaving that description null.
                if(mArticle != null) mDescription = (TextView) mArticle.findViewById(R.id.article_description);

                if(mArticle2 != null) mDescription2 = (TextView) mArticle2.findViewById(R.id.article_description);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    //</editor-fold>
}
