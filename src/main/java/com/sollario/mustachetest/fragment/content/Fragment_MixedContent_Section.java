/*
 * Shows sections as ViewPager pages under a tab strip of section names, with optional article
 * pages, interstitials and a progress bar set by the app config. loadContent turns the flatplan
 * config into the adapter's list of {flatplan, payload} entries, the payload being a Section, an
 * Article or a MustacheInterstitial, and swaps that list in on the UI thread. Every page move runs
 * pageChanged, which reads the payload to set the current section, progress text, header
 * visibility and selected tab. A tap on a tab maps back to its section's first page.
 * onSaveInstanceState detaches the adapter and onResume reattaches it.
 */
package com.sollario.mustachetest.fragment.content;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.Section;
import com.sollario.infinitypro.widget.NewContentView;
import com.sollario.infinitypro.widget.TypefaceTabLayout;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.activity.Activity_WithHeader;
import com.sollario.mustachetest.adapter.Adapter_Mixed_Section;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.component.helper.MixedSectionsHandler;
import com.sollario.mustachetest.component.util.UpdatedStaticUtils;
import com.sollario.mustachetest.object.MustacheInterstitial;
import com.sollario.mustachetest.object.config.AppConfig_FlatPlan;
import com.sollario.mustachetest.object.config.AppConfig_Header;
import com.sollario.mustachetest.object.config.AppConfig_Scroller;
import com.sollario.mustachetest.widget.PagerProgressBar;
import com.sollario.readersdk.widgets.FontCache;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Stack;

public class Fragment_MixedContent_Section extends Fragment_Mixed_Content {

    /**
     * Views looked up in onCreateView. Any of them is null when its id is absent from the layout,
     * which is why most uses check first.
     */
    protected View mSectionsTabContainer;
    protected View mSectionsTabKeyLine;
    protected AppConfig_Scroller mScrollerConfig;
    protected LinearLayout mTabsProgressContainer;
    protected TypefaceTabLayout mTabStrip;
    protected ViewPager mViewPager;
    protected TabLayout.OnTabSelectedListener mTabSelectedListener;
    protected ViewPager.OnPageChangeListener mPageChangeListener;
    protected Adapter_Mixed_Section mAdapter;
    protected MixedSectionsHandler mSectionsHandler;
    public NewContentView mNewContentView;
    /**
     * Section of the page shown, set by pageChanged. On an interstitial page it keeps its previous
     * value. It is null until the first load posts, and that load then picks the first available
     * section.
     */
    public Section mCurrentSection;

    /**
     * Last article page reached by pageChanged. Section and interstitial pages do not clear it.
     */
    protected Article mSelectedArticle;
    /**
     * Read from settings only when the adapter is first created, so later loads keep the first
     * value. When true, article pages follow section pages and section interstitials are left out.
     */
    protected boolean swipeToArticles;
    /**
     * True only while pageChanged runs. The tab selection it causes through updateSelection then
     * does not make the tab listener move the pager again.
     */
    protected boolean isFromPageSwipe = false;
    protected PagerProgressBar mPagerProgressBar;

    /**
     * When true, page 0 counts as the home page for flatplans, titles, header type and the
     * articles handler.
     */
    protected boolean hasHomePage = false;
    /**
     * sectionId of the section last passed to updateSelection, or -1 before that. The tab listener
     * and onResume map it back to a section name.
     */
    protected int lastSectionId = -1;

    /**
     * Position of the previous page move. It starts at -1, so the first move counts as a swipe to
     * the right.
     */
    protected int mPrevPosition=-1;
    /**
     * Direction of the latest page move. changePageCommand keeps moving the same way.
     */
    protected boolean mSwipeToRight = true;

    /**
     * Top margins of the pager and of the tabs container, saved by modifyHeaders(false) while
     * headers are hidden. A value of -1 means nothing is saved, so modifyHeaders(true) leaves that
     * margin as it is.
     */
    protected int mRecordedMagin1=-1;
    protected int mRecordedMagin2=-1;

    /**
     * Told which article matches each page move: the page's article, the section's first article,
     * or null for the home page.
     */
    public Listeners.Listener_ArticleHandler mSelectedArticlesHandler;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Runs after onCreateView, so the views that applyTheme styles are already looked up.
            // Any failure is only logged.
            applyTheme();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        try {
            // If a cast below throws because a view has another type, the catch leaves every later
            // field unset.
            mSectionsTabContainer = rootView.
                    findViewById(R.id.mainActivity_sectionsTabContainer);
            mSectionsTabKeyLine = rootView.
                    findViewById(R.id.mainActivity_sectionsTab_keyLine);

            mTabsProgressContainer = (LinearLayout) rootView.findViewById(R.id.mainActivity_tabsProgressContainer);

            mTabStrip = (TypefaceTabLayout) rootView.
                    findViewById(R.id.mainActivity_sectionsTabLayout);
            mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

            mPagerProgressBar = (PagerProgressBar) rootView.findViewById(R.id.mainActivity_pageProgressContainer);

            mNewContentView = (NewContentView) rootView.findViewById(R.id.mainActivity_newContent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rootView;
    }

    @Override
    protected int getLayout() {
        // Layout holding the tab strip, keyline, progress bar and pager that onCreateView looks
        // up.
        return R.layout.fragment_content_sections;
    }

    @Override
    public void init(Activity context) {
        try {
            // Held as the mixed handler type so that pageChanged can read its mMappedSections.
            mSectionsHandler = (MixedSectionsHandler) mMustacheApplication.mSectionsHandler;

            if (mTabStrip != null) {
                // Moves the pager to the first page of the tapped tab's section.
                mTabSelectedListener = new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        try {
                            // Skipped while pageChanged itself selects the tab, so a swipe does
                            // not jump back to the section's first page.
                            if (!isFromPageSwipe) {

                                CharSequence tabChars = tab.getText();

                                if (tabChars != null) {
                                    String sectionName = "";
                                    // Finds the name of the section shown last. If several
                                    // sections share the id, the last match wins. If none matches,
                                    // the name stays empty.
                                    for(Section section: mMustacheApplication.mSectionsHandler.mAvailableSections){
                                        if(section.sectionId == lastSectionId){
                                            sectionName = section.name;
                                        }
                                    }

                                    String tabText = tabChars.toString();
                                    // Only a tab for another section moves the pager, and names
                                    // are compared ignoring case.
                                    if (!tabText.equalsIgnoreCase(sectionName)) {
                                        int pageNumber = 0;
                                        // pageNumber counts items up to the first section page
                                        // with the tab's name. Example: items [home section,
                                        // article, article, news section] and the tab News give 3.
                                        // With no match, it ends equal to the item count.
                                        for (Object item : mAdapter.mItems) {
                                            if (item instanceof Object[]) {
                                                Object[] packet = (Object[]) item;
                                                if (packet[1] instanceof Section &&
                                                        tabText.equalsIgnoreCase(((Section) packet[1]).name)) {
                                                    break;
                                                }
                                            }
                                            pageNumber++;
                                        }
                                        mViewPager.setCurrentItem(pageNumber);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                };

                mTabStrip.setOnTabSelectedListener(mTabSelectedListener);
            }

            if (mViewPager != null) {
                mPageChangeListener = new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        try {
                            // Every page move goes through pageChanged, whether it comes from a
                            // swipe, a tab or setCurrentItem.
                            pageChanged(position);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                };

                mViewPager.setOnPageChangeListener(mPageChangeListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void applyTheme() {
        try {
            // Read on every call, so applyTheme picks up a replaced scroller config. With no
            // config, the tab strip and the keyline are hidden.
            mScrollerConfig = mMustacheApplication.mAppConfigRoot.mScroller;

            if (mTabStrip != null) {
                if (mScrollerConfig != null) {
                    // The strip and its container both get the scroller background colour.
                    mTabStrip.setBackgroundColor(mScrollerConfig.mBackgroundColour);

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTabStrip.getLayoutParams();
                    // The config height is in dp; for example, 40 at density 2.0 gives 80 px. A
                    // result of 0 keeps the layout's own height.
                    int scrollerHeight = Math.round(mScrollerConfig.mScrollerHeight * mScreenDensityScale);
                    if(scrollerHeight!=0) {
                        layoutParams.height = scrollerHeight;
                    }

                    RelativeLayout.LayoutParams relativeParans = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
                    // The pager starts below the tab strip, offset by the strip's height.
                    relativeParans.topMargin = layoutParams.height;

                    // Colour 0 is fully transparent, so the selected-tab indicator is not visible.
                    mTabStrip.setSelectedTabIndicatorColor(0);

                    int selectedForeground = mScrollerConfig.mSelectedForegroundColour;
                    //If 0 then selected foreground set to default black
                    if(selectedForeground==0)
                        selectedForeground = Color.BLACK;
                    mTabStrip.setTabTextColors(mScrollerConfig.mForegroundColour,selectedForeground);

                    mSectionsTabContainer.setBackgroundColor(mScrollerConfig.mBackgroundColour);

                    // The font name maps through the fonts helper to a font value. An unknown name
                    // or an empty value keeps the current typeface, but the size is applied either
                    // way.
                    if (mScrollerConfig.mFont != null) {
                        if(mMustacheApplication.mFontsHelper.mFontsMap.
                                containsKey(mScrollerConfig.mFont.mName)){
                            String font = mMustacheApplication.mFontsHelper.mFontsMap.
                                    get(mScrollerConfig.mFont.mName);

                            if(!TextUtils.isEmpty(font)){
                                mTabStrip.setTypeface(FontCache.get(font, getActivity(), true));
                            }
                        }

                        // The size is scaled by density as well; for example, 14 at 3.0 gives 42.
                        float textSize = (mScreenDensityScale * mScrollerConfig.mFont.mSize);
                        mTabStrip.setTextSize(textSize);
                    }
                } else {
                    mTabStrip.setVisibility(View.GONE);
                }
            }

            if (mSectionsTabKeyLine != null) {
                // Keyline type "none", or no scroller config, hides the keyline. Any other type
                // draws it with the configured height and colour and with equal top and bottom
                // padding, each scaled from dp like the strip height.
                if (mScrollerConfig != null &&
                        !mScrollerConfig.mKeylineType.equals("none")) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                            mSectionsTabKeyLine.getLayoutParams();
                    layoutParams.height = Math.round(mScrollerConfig.mKeylineHeight * mScreenDensityScale);
                    mSectionsTabKeyLine.setBackgroundColor(mScrollerConfig.mKeylineColour);

                    int margin = Math.round(mScrollerConfig.mKeylinePadding * mScreenDensityScale);

                    layoutParams.topMargin = margin;
                    layoutParams.bottomMargin = margin;
                } else
                    mSectionsTabKeyLine.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void loadContent(boolean isRefresh) {
        try {
            // The adapter, its listeners and the settings are set up only on the first load. Later
            // calls only rebuild the item list.
            if (mAdapter == null) {
                mAdapter = new Adapter_Mixed_Section(getChildFragmentManager());

                if(mMustacheApplication.mAppConfigRoot!=null && mMustacheApplication.mAppConfigRoot.mSettings != null) {
                    swipeToArticles = mMustacheApplication.mAppConfigRoot.mSettings.mSwipeIntoArticles;

                    if(swipeToArticles){
                        // instanceof also rejects null, so a layout without the progress bar skips
                        // this step.
                        if(mPagerProgressBar instanceof PagerProgressBar) {
                            mPagerProgressBar.setVisibility(View.VISIBLE);
                            mPagerProgressBar.init(getActivity());
                        }
                    }

                    hasHomePage = mMustacheApplication.mAppConfigRoot.mSettings.mHasHomePage;
                    mAdapter.mHasHomePage = hasHomePage;
                }

                if(swipeToArticles){
                    // Moves the pager to the page of the requested article, matched by MongoID and
                    // section name ignoring case. A null article does nothing.
                    mAdapter.mArticleHandler = new Listeners.Listener_ArticleHandler() {
                        @Override
                        public void articleRequested(Article selectedArticle) {
                            if (selectedArticle != null) {
                                try {
                                    int pageNumber = 0;
                                    for (Object item : mAdapter.mItems) {
                                        if (item instanceof Object[]) {
                                            Object[] packet = (Object[]) item;
                                            if (packet[1] instanceof Article) {
                                                Article article = (Article) packet[1];
                                                if (article.MongoID.equalsIgnoreCase(selectedArticle.MongoID) &&
                                                        article.Section.equalsIgnoreCase(selectedArticle.Section)) {
                                                    break;
                                                }
                                            }
                                        }
                                        pageNumber++;
                                    }
                                    mViewPager.setCurrentItem(pageNumber);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    };
                }

                // Advert pages call this to move on by one page in the direction of the last
                // swipe, turning back at either end. Example: with 5 pages, on page 4 and swiping
                // right, 4 + 1 < 5 fails, so the pager goes to page 3.
                mAdapter.mMustacheAdvertListener = new Listeners.Listener_MustacheAdvert() {
                    @Override
                    public void changePageCommand() {
                        try{
                            if(mViewPager!=null){
                                if(mSwipeToRight) {
                                    if (mViewPager.getCurrentItem() + 1 < mViewPager.getAdapter().getCount()) {
                                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                                    } else {
                                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                                    }
                                }else{
                                    if (mViewPager.getCurrentItem() - 1 >= 0) {
                                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                                    } else {
                                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                                    }
                                }
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                };

                mViewPager.setAdapter(mAdapter);
            }

            // Built apart from the adapter's current list and handed over only in the post below.
            // Each entry is {flatplan, payload}.
            final ArrayList<Object[]> newItems = new ArrayList<>();

            if (mMustacheApplication.mAppConfigRoot != null &&
                    mMustacheApplication.mAppConfigRoot.mFlatplans != null) {
                // Counts section pages added so far. It selects the Home flatplans only while it
                // is 0, which normally means only for the first section.
                int pageNumber = 0;
                ArrayList<AppConfig_FlatPlan> sectionFlatplans;
                // Only the "Default" entry of each interstitial map is used, and only the first
                // flatplan in it.
                ArrayList<AppConfig_FlatPlan> insFlatplans = null;
                ArrayList<AppConfig_FlatPlan> artIntrFlatplans = null;
                HashMap<String, ArrayList<AppConfig_FlatPlan>> articleFlatplans = mMustacheApplication.mAppConfigRoot.mFlatplans.get("Articles");

                if (mMustacheApplication.mAppConfigRoot.mFlatplans.containsKey("SectionInterstitial") &&
                        mMustacheApplication.mAppConfigRoot.mFlatplans.get("SectionInterstitial") != null &&
                        mMustacheApplication.mAppConfigRoot.mFlatplans.get("SectionInterstitial").size()>0) {
                    insFlatplans = mMustacheApplication.mAppConfigRoot.mFlatplans.
                            get("SectionInterstitial").get("Default");
                }

                if (mMustacheApplication.mAppConfigRoot.mFlatplans.containsKey("ArticleInterstitial") &&
                        mMustacheApplication.mAppConfigRoot.mFlatplans.get("ArticleInterstitial") != null &&
                        mMustacheApplication.mAppConfigRoot.mFlatplans.get("ArticleInterstitial").size()>0) {
                    artIntrFlatplans = mMustacheApplication.mAppConfigRoot.mFlatplans.
                            get("ArticleInterstitial").get("Default");
                }

                // One pass per available section, in the handler's order, which sets the page
                // order.
                for (Section section : mMustacheApplication.mSectionsHandler.mAvailableSections) {
                    HashMap<String, ArrayList<AppConfig_FlatPlan>> flatplansMap;

                    // With a home page, the first section uses the "Home" flatplans and falls back
                    // to "Sections" if they are absent.
                    if (hasHomePage && pageNumber == 0) {
                        flatplansMap = mMustacheApplication.mAppConfigRoot.mFlatplans.get("Home");
                        if (flatplansMap == null)
                            flatplansMap = mMustacheApplication.mAppConfigRoot.mFlatplans.get("Sections");

                    } else
                        flatplansMap = mMustacheApplication.mAppConfigRoot.mFlatplans.get("Sections");

                    if (flatplansMap != null) {
                        // A section's own flatplans are looked up by name, falling back to the
                        // "Default" list. If neither exists, the loop below throws and the outer
                        // catch drops the whole reload.
                        sectionFlatplans = flatplansMap.get(section.name);
                        if (sectionFlatplans == null)
                            sectionFlatplans = flatplansMap.get("Default");

                        // If the "Articles" flatplan map is absent, no article flatplans are used.
                        ArrayList<AppConfig_FlatPlan> artFlatPlans = articleFlatplans == null ? null : articleFlatplans.get(section.name);

                        if(artFlatPlans==null && articleFlatplans != null){
                            artFlatPlans = articleFlatplans.get("Default");
                        }

                        // Each flatplan of the section gives one section page. With article
                        // swiping, each such page is followed by all of the section's articles.
                        for (AppConfig_FlatPlan flatplan : sectionFlatplans) {
                            Object[] packet = new Object[]{flatplan, section};
                            newItems.add(packet);

                            //Add articles
                            if(section.Articles != null
                                    && section.Articles.size() > 0
                                    && swipeToArticles
                                    && artFlatPlans!=null
                                    && artFlatPlans.size()>0){
                                // addAll pushes in list order, which leaves the last article on
                                // top. Reversing puts the first article on top, so pop yields
                                // articles in their original order; for example, [A, B, C] pops A,
                                // then B, then C.
                                Stack<Article> articles = new Stack<>();
                                articles.addAll(section.Articles);

                                Collections.reverse(articles);

                                // The counter and the frequency restart for each section page, so
                                // interstitial spacing does not carry over between sections.
                                int artIntCount=1;
                                int intFrequency = -1;
                                AppConfig_FlatPlan articleInsterstitialFP = null;
                                if(artIntrFlatplans != null && artIntrFlatplans.size() > 0 ){
                                    articleInsterstitialFP = artIntrFlatplans.get(0);
                                    if (!TextUtils.isEmpty(articleInsterstitialFP.mFrequency)) {
                                        try {
                                            intFrequency = Integer.parseInt(articleInsterstitialFP.mFrequency);
                                        } catch (NumberFormatException nfe) {
                                            nfe.printStackTrace();
                                        }
                                    }
                                }
                                while (!articles.empty()) {
                                    // Each pass of this inner loop pops one article per article
                                    // flatplan. If a section's article count is not a multiple of
                                    // the flatplan count, the last pass stops when the stack is
                                    // empty.
                                    for(AppConfig_FlatPlan artFlatplan : artFlatPlans){
                                        if (articles.empty()) break;
                                        // Article flatplans are used in turn. With flatplans P and
                                        // Q and articles A, B, C, the pages are A with P, B with Q
                                        // and C with P.
                                        packet = new Object[]{artFlatplan, articles.pop()};
                                        newItems.add(packet);

                                        if (intFrequency != -1) {
                                            boolean add = false;
                                            // Inserts an interstitial after every intFrequency-th
                                            // article page, counting from 1 across all articles of
                                            // the section. With a frequency of 3, the counts 2, 5,
                                            // 8 match, so the break lands after the 2nd, 5th and
                                            // 8th article pages. A frequency of 1 matches every
                                            // count, since any count mod 1 is 0. A non-numeric
                                            // frequency leaves interstitials off; a zero one
                                            // throws, and the catch at the end of the method
                                            // stops the whole reload.
                                            if (artIntCount % intFrequency == (intFrequency - 1)) {
                                                add = true;
                                            }

                                            if (add) {
                                                MustacheInterstitial interstitial = new MustacheInterstitial();
                                                interstitial.isArticle = true;
                                                packet = new Object[]{articleInsterstitialFP, interstitial};
                                                newItems.add(packet);
                                            }
                                        }

                                        artIntCount++;
                                    }
                                }
                            }
                            pageNumber++;
                        }
                    }
                }

                // Section interstitials are mixed in only when article swiping is off and a
                // frequency is set. Otherwise the list stays as built.
                if (newItems != null && newItems.size() > 0 && !swipeToArticles &&
                        insFlatplans != null && insFlatplans.size() > 0) {
                    AppConfig_FlatPlan interstitialFlatplan = insFlatplans.get(0);
                    if (!TextUtils.isEmpty(interstitialFlatplan.mFrequency)) {
                        ArrayList<Object[]> mixedItems = new ArrayList<>();
                        // A non-numeric frequency stays -1, which no index matches, so no
                        // interstitials are inserted.
                        int frequency = -1;
                        try {
                            frequency = Integer.parseInt(interstitialFlatplan.mFrequency);
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }

                        int listL1 = newItems.size();

                        // Adds an interstitial after each frequency-th item, counting from 0.
                        // Example: frequency 3 over 7 items adds one after items 2 and 5, giving 9
                        // entries. Frequency 1 adds one after every item, and frequency 0 throws
                        // into the outer catch.
                        for (int j = 0; j < listL1; j++) {
                            mixedItems.add(newItems.get(j));

                            if ((j) % frequency == (frequency - 1)) {
                                MustacheInterstitial interstitial = new MustacheInterstitial();
                                interstitial.isArticle = false;
                                Object[] packet = new Object[]{interstitialFlatplan, interstitial};
                                mixedItems.add(packet);
                            }
                        }

                        // newItems is final and captured by the post below, so it is cleared and
                        // refilled instead of being replaced.
                        if(mixedItems.size()>0){
                            newItems.clear();
                            for(Object[] obb: mixedItems){
                                newItems.add(obb);
                            }
                        }
                    }
                }
            }

            // The list is replaced in the post below, right before notifyDataSetChanged runs on
            // the UI thread.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mAdapter.mItems = newItems;
                        mAdapter.notifyDataSetChanged();
                        mAdapter.updateContent();

                        // Only a load with no current section picks a page: the first section and
                        // page 0, with pageChanged run to set up its text and tab. An empty
                        // section list throws here and skips the rest of this run.
                        if (mCurrentSection == null) {
                            mCurrentSection = mMustacheApplication.mSectionsHandler.mAvailableSections.get(0);

                            mViewPager.setCurrentItem(0);
                            pageChanged(0);
                        }

                        if (mTabStrip != null && mMustacheApplication.mAppConfigRoot.mScroller != null) {
                            // One tab per section, the shown one selected: the tab and page
                            // listeners above move between them by section name (a tab per page,
                            // articles included, made them move the pager back and forth).
                            mTabStrip.removeAllTabs();
                            for (Section section : mMustacheApplication.mSectionsHandler.mAvailableSections) {
                                // Only the tab of lastSectionId is added as selected. While
                                // lastSectionId is still -1, no tab is added selected.
                                mTabStrip.addTab(mTabStrip.newTab().setText(section.name), section.sectionId == lastSectionId);
                            }

                            // The tab layout's first child holds one view per tab. Each tab view
                            // gets a background built from the scroller's normal and selected
                            // colours.
                            ViewGroup tabStrip = (ViewGroup) mTabStrip.getChildAt(0);
                            int tabCounts = tabStrip.getChildCount();

                            if (tabCounts > 0) {
                                for (int j = 0; j < tabCounts; j++) {
                                    View tabView = tabStrip.getChildAt(j);
                                    //Add styling to tab

                                    tabView.setBackgroundDrawable(mMustacheApplication.mStyleHandler.selectorBackgroundColor(
                                            mScrollerConfig.mBackgroundColour,
                                            mScrollerConfig.mSelectedBackgroundColour,
                                            mScrollerConfig.mSelectedBackgroundColour,
                                            mScrollerConfig.mSelectedBackgroundColour));
                                }
                            }
                        }

                        if (swipeToArticles && mPagerProgressBar instanceof PagerProgressBar) {
                            // The progress bar's name line shows today's date, and the lower line
                            // shows the last update time.
                            mPagerProgressBar.mSectionName.setText(DateFormat.getDateInstance().format(Calendar.getInstance().getTime()));
                            setLastUpdated();
                        }


                        // Reports the shown section once the list is in place, if tracking and at
                        // least one tracker are enabled.
                        if (mMustacheApplication.mUsesTracking && (mMustacheApplication.mUsesGAnalytics ||
                                mMustacheApplication.mUsesSpring || mMustacheApplication.mUsesATInternet)) {
                            mMustacheApplication.mTrackingHelper.trackSection(mCurrentSection.name);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void pageChanged(int position) {
        try {
            isFromPageSwipe = true;

            // position indexes mAdapter.mItems directly, so it must match the pager's list. The
            // second slot of each entry decides the kind of page.
            if (mAdapter != null && mAdapter.getCount() > 0) {
                Object[] packet = (Object[]) mAdapter.mItems.get(position);

                // Section page: headers are shown and the current section is set. The articles
                // handler gets null on the home page, and otherwise the section's first article,
                // or null if the section has none.
                if (packet[1] instanceof Section) {
                    this.modifyHeaders(true);
                    mCurrentSection = (Section) packet[1];

                    if (swipeToArticles && mPagerProgressBar instanceof PagerProgressBar) {
                        mPagerProgressBar.mSectionName.setText(DateFormat.getDateInstance().
                                format(Calendar.getInstance().getTime()));
                        // Only the home page shows the last-update line. Other section pages clear
                        // it.
                        if(hasHomePage && position==0)
                            setLastUpdated();
                        else
                            mPagerProgressBar.mPageXofY.setText("");
                    }

                    if (mSelectedArticlesHandler != null){
                        if(position==0 && hasHomePage) {
                            mSelectedArticlesHandler.articleRequested(null);
                        }else{
                            mSelectedArticlesHandler.articleRequested(
                                    mCurrentSection.Articles!=null && mCurrentSection.Articles.size()>0?
                                            mCurrentSection.Articles.get(0):null);
                        }
                    }
                } else if (packet[1] instanceof Article) {
                    this.modifyHeaders(true);
                    // Article page: the section comes from the handler's map, keyed by the
                    // article's Section string.
                    mSelectedArticle =(Article) packet[1];

                    if (mSelectedArticlesHandler != null) {
                        mSelectedArticlesHandler.articleRequested(mSelectedArticle);
                    }

                    mCurrentSection = (Section) mSectionsHandler.
                            mMappedSections.get(mSelectedArticle.Section);

                    if(swipeToArticles && mPagerProgressBar instanceof PagerProgressBar) {
                        mPagerProgressBar.mSectionName.setText(DateFormat.getDateInstance().
                                format(Calendar.getInstance().getTime()));

                        // Reads, for example, "News: 3 <pageOf> 10" for the third of ten articles.
                        // The number is the article's position in the section's list plus one.
                        mPagerProgressBar.mPageXofY.setText(mCurrentSection.name + ": " +
                                (mCurrentSection.Articles.indexOf(mSelectedArticle) + 1) + " " +
                                mMustacheApplication.mTranslationsHelper.getTranslation(R.string.pageOf) +
                                " " + mCurrentSection.Articles.size());
                    }
                }else if(packet[1] instanceof MustacheInterstitial){
                    // Interstitial page: headers are hidden and mCurrentSection stays as it was,
                    // so the tab selection below stays on the previous section.
                    this.modifyHeaders(false);
                }

                updateSelection(mCurrentSection);

                // Equal positions keep the last direction. With mPrevPosition at -1, the first
                // move counts as a move to the right.
                if(mPrevPosition > position){
                    mSwipeToRight = false;
                }else if(mPrevPosition < position){
                    mSwipeToRight = true;
                }

                mPrevPosition = position;
            }

            isFromPageSwipe = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void updateSelection(Section section) {
        // A null section does nothing, not even tracking or notifying the update listener.
        if (section != null) {
            try {
                if (mTabStrip != null && mTabStrip.mTabs != null
                        && section != null) {
                    // Selects every tab whose text matches the name ignoring case. If tabs share a
                    // name, each is selected in turn and the last one stays selected.
                    for (TabLayout.Tab tab : mTabStrip.mTabs) {
                        if (tab.getText() != null) {
                            String tabText = tab.getText().toString();
                            if (tabText.equalsIgnoreCase(section.name)) {
                                tab.select();
                            }
                        }
                    }
                }

                // Stored after the tabs are selected. The tab listener fired by select() is held
                // off by isFromPageSwipe while pageChanged runs.
                lastSectionId = section.sectionId;

                if (mMustacheApplication.mUsesTracking && (mMustacheApplication.mUsesGAnalytics ||
                        mMustacheApplication.mUsesSpring || mMustacheApplication.mUsesATInternet)) {
                    mMustacheApplication.mTrackingHelper.trackSection(section.name);
                }

                // mUpdateListener is notified after every section update.
                if (mUpdateListener != null) {
                    mUpdateListener.updateRequired();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean handleMenuClick(View view) {
        try {
            // Menu entries carry their Section as a tag. Any other tag returns false.
            Object tag = view.getTag(R.id.tag_navigationMenu_tab);

            if (tag instanceof Section) {
                int pageNumber = -1;

                ArrayList<Object[]> items = (ArrayList<Object[]>) mAdapter.mItems;

                int l1 = items.size();

                for (int i = 0; i < l1; i++) {
                    Object[] packet = items.get(i);

                    if (packet != null) {
                        // Matches by identity, so the tag must be the same Section object that the
                        // items hold. The first page of that section wins.
                        if (packet[1] == tag) {
                            pageNumber = i;
                            break;
                        }
                    }
                }

                if (pageNumber != -1) {
                    mViewPager.setCurrentItem(pageNumber);
                }

                // Returns true for any Section tag, even when no page matched and the pager stays
                // where it is.
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    public String getHeaderTitle() {
        try {
            // Reads the setting again instead of using the hasHomePage field, so it also works
            // before loadContent has run.
            boolean hasHomePage = false;

            if (mMustacheApplication.mAppConfigRoot != null &&
                    mMustacheApplication.mAppConfigRoot.mSettings != null)
                hasHomePage = mMustacheApplication.mAppConfigRoot.mSettings.mHasHomePage;

            if (mCurrentSection != null && mViewPager != null) {
                // Page 0 with a home page gives the translated home title, and otherwise the
                // current section's name. Without a current section, only the home case has a
                // title; every other case returns null.
                return hasHomePage && mViewPager.getCurrentItem() == 0 ?
                        getString(R.string.translations_home) : mCurrentSection.name;
            } else {
                if (hasHomePage && mViewPager.getCurrentItem() == 0) {
                    return getString(R.string.translations_home);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    public String getHeaderType() {
        try {
            //Home section is only allowed to use the "Home" header type
            if (mMustacheApplication.mAppConfigRoot != null &&
                    mMustacheApplication.mAppConfigRoot.mSettings != null) {

                boolean hasHomePage = mMustacheApplication.mAppConfigRoot.mSettings.mHasHomePage;

                if (hasHomePage && mViewPager.getCurrentItem() == 0)
                    return "home";
            }

            if (mCurrentSection != null) {
                // A first section whose name equals the translated home label uses the "home"
                // header, but only if one is configured.
                if (mViewPager.getCurrentItem() == 0) {
                    String homeLabel = getString(R.string.translations_home);

                    if (mCurrentSection.name.equalsIgnoreCase(homeLabel) &&
                            mMustacheApplication.mAppConfigRoot.mHeaders.containsKey("home"))
                        return "home";
                }

                // A header keyed by the lower-cased section name returns the name as written; for
                // example, key "sport" returns "Sport". Otherwise the generic "section" is
                // returned, and null only when something throws.
                if (mMustacheApplication.mAppConfigRoot.mHeaders.containsKey(mCurrentSection.name.toLowerCase()))
                    return mCurrentSection.name;
            }

            return "section";
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    public void nightModeNeedsUpdate() {
        try {
            if (mAdapter != null) {
                // Lets the adapter restyle its pages while the item list stays as it is.
                mAdapter.updateContent();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            if (mAdapter != null && mViewPager != null) {
                // The pager is detached before the state is saved. onResume reattaches mAdapter
                // when it finds the pager without an adapter.
                mViewPager.setAdapter(null);
            }

            super.onSaveInstanceState(outState);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            if (mViewPager != null) {
                // Only a pager without an adapter is handled here, as onSaveInstanceState leaves
                // it. A pager that still has its adapter keeps its page.
                if (mViewPager.getAdapter() == null && mAdapter != null) {
                    mViewPager.setAdapter(mAdapter);

                    // Returns to the first page of the last shown section. While lastSectionId is
                    // -1, no page is set here.
                    if (lastSectionId!=-1) {
                        String sectionName = "";
                        for(Section section: mMustacheApplication.mSectionsHandler.mAvailableSections){
                            if(section.sectionId == lastSectionId){
                                sectionName = section.name;
                            }
                        }

                        // Same search as the tab listener. With no matching page, pageNumber ends
                        // equal to the item count.
                        int pageNumber = 0;

                        for(Object item : mAdapter.mItems){
                            if(item instanceof Object[]){
                                Object[] packet = (Object[])item;
                                if(packet[1] instanceof Section &&
                                        sectionName.equalsIgnoreCase(((Section)packet[1]).name)){
                                    break;
                                }
                            }
                            pageNumber++;
                        }

                        mViewPager.setCurrentItem(pageNumber);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void updateForHeader(AppConfig_Header header) {
        try {
            if (mTabsProgressContainer != null) {
                RelativeLayout.LayoutParams parans = (RelativeLayout.LayoutParams) mTabsProgressContainer.getLayoutParams();
                // Offsets only the tabs container, by the header height in dp scaled to px; for
                // example, 56 at 2.0 gives 112.
                parans.topMargin = Math.round(header.mHeight * mScreenDensityScale);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void updateForHeader(int offSet) {
        try {
            if (mTabsProgressContainer != null) {
                RelativeLayout.LayoutParams parans = (RelativeLayout.LayoutParams) mTabsProgressContainer.getLayoutParams();
                // Takes a pixel offset as it is and applies it to both the tabs container and the
                // pager.
                parans.topMargin = offSet;
            }

            if(mViewPager!=null) {
                RelativeLayout.LayoutParams viewPagerLP = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
                viewPagerLP.topMargin = offSet;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void modifyHeaders(boolean show) {
        try {
            // show restores the margins saved by the last hide and clears the saved values, so a
            // second show changes nothing. hide saves the current margins, sets them to zero, and
            // hides the tabs container and the activity's header.
            if(show){
                // A saved value of -1 means no hide came before, so the margin keeps whatever
                // updateForHeader or applyTheme set.
                if(mViewPager!=null && mRecordedMagin1 != -1) {
                    RelativeLayout.LayoutParams relParans = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
                    relParans.topMargin = mRecordedMagin1;

                    mRecordedMagin1=-1;
                }

                if(mTabsProgressContainer!=null){
                    if (mRecordedMagin2 != -1) {
                        RelativeLayout.LayoutParams relParans = (RelativeLayout.LayoutParams) mTabsProgressContainer.getLayoutParams();
                        relParans.topMargin = mRecordedMagin2;

                        mRecordedMagin2=-1;
                    }

                    mTabsProgressContainer.setVisibility(View.VISIBLE);
                }

                if (getActivity() != null && getActivity() instanceof Activity_WithHeader) {
                    View headerView = ((Activity_WithHeader) getActivity()).getHeaderView();
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                }
            }else{
                if(mViewPager!=null) {
                    RelativeLayout.LayoutParams relParans = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
                    mRecordedMagin1 = relParans.topMargin;
                    relParans.topMargin = 0;
                }

                if(mTabsProgressContainer!=null){
                    RelativeLayout.LayoutParams relParans = (RelativeLayout.LayoutParams) mTabsProgressContainer.getLayoutParams();
                    mRecordedMagin2 = relParans.topMargin;
                    relParans.topMargin = 0;

                    mTabsProgressContainer.setVisibility(View.GONE);
                }

                if (getActivity() != null && getActivity() instanceof Activity_WithHeader) {
                    View headerView = ((Activity_WithHeader) getActivity()).getHeaderView();
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                }

            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void zeroViewpager(){
        try{
            // Goes back to the first page, but only when there are items.
            if(mViewPager!=null && mAdapter!=null) {
                if(mAdapter.mItems.size()>0) {
                    mViewPager.setCurrentItem(0);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    protected void setLastUpdated(){
        try{
            SharedPreferences prefs = getActivity().
                    getSharedPreferences("prefsFile", Context.MODE_PRIVATE);

            // A missing or zero stored time falls back to now, so the line then reads as updated
            // today at the current time.
            long lastUpdated = prefs.getLong("lastUpdateTimeMillis",0);
            Calendar calendar = Calendar.getInstance();

            if(lastUpdated>0)
                calendar.setTimeInMillis(lastUpdated);

            String lastUpdatedStr="";

            // On the same day, it shows the translated today label plus a short time. On other
            // days, it shows only the date in the default format.
            if(UpdatedStaticUtils.isSameDay(calendar, Calendar.getInstance())) {
                lastUpdatedStr = mMustacheApplication.mTranslationsHelper.getTranslation(
                        R.string.translations_updatedTodayAt) + " " +
                        DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.getTime());
            }else{
                lastUpdatedStr = DateFormat.getDateInstance().format(calendar.getTime());
            }

            if(!TextUtils.isEmpty(lastUpdatedStr)){
                // Both branches build a non-empty string, which goes into the progress bar's lower
                // line after the translated last-updated label.
                mPagerProgressBar.mPageXofY.setText(mMustacheApplication.mTranslationsHelper.
                        getTranslation(R.string.translations_lastUpdated) + ": " + lastUpdatedStr);
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
