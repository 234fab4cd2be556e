/*
 * Runs the app's startup chain and then hosts the mixed content fragment, with its header, drawer
 * menu and refresh controls. onCreate asks the application's config helper to download the config.
 * When that finishes, product unlocks are fetched, postConfigComplete reads settings and loads
 * translations, and loadSplashscreen either launches a splash activity or builds the content at
 * once. doPostSplashscreen then walks a fixed series of gates: custom launcher, terms popup,
 * login, data capture form, zone selector and push prompt, each handing on to the next directly or
 * through onActivityResult. State is shared through fields and listeners on the application
 * object, so this activity installs its own listeners there and removes its sections listener in
 * onDestroy.
 */
package com.sollario.mustachetest.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.sollario.infinity.push.InfinityPushSDK;
import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.Section;
import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.infinitypro.widget.NewContentView;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.component.OnEventListener;
import com.sollario.mustachetest.component.helper.MenuHandler;
import com.sollario.mustachetest.component.helper.MixedSectionsHandler;
import com.sollario.mustachetest.component.util.UpdatedStaticUtils;
import com.sollario.mustachetest.fragment.content.Fragment_MixedContent_Edition;
import com.sollario.mustachetest.fragment.content.Fragment_MixedContent_Section;
import com.sollario.mustachetest.fragment.content.Fragment_Mixed_Content;
import com.sollario.mustachetest.object.config.AppConfig_Header;
import com.sollario.mustachetest.object.config.AppConfig_HeaderItem;
import com.sollario.mustachetest.object.config.AppConfig_Placeholder;
import com.sollario.mustachetest.object.config.AppConfig_Scroller;
import com.sollario.mustachetest.object.config.AppConfig_Settings;
import com.sollario.mustachetest.object.weather.Accuweather_Temperature;
import com.sollario.mustachetest.widget.PagerProgressBar;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.SavedReaderPage;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.subscriptionservice.subscription.service.thirdparty.google.GoogleService;

import java.util.ArrayList;
import java.util.HashMap;

public class MixedMainActivity extends Activity_WithHeader
{
    /**
     * Created while the activity is constructed, so it posts to the main looper; loadContent and
     * showZoneSelector use it to run their work on the UI thread whichever thread their callers
     * are on.
     */
    protected Handler handler = new Handler();
    /**
     * Found inside the view switcher and driven by the config download's updateProgress callback;
     * it stays null if the layout has no drawer or switcher.
     */
    protected ProgressBar mZipProgress;
    /**
     * initContent and onResume both switch it to its child at index 1; it must be non-null by
     * then, or those calls only log an exception.
     */
    protected ViewSwitcher mViewSwitcher;
    /**
     * Created only when the drawer layout exists, so every use below checks it for null first or
     * sits inside a try block.
     */
    protected MenuHandler mMenuHandler;
    protected DrawerLayout mDrawerLayout;
    /**
     * Replaced with a new fragment on each initContent call; its concrete type (edition or
     * section) decides how the header, key line and home button behave.
     */
    protected Fragment_Mixed_Content mContentFragment;
    /**
     * Makes the push permission dialog appear at most once per activity instance, even though
     * checkPushNotifications is reached both from the zone listener and from showZoneSelector.
     */
    protected boolean hasShownPush = false;
    protected boolean hasHomePage = false;
    public AppConfig_Scroller mScrollerConfig;
    protected PagerProgressBar mPagerProgressBar;
    /**
     * Copied from the settings in postConfigComplete; when true, the pager progress bar is shown
     * and initialised.
     */
    protected boolean swipeToArticles = false;
    /**
     * Set at the end of initContent; until then doPostSplashscreen does nothing, so the gates
     * after the splash cannot run before a content fragment exists.
     */
    protected boolean hasContentInitiated = false;
    /**
     * Three states: null means no purchase setup was started and counts as done, false means
     * purchase setup is still running, and true means it finished or was skipped.
     * doPostSplashscreen continues to the terms and login gates only for null or true.
     */
    protected Boolean isProductsComplete = null;

    /**
     * Created by refreshContent for a user-started refresh and closed two seconds after the
     * content is loaded or the download ends.
     */
    protected ProgressDialog mProgressDialog;
    /**
     * Guards postConfigComplete, which the unlock callback reaches from both its complete and
     * failed branches, so the config is read and the splash chosen only once.
     */
    protected boolean preventDoubling = false;
    protected Listeners.ProgressListener mProgressListener;
    protected GoogleService mGoogleService;
    protected Listeners.Listener_Zones mZonesListener;
    /**
     * The one listener this activity keeps in the application's shared sections list; initContent
     * swaps it and onDestroy removes it.
     */
    protected com.sollario.infinitypro.component.Listeners.Listener_Sections mSectionsListener;
    private TextView weatherText;
    private ImageView weatherIcon;

    /**
     * Taken from the section fragment in applyTheme, so it stays null for edition content; refresh
     * clicks compare the clicked view's id against its container's id.
     */
    public NewContentView mNewContent;
    /**
     * Request code for the splash activity; its result sends startup on to doPostSplashscreen.
     */
    protected static final int REQUEST_SPLASHSCREEN = 1007;

    /**
     * Sets up the app before the base class, drops a duplicate launcher instance, wires
     * navigation, menu and progress listeners, and starts the config download that drives the rest
     * of startup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate so the application is initialised with this activity first; a
        // failure is only logged and startup goes on.
        try
        {
            // setWebContentsDebuggingEnabled exists only from API 19 (KitKat), so older devices
            // skip the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                WebView.setWebContentsDebuggingEnabled(false);
            }
            ((MustacheApplication) getApplication()).init(this, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);

        //Ensure we don't carry on if this isn't the main instance
        try
        {
            // An isRestart extra marks a deliberate relaunch, which must pass the
            // duplicate-instance check below even when it arrives as a launcher intent.
            boolean isRestart = false;
            if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("isRestart"))
            {
                isRestart = true;
                getIntent().getExtras().remove("isRestart");
            }

            // A launcher MAIN intent that lands on an activity that is not the task root means an
            // instance already exists. This copy keeps the intent in sIntent and finishes, and the
            // early return skips all listener setup and the config download. Every other start
            // allows fragment commits.
            if (!isTaskRoot()
                    && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                    && getIntent().getAction() != null
                    && getIntent().getAction().equals(Intent.ACTION_MAIN)
                    && !isRestart)
            {
                sIntent = getIntent();
                finish();
                return;
            }
            else
            {
                mAllowCommit = true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            // Stored on the navigation helper, so a zone picked anywhere in the app continues
            // startup here. zoneChanged goes on to the push check, rebuilds the content for the
            // new zone and tracks the zone's publication name when tracking is on. noSelection
            // only goes on to the push check.
            mZonesListener = new Listeners.Listener_Zones()
            {
                @Override
                public void zoneChanged()
                {
                    try
                    {
                        //Now check for push notifications
                        checkPushNotifications();
                        initContent(false);
                        if (mApplication.mUsesTracking)
                        {
                            mApplication.mTrackingHelper.trackZonesChanged(mApplication.mZoneHelper.getSelectedZone().mPublicationName);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void noSelection()
                {
                    try
                    {
                        checkPushNotifications();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };

            mApplication.mNavigationHelper.mZonesListener = mZonesListener;

            // The drawer is optional in the layout. Without it the view switcher, zip progress bar
            // and menu handler are never looked up and stay null.
            mDrawerLayout = (DrawerLayout) findViewById(R.id.mainActivity_drawerLayout);
            if (mDrawerLayout != null)
            {
                mViewSwitcher = (ViewSwitcher) mDrawerLayout.findViewById(R.id.viewSwitcher);
                if (mViewSwitcher != null)
                {
                    mZipProgress = (ProgressBar) mViewSwitcher.findViewById(R.id.progressBar);
                }
                setupMenuHandler();
            }

            // A menu section click is passed to the current content fragment, and the drawer
            // closes only when the fragment reports that it handled the click.
            mApplication.mNavigationHelper.mSectionClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        if (mContentFragment != null)
                        {
                            boolean handled = mContentFragment.handleMenuClick(view);
                            if (handled && mDrawerLayout != null)
                            {
                                mDrawerLayout.closeDrawers();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            mApplication.mNavigationHelper.mWeatherClickListener = getWeatherClickListener();

            // The config download reports through this listener. updateProgress moves the zip
            // progress bar. finished fetches product unlocks and then calls postConfigComplete
            // whether that fetch succeeds or fails. interrupted only releases the splash, without
            // reading any config.
            mProgressListener = new Listeners.ProgressListener()
            {
                @Override
                public void updateProgress(Integer value)
                {
                    try
                    {
                        if (mZipProgress != null)
                        {
                            mZipProgress.setProgress(value);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void finished()
                {
                    try
                    {
                        mApplication.mConfigHelper.downloadProductUnlock(new com.sollario.readersdk.components.Listeners.CompleteFailedListener()
                        {
                            @Override
                            public void complete()
                            {
                                try
                                {
                                    postConfigComplete();
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void failed()
                            {
                                try
                                {
                                    postConfigComplete();
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void interrupted()
                {
                    try
                    {
                        doneWithSplash();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            // Entry point of the startup chain; everything after this runs from the progress
            // listener's callbacks.
            mApplication.mConfigHelper.downloadConfig(mProgressListener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the downloaded config into the activity and the subscriptions helper, then loads the
     * cached translations file and chooses the splash once they are in. If anything throws,
     * loadSplashscreen is still called so startup does not stall. Because preventDoubling is set
     * first, a second call does nothing.
     */
    protected void postConfigComplete()
    {
        try
        {
            if (!preventDoubling)
            {
                preventDoubling = true;
                if (mApplication.mAppConfigRoot != null)
                {
                    mScrollerConfig = mApplication.mAppConfigRoot.mScroller;
                    mApplication.mSubscriptionsHelper.loadConfig(mApplication.mAppConfigRoot.mSubscriptions);
                    if (mApplication.mAppConfigRoot.mSettings != null)
                    {
                        swipeToArticles = mApplication.mAppConfigRoot.mSettings.mSwipeIntoArticles;
                        // The instanceof test also rejects null, so the pager bar is set up only
                        // when it exists and swiping into articles is enabled.
                        if (swipeToArticles && mPagerProgressBar instanceof PagerProgressBar)
                        {
                            mPagerProgressBar.setVisibility(View.VISIBLE);
                            mPagerProgressBar.init(mViewSwitcher.getContext());
                        }
                        hasHomePage = mApplication.mAppConfigRoot.mSettings.mHasHomePage;
                    }
                }

                // The translations live at a fixed path under the application cache directory, for
                // example a cache dir of /x/cache gives /x/cache/config/localized.json.
                String translationsFile = mApplication.mCacheDir + "/config/localized.json";
                mApplication.mTranslationsHelper.loadTranslationsFile(translationsFile, new Listeners.Listener_TranslationsLoaded()
                {
                    @Override
                    public void translationsLoaded()
                    {
                        try
                        {
                            loadSplashscreen();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            loadSplashscreen();
        }
    }

    /**
     * Builds the drawer menu and links it both ways with the navigation helper: menu items use the
     * helper's normal click listener, and the helper keeps a reference to the handler for later
     * use.
     */
    protected void setupMenuHandler()
    {
        try
        {
            mMenuHandler = new MenuHandler(this, mDrawerLayout);
            mMenuHandler.init(mApplication);
            mMenuHandler.mNormalClickListener = mApplication.mNavigationHelper.mNavigationClickListener;
            mApplication.mNavigationHelper.mMenuHandler = mMenuHandler;
            if (mApplication.mIsContentEdition)
            {
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Picks the splash activity from the config. A "Splash" flatplan wins and opens the mixed
     * splash; otherwise a "Splash" image placeholder opens the image splash; with neither, no
     * splash is shown. For example, placeholders holding only "Splash" and no flatplans gives
     * Activity_ImageSplashScreen. With no splash, content is built here and purchase setup may
     * start first.
     */
    protected void loadSplashscreen()
    {
        try
        {
            mApplication.checkPush();
            Class splashClass = null;
            if (mApplication.mAppConfigRoot != null)
            {
                if (mApplication.mAppConfigRoot.mFlatplans != null && mApplication.mAppConfigRoot.mFlatplans.containsKey("Splash"))
                {
                    splashClass = Activity_Mixed_Splashscreen.class;
                }
                else
                {
                    if (mApplication.mAppConfigRoot.mPlaceholders != null)
                    {
                        HashMap<String, AppConfig_Placeholder> placeholders = mApplication.mAppConfigRoot.mPlaceholders.mImages;
                        if (placeholders != null)
                        {
                            if (placeholders.containsKey("Splash"))
                            {
                                splashClass = Activity_ImageSplashScreen.class;
                            }
                        }
                    }
                }
            }
            if (splashClass != null)
            {
                Intent splash = new Intent(this, splashClass);
                // The splash calls this listener when it is ready for content, so the fragment is
                // built behind the splash. The splash's own result later arrives as
                // REQUEST_SPLASHSCREEN.
                mApplication.mSplashReadyListener = new com.sollario.infinitypro.component.Listeners.Listener_ContentFragmentReady()
                {
                    @Override
                    public void ready()
                    {
                        try
                        {
                            initContent(false);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };
                startActivityForResult(splash, REQUEST_SPLASHSCREEN);
            }
            else
            {
                // With no splash, a "Payments" service that sells any product type sets
                // isProductsComplete to false and starts purchase setup. Its ready callback sets
                // it to true and calls doPostSplashscreen again. Meanwhile the call just below
                // reaches only the custom launcher branch. Example: subscriptions present, so
                // false, then initContent, then doPostSplashscreen skips the terms, and later
                // ready() gives true and reaches the terms and login gates.
                if (!mApplication.mDisableImmediateGoogleAccountRequest)
                {
                    if (mApplication.mSubscriptionsHelper.mServices.containsKey("Payments"))
                    {
                        mGoogleService = (GoogleService) mApplication.mSubscriptionsHelper.mServices.get("Payments");
                        if (mGoogleService.hasAppSubscriptions || mGoogleService.hasReaderSubscriptions || mGoogleService.hasSinglePurchase)
                        {
                            isProductsComplete = false;
                            mApplication.mConfigHelper.initialisePurchase(this, mGoogleService, new Listeners.Listener_ProductsDone()
                            {
                                @Override
                                public void ready()
                                {
                                    try
                                    {
                                        isProductsComplete = true;
                                        doPostSplashscreen();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
                else
                {
                    // When the immediate account request is disabled, purchases count as complete
                    // at once, so doPostSplashscreen goes straight to the terms and login gates.
                    isProductsComplete = true;
                }

                initContent(false);
                doPostSplashscreen();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * After the base theme, rebuilds the header, points the new-content banner of section content
     * at the refresh listener, and lets the fragment restyle and refresh its night mode. The menu
     * is then reloaded, with the cached toolbar height updated first when the menu type is set and
     * its open-from value is 119.
     */
    @Override
    protected void applyTheme()
    {
        super.applyTheme();
        try
        {
            loadHeader();
            if (mContentFragment != null)
            {
                if (mContentFragment instanceof Fragment_MixedContent_Section)
                {
                    Fragment_MixedContent_Section sectionFragment = (Fragment_MixedContent_Section) mContentFragment;
                    mNewContent = sectionFragment.mNewContentView;
                    if (mNewContent != null)
                    {
                        mNewContent.mNewContentContainer.setOnClickListener(getRefreshClickListener());
                    }
                }
                mContentFragment.applyTheme();
                mContentFragment.nightModeNeedsUpdate();
            }

            if (mMenuHandler != null)
            {
                if (mApplication.mAppConfigRoot.mMenu.mType != null && mApplication.mAppConfigRoot.mMenu.mOpenFrom == 119)
                {
                    checkMenuHeight(false);
                }
                mMenuHandler.loadMenu();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Records the toolbar's current layout height in the menu handler and rebuilds the menu only
     * when the height changed and refreshMenu is true. applyTheme passes false because it calls
     * loadMenu right after; loadHeader passes true.
     */
    protected void checkMenuHeight(boolean refreshMenu)
    {
        try
        {
            if (mToolbar != null && mMenuHandler != null)
            {
                int currentHeight = mToolbar.getLayoutParams().height;
                if (currentHeight != mMenuHandler.mToolbarHeight)
                {
                    mMenuHandler.mToolbarHeight = currentHeight;
                    if (refreshMenu)
                    {
                        mMenuHandler.modifyMenu();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the content fragment and arranges for data to reach it. Edition content needs the
     * reader config and a default publication; it loads at once when that publication's editions
     * are already cached, and otherwise waits for the editions download. Section content registers
     * the sections listener and builds a section fragment. isRefresh is passed through to the
     * fragment's loadContent.
     */
    protected void initContent(final boolean isRefresh)
    {
        try
        {
            // Posted to the switcher instead of called directly, so the switch happens on the
            // view's UI thread whichever thread called initContent.
            mViewSwitcher.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        mViewSwitcher.setDisplayedChild(1);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            mContentFragment = null;
            if (mApplication.mIsContentEdition)
            {
                mContentFragment = new Fragment_MixedContent_Edition();
                if (mApplication.mAppConfigRoot.mReader != null)
                {
                    AppConfig_Publication mainPublication = mApplication.getDefaultPublication();
                    if (mainPublication != null)
                    {
                        // The cached stubs are keyed by publication guid, so only the default
                        // publication's editions count; editions of other publications still
                        // trigger a download.
                        if (ReaderManager.mEditionStubs != null && ReaderManager.mEditionStubs.size() > 0 && ReaderManager.mEditionStubs.containsKey(mainPublication.mPublicationGuid))
                        {
                            loadContent(isRefresh);
                        }
                        else
                        {
                            // The editions listener is a single static slot on ReaderManager, so
                            // assigning it replaces whatever listener was set there before.
                            ReaderManager.mEditionsDownloadlistener = new com.sollario.readersdk.components.Listeners.EditionsDownloadListener()
                            {
                                @Override
                                public void editionsDownloaded(final ArrayList<EditionStub> stubs)
                                {
                                    try
                                    {
                                        loadContent(isRefresh);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void editionsFailed()
                                {
                                }
                            };
                            ReaderManager.downloadEditions(mainPublication.mPublicationGuid);
                        }
                    }
                }
            }
            else
            {
                // For section content, the sections download starts before the listener is
                // registered below. The listener from any earlier call is removed from the shared
                // list before the new one is added, so only one entry remains. The
                // download is forced: the fresh fragment is loaded only by downloadComplete, and an
                // unchanged feed (after a zone change) would give noUpdate alone.
                refreshContent(false, false);

                // The reader's editions are loaded too, so its default edition is known from the start
                if (mApplication.mAppConfigRoot.mReader != null && mApplication.getDefaultPublication() != null)
                {
                    ReaderManager.downloadEditions(mApplication.getDefaultPublication().mPublicationGuid);
                }

                mApplication.mSectionsHandler.mSectionsListeners.remove(mSectionsListener);
                mSectionsListener = new com.sollario.infinitypro.component.Listeners.Listener_Sections()
                {
                    // Data from a fresh download and from the cache are handled the same way: both
                    // load the new fragment.
                    @Override
                    public void downloadComplete(ArrayList<Section> sections, boolean fromCache)
                    {
                        try
                        {
                            loadContent(isRefresh);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // No new data means nothing is loaded into the fragment; the splash and any
                    // refresh dialog are still released so the user is not left waiting.
                    @Override
                    public void noUpdate()
                    {
                        try
                        {
                            doneWithSplash();
                            dismissProgressDialog();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Newer content exists but is not loaded automatically; the banner is shown
                    // when the section fragment supplied one, and clicking it refreshes using the
                    // timestamp.
                    @Override
                    public void updateAvailable()
                    {
                        try
                        {
                            doneWithSplash();
                            dismissProgressDialog();
                            if (mNewContent != null)
                            {
                                mNewContent.show();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void downloadFailed()
                    {
                        try
                        {
                            doneWithSplash();
                            dismissProgressDialog();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };

                mApplication.mSectionsHandler.mSectionsListeners.add(mSectionsListener);
                // Section content records the article the user asked for, which
                // onHomeClickListener later uses to choose between going back to the first pager
                // page and finishing.
                mContentFragment = new Fragment_MixedContent_Section();
                ((Fragment_MixedContent_Section) mContentFragment).mSelectedArticlesHandler = new Listeners.Listener_ArticleHandler()
                {
                    @Override
                    public void articleRequested(Article article)
                    {
                        try
                        {
                            mSelectedArticle = article;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };
            }

            if (mContentFragment != null)
            {
                // The fragment can ask for a header rebuild, for example after its title or header
                // type changes, through this listener.
                mContentFragment.mUpdateListener = new Listeners.Listener_UpdateUi()
                {
                    @Override
                    public void updateRequired()
                    {
                        try
                        {
                            loadHeader();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };
                // Commits only while mAllowCommit is set; otherwise the new fragment waits until
                // onResumeFragments calls commitFragment again.
                commitFragment();
            }

            hasContentInitiated = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Puts the current fragment into the content container. FragmentTransaction.commit throws once
     * the activity state has been saved, so the commit is gated by mAllowCommit, which
     * onSaveInstanceState clears.
     */
    protected void commitFragment()
    {
        try
        {
            if (mAllowCommit)
            {
                if (mContentFragment != null)
                {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.contentFragment, mContentFragment);
                    transaction.commit();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Retries any pending fragment commit. For section content, a sections-changed flag forces a
     * refresh that shows the progress dialog.
     */
    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        try
        {
            commitFragment();
            if (!mApplication.mIsContentEdition && ((MixedSectionsHandler) mApplication.mSectionsHandler).mSectionsChanged)
            {
                refreshContent(true, false);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Posted to the main handler because the download listeners that call it may run off the UI
     * thread. The order matters: the fragment loads first, then applyTheme rebuilds header and
     * menu from the loaded content, and only then are the splash and dialog released.
     */
    protected void loadContent(final boolean isRefresh)
    {
        try
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (mContentFragment != null)
                        {
                            mContentFragment.loadContent(isRefresh);
                        }
                        applyTheme();
                        doneWithSplash();
                        dismissProgressDialog();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Maps header button actions to listeners, ignoring case, so "Refresh" and "refresh" match.
     * Any other action, or a null one whose exception is only logged, falls back to the base
     * class.
     */
    @Override
    protected View.OnClickListener getClickListener(String action)
    {
        try
        {
            if (action.equalsIgnoreCase("openmenu"))
            {
                return getOpenMenuClickListener();
            }
            else if (action.equalsIgnoreCase("refresh"))
            {
                return getRefreshClickListener();
            }
            else if (action.equalsIgnoreCase("epaper"))
            {
                return getReaderClickListener();
            }
            else if (action.equalsIgnoreCase("puzzles"))
            {
                return getPuzzlesClickListener();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return super.getClickListener(action);
    }

    /**
     * The view's context must be an AppCompatActivity for the puzzles to load; otherwise the cast
     * fails and is logged.
     */
    protected View.OnClickListener getPuzzlesClickListener()
    {
        try
        {
            return new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        mApplication.loadPuzzles((AppCompatActivity) view.getContext());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    protected View.OnClickListener getOpenMenuClickListener()
    {
        try
        {
            return new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        mMenuHandler.openDrawer();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Refresh clicks use the timestamp only when they come from the new-content banner's
     * container. id starts at 0 and takes that container's id when a banner exists. Example: a
     * toolbar refresh icon has a different id, so useTimeStamp is false and refreshContent forces
     * a full sections download.
     */
    protected View.OnClickListener getRefreshClickListener()
    {
        try
        {
            return new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        //Only the new content banner uses the timestamp
                        boolean refreshDefault = true;
                        int id = 0;
                        if (mNewContent != null)
                        {
                            if (mNewContent.mNewContentContainer != null)
                            {
                                id = mNewContent.mNewContentContainer.getId();
                            }
                        }
                        if (view.getId() != id)
                        {
                            refreshDefault = false;
                        }
                        refreshContent(true, refreshDefault);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the publication named by the meta string of the header item tagged on the clicked
     * view; untagged views and empty meta values do nothing.
     */
    protected View.OnClickListener getReaderClickListener()
    {
        try
        {
            return new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        Object tag = view.getTag(R.id.metaItem);
                        if (tag instanceof AppConfig_HeaderItem)
                        {
                            AppConfig_HeaderItem headerItem = (AppConfig_HeaderItem) tag;
                            if (!TextUtils.isEmpty(headerItem.mMeta))
                            {
                                mApplication.loadPublication((AppCompatActivity) view.getContext(), headerItem.mMeta);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * With section content and an article selected, home resets the fragment's view pager instead
     * of leaving; in every other case the activity finishes.
     */
    @Override
    protected void onHomeClickListener()
    {
        try
        {
            if (mContentFragment != null && mContentFragment instanceof Fragment_MixedContent_Section && mSelectedArticle != null)
            {
                ((Fragment_MixedContent_Section) mContentFragment).zeroViewpager();
            }
            else
            {
                finish();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the fragment; before any fragment exists, or on an error, the title is empty.
     */
    @Override
    protected String getHeaderTitle()
    {
        try
        {
            if (mContentFragment != null)
            {
                return mContentFragment.getHeaderTitle();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return "";
    }

    @Override
    protected int getLayout()
    {
        return R.layout.activity_main_mixed;
    }

    /**
     * The header type also serves as the key into the header configs in setKeyLine; null is
     * returned when no fragment exists yet.
     */
    @Override
    protected String getHeaderType()
    {
        try
        {
            if (mContentFragment != null)
            {
                return mContentFragment.getHeaderType();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The view must be a LinearLayout holding the weather icon; the icon is kept for the weather
     * result handled in onActivityResult.
     */
    @Override
    protected void registerWeatherIcon(View view)
    {
        try
        {
            LinearLayout linearLayout = (LinearLayout) view;
            weatherIcon = (ImageView) linearLayout.findViewById(R.id.ivAccuweather);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a content refresh. isFromRefresh marks a user action, which shows the progress dialog
     * and is tracked. Edition content is rebuilt through initContent(true). Section content forces
     * a download when sections changed; otherwise useTimeStamp decides, true giving
     * downloadSections(false) and false giving downloadSections(true).
     */
    protected void refreshContent(boolean isFromRefresh, boolean useTimeStamp)
    {
        try
        {
            if (mNewContent != null)
            {
                mNewContent.hide();
            }

            // Equivalent to "user refresh and no dialog currently showing", so repeated taps while
            // a dialog is up do not stack a second one.
            if ((mProgressDialog == null || (mProgressDialog != null && !mProgressDialog.isShowing())) && isFromRefresh)
            {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(mApplication.mTranslationsHelper.getTranslation(R.string.translations_refreshingContent) + getString(R.string.ellipsis));
                mProgressDialog.setMax(100);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            }

            if (mApplication.mIsContentEdition)
            {
                initContent(true);
            }
            else
            {
                if (((MixedSectionsHandler) mApplication.mSectionsHandler).mSectionsChanged)
                {
                    mApplication.downloadSections(true);
                }
                else
                {
                    mApplication.downloadSections(!useTimeStamp);
                }
            }
            if (isFromRefresh && mApplication.mUsesTracking)
            {
                mApplication.mTrackingHelper.trackContentRefreshPulled();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Routes each returning screen by request code to the next startup step or content action;
     * codes not handled here go to the content fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        try
        {
            if (requestCode == REQUEST_SPLASHSCREEN)
            {
                //The splash screen has done its work, continue with the content
                doPostSplashscreen();
            }
            else if (requestCode == 1009)
            {
                //First we check we have valid credentials
                if (!mApplication.mSubscriptionsHelper.canAccessApp())
                {
                    //The user doesn't have the correct permissions so we can't continue
                    finish();
                }
                else
                {
                    showDataCaptureForm();
                }
            }
            else if (requestCode == 1011)
            {
                // Request 1011 re-runs the login check, which may show the login again or move on
                // to the data capture form.
                verifyLoginStatus();
            }
            else if (requestCode == 1008)
            {
                // Request 1008 runs the stored after-login action only on success; on any other
                // result it is dropped so it cannot fire after a later login.
                if (resultCode == RESULT_OK)
                {
                    if (mApplication.mAfterLoginRunner != null)
                    {
                        mApplication.mAfterLoginRunner.run();
                    }
                }
                else
                {
                    if (mApplication.mAfterLoginRunner != null)
                    {
                        mApplication.mAfterLoginRunner = null;
                    }
                }
            }
            else if (requestCode == 1016)
            {
                // Request 1016 is the one used for the data capture form, so its return moves
                // startup on to zone selection.
                showZoneSelector();
            }
            else if (requestCode == 1987)
            {
                // Request 1987 returns a parcelled edition stub under "edition", which is opened
                // from its start.
                if (resultCode == RESULT_OK)
                {
                    Bundle bundle = data.getExtras();
                    if (bundle != null)
                    {
                        if (bundle.containsKey("edition"))
                        {
                            EditionStub editionStub = bundle.getParcelable("edition");
                            mApplication.loadEdition(this, editionStub);
                        }
                    }
                }
            }
            else if (requestCode == 1990)
            {
                // Request 1990 also returns an edition and optionally the saved reader page; the
                // page number becomes the start position. Example: a saved page of 12 opens the
                // edition at 12, and without "editionPage" it opens at 0.
                if (resultCode == RESULT_OK)
                {
                    Bundle returnData = data.getExtras();
                    if (returnData != null && returnData.containsKey("edition"))
                    {
                        EditionStub editionStub = returnData.getParcelable("edition");

                        int position = 0;

                        if (returnData.containsKey("editionPage"))
                        {
                            SavedReaderPage savedReaderPage = (SavedReaderPage) returnData.getSerializable("editionPage");
                            if (savedReaderPage != null)
                            {
                                position = savedReaderPage.pageNumber;
                            }
                        }

                        mApplication.loadEdition(this, editionStub, null, position);
                    }
                }
            }
            else if (requestCode == 1988)
            {
                // Request 1988 returns only an edition guid, which is looked up in ReaderManager's
                // editions, and an optional position that defaults to 0.
                if (resultCode == RESULT_OK)
                {
                    Bundle returnData = data.getExtras();
                    if (returnData != null && returnData.containsKey("eGuid"))
                    {
                        String eGuid = returnData.getString("eGuid");
                        EditionStub editionStub = ReaderManager.findEdition(eGuid);

                        int position = 0;

                        if (returnData.containsKey("position"))
                        {
                            position = returnData.getInt("position");
                        }

                        mApplication.loadEdition(this, editionStub, null, position);
                    }
                }
            }
            else if (requestCode == 1017)
            {
                // Request 1017 returns from the custom launcher started by doPostSplashscreen; on
                // success the weather is loaded and shown in the header.
                if (resultCode == RESULT_OK)
                {
                    mApplication.loadAccuWeather(this, new OnEventListener<Accuweather_Temperature>()
                    {
                        @Override
                        public void onSuccess(Accuweather_Temperature temperature)
                        {
                            try
                            {
                                if (weatherIcon != null)
                                {
                                    // An icon value of -1 leaves the current icon alone; the
                                    // temperature text and the weather link are still updated.
                                    if (temperature.WeatherIcon != -1)
                                    {
                                        Drawable currentWeatherIcon = UpdatedStaticUtils.loadWeatherIcon(mApplication.getAssets(), String.valueOf(temperature.WeatherIcon));
                                        weatherIcon.setImageDrawable(currentWeatherIcon);
                                    }

                                    TextView currentTemperature = (TextView) findViewById(R.id.tvCurrentWeather);
                                    currentTemperature.setText(String.valueOf(temperature.Temperature.Imperial.Value) + temperature.Temperature.Imperial.Unit);

                                    mApplication.mAppConfigRoot.mWeather.mMeta = temperature.MobileLink;
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Exception exception)
                        {

                        }
                    });
                }
            }
            else if (requestCode == 786)
            {
                // Request 786 restarts location updates when a location helper exists.
                if (mApplication.mLocationHelper != null)
                {
                    mApplication.mLocationHelper.requestLocationUpdates(this);
                }
            }
            else
            {
                if (mContentFragment != null)
                {
                    mContentFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Continues startup once content exists. Purchases count as done when isProductsComplete is
     * null or true. A configured custom launch screen takes priority and is started even while
     * purchases are pending. Otherwise a completed purchase step leads to the terms popup when
     * enabled, or straight to the login check.
     */
    protected void doPostSplashscreen()
    {
        try
        {
            if (hasContentInitiated)
            {
                boolean positiveResult = false;

                if (isProductsComplete != null)
                {
                    if (isProductsComplete)
                    {
                        positiveResult = true;
                    }
                }
                else
                {
                    positiveResult = true;
                }

                if (mApplication.mAppConfigRoot.mCustomLaunchScreen != null)
                {
                    Intent customLauncher = new Intent(this, Activity_CustomLauncher.class);
                    startActivityForResult(customLauncher, 1017);
                }
                else if (positiveResult)
                {
                    if (mApplication.mAppConfigRoot.mSettings.mTermsPopup)
                    {
                        checkForAcceptedTerms();
                    }
                    else
                    {
                        verifyLoginStatus();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the terms dialog until the user taps continue; only the presence of the preference key
     * is checked, not its value. The terms and privacy buttons are hidden when their URL is empty.
     * Continue writes the flag with commit, so it is stored before the login check runs, and the
     * dialog closes in the finally block even if that check throws.
     */
    protected void checkForAcceptedTerms()
    {
        try
        {
            if (mApplication.mAppConfigRoot != null)
            {
                final AppConfig_Settings settingsConfig = mApplication.mAppConfigRoot.mSettings;
                if (settingsConfig != null)
                {
                    final SharedPreferences sharedPreferences = getSharedPreferences("userPreferences", MODE_PRIVATE);
                    if (!sharedPreferences.contains("acceptedTermsAndConditions"))
                    {
                        final Dialog dialog = new Dialog(this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setContentView(R.layout.dialog_terms);
                        Button button = (Button) dialog.findViewById(R.id.dialog_terms_termsButton);
                        if (!TextUtils.isEmpty(settingsConfig.mTermsUrl))
                        {
                            button.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    try
                                    {
                                        mApplication.openUrl(view.getContext(), mApplication.mAppConfigRoot.mSettings.mTermsUrl);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        else
                        {
                            button.setVisibility(View.GONE);
                        }
                        Button button2 = (Button) dialog.findViewById(R.id.dialog_terms_privacyButton);
                        if (!TextUtils.isEmpty(settingsConfig.mPrivacyUrl))
                        {
                            button2.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    try
                                    {
                                        mApplication.openUrl(view.getContext(), mApplication.mAppConfigRoot.mSettings.mPrivacyUrl);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        else
                        {
                            button2.setVisibility(View.GONE);
                        }
                        Button button3 = (Button) dialog.findViewById(R.id.dialog_terms_continueButton);
                        button3.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                try
                                {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("acceptedTermsAndConditions", true);
                                    editor.commit();
                                    verifyLoginStatus();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                finally
                                {
                                    dialog.dismiss();
                                }
                            }
                        });
                        dialog.show();
                    }
                    else
                    {
                        verifyLoginStatus();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the dialog two seconds later on the root view. The runnable reads the field when it
     * runs, so it closes whichever dialog the field holds at that moment.
     */
    protected void dismissProgressDialog()
    {
        try
        {
            if (mProgressDialog != null)
            {
                mRootView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            mProgressDialog.dismiss();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }, 2000);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Tells the splash listener that content is ready. The splash is kept up, marked ready but not
     * closed, only when hasLogin's result is not the "noLogin" literal and a login is still being
     * verified; every other path marks it ready and closes it.
     */
    protected void doneWithSplash()
    {
        try
        {
            if (mApplication.mSubscriptionsHelper.hasLogin() != "noLogin")
            {
                if (!mApplication.mSubscriptionsHelper.isVerifyingLogin())
                {
                    if (mApplication.mSplashListener != null)
                    {
                        mApplication.mSplashListener.markReady();
                        mApplication.mSplashListener.doneWithSplash();
                    }
                }
                else
                {
                    if (mApplication.mSplashListener != null)
                    {
                        mApplication.mSplashListener.markReady();
                    }
                }
            }
            else
            {
                if (mApplication.mSplashListener != null)
                {
                    mApplication.mSplashListener.markReady();
                    mApplication.mSplashListener.doneWithSplash();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shuts down the application-wide background refresh, weather and location helpers before the
     * base class is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        try
        {
            if (mApplication.mBackgroundRefreshHandler != null)
            {
                mApplication.mBackgroundRefreshHandler.destroy();
            }

            if (mApplication.mAccuWeatherHelper != null)
            {
                mApplication.mAccuWeatherHelper.destroy();
            }
            if (mApplication.mLocationHelper != null)
            {
                mApplication.mLocationHelper.destroy();
            }

            // initContent keeps a single listener in the shared sections list; it is removed here.
            mApplication.mSectionsHandler.mSectionsListeners.remove(mSectionsListener);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Colours the key line under the header. Settings are looked up by the current header type and
     * fall back to the "default" entry, so a type with no entry of its own uses that one. A
     * "section" tint on section content uses the current section's colour, or the first available
     * section's colour before a section is chosen. Any other tint string is converted as an RGB
     * colour.
     */
    @Override
    protected void setKeyLine()
    {
        try
        {
            if (mApplication.mAppConfigRoot != null)
            {
                if (mApplication.mAppConfigRoot.mHeaders != null && mApplication.mAppConfigRoot.mHeaders.size() > 0)
                {
                    if (mHeaderKeyLine != null)
                    {
                        AppConfig_Header headerSettings = mApplication.mAppConfigRoot.mHeaders.get(getHeaderType());
                        if (headerSettings == null)
                        {
                            headerSettings = mApplication.mAppConfigRoot.mHeaders.get("Default".toLowerCase());
                        }

                        if (headerSettings != null)
                        {
                            if (headerSettings.mKeyLineTint.equalsIgnoreCase("section") && mContentFragment instanceof Fragment_MixedContent_Section)
                            {
                                Fragment_MixedContent_Section sectionContent = (Fragment_MixedContent_Section) mContentFragment;

                                int sectionColour;

                                if (sectionContent.mCurrentSection != null)
                                {
                                    sectionColour = sectionContent.mCurrentSection.sectionColour;
                                }
                                else
                                {
                                    sectionColour = mApplication.mSectionsHandler.mAvailableSections.get(0).sectionColour;
                                }
                                mHeaderKeyLine.setBackgroundColor(sectionColour);
                                if (mNewContent != null)
                                {
                                    // A section colour of 0 leaves the banner alone; otherwise,
                                    // when enabled, the banner takes the section colour with white
                                    // text and a white-tinted icon.
                                    if (sectionColour != 0)
                                    {
                                        if (mApplication.mSectionsTintNewContentWithSectionColour)
                                        {
                                            mNewContent.mRootContainer.setBackgroundColor(sectionColour);
                                            mNewContent.mUpdatedContentText.setTextColor(Color.WHITE);
                                            mNewContent.mUpdatedContentButton.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                int colour = UpdatedStaticUtils.convertRgbToColour(headerSettings.mKeyLineTint);
                                mHeaderKeyLine.setBackgroundColor(colour);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the login screen only when the app requires a login and none exists; its result,
     * request 1009, then decides between finishing and the data capture form.
     */
    protected void verifyLoginStatus()
    {
        try
        {
            if (mApplication.mAppRequiresLogin && mApplication.mSubscriptionsHelper.hasLogin().equals("noLogin"))
            {
                mApplication.showLogin(this, null, 1009);
            }
            else
            {
                showDataCaptureForm();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the data capture form at most once unless it must be shown until completed. The flag
     * is written right after the form is launched, so later launches skip to zone selection. In
     * show-until-completed mode no flag is written here, so the form appears every time this step
     * runs. The form returns as request 1016.
     */
    protected void showDataCaptureForm()
    {
        try
        {
            if (mApplication.mAppConfigRoot != null && mApplication.mAppConfigRoot.mDataCaptureForm != null)
            {
                //Check if the user has been shown the data capture form before
                SharedPreferences sharedPreferences = getSharedPreferences("userPreferences", MODE_PRIVATE);
                if (!sharedPreferences.contains("shownDataCaptureForm"))
                {
                    mApplication.showDataCaptureForm(this, 1016);

                    if (!mApplication.mAppConfigRoot.mDataCaptureForm.mShowUntilCompleted)
                    {
                        sharedPreferences.edit().putBoolean("shownDataCaptureForm", true).commit();
                    }
                }
                else
                {
                    showZoneSelector();
                }
            }
            else
            {
                showZoneSelector();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Posted to the main handler. When zones exist and no default zone has been chosen, the
     * selector opens with mZonesListener, which continues to the push check; otherwise the push
     * check runs at once.
     */
    protected void showZoneSelector()
    {
        try
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (mApplication.mZoneHelper.hasZones() && !mApplication.mZoneHelper.hasSelectedDefaultZone())
                        {
                            mApplication.showZonesSelector(mMenuHandler.mActivity, mZonesListener);
                        }
                        else
                        {
                            //Now check for push notifications
                            checkPushNotifications();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Without push config, or when the user already set a push preference, or when the dialog was
     * already shown, startup goes straight to handling received pushes. Otherwise the dialog is
     * shown once, and cancelling it stores a false preference before continuing.
     */
    private void checkPushNotifications()
    {
        try
        {
            if (mApplication.mAppConfigRoot != null && mApplication.mAppConfigRoot.mPush != null)
            {
                if (!InfinityPushSDK.checkUserPreference(this) && !hasShownPush)
                {
                    hasShownPush = true;

                    Dialog accountDialog = showPushDialog();
                    accountDialog.setCancelable(true);
                    accountDialog.setCanceledOnTouchOutside(true);
                    accountDialog.show();
                    accountDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            try
                            {
                                InfinityPushSDK.setUserPreference(mApplication, false);
                                doPostPushNotifications();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                else
                {
                    doPostPushNotifications();
                }
            }
            else
            {
                doPostPushNotifications();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Final step of the startup chain: handles any push messages that have already been received.
     */
    protected void doPostPushNotifications()
    {
        try
        {
            handleReceivedPushes();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the push question with one listener for both buttons, so handlePushUserResponse tells
     * them apart by button id. Any exception or Error is logged and null is returned.
     */
    private Dialog showPushDialog()
    {
        try
        {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        handlePushUserResponse(dialog, which);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(MixedMainActivity.this);
            builder.setTitle(mApplication.mTranslationsHelper.getTranslation(R.string.settings_notifications_title));
            builder.setMessage(mApplication.mTranslationsHelper.getTranslation(R.string.str_push_preference));
            builder.setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener);
            return builder.create();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Error error)
        {
            error.printStackTrace();
        }
        return null;
    }

    /**
     * Yes requests the permission and continues. No cancels the dialog, and Dialog.cancel fires
     * the cancel listener set in checkPushNotifications, which stores a false preference and
     * continues, so both answers end in doPostPushNotifications.
     */
    protected void handlePushUserResponse(DialogInterface dialog, int which)
    {
        try
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                mApplication.requestContactsPermission(this);
                doPostPushNotifications();
            }
            else
            {
                dialog.cancel();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Error error)
        {
            error.printStackTrace();
        }
    }

    /**
     * Shows the switcher's child at index 1 directly when on the main thread, and posts the switch
     * otherwise.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                mViewSwitcher.setDisplayedChild(1);
            }
            else
            {
                mViewSwitcher.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            mViewSwitcher.setDisplayedChild(1);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Handles permission results by request code; an empty results array does nothing for any
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try
        {
            // Request 180 starts payments only when every permission was granted. Example: two
            // results with one granted gives passed 1 against length 2, so purchases are marked
            // complete and startup goes on without payments.
            if (requestCode == 180)
            {
                if (grantResults.length > 0)
                {
                    int passed = 0;

                    for (int result : grantResults)
                    {
                        if (result == PackageManager.PERMISSION_GRANTED)
                        {
                            passed++;
                        }
                    }

                    if (passed == grantResults.length)
                    {
                        mGoogleService.startPayments(this);
                    }
                    else
                    {
                        // A null flag stays null, which doPostSplashscreen already treats as
                        // complete.
                        if (isProductsComplete != null)
                        {
                            isProductsComplete = true;
                        }

                        doPostSplashscreen();
                    }
                }
            }
            else if (requestCode == 190)
            {
                // Request 190 continues the push flow only when its first permission was granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    mApplication.requestContactsPermission(this);
                    doPostPushNotifications();
                }
            }
            else if (requestCode == 786)
            {
                // Request 786 starts location updates when granted; when refused, weather is
                // downloaded without a location.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if (mApplication.mLocationHelper != null)
                    {
                        mApplication.mLocationHelper.requestLocationUpdates(this);
                    }
                }
                else
                {
                    if (mApplication.mAccuWeatherHelper != null)
                    {
                        mApplication.mAccuWeatherHelper.downloadWeather();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Clearing mAllowCommit makes commitFragment skip commits from now on, which avoids
     * FragmentTransaction.commit throwing once state has been saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        try
        {
            mAllowCommit = false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Adds content-specific parts after the base header. Section content refreshes the bookmark
     * state and, for a menu whose open-from value is 119, the cached toolbar height with a menu
     * rebuild. Edition content with no header config gets its toolbar built here from the
     * placeholders, zone count and build flags. Any header config is then passed to the fragment.
     */
    @Override
    protected void loadHeader()
    {
        super.loadHeader();
        try
        {
            if (mContentFragment != null)
            {
                if (mContentFragment instanceof Fragment_MixedContent_Section)
                {
                    if (mBookmarkedImage != null && mBookmarkedConfig != null)
                    {
                        updateBookmarked();
                    }

                    if (mApplication.mAppConfigRoot.mMenu.mType != null && mApplication.mAppConfigRoot.mMenu.mOpenFrom == 119)
                    {
                        checkMenuHeight(true);
                    }
                }
                else
                {
                    if (mContentFragment instanceof Fragment_MixedContent_Edition)
                    {
                        if (mHeaderView != null && mHeader == null)
                        {
                            mHeaderView.clearViews();
                            boolean showZonesIcon = false;

                            if (mApplication.mAppConfigRoot != null)
                            {
                                if (mApplication.mAppConfigRoot.mPlaceholders != null)
                                {
                                    if (!TextUtils.isEmpty(mApplication.mAppConfigRoot.mPlaceholders.mHeaderImageUrl))
                                    {
                                        // The logo sits at the left on phones and is centred on
                                        // other devices, and it appears only when a header image
                                        // URL is configured.
                                        mHeaderView.createLogo(this, (mApplication.isPhone ? Gravity.LEFT : Gravity.CENTER));
                                    }
                                }

                                if (mApplication.mZoneHelper.hasZones())
                                {
                                    // The zones icon needs more than one zone: a single zone
                                    // leaves nothing to choose, while two or more show it.
                                    if (mApplication.mZoneHelper.getZoneCount() > 1)
                                    {
                                        showZonesIcon = true;
                                    }
                                }
                            }

                            boolean showRefreshIcon = getResources().getBoolean(R.bool.buildFlag_showRefreshIconForEditionTemplates);
                            if (showRefreshIcon)
                            {
                                mHeaderView.createToolbarIcon(this, R.drawable.ic_refresh, getRefreshClickListener(), Gravity.RIGHT);
                            }
                            if (showZonesIcon)
                            {
                                mHeaderView.createToolbarIcon(this, R.drawable.ic_zones, new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        try
                                        {
                                            // This header selector rebuilds content and tracks the
                                            // change but, unlike mZonesListener, goes on to no
                                            // push check; closing it without a choice does
                                            // nothing.
                                            mApplication.mZoneHelper.showZonesSelector((MixedMainActivity) view.getContext(), new Listeners.Listener_Zones()
                                            {
                                                @Override
                                                public void zoneChanged()
                                                {
                                                    try
                                                    {
                                                        initContent(false);
                                                        if (mApplication.mUsesTracking)
                                                        {
                                                            mApplication.mTrackingHelper.trackZonesChanged(mApplication.mZoneHelper.getSelectedZone().mPublicationName);
                                                        }
                                                    }
                                                    catch (Exception ex)
                                                    {
                                                        ex.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void noSelection()
                                                {

                                                }
                                            });
                                        }
                                        catch (Exception ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                            boolean showSettingsIcon = getResources().getBoolean(R.bool.buildFlag_showSettingsIconForEditionTemplates);
                            if (showSettingsIcon)
                            {
                                mHeaderView.createToolbarIcon(this, R.drawable.ic_open_settings, new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        try
                                        {
                                            mApplication.showSettings((Activity) view.getContext());
                                        }
                                        catch (Exception ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }

                            if (mToolbar != null)
                            {
                                TypedValue tv = new TypedValue();
                                int actionBarHeight = 0;
                                // When the theme has no action bar size, the height stays 0 and
                                // the toolbar, and the fragment's header offset, become zero
                                // height.
                                if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

                                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
                                params.height = actionBarHeight;

                                getSupportActionBar().setHomeButtonEnabled(true);
                                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                                mContentFragment.updateForHeader(actionBarHeight);

                                if (mMenuHandler != null)
                                {
                                    mMenuHandler.createDrawerToggle(mToolbar);
                                }
                            }
                        }
                    }
                }

                if(mHeader != null)
                {
                    mContentFragment.updateForHeader(mHeader);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the menu after a configuration change when the menu type is set and its open-from
     * value is 119, then lets the menu handler react to the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration paramConfiguration)
    {
        super.onConfigurationChanged(paramConfiguration);
        try
        {
            if (mMenuHandler != null)
            {
                if (mApplication.mAppConfigRoot != null)
                {
                    if (mApplication.mAppConfigRoot.mMenu != null)
                    {
                        if (mApplication.mAppConfigRoot.mMenu.mType != null && mApplication.mAppConfigRoot.mMenu.mOpenFrom == 119)
                        {
                            mMenuHandler.modifyMenu();
                        }
                    }
                }

                mMenuHandler.onConfigurationChanged(paramConfiguration);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The menu handler gets the first chance at the item, such as a drawer toggle tap; unhandled
     * items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            if (mMenuHandler != null && mMenuHandler.onOptionsItemSelected(item))
            {
                return true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * With swiping into articles enabled, back behaves like the home button, returning to the
     * first pager page or finishing. Without that setting, or without settings, the default back
     * handling applies.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            if(mApplication.mAppConfigRoot != null && mApplication.mAppConfigRoot.mSettings != null)
            {
                if(mApplication.mAppConfigRoot.mSettings.mSwipeIntoArticles)
                {
                    onHomeClickListener();
                }
                else
                {
                    super.onBackPressed();
                }
            }
            else
            {
                super.onBackPressed();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
