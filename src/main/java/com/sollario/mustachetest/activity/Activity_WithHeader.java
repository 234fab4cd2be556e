/*
 * Serves as a base for screens topped by a configurable HeaderView. onCreate gives the header a
 * listener that supplies the title from getHeaderTitle and a click listener chosen by each item's
 * type string. It also registers a night-mode listener with the application, and onDestroy removes
 * it again. Each applyTheme sets a black or white background and reloads the header for
 * getHeaderType from the application config. Share and save act on mSelectedArticle, and the
 * bookmark icon uses mBookmarkedConfig and mBookmarkedImage, all of which subclasses assign.
 * Subclasses may also override the empty hooks for weather icons, the key line, header items and
 * the home button.
 */
package com.sollario.mustachetest.activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sollario.infinitypro.object.Article;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.object.config.AppConfig_FontSetting;
import com.sollario.mustachetest.object.config.AppConfig_Header;
import com.sollario.mustachetest.object.config.AppConfig_HeaderItem;
import com.sollario.mustachetest.widget.HeaderView;

import java.util.ArrayList;

public abstract class Activity_WithHeader extends Activity_HeaderWithToolbar
{
    protected HeaderView mHeaderView;
    protected Listeners.Listener_Header mHeaderListener;
    protected Listeners.Listener_NightMode mNightModeListener;
    protected AppConfig_Header mHeader;
    protected View mToolbarCustomContainer;
    protected View mHeaderKeyLine;
    /**
     * The article that share and save act on; while it is null, both clicks do nothing.
     */
    protected Article mSelectedArticle;
    /**
     * Bookmark icon settings read by updateBookmarked. Nothing is redrawn unless both this and
     * mBookmarkedImage are set.
     */
    protected AppConfig_HeaderItem mBookmarkedConfig;
    protected ImageView mBookmarkedImage;
    /**
     * Folder prefix for header asset images, built in onCreate from the application's cache
     * directory.
     */
    protected String mAssetLocation;

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        try {
            // The key line and custom container are looked up only when a toolbar exists;
            // otherwise both stay null.
            if(mToolbar != null) {
                mHeaderKeyLine = mToolbar.findViewById(R.id.toolbar_keyLine);
                mToolbarCustomContainer = findViewById(R.id.toolbar_customContainer);
                if(mToolbarCustomContainer != null) {
                    mToolbarCustomContainer.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            mHeaderView = findViewById(R.id.headerView);
            // HeaderView calls back through this listener for its title, per-item click listeners,
            // content changes and newly created items. Failures in setupHeaderItems are caught
            // here.
            mHeaderListener = new Listeners.Listener_Header()
            {
                @Override
                public String getTitle()
                {
                    return getHeaderTitle();
                }

                @Override
                public View.OnClickListener getHeaderItemListener(String type)
                {
                    return getClickListener(type);
                }

                @Override
                public void headerContentChanged(ViewGroup view, ArrayList<AppConfig_HeaderItem> headerItems)
                {
                    try
                    {
                        setupHeaderItems(view, headerItems);
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void headerItemCreated(View headerItemView, AppConfig_HeaderItem headerItem)
                {
                    // Only items whose type is "Weather", in any letter case, are passed to the
                    // registerWeatherIcon hook.
                    if(headerItem.mType.equalsIgnoreCase("Weather")) {
                        registerWeatherIcon(headerItemView);
                    }
                }
            };
            mHeaderView.mListener = mHeaderListener;
            mAssetLocation = mApplication.mCacheDir + "/config/assets/";

            mNightModeListener = new Listeners.Listener_NightMode() {
                @Override
                public void nightModeChanged() {
                    try{
                        applyTheme();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // Lets a night-mode switch re-run applyTheme on this screen. onDestroy removes it, so
            // the application does not keep calling a destroyed activity.
            mApplication.mNightModeListeners.add(mNightModeListener);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void registerWeatherIcon(View headerItemView) {
        //NOOP
    }

    @Override
    protected void applyTheme() {
        // Night mode gives a black root background and day mode white. The header is reloaded each
        // time, so its items pick up the new mode.
        super.applyTheme();
        try {
            if(mApplication.mIsNightMode) {
                mRootView.setBackgroundColor(Color.BLACK);
            } else {
                mRootView.setBackgroundColor(Color.WHITE);
            }
            loadHeader();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void loadHeader() {
        try {
            // The header loads only when the config holds at least one header. mHeader can still
            // become null if no entry matches the type. setKeyLine runs either way.
            if (mApplication.mAppConfigRoot != null && mApplication.mAppConfigRoot.mHeaders != null && mApplication.mAppConfigRoot.mHeaders.size() > 0) {
                String type = getHeaderType();
                mHeader = mApplication.mAppConfigRoot.mHeaders.get(type);
                mHeaderView.loadHeader(type, this);
            }
            setKeyLine();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a header item type, ignoring letter case, to its action. "fontsize" and "text-size"
     * share one action, as do "home" and "logo". An unknown type, or an exception, returns null.
     */
    protected View.OnClickListener getClickListener(String type)
    {
        try
        {
            if (type.equalsIgnoreCase("close"))
            {
                return getCloseClickListener();
            } else if (type.equalsIgnoreCase("nightmode"))
            {
                return getNightModeClickListener();
            } else if (type.equalsIgnoreCase("share"))
            {
                return getShareClickListener();
            } else if (type.equalsIgnoreCase("fontsize") || type.equalsIgnoreCase("text-size"))
            {
                return getFontSizeClickListener();
            } else if (type.equalsIgnoreCase("save"))
            {
                return getSaveArticleClickListener();
            } else if (type.equalsIgnoreCase("home") || type.equalsIgnoreCase("logo"))
            {
                // Builds a fresh listener that forwards to the onHomeClickListener hook, which
                // does nothing unless a subclass overrides it.
                return new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            onHomeClickListener();
                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                };
            } else if (type.equalsIgnoreCase("weather")) {
                return getWeatherClickListener();
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    protected View.OnClickListener getCloseClickListener()
    {
        try
        {
            return new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    try
                    {
                        // Closes this screen.
                        finish();
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    protected View.OnClickListener getNightModeClickListener()
    {
        try
        {
            return new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    try
                    {
                        // Toggles night mode through the application.
                        mApplication.switchNightMode();
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    protected View.OnClickListener getWeatherClickListener()
    {
        try
        {
            return new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    try
                    {
                        // Hands the weather request to the application, using the clicked view's
                        // context.
                        mApplication.loadWeather(v.getContext());
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    protected View.OnClickListener getFontSizeClickListener()
    {
        try
        {
            return new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    try
                    {
                        adjustFontSize();
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    protected View.OnClickListener getShareClickListener()
    {
        try
        {
            return new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Records the share with tracking, when enabled, before handing the
                        // article's share link and headline to the application.
                        if (mSelectedArticle != null)
                        {
                            if (mApplication.mUsesTracking)
                            {
                                mApplication.mTrackingHelper.trackArticleShared(mSelectedArticle);
                            }
                            mApplication.share(v.getContext(), mSelectedArticle.shareLink, mSelectedArticle.Headline);
                        }
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    protected View.OnClickListener getSaveArticleClickListener()
    {
        try
        {
            return new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        if (mSelectedArticle != null)
                        {
                            // Toggles the bookmark, then redraws the icon so it shows the new
                            // state.
                            if(mApplication.mBookmarkHandler.isBookmarked(mSelectedArticle))
                            {
                                mApplication.mBookmarkHandler.removeBookmark(mSelectedArticle);
                            } else
                            {
                                mApplication.mBookmarkHandler.doBookmark(mSelectedArticle);
                            }
                            updateBookmarked();
                        }
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Shows the mChangeState image while the article is bookmarked and mImage otherwise; both
     * branches require mImage to be non-empty. The tag is set to the same path before loading. The
     * configured tint is applied in day mode; in night mode -1 is passed.
     */
    protected void updateBookmarked() {
        try {
            if (mBookmarkedConfig != null && mBookmarkedImage != null && mSelectedArticle != null) {
                if(mApplication.mBookmarkHandler.isBookmarked(mSelectedArticle)) {
                    if(!TextUtils.isEmpty(mBookmarkedConfig.mImage)) {
                        mBookmarkedImage.setTag(mAssetLocation + mBookmarkedConfig.mChangeState);
                        MustacheApplication.mImageHandler.loadBitmap(mAssetLocation + mBookmarkedConfig.mChangeState, mBookmarkedImage, !mApplication.mIsNightMode ? mBookmarkedConfig.mTint : -1);
                    }
                } else {
                    if(!TextUtils.isEmpty(mBookmarkedConfig.mImage)) {
                        mBookmarkedImage.setTag(mAssetLocation + mBookmarkedConfig.mImage);
                        MustacheApplication.mImageHandler.loadBitmap(mAssetLocation + mBookmarkedConfig.mImage, mBookmarkedImage, !mApplication.mIsNightMode ? mBookmarkedConfig.mTint : -1);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cycles each article font setting through steps 0 to 3. Each step multiplies the current size
     * by 1.2 and rounds; after step 3 the next call restores the original size and step 0. For
     * example, an original size of 15 becomes 18, then 22 (from 21.6), then 26 (from 26.4), then
     * 15 again. Each size is stored under its placeholder key. "currentTextSize" holds the step of
     * the last setting in the list.
     */
    protected void adjustFontSize()
    {
        try
        {
            if(mApplication.mAppConfigRoot.mFonts != null) {
                ArrayList<AppConfig_FontSetting> fonts = mApplication.mAppConfigRoot.mFonts.mArticleFonts;
                if (fonts != null && fonts.size() > 0)
                {
                    int fontStep = 0;
                    SharedPreferences prefs = getSharedPreferences("userPreferences", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    for (AppConfig_FontSetting fontSetting : fonts)
                    {
                        if (fontSetting.mStep >= 3)
                        {
                            fontSetting.mSize = fontSetting.mOriginalSize;
                            fontSetting.mStep = 0;
                        } else
                        {
                            fontSetting.mStep = fontSetting.mStep + 1;
                            fontSetting.mSize = (int) Math.round(fontSetting.mSize * 1.2);
                        }
                        editor.putInt(fontSetting.mPlaceholder, fontSetting.mSize);
                        fontStep = fontSetting.mStep;
                    }
                    editor.putInt("currentTextSize", fontStep);
                    // commit writes the preferences synchronously before returning.
                    editor.commit();
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void onHomeClickListener()
    {
        //NO OP
    }

    @Override
    protected void onDestroy() {
        try{
            // Unregisters the night-mode listener before the superclass teardown runs.
            mApplication.mNightModeListeners.remove(mNightModeListener);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Supplies the text HeaderView shows as its title, through mHeaderListener.
     */
    protected abstract String getHeaderTitle();

    protected void setKeyLine() {
        //NO OP
    }

    protected void setupHeaderItems(ViewGroup container, ArrayList<AppConfig_HeaderItem> headerItems) {
        //NO OP
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    /**
     * Rather than reloading the header at once, it posts the reload to the root view to run 100 ms
     * later. Exceptions thrown by that delayed run are caught inside it.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try
        {
            mRootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadHeader();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
