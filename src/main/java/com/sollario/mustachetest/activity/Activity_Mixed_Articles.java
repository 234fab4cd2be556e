/*
 * Pages through the cached articles in a ViewPager and inserts an advert page after every Nth
 * article. It keeps a header and a "page X of Y" progress bar in step with whichever article is
 * showing. onCreate colours the progress container for night mode, applies the theme and posts
 * loadContent to run after 250 ms. loadContent works out the starting article, builds the mixed
 * list through populateArticles, installs the adapter and jumps to that article's page.
 * pageChanged then updates the selected article and section, recolours and refills the progress
 * bar, records the swipe direction and calls trackPage. Each entry in mArticles is either an
 * Article or a two-element Object[], and every position-based method indexes the same list the
 * adapter shows.
 */
package com.sollario.mustachetest.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.Section;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.Adapter_Mixed_Articles;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.component.helper.MixedSectionsHandler;
import com.sollario.mustachetest.component.util.UpdatedStaticUtils;
import com.sollario.mustachetest.object.MustacheInterstitial;
import com.sollario.mustachetest.object.config.AppConfig_FlatPlan;
import com.sollario.mustachetest.object.config.AppConfig_Header;
import com.sollario.mustachetest.object.config.AppConfig_HeaderItem;
import com.sollario.mustachetest.widget.ArticleProgressBar;

import java.util.ArrayList;

public class Activity_Mixed_Articles extends Activity_ViewPagerWithHeaders{

    /**
     * Holds Article entries in cache order. After every interstitialFrequency-th article it also
     * holds an Object[2] of {AppConfig_FlatPlan, MustacheInterstitial}. Callers tell the two kinds
     * apart with instanceof.
     */
    protected ArrayList<Object> mArticles;
    /**
     * Section of the current article. It is replaced only when the article's section name changes,
     * so the progress bar is recoloured only on section changes. It stays null until the first
     * article page is handled.
     */
    protected Section mSelectedSection;
    protected MixedSectionsHandler mSectionsHandler;
    protected ArticleProgressBar mArticleProgressContainer;
    /**
     * Makes trackPage skip the swipe event the first time it runs with an article, so the opening
     * article is not reported as a swipe.
     */
    protected boolean mIsFirstRun = true;
    protected Adapter_Mixed_Articles mAdapter;
    /**
     * Stays at -1 unless a frequency is parsed. populateArticles then resets it to 0 and adds one
     * per inserted advert.
     */
    protected int mInterstitialCnt = -1;
    /**
     * Previous pager position, compared in pageChanged to work out the swipe direction. A value of
     * -1 means there was no earlier page, so the first change counts as moving right.
     */
    protected int mPrevPosition = -1;
    /**
     * Direction of the last page change. The advert listener continues in this direction so that
     * an advert page can move itself out of the way.
     */
    protected boolean mSwipeToRight = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The cast requires the application's handler to be a MixedSectionsHandler. If the
            // cast throws, the rest of the view setup in this block is skipped and only logged.
            mSectionsHandler = (MixedSectionsHandler) mApplication.mSectionsHandler;
            mArticleProgressContainer = (ArticleProgressBar) findViewById(R.id.articles_pageProgressContainer);
            if (mArticleProgressContainer != null) {
                if (mArticleProgressContainer.mPageXofY != null) {
                    // Night mode gives the page text and divider white, otherwise black.
                    // applyTheme repeats this so that a later theme change recolours them.
                    if (mApplication.mIsNightMode) {
                        mArticleProgressContainer.mPageXofY.setTextColor(Color.WHITE);
                    } else {
                        mArticleProgressContainer.mPageXofY.setTextColor(Color.BLACK);
                    }
                }
                if (mArticleProgressContainer.mDivider != null) {
                    if (mApplication.mIsNightMode) {
                        mArticleProgressContainer.mDivider.setBackgroundColor(Color.WHITE);
                    } else {
                        mArticleProgressContainer.mDivider.setBackgroundColor(Color.BLACK);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // This runs before loadContent, so mAdapter is still null here. Only the base theme and
        // the progress-bar colours are applied.
        applyTheme();

        //Load the content after a short delay
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    loadContent();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        },250);
    }

    @Override
    protected void loadContent(){
        try {

            // An article that is already selected, for example on a reload after login, wins over
            // the intent. The "article" extra is used only when it is an Article.
            if (mSelectedArticle == null) {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    Parcelable passed = extras.getParcelable("article");
                    if (passed instanceof Article) {
                        mSelectedArticle = (Article) passed;
                    }
                }
            }

            // Must run before the adapter is created, because the adapter is given this very list
            // as its items.
            populateArticles();

            mAdapter = new Adapter_Mixed_Articles(getSupportFragmentManager());
            mAdapter.mItems = mArticles;
            // When an advert page asks to move on, the pager keeps going in the last swipe
            // direction and turns back at either end. For example, with 5 pages, at position 4 and
            // moving right, 4+1 is not below 5, so it goes to 3.
            mAdapter.mMustacheAdvertListener = new Listeners.Listener_MustacheAdvert() {
                @Override
                public void changePageCommand() {
                    try {
                        //Move Page
                        if (mViewPager != null) {
                            if (mSwipeToRight) {
                                if ((mViewPager.getCurrentItem() + 1) < mViewPager.getAdapter().getCount()) {
                                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1,true);
                                } else {
                                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1,true);
                                }
                            } else {
                                if ((mViewPager.getCurrentItem() - 1) >= 0) {
                                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1,true);
                                } else {
                                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1,true);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            mViewPager.setAdapter(mAdapter);

            // Finds the first Article whose MongoID matches, ignoring case. The Object[] advert
            // entries are skipped.
            if (mSelectedArticle != null) {
                int foundIndex = -1;
                int length = mArticles.size();
                for (int i = 0; i < length; i++) {
                    Object temp = mArticles.get(i);
                    if (temp instanceof Article) {
                        Article tempArticle = (Article) temp;
                        if (tempArticle.MongoID.equalsIgnoreCase(mSelectedArticle.MongoID)) {
                            foundIndex = i;
                            break;
                        }
                    }
                }

                if (foundIndex != -1) {

                    // Seeding the previous position with the page before makes pageChanged see a
                    // forward move, so mSwipeToRight starts true. At index 0 the value stays -1,
                    // which also reads as forward.
                    if ((foundIndex - 1) >= 0) {
                        mPrevPosition = foundIndex-1;
                    }

                    mViewPager.setCurrentItem(foundIndex);
                    // Called directly so the section, the progress bar and tracking are set for
                    // the starting page.
                    pageChanged(foundIndex);

                    if (foundIndex == 0) {
                        trackPage();
                    }

                    // Posted, so the header loads on a later pass of the main thread's message
                    // queue, after the pager has been given its position.
                    mViewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadHeader();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                }
            }
            // Fallback used only when no article was set at all. The pager stays at position 0,
            // pageChanged is not called here, and an empty list throws and is logged.
            if (mSelectedArticle == null) {
                Object temp = mArticles.get(0);
                if (temp instanceof Article) {
                    mSelectedArticle = (Article) temp;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the handler's cached articles in order and adds an advert entry after every
     * frequency-th one. With a frequency of 3 the counter runs 0,1,2 and 2%3 equals 2, giving A1
     * A2 A3 Ad A4 A5 A6 Ad. A frequency of 1 follows every article with an advert.
     */
    protected void populateArticles(){
        try {
            ArrayList<Article> cachedArticles = mSectionsHandler.mArticles;
            int listL1 = cachedArticles.size();
            int interstitialFrequency = -1;
            AppConfig_FlatPlan articleInterstitialFP = null;
            mArticles = new ArrayList<>();

            // Requires an "ArticleInterstitial" flat plan with a non-empty "Default" list, and
            // only its first entry is used. If the frequency is missing or not a number,
            // interstitialFrequency stays -1 and no adverts are added.
            if ((mApplication.mAppConfigRoot.mFlatplans.containsKey("ArticleInterstitial")) && (mApplication.mAppConfigRoot.mFlatplans.get("ArticleInterstitial") != null) && (mApplication.mAppConfigRoot.mFlatplans.get("ArticleInterstitial").size() > 0) && (mApplication.mAppConfigRoot.mFlatplans.get("ArticleInterstitial").get("Default") != null) && (mApplication.mAppConfigRoot.mFlatplans.get("ArticleInterstitial").get("Default").size() > 0)) {
                articleInterstitialFP = mApplication.mAppConfigRoot.mFlatplans.get("ArticleInterstitial").get("Default").get(0);
                if (!TextUtils.isEmpty(articleInterstitialFP.mFrequency)) {
                    try {
                        interstitialFrequency = Integer.parseInt(articleInterstitialFP.mFrequency);
                        mInterstitialCnt = 0;
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
            }

            int interstitialCount = 0;
            for (int i = 0; i < listL1; i++) {
                Article tempArticle = cachedArticles.get(i);
                mArticles.add(tempArticle);

                boolean showInterstitial = false;
                if (interstitialFrequency != -1) {
                    if ((interstitialCount%interstitialFrequency) == (interstitialFrequency-1)) {
                        showInterstitial = true;
                    }
                }

                if (showInterstitial) {
                    // Every advert entry shares the same flat-plan object. Each one gets its own
                    // MustacheInterstitial, marked as shown among articles.
                    Object[] combinedObj = new Object[2];
                    combinedObj[0] = articleInterstitialFP;
                    MustacheInterstitial data = new MustacheInterstitial();
                    data.isArticle = true;
                    combinedObj[1] = data;
                    mArticles.add(combinedObj);
                    mInterstitialCnt++;
                }

                String currentSection = tempArticle.Section;
                // Advances once per article, so the modulo test above sees the zero-based index of
                // the article just added.
                interstitialCount++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void pageChanged(int position){
        try {
            // position indexes mArticles, the same list the adapter pages through.
            Object temp = mArticles.get(position);
            if (temp instanceof Article) {
                mSelectedArticle = (Article) temp;
                changeLayoutDisplay(true);
                // mMappedSections is looked up by the article's Section string, and only when the
                // section differs from the current one.
                if ((mSelectedSection == null) || (mSelectedSection != null && !mSelectedSection.name.equalsIgnoreCase(mSelectedArticle.Section))) {
                    mSelectedSection = (Section) mSectionsHandler.mMappedSections.get(mSelectedArticle.Section);

                    // This build flag forces white text in both progress styles.
                    boolean alwaysWhite = getResources().getBoolean(R.bool.buildFlag_articleProgressTextAlwaysWhite);

                    // The "Beefy" style fills the section name and page text with the section
                    // colour and picks a readable text colour. Any other style uses transparent
                    // backgrounds and colours only the name text.
                    if (mApplication.mAppConfigRoot.mSettings.mArticleProgressStyle.equalsIgnoreCase("Beefy")) {
                        mArticleProgressContainer.mSectionName.setBackgroundColor(mSelectedSection.sectionColour);
                        mArticleProgressContainer.mPageXofY.setBackgroundColor(mSelectedSection.sectionColour);
                        boolean shouldUseWhite = UpdatedStaticUtils.shouldUseWhite(mSelectedSection.sectionColour);
                        if (shouldUseWhite || alwaysWhite) {
                            mArticleProgressContainer.mSectionName.setTextColor(Color.WHITE);
                            mArticleProgressContainer.mPageXofY.setTextColor(Color.WHITE);
                        } else {
                            int invertHex = mApplication.mStyleHandler.getInvertedColour(mSelectedSection.sectionColour);
                            mArticleProgressContainer.mSectionName.setTextColor(invertHex);
                            mArticleProgressContainer.mPageXofY.setTextColor(invertHex);
                        }
                        if (mArticleProgressContainer.mProgressBar != null) {
                            mArticleProgressContainer.mProgressBar.setProgressDrawable(UpdatedStaticUtils.createDrawable(mApplication, mSelectedSection.sectionColour));
                            // The progress track is the section colour bleached by 0.5, behind a
                            // fill drawable made from the full colour.
                            mArticleProgressContainer.mProgressBar.setBackgroundColor(UpdatedStaticUtils.bleach(mSelectedSection.sectionColour, 0.5f));
                        }
                    } else {
                        mArticleProgressContainer.mPageXofY.setBackgroundColor(Color.TRANSPARENT);
                        mArticleProgressContainer.mSectionName.setBackgroundColor(Color.TRANSPARENT);
                        if (alwaysWhite) {
                            mArticleProgressContainer.mSectionName.setTextColor(Color.WHITE);
                        } else {
                            mArticleProgressContainer.mSectionName.setTextColor(mSelectedSection.sectionColour);
                        }
                    }
                    mArticleProgressContainer.mSectionName.setText(mSelectedSection.name);
                }

                // The counts come from the section's own Articles list, not from mArticles, so
                // adverts and other sections are left out. For example, the 3rd of 12 shows "3
                // <pageOf> 12", and 3/12 = 0.25 gives a progress of 25.
                int articleCnt = getArticleCount();
                int selectedArticlePos = getSelectedArticleIndex();
                mArticleProgressContainer.mPageXofY.setText(selectedArticlePos + " " + mApplication.mTranslationsHelper.getTranslation(R.string.pageOf) + " " + articleCnt);

                // An article missing from the section list gives an index of 0 and a progress of
                // 0. An empty section gives 0.0/0.0, which is NaN, and Math.round turns that into
                // 0.
                double fractionComplete = (double) selectedArticlePos / (double) articleCnt;
                double progress = fractionComplete * 100;
                int roundedProg = (int) Math.round(progress);
                mArticleProgressContainer.mProgressBar.setProgress(roundedProg);

                //Set the state of the bookmarked image if it is rendered in the header
                updateBookmarked();

            } else if (temp instanceof Object[]) {
                // On advert pages mSelectedArticle keeps the last article, so the tracking and
                // header calls that follow still refer to it.
                changeLayoutDisplay(false);
            }

            // An equal position leaves the direction unchanged.
            if (mPrevPosition > position) {
                mSwipeToRight = false;
            } else if (mPrevPosition < position) {
                mSwipeToRight = true;
            }

            // trackPage runs before mPrevPosition is overwritten, and the order matters only for
            // the direction test above.
            trackPage();
            mPrevPosition = position;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected int getArticleCount() {
        // Needs mSelectedSection to be set, which pageChanged does before calling this.
        return mSelectedSection.Articles.size();
    }

    protected int getSelectedArticleIndex() {
        // Returns a 1-based position, or 0 when the article is not in its section's list.
        return mSelectedSection.Articles.indexOf(mSelectedArticle)+1;
    }

    /**
     * GONE is used rather than INVISIBLE, so the header and progress bar take no layout space
     * while an advert page shows.
     */
    protected void changeLayoutDisplay(boolean isArticle){
        try {
            if (isArticle) {
                //Show the other bits
                if (mHeaderView != null) {
                    mHeaderView.setVisibility(View.VISIBLE);
                }
                if (mArticleProgressContainer != null) {
                    mArticleProgressContainer.setVisibility(View.VISIBLE);
                }
            } else {
                //Hide the other bits
                if (mHeaderView != null) {
                    mHeaderView.setVisibility(View.GONE);
                }
                if (mArticleProgressContainer != null) {
                    mArticleProgressContainer.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_mixed_articles;
    }

    @Override
    protected String getHeaderTitle() {
        // Returns an empty string until an article is selected.
        try {
            if (mSelectedArticle != null) {
                return mSelectedArticle.Section;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    @Override
    protected String getHeaderType() {
        return "article";
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        try {
            if (mAdapter != null) {
                mAdapter.updateContent();
            }

            if (mArticleProgressContainer != null) {
                if (mArticleProgressContainer.mDivider != null) {
                    if (mApplication.mIsNightMode) {
                        mArticleProgressContainer.mDivider.setBackgroundColor(Color.WHITE);
                    } else {
                        mArticleProgressContainer.mDivider.setBackgroundColor(Color.BLACK);
                    }
                }
                if (mArticleProgressContainer.mPageXofY != null) {
                    if (mApplication.mIsNightMode) {
                        mArticleProgressContainer.mPageXofY.setTextColor(Color.WHITE);
                    } else {
                        mArticleProgressContainer.mPageXofY.setTextColor(Color.BLACK);
                    }
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void setKeyLine() {
        try {
            if ((mApplication.mAppConfigRoot != null) && (mHeaderKeyLine != null) && (mSelectedArticle != null)) {
                // Uses the "article" header config, falling back to "default". If both are absent,
                // the exception is caught and the key line keeps its colour.
                AppConfig_Header headerConfig = mApplication.mAppConfigRoot.mHeaders.get(getHeaderType());
                if (headerConfig == null) {
                    headerConfig = mApplication.mAppConfigRoot.mHeaders.get("Default".toLowerCase());
                }
                // A "section" tint takes the current article's section colour. Any other value is
                // read as an RGB string.
                if (headerConfig.mKeyLineTint.equalsIgnoreCase("section")) {
                    mHeaderKeyLine.setBackgroundColor(mApplication.mSectionsHandler.getSectionColour(mSelectedArticle.Section));
                } else {
                    int colour = UpdatedStaticUtils.convertRgbToColour(headerConfig.mKeyLineTint);
                    mHeaderKeyLine.setBackgroundColor(colour);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void trackPage() {
        try {
            if (mSelectedArticle != null) {
                if (!mIsFirstRun) {
                    if (mApplication.mUsesTracking) {
                        mApplication.mTrackingHelper.trackArticleSwipe(mSelectedArticle);
                    }
                }
                mIsFirstRun = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Reports time spent on the current article before the base class pauses.
        try {
            if (mSelectedArticle != null) {
                if (mApplication.mUsesTracking) {
                    mApplication.mTrackingHelper.trackArticleTime(mSelectedArticle);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        try {
            if (mAdapter != null && mViewPager != null) {
                int currentCnt = mViewPager.getCurrentItem();
                if(mAdapter.checkCanGoBack(currentCnt)) {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Result 1010 reloads everything after a login. Result 1014 opens comments for the
            // current article once the helper reports a login.
            if (requestCode == 1010) {
                if (mApplication.mSubscriptionsHelper.hasLogin()!="noLogin") {
                    //Successfully logged in, reload
                    loadContent();
                }
            } else if (requestCode == 1014){
                if (mApplication.mSubscriptionsHelper.hasLogin()!="noLogin") {
                    mApplication.loadComments(this,mSelectedArticle);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void loadHeader() {
        super.loadHeader();
        try {
            if ((mAdapter != null) && (mAdapter.getCount() > 0) && (mHeader != null)) {
                mAdapter.updateForHeader(mHeader.mHeight);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void adjustFontSize() {
        // The base class adjusts first, then the adapter's pages are told to update their font
        // size.
        super.adjustFontSize();

        try {
            if (mAdapter != null) {
                mAdapter.updateFontSize();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupHeaderItems(ViewGroup container, ArrayList<AppConfig_HeaderItem> mHeaderItems) {
        super.setupHeaderItems(container, mHeaderItems);

        try {
            int length = container.getChildCount();
            boolean isArticleCXense = false;
            if (mSelectedArticle != null && !TextUtils.isEmpty(mSelectedArticle.parameter) && mSelectedArticle.parameter.equalsIgnoreCase("webview")) {
                isArticleCXense = true;
            }

            for (int i = 0; i < length; i++) {
                View current = container.getChildAt(i);
                Object headerItem = current.getTag(R.id.metaItem);
                if (headerItem instanceof AppConfig_HeaderItem) {
                    AppConfig_HeaderItem currentConfig = (AppConfig_HeaderItem) headerItem;
                    if (currentConfig.mAction.equalsIgnoreCase("save") && current instanceof ImageView) {
                        mBookmarkedImage = (ImageView) current;
                        mBookmarkedConfig = currentConfig;
                        // INVISIBLE rather than GONE keeps the item's slot, so the other header
                        // items do not shift.
                        hideOrShowView(current,isArticleCXense);
                    } else if (currentConfig.mAction.equalsIgnoreCase("text-size")) {
                        hideOrShowView(current,isArticleCXense);
                    }
                }
            }

            if (mSelectedArticle != null) {
                updateBookmarked();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * This hides the item if it needed, or make it visible again
     * if it was hiding but does not need to be hidden anymore.
     *
     * @param toHide    the view that can be hidden
     * @param mustHide  a flag to wether it needs to be hidden
     */
    protected void hideOrShowView(View toHide, boolean mustHide) {
        try {
            // Only toggles between VISIBLE and INVISIBLE, so a view that is GONE is left as it is
            // in both branches.
            if (mustHide) {
                //It needs to be hidden.
                if (toHide.getVisibility() == View.VISIBLE) {
                    //The view was visible, it is now invisible.
                    toHide.setVisibility(View.INVISIBLE);
                }

            } else {
                //It doesn't need to be hidden
                if (toHide.getVisibility() == View.INVISIBLE) {
                    //It was hidden, make it visible again.
                    toHide.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
