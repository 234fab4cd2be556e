/*
 * Builds the rows of a sectioned article list. Each row's type depends on screen orientation, the
 * row count mMaxItems, the number of articles and whether an ad config mCubeAd exists.
 * getItemViewType picks the type and getLayout maps it to a layout. onCreateViewHolder wraps that
 * layout in one of the nested holders and styles it once, and onBindViewHolder fills the extra
 * article cards after the superclass bind, reading articles at offsets from getArticlePosition.
 * onViewRecycled blanks the fields these holders add and destroys the advert that each bind
 * rebuilds, and most methods catch and log exceptions, falling back to a superclass result or a
 * fixed default.
 */
package com.sollario.infinitypro.adapter.section;

import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.widget.AdvertView;

/**
 * Overrides type choice, layouts, per-type article counts, holder creation, binding and recycling,
 * and works through the inherited fields application, mArticles, mMaxItems, mOrientation, mCubeAd,
 * usesWhite and the two article listeners.
 */
public class Adapter_SectionContent_News extends Adapter_SectionContent_Magazine {

 	//Views
    private final static int TYPE_HEADER = 0;
    /**
     * Row type ids; getItemViewType, getLayout, onCreateViewHolder and getArticleCountForViewType
     * all switch on them, so a new type has to be added to all four or it falls to the header
     * layout, header holder and a count of 3. The value 5 is not assigned.
     */
    private final static int TYPE_TEXT_THREE = 1;
    private final static int TYPE_DOUBLE_IMAGE = 2;
    private final static int TYPE_FOUR_IMAGE = 3;
    private final static int TYPE_SIX_IMAGE = 4;
	/**
	 * The two ad-bearing types are chosen only when mCubeAd is non-null; TYPE_CUBEAD also needs
	 * application.isXLargeTablet().
	 */
	public final static int TYPE_CUBEAD = 6;
	public final static int TYPE_CUBEAD_LANDSCAPE = 7;

    /**
     * The application's mStyleHandler, used below, supplies every background, headline colour and
     * body colour these rows get.
     */
    public Adapter_SectionContent_News(InfinityProApplication _application) {
        super(_application);
    }


    /**
     * Inflates the layout for viewType, wraps it in the matching holder and styles every card, so
     * cards start styled before any bind. Ad holders also get their AdvertView sized as a medium
     * rectangle and given mCubeAd and the application before any bind calls makeAdvert. If
     * anything throws, such as a style call on a view the holder failed to find, the half-built
     * holder is dropped and super.onCreateViewHolder builds the row instead.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        try {
            // attachToRoot is false because RecyclerView adds the row to its parent itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(getLayout(viewType), parent, false);
            switch (viewType) {
                case TYPE_TEXT_THREE:
                    viewHolder = new TabletHolder_NewsTripleText(v, mArticleClickListener, mArticleLongClickListener);
					TabletHolder_NewsTripleText newsHolder = (TabletHolder_NewsTripleText) viewHolder;
					application.mStyleHandler.applyBackground(newsHolder.mArticle, false, usesWhite);
					application.mStyleHandler.applyBackground(newsHolder.mArticle2, false, usesWhite);
					application.mStyleHandler.applyBackground(newsHolder.mArticle3, false, usesWhite);
					application.mStyleHandler.applyHeadlineColour(newsHolder.mHeadline);
					application.mStyleHandler.applyHeadlineColour(newsHolder.mHeadline2);
					application.mStyleHandler.applyHeadlineColour(newsHolder.mHeadline3);
					application.mStyleHandler.applyBodyColour(newsHolder.mDescription);
					application.mStyleHandler.applyBodyColour(newsHolder.mDescription2);
					application.mStyleHandler.applyBodyColour(newsHolder.mDescription3);
					break;
                case TYPE_DOUBLE_IMAGE:
                    viewHolder = new TabletHolder_NewsDoubleArticle(v, mArticleClickListener, mArticleLongClickListener);
					TabletHolder_NewsDoubleArticle doubleHolder = (TabletHolder_NewsDoubleArticle) viewHolder;

					application.mStyleHandler.applyBackground(doubleHolder.mArticle, false, usesWhite);
					application.mStyleHandler.applyBackground(doubleHolder.mArticle2, false, usesWhite);
					application.mStyleHandler.applyHeadlineColour(doubleHolder.mHeadline);
					application.mStyleHandler.applyHeadlineColour(doubleHolder.mHeadline2);
					// The double holder declares a single description field, so only that one gets
					// body colour.
					application.mStyleHandler.applyBodyColour(doubleHolder.mDescription);
					break;
				case TYPE_FOUR_IMAGE:
				case TYPE_CUBEAD_LANDSCAPE:
						// Both holders expose the same five cards and the ad one only adds an
						// AdvertView, so after choosing the class the shared styling below runs
						// for either.
						if (viewType == TYPE_FOUR_IMAGE)
                            viewHolder = new TabletHolder_QuintupleArticle(v, mArticleClickListener, mArticleLongClickListener);
						else if (viewType == TYPE_CUBEAD_LANDSCAPE) {
							viewHolder = new TabletHolder_QuintupleCubeAd(v, mArticleClickListener, mArticleLongClickListener);
							TabletHolder_QuintupleCubeAd quintupleCubeAd = (TabletHolder_QuintupleCubeAd)viewHolder;
							// Size, config and application are set here once per holder;
							// makeAdvert is only called later, in onBindViewHolder.
							quintupleCubeAd.mCubeAd.mAdSize = AdSize.MEDIUM_RECTANGLE;
							quintupleCubeAd.mCubeAd.setAdConfig(mCubeAd);
							quintupleCubeAd.mCubeAd.setApplication(application);
						}
						// This cast succeeds for both types because TabletHolder_QuintupleCubeAd
						// extends TabletHolder_QuintupleArticle.
						TabletHolder_QuintupleArticle newsHolder2 = (TabletHolder_QuintupleArticle) viewHolder;
						application.mStyleHandler.applyBackground(newsHolder2.mArticle, false, usesWhite);
						application.mStyleHandler.applyBackground(newsHolder2.mArticle2, false, usesWhite);
						application.mStyleHandler.applyBackground(newsHolder2.mArticle3, false, usesWhite);
						application.mStyleHandler.applyBackground(newsHolder2.mArticle4, false, usesWhite);
						application.mStyleHandler.applyBackground(newsHolder2.mArticle5, false, usesWhite);
						application.mStyleHandler.applyHeadlineColour(newsHolder2.mHeadline);
						application.mStyleHandler.applyHeadlineColour(newsHolder2.mHeadline2);
						application.mStyleHandler.applyHeadlineColour(newsHolder2.mHeadline3);
						application.mStyleHandler.applyHeadlineColour(newsHolder2.mHeadline4);
						application.mStyleHandler.applyHeadlineColour(newsHolder2.mHeadline5);
						application.mStyleHandler.applyBodyColour(newsHolder2.mDescription);
						application.mStyleHandler.applyBodyColour(newsHolder2.mDescription2);
						application.mStyleHandler.applyBodyColour(newsHolder2.mDescription3);
						application.mStyleHandler.applyBodyColour(newsHolder2.mDescription4);
						application.mStyleHandler.applyBodyColour(newsHolder2.mDescription5);
						break;
				  case TYPE_SIX_IMAGE:
                    viewHolder = new TabletHolder_SextupleArticle(v, mArticleClickListener, mArticleLongClickListener);
					TabletHolder_SextupleArticle newsHolder3 = (TabletHolder_SextupleArticle) viewHolder;
					application.mStyleHandler.applyBackground(newsHolder3.mArticle, false, usesWhite);
					application.mStyleHandler.applyBackground(newsHolder3.mArticle2, false, usesWhite);
					application.mStyleHandler.applyBackground(newsHolder3.mArticle3, false, usesWhite);
					application.mStyleHandler.applyBackground(newsHolder3.mArticle4, false, usesWhite);
					application.mStyleHandler.applyBackground(newsHolder3.mArticle5, false, usesWhite);
					application.mStyleHandler.applyBackground(newsHolder3.mArticle6, false, usesWhite);
					application.mStyleHandler.applyHeadlineColour(newsHolder3.mHeadline);
					application.mStyleHandler.applyHeadlineColour(newsHolder3.mHeadline2);
					application.mStyleHandler.applyHeadlineColour(newsHolder3.mHeadline3);
					application.mStyleHandler.applyHeadlineColour(newsHolder3.mHeadline4);
					application.mStyleHandler.applyHeadlineColour(newsHolder3.mHeadline5);
					application.mStyleHandler.applyHeadlineColour(newsHolder3.mHeadline6);
					application.mStyleHandler.applyBodyColour(newsHolder3.mDescription);
					application.mStyleHandler.applyBodyColour(newsHolder3.mDescription2);
					application.mStyleHandler.applyBodyColour(newsHolder3.mDescription3);
					application.mStyleHandler.applyBodyColour(newsHolder3.mDescription4);
					application.mStyleHandler.applyBodyColour(newsHolder3.mDescription5);
					application.mStyleHandler.applyBodyColour(newsHolder3.mDescription6);
					break;
				case TYPE_CUBEAD:
					viewHolder = new TabletHolder_NewsCubeAd(v, mArticleClickListener, mArticleLongClickListener);
					TabletHolder_NewsCubeAd newsHolder4 = (TabletHolder_NewsCubeAd) viewHolder;
					// Same ad setup as the landscape ad row, but this holder has only two cards to
					// style.
					newsHolder4.mCubeAd.mAdSize = AdSize.MEDIUM_RECTANGLE;
					newsHolder4.mCubeAd.setAdConfig(mCubeAd);
					newsHolder4.mCubeAd.setApplication(application);
					application.mStyleHandler.applyBackground(newsHolder4.mArticle, false, usesWhite);
					application.mStyleHandler.applyBackground(newsHolder4.mArticle2, false, usesWhite);
					application.mStyleHandler.applyHeadlineColour(newsHolder4.mHeadline);
					application.mStyleHandler.applyHeadlineColour(newsHolder4.mHeadline2);
					application.mStyleHandler.applyBodyColour(newsHolder4.mDescription);
					application.mStyleHandler.applyBodyColour(newsHolder4.mDescription2);
					break;
                // Reached for TYPE_HEADER (0) and any unmatched id, which agrees with getLayout's
                // default header layout.
                default:
                    viewHolder = new TabletHolder_NewsHeader(v, mArticleClickListener, mArticleLongClickListener);
					TabletHolder_NewsHeader headerHolder = (TabletHolder_NewsHeader) viewHolder;
					application.mStyleHandler.applyBackground(headerHolder.mArticle, false, usesWhite);
					application.mStyleHandler.applyBackground(headerHolder.mArticle2, false, usesWhite);
					application.mStyleHandler.applyBackground(headerHolder.mArticle3, false, usesWhite);
					application.mStyleHandler.applyHeadlineColour(headerHolder.mHeadline);
					application.mStyleHandler.applyHeadlineColour(headerHolder.mHeadline2);
					application.mStyleHandler.applyHeadlineColour(headerHolder.mHeadline3);
					application.mStyleHandler.applyBodyColour(headerHolder.mDescription);
					application.mStyleHandler.applyBodyColour(headerHolder.mDescription2);
					application.mStyleHandler.applyBodyColour(headerHolder.mDescription3);

					break;
            }
            // The default case always assigns a holder, so the super call below runs only when an
            // exception skipped this return.
            if (viewHolder != null) return viewHolder;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.onCreateViewHolder(parent, viewType);
    }


    /**
     * In landscape, even positions get the five-card row, and odd positions get the ad-plus-five
     * row when mCubeAd exists or the six-card row otherwise. In portrait, a single row is a double
     * row when exactly two articles exist and a header otherwise. With more rows, the last is a
     * double row, position 1 is a cube-ad or triple-text row, and the rest are headers. Example:
     * mMaxItems 4 in portrait gives header, triple text or cube ad, header, double.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Positions 0, 2 and 4 return TYPE_FOUR_IMAGE and positions 1, 3 and 5 return the
                // ad or six-card type, so landscape rows alternate between those two layouts.
                if (position % 2 == 0) return TYPE_FOUR_IMAGE;
                return mCubeAd != null ? TYPE_CUBEAD_LANDSCAPE : TYPE_SIX_IMAGE; //else, return 6 image view
            } else {
                // A one-row list ignores position and picks by article count alone: 2 articles
                // give the double row, any other count gives a header.
                if (mMaxItems == 1) {
					switch (mArticles.size()) {
						case 2:
							return TYPE_DOUBLE_IMAGE;
						default:
							return TYPE_HEADER;
					}
				}
                else if (position == mMaxItems - 1) return TYPE_DOUBLE_IMAGE;
                else if (position == 1) {
					// Only reached when position 1 is not the last row; with mMaxItems 2 the
					// last-row check above already returned the double type for position 1.
					return mCubeAd != null && application.isXLargeTablet() ? TYPE_CUBEAD : TYPE_TEXT_THREE;
                }
                return TYPE_HEADER;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any exception yields 0, which is TYPE_HEADER.
        return 0;
    }


	/**
	 * Number of articles each row type shows. The static mArticleCount values in the nested
	 * holders (3, 5, 6) agree with the header, five-card and six-card entries here. Example: a
	 * landscape pair of TYPE_FOUR_IMAGE then TYPE_SIX_IMAGE shows up to 5 + 6 = 11 articles.
	 */
	@Override
    protected int getArticleCountForViewType(int viewType) {
        try {
			switch (viewType) {
				case TYPE_HEADER:
				case TYPE_TEXT_THREE:
					return 3;
				case TYPE_DOUBLE_IMAGE:
				case TYPE_CUBEAD:
					return 2;
				case TYPE_FOUR_IMAGE:
				case TYPE_CUBEAD_LANDSCAPE:
					return 5;
				case TYPE_SIX_IMAGE:
					return 6;
                default:
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		// Unmatched types fall through the empty default and count as 3, the same as a header row.
		return 3;
    }

    /**
     * Runs the superclass reset first, then blanks only the fields these holders add, so a reused
     * holder shows no image or text from its previous article. Ad holders destroy their advert
     * here. Both quintuple subclasses enter the TabletHolder_QuintupleArticle branch and are
     * finished by the nested checks inside it.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        try {
			if (holder instanceof TabletHolder_NewsHeader) {
				TabletHolder_NewsHeader newsHeader = (TabletHolder_NewsHeader) holder;
				if (newsHeader.mImageView3 != null) {
					// Clearing both the drawable and the bitmap leaves the view empty and drops
					// its reference to the previous picture.
					newsHeader.mImageView3.setImageDrawable(null);
					newsHeader.mImageView3.setImageBitmap(null);
				}
				if (newsHeader.mHeadline3 != null) newsHeader.mHeadline3.setText("");
				if (newsHeader.mDescription2 != null) newsHeader.mDescription2.setText("");
				if (newsHeader.mDescription3 != null) newsHeader.mDescription3.setText("");
			} else if (holder instanceof TabletHolder_NewsTripleText) {
				TabletHolder_NewsTripleText newsHeader = (TabletHolder_NewsTripleText) holder;
				if (newsHeader.mDescription != null) newsHeader.mDescription.setText("");
				if (newsHeader.mDescription2 != null) newsHeader.mDescription2.setText("");
				if (newsHeader.mDescription3 != null) newsHeader.mDescription3.setText("");
			} else if (holder instanceof TabletHolder_NewsCubeAd) {
				TabletHolder_NewsCubeAd cubeAd = (TabletHolder_NewsCubeAd) holder;
				// The advert is destroyed on every recycle, and onBindViewHolder calls makeAdvert
				// again when the holder is next bound with data.
				cubeAd.mCubeAd.onDestroy();
			} else if (holder instanceof TabletHolder_NewsDoubleArticle) {
				TabletHolder_NewsDoubleArticle newsDoubleArticle = (TabletHolder_NewsDoubleArticle) holder;
				// setText(null) shows empty text, the same as setText("") in the branches above.
				if (newsDoubleArticle.mDescription != null) newsDoubleArticle.mDescription.setText(null);
				if (newsDoubleArticle.mImageView != null) {
					newsDoubleArticle.mImageView.setImageDrawable(null);
					newsDoubleArticle.mImageView.setImageBitmap(null);
				}
				if (newsDoubleArticle.mImageView2 != null) {
					newsDoubleArticle.mImageView2.setImageDrawable(null);
					newsDoubleArticle.mImageView2.setImageBitmap(null);
				}
			} else if (holder instanceof TabletHolder_QuintupleArticle) {
				TabletHolder_QuintupleArticle quintupleArticle = (TabletHolder_QuintupleArticle) holder;
				if (quintupleArticle.mHeadline4 != null) quintupleArticle.mHeadline4.setText(null);
				if (quintupleArticle.mHeadline5 != null) quintupleArticle.mHeadline5.setText(null);
				if (quintupleArticle.mDescription4 != null) quintupleArticle.mDescription4.setText(null);
				if (quintupleArticle.mDescription5 != null) quintupleArticle.mDescription5.setText(null);
				if (quintupleArticle.mImageView4 != null) {
					quintupleArticle.mImageView4.setImageDrawable(null);
					quintupleArticle.mImageView4.setImageBitmap(null);
				}
				// These are separate ifs, not else-ifs, because these subclasses already matched
				// the parent branch. They clear the shared cards four and five first, then their
				// own extras.
				if (holder instanceof TabletHolder_QuintupleCubeAd) {
					Adapter_SectionContent_News.TabletHolder_QuintupleCubeAd cubeAd = (Adapter_SectionContent_News.TabletHolder_QuintupleCubeAd) holder;
					cubeAd.mCubeAd.onDestroy();
				}
				if (holder instanceof TabletHolder_SextupleArticle) {
					TabletHolder_SextupleArticle sextupleArticle = (TabletHolder_SextupleArticle) holder;
					if (sextupleArticle.mImageView5 != null) {
						sextupleArticle.mImageView5.setImageDrawable(null);
						sextupleArticle.mImageView5.setImageBitmap(null);
					}
					if (sextupleArticle.mHeadline6 != null) sextupleArticle.mHeadline6.setText(null);
					if (sextupleArticle.mDescription6 != null) sextupleArticle.mDescription6.setText(null);
				}
			}
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Lets the superclass bind first, then fills the extra cards. Indices are offsets from
     * getArticlePosition: up to +3 for header and triple-text rows, +2 for double rows, +5 for
     * five-card rows and +6 for six-card rows. Each optional card is shown only when its index is
     * below the list size and hidden otherwise. This runs on every bind because holders are
     * reused, so a card hidden for a short final row must be shown again when the holder later
     * binds a full row.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        try {
            //Get the index of the first article shown in this row
            int offsetPosition = getArticlePosition(position);
            // Size is read once; every optional card compares its index against it.
            int articlesLength = mArticles.size();

            // Nothing below runs, advert included, unless the +1 article exists. Example:
            // offsetPosition 8 with 9 articles skips the whole block.
            if (offsetPosition + 1 < articlesLength) {
                Article article = mArticles.get(offsetPosition + 1);

				if (holder instanceof TabletHolder_NewsHeader) {
					//Load data
					TabletHolder_NewsHeader newsHeader = (TabletHolder_NewsHeader) holder;
					loadText(newsHeader.mDescription2, article.Summary, mDescriptionTypeface, true);

					// Example: offsetPosition 3 with 6 articles needs index 6, which does not
					// exist, so card three is hidden; with 7 articles it shows article 6.
					if (offsetPosition + 3 < articlesLength) {
						application.mStyleHandler.applyBackground(newsHeader.mArticle3, false, usesWhite);

						Article article3 = mArticles.get(offsetPosition + 3);
						// The tag is replaced on each bind so a reused card never keeps an earlier
						// article.
						newsHeader.mArticle3.setTag(article3);
						loadImage(newsHeader.mImageView3, article3.Image);
						loadText(newsHeader.mHeadline3, article3.Headline, mTypeface, false);
						loadText(newsHeader.mDescription3, article3.Summary, mDescriptionTypeface, true);
						// Restores a card that an earlier bind of this reused holder set to GONE.
						newsHeader.mArticle3.setVisibility(View.VISIBLE);
					} else newsHeader.mArticle3.setVisibility(View.GONE);

				}
				//Triple text Tablet
				else if (holder instanceof TabletHolder_NewsTripleText) {
					TabletHolder_NewsTripleText newsHolder = (TabletHolder_NewsTripleText) holder;
					//Load data & set object
					loadText(newsHolder.mDescription, article.Summary, mDescriptionTypeface, true);
					// Card three is only considered when card two exists, so a row with a single
					// extra article hides both.
					if (offsetPosition + 2 < articlesLength) {
						application.mStyleHandler.applyBackground(newsHolder.mArticle2, false, usesWhite);

						Article article2 = mArticles.get(offsetPosition + 2);
						loadText(newsHolder.mDescription2, article2.Summary, mDescriptionTypeface, true);
						newsHolder.mArticle2.setVisibility(View.VISIBLE);

						//(Check if article exists)
						if (offsetPosition + 3 < articlesLength) {
							application.mStyleHandler.applyBackground(newsHolder.mArticle3, false, usesWhite);

							// article is reassigned here, so after this point it no longer refers
							// to the +1 article.
							article = mArticles.get(offsetPosition + 3);
							newsHolder.mArticle3.setTag(article);
							loadText(newsHolder.mDescription3, article.Summary, mDescriptionTypeface, true);
							newsHolder.mArticle3.setVisibility(View.VISIBLE);
						} else newsHolder.mArticle3.setVisibility(View.GONE);
					} else {
						newsHolder.mArticle2.setVisibility(View.GONE);
						newsHolder.mArticle3.setVisibility(View.GONE);
					}
				}
                //Standard double article
                else if (holder instanceof TabletHolder_NewsDoubleArticle) {
                    TabletHolder_NewsDoubleArticle doubleHolder = (TabletHolder_NewsDoubleArticle) holder;
                	//Load data
                    loadImage(doubleHolder.mImageView, article.Image);
                    loadText(doubleHolder.mDescription, article.Summary, mDescriptionTypeface, true);

                    // Card two shows the +2 article's image only, and its background is re-applied
                    // before it is made visible.
                    if (offsetPosition + 2 < articlesLength) {
						application.mStyleHandler.applyBackground(doubleHolder.mArticle2, false, usesWhite);

                        article = mArticles.get(offsetPosition + 2);
                        loadImage(doubleHolder.mImageView2, article.Image);
                        doubleHolder.mArticle2.setVisibility(View.VISIBLE);
                    } else doubleHolder.mArticle2.setVisibility(View.GONE);
                }

                //Five article view (and six article subclass)
                else if (holder instanceof TabletHolder_QuintupleArticle) {
                    TabletHolder_QuintupleArticle quintupleHolder = (TabletHolder_QuintupleArticle) holder;
                    //Load data & set object
                    loadText(quintupleHolder.mHeadline, article.Headline, mTypeface, true);
                    // Cards nest like the triple text: card four needs +4, card five +5 and card
                    // six +6, and each failed check hides its card and every later one. Example:
                    // offsetPosition 0 with 5 articles shows card four (index 4) and hides card
                    // five and, for the six-card holder, card six.
                    if (offsetPosition + 4 < articlesLength) {
						application.mStyleHandler.applyBackground(quintupleHolder.mArticle4, false, usesWhite);

                        article = mArticles.get(offsetPosition + 4);
                        quintupleHolder.mArticle4.setTag(article);
                        loadText(quintupleHolder.mHeadline4, article.Headline);
                        loadImage(quintupleHolder.mImageView4, article.Image);
                        loadText(quintupleHolder.mDescription4, article.Summary, mDescriptionTypeface, true);
                        quintupleHolder.mArticle4.setVisibility(View.VISIBLE);

                        //Check if we can show the fifth article
                        if (offsetPosition + 5 < articlesLength) {

							application.mStyleHandler.applyBackground(quintupleHolder.mArticle5, false, usesWhite);
                            Article article3 = mArticles.get(offsetPosition + 5);
                            quintupleHolder.mArticle5.setTag(article3);
                            loadText(quintupleHolder.mHeadline5, article3.Headline);
                            loadText(quintupleHolder.mDescription5, article3.Summary, mDescriptionTypeface, true);
                            quintupleHolder.mArticle5.setVisibility(View.VISIBLE);

                            // Both the six-card and the ad-plus-five holders reach this point, but
                            // only the six-card holder has a sixth card.
                            if (holder instanceof TabletHolder_SextupleArticle) {
                                TabletHolder_SextupleArticle sextupleHolder = (TabletHolder_SextupleArticle) holder;
                                if (offsetPosition + 6 < articlesLength) {
									application.mStyleHandler.applyBackground(sextupleHolder.mArticle6, false, usesWhite);

                                    // mImageView5 sits in card five, so it gets the +5 article's
                                    // image, but only when the +6 article also exists.
                                    loadImage(sextupleHolder.mImageView5, article3.Image);
                                    article = mArticles.get(offsetPosition + 6);
                                    sextupleHolder.mArticle6.setTag(article);
                                    sextupleHolder.mArticle6.setTag(article);
                                    loadText(sextupleHolder.mHeadline6, article.Headline);
                                    loadText(sextupleHolder.mDescription6, article.Summary, mDescriptionTypeface, true);
                                    sextupleHolder.mArticle6.setVisibility(View.VISIBLE);
                                } else {
                                    sextupleHolder.mArticle6.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // Fewer than five extra articles: card five and, where present, card
                            // six are hidden.
                            quintupleHolder.mArticle5.setVisibility(View.GONE);
                            if (holder instanceof TabletHolder_SextupleArticle)
                                ((TabletHolder_SextupleArticle) holder).mArticle6.setVisibility(View.GONE);
                        }
                    } else {
                        // Fewer than four extra articles: every optional card in this holder is
                        // hidden.
                        quintupleHolder.mArticle4.setVisibility(View.GONE);
                        quintupleHolder.mArticle5.setVisibility(View.GONE);
                        if (holder instanceof TabletHolder_SextupleArticle)
                            ((TabletHolder_SextupleArticle) holder).mArticle6.setVisibility(View.GONE);
                    }
                }

                // Runs after the data branches, so the ad-plus-five holder is first filled by the
                // quintuple branch above. makeAdvert is called on every bind that passes the outer
                // check, and onViewRecycled destroys the result.
                if (holder instanceof TabletHolder_NewsCubeAd) {
                    TabletHolder_NewsCubeAd cubeAd = (TabletHolder_NewsCubeAd) holder;
                    cubeAd.mCubeAd.makeAdvert();
                } else if (holder instanceof TabletHolder_QuintupleCubeAd) {
                    TabletHolder_QuintupleCubeAd cubeAd = (TabletHolder_QuintupleCubeAd) holder;
                    cubeAd.mCubeAd.makeAdvert();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }





    //region Layout sets
    @Override
    protected int getLayout(int viewType) {
        // The header layout is the starting value and the result for TYPE_HEADER and any unmatched
        // id.
        int layout = R.layout.row_section_news_header;
        try {
            // The order of this chain does not matter because each id matches at most one test.
            layout = viewType == TYPE_TEXT_THREE ? R.layout.row_section_news_triplelinear :
                    viewType == TYPE_DOUBLE_IMAGE ? R.layout.row_section_news_doublearticle :
                            viewType == TYPE_FOUR_IMAGE ? R.layout.row_section_news_quintuplearticle :
									viewType == TYPE_SIX_IMAGE ? R.layout.row_section_news_sextuplearticle :
										  viewType == TYPE_CUBEAD ? R.layout.row_section_news_cubead :
												viewType == TYPE_CUBEAD_LANDSCAPE ? R.layout.row_section_news_quintuple_cubead :
                                        R.layout.row_section_news_header;
        } catch (Exception ex) {
            ex.printStackTrace();
            // If evaluating the chain throws, the superclass layout for the same type is used.
            layout = super.getLayout(viewType);
        }
        return layout;
    }

	//NEWS HEADER VIEW HOLDER
	public static class TabletHolder_NewsHeader extends Adapter_SectionContent_Magazine.TabletHolder_Header {
		/**
		 * Agrees with the TYPE_HEADER count in getArticleCountForViewType.
		 */
		public final static int mArticleCount = 3;
		//View 2
		public TextView mDescription2;
		//View 3
		public View mArticle3;
		public TextView mHeadline3;
		public TextView mDescription3;
		public ImageView mImageView3;

		/**
		 * Looks up the extra views after the superclass constructor. A failed lookup is logged and
		 * leaves this and the later fields null, so onViewRecycled null-checks them before use.
		 */
		public TabletHolder_NewsHeader(View itemView, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener) {
			super(itemView, articleClickListener, articleLongClickListener);
			try {
				//Text
				mDescription2 = (TextView) mArticle.findViewById(R.id.article_description);

				//Article 3
				mArticle3 = itemView.findViewById(R.id.card_article_three);
				// Card three is clickable through the same listeners the adapter passed to the
				// holder.
				mArticle3.setOnClickListener(articleClickListener);
				mArticle3.setOnLongClickListener(articleLongClickListener);
				mHeadline3 = (TextView) mArticle3.findViewById(R.id.article_headline);
				mDescription3 = (TextView) mArticle3.findViewById(R.id.article_description);
				mImageView3 = (ImageView) mArticle3.findViewById(R.id.article_image);
			} catch (Exception ex) { ex.printStackTrace(); }
		}
	}

	//News triple text (tablet)
	public static class TabletHolder_NewsTripleText extends Adapter_SectionContent_Panel.TabletHolder_TripleText {
		//Views
		public TextView mDescription;
		/**
		 * Each description lives inside its own card: mArticle, mArticle2 or mArticle3.
		 */
		public TextView mDescription2;
		public TextView mDescription3;

		/**
		 * If one of the inherited card views is null, its lookup throws, and that description and
		 * any later ones stay null.
		 */
		public TabletHolder_NewsTripleText(View itemView, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener) {
			super(itemView, articleClickListener, articleLongClickListener);
			try {
				mDescription = (TextView) mArticle.findViewById(R.id.article_description);
				mDescription2 = (TextView) mArticle2.findViewById(R.id.article_description);
				mDescription3 = (TextView) mArticle3.findViewById(R.id.article_description);
			} catch (Exception ex) { ex.printStackTrace(); }
		}
	}

	/**
	 * Double-image holder: adds a description and an image inside mArticle and an image inside
	 * mArticle2 to the inherited card fields.
	 */
	public static class TabletHolder_NewsDoubleArticle extends Adapter_SectionContent_Panel.TabletHolder_DoubleText {
		public TextView mDescription;
		public ImageView mImageView;
		public ImageView mImageView2;

		public TabletHolder_NewsDoubleArticle(View itemView, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener) {
			super(itemView, articleClickListener, articleLongClickListener);
			try {
				mDescription = (TextView) mArticle.findViewById(R.id.article_description);
				mImageView = (ImageView) mArticle.findViewById(R.id.article_image);
				mImageView2 = (ImageView) mArticle2.findViewById(R.id.article_image);
			} catch (Exception ex) { ex.printStackTrace(); }
		}
	}

	/**
	 * Adds cards four and five to the inherited holder and wires each to the adapter's listeners.
	 * Card five gets no image view here; the six-card subclass adds one. It is also the base of
	 * the ad-plus-five holder.
	 */
	public static class TabletHolder_QuintupleArticle extends Adapter_SectionContent_Magazine.TabletHolder_TripleArticle {
		/**
		 * Agrees with the count of 5 for TYPE_FOUR_IMAGE and TYPE_CUBEAD_LANDSCAPE.
		 */
		public final static int mArticleCount = 5;
		//Article 4
		public View mArticle4;
		public TextView mHeadline4;
		public TextView mDescription4;
		public ImageView mImageView4;
		//Article 5
		public View mArticle5;
		public TextView mHeadline5;
		public TextView mDescription5;

		public TabletHolder_QuintupleArticle(View itemView, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener) {
			super(itemView, articleClickListener, articleLongClickListener);
			try {
				//Article 4
				mArticle4 = itemView.findViewById(R.id.card_article_four);
				mHeadline4 = (TextView) mArticle4.findViewById(R.id.article_headline);
				mDescription4 = (TextView) mArticle4.findViewById(R.id.article_description);
				mImageView4 = (ImageView) mArticle4.findViewById(R.id.article_image);
				mArticle4.setOnClickListener(articleClickListener);
				mArticle4.setOnLongClickListener(articleLongClickListener);

				//Article 5
				mArticle5 = itemView.findViewById(R.id.card_article_five);
				mHeadline5 = (TextView) mArticle5.findViewById(R.id.article_headline);
				mDescription5 = (TextView) mArticle5.findViewById(R.id.article_description);
				mArticle5.setOnClickListener(articleClickListener);
				mArticle5.setOnLongClickListener(articleLongClickListener);

			} catch (Exception ex) { ex.printStackTrace(); }
		}
	}

	/**
	 * Extends the five-card holder with an image in card five and a sixth card. As a subclass it
	 * also passes every TabletHolder_QuintupleArticle check in the adapter. Its static
	 * mArticleCount of 6 hides the parent's 5 and agrees with TYPE_SIX_IMAGE.
	 */
	public static class TabletHolder_SextupleArticle extends TabletHolder_QuintupleArticle {
		public final static int mArticleCount = 6;
		//Views
		public ImageView mImageView5;
		public View mArticle6;
		public TextView mHeadline6;
		public TextView mDescription6;

		public TabletHolder_SextupleArticle(View itemView, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener) {
			super(itemView, articleClickListener, articleLongClickListener);
			try {
				// Card five's image is found only here, so the plain five-card holder never shows
				// one.
				mImageView5 = (ImageView) mArticle5.findViewById(R.id.article_image);

				//Six article
				mArticle6 = itemView.findViewById(R.id.card_article_six);
				mHeadline6 = (TextView) mArticle6.findViewById(R.id.article_headline);
				mDescription6 = (TextView) mArticle6.findViewById(R.id.article_description);
				mArticle6.setOnClickListener(articleClickListener);
				mArticle6.setOnLongClickListener(articleLongClickListener);
			} catch (Exception ex) { ex.printStackTrace(); }
		}
	}

	/**
	 * Five-card holder plus the AdvertView with id cubead. onCreateViewHolder configures the ad,
	 * onBindViewHolder calls makeAdvert and onViewRecycled calls onDestroy.
	 */
	public static class TabletHolder_QuintupleCubeAd extends TabletHolder_QuintupleArticle {
		public AdvertView mCubeAd;
		public TabletHolder_QuintupleCubeAd(View itemView, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener) {
			super(itemView, articleClickListener, articleLongClickListener);
			try {
				mCubeAd = (AdvertView) itemView.findViewById(R.id.cubead);
			} catch (Exception ex) { ex.printStackTrace(); }
		}
	}

	/**
	 * Holder with an AdvertView used for TYPE_CUBEAD. Its ad follows the same configure,
	 * makeAdvert and onDestroy cycle as the ad-plus-five holder.
	 */
	public static class TabletHolder_NewsCubeAd extends Adapter_SectionContent_Magazine.TabletHolder_DoubleTextWithDescription {
		public AdvertView mCubeAd;
		public TabletHolder_NewsCubeAd(View itemView, View.OnClickListener articleClickListener, View.OnLongClickListener articleLongClickListener) {
			super(itemView, articleClickListener, articleLongClickListener);
			try {
				mCubeAd = (AdvertView) itemView.findViewById(R.id.cubead);
			} catch (Exception ex) { ex.printStackTrace(); }
		}
	}

	//endregion
}
