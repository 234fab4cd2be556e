/*
 * Reads its content from the application's config root in onCreate. loadScreen sets the
 * background, loads the banner from the config's asset folder in the cache dir, and fills the
 * actions container with one TranslatedButton per configured action, plus an optional action
 * button at the end. Every button finishes the screen with RESULT_OK. Only listed actions with a
 * non-empty action string are then passed to the navigation helper, by tagging the clicked view
 * with a menu tab item. Config fonts are resolved through the fonts helper's name-to-path map and
 * FontCache.
 */
package com.sollario.mustachetest.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.object.config.AppConfig_CustomLaunchButton;
import com.sollario.mustachetest.object.config.AppConfig_CustomLaunchScreen;
import com.sollario.mustachetest.object.config.AppConfig_Font;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuTabItem;
import com.sollario.mustachetest.widget.TranslatedButton;
import com.sollario.readersdk.widgets.FontCache;

/**
 * Launch screen from the config's CustomLaunchScreen, shown after the splash: a banner image (an
 * asset of the config), the selection text and one button per action. A button's action is run as
 * a navigation menu action (epaper, weather, archive ...); it and the action button below the list
 * then close the screen with RESULT_OK. Leaving with back gives RESULT_CANCELED.
 */
public class Activity_CustomLauncher extends Activity_Basic
{
    protected AppConfig_CustomLaunchScreen mLaunchScreen;
    protected ImageView mBanner;
    protected TextView mSelectionText;
    protected LinearLayout mActionsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            mBanner = (ImageView) findViewById(R.id.customLauncher_banner);
            mSelectionText = (TextView) findViewById(R.id.customLauncher_selectionText);
            mActionsContainer = (LinearLayout) findViewById(R.id.customLauncher_actions);

            if (mApplication.mAppConfigRoot != null)
            {
                mLaunchScreen = mApplication.mAppConfigRoot.mCustomLaunchScreen;
            }
            if (mLaunchScreen == null)
            {
                // With no launch screen configured it closes at once with RESULT_OK, so the caller
                // goes on as if the screen had been completed.
                setResult(RESULT_OK);
                finish();
                return;
            }
            loadScreen();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void loadScreen()
    {
        try
        {
            // A colour of 0 here gives a transparent background; unlike the button and font
            // colours below, it is not skipped.
            mRootView.setBackgroundColor(mLaunchScreen.mBackgroundColour);

            if (mBanner != null && !TextUtils.isEmpty(mLaunchScreen.mBannerImage))
            {
                // The image name is joined onto the cache dir's config/assets folder, e.g.
                // banner.png becomes <cacheDir>/config/assets/banner.png.
                String bannerPath = mApplication.mCacheDir + "/config/assets/" + mLaunchScreen.mBannerImage;
                mBanner.setTag(bannerPath);
                MustacheApplication.mImageHandler.loadBitmap(bannerPath, mBanner);
            }

            if (mSelectionText != null)
            {
                mSelectionText.setText(mApplication.getTranslatedString(mLaunchScreen.mSelectionText));
                applyFont(mSelectionText, mLaunchScreen.mFont);
            }

            if (mActionsContainer != null)
            {
                if (mLaunchScreen.mActions != null)
                {
                    // Buttons are added in config order, each with runsAction true. The action
                    // button goes last with false, so it only closes the screen.
                    for (AppConfig_CustomLaunchButton action : mLaunchScreen.mActions)
                    {
                        mActionsContainer.addView(createButton(action, true));
                    }
                }
                if (mLaunchScreen.mActionButton != null)
                {
                    mActionsContainer.addView(createButton(mLaunchScreen.mActionButton, false));
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected View createButton(final AppConfig_CustomLaunchButton config, final boolean runsAction)
    {
        TranslatedButton button = new TranslatedButton(this);
        try
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = mApplication.halfMargin;
            params.bottomMargin = mApplication.halfMargin;
            button.setLayoutParams(params);
            button.setGravity(Gravity.CENTER);
            // A null transformation method removes any all-caps transform from the theme, so the
            // text keeps its configured case.
            button.setTransformationMethod(null);
            button.setText(config.text);
            // 0 is read as no colour set, so the theme's button background stays.
            if (config.bgColor != 0)
            {
                button.setBackgroundColor(config.bgColor);
            }
            applyFont(button, config.mFont);

            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // The result is set and finish called before the action runs. finish only
                        // schedules the close, so runAction can still use this activity and the
                        // clicked view.
                        setResult(RESULT_OK);
                        finish();
                        if (runsAction && !TextUtils.isEmpty(config.action))
                        {
                            runAction(view, config);
                        }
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
        return button;
    }

    /**
     * Hands the action to the navigation helper as if it were a menu item.
     */
    protected void runAction(View view, AppConfig_CustomLaunchButton config)
    {
        try
        {
            // A new menu item carries the action, type and text. It is attached to the view under
            // the navigation menu's tab tag before the view is handed to the navigation click
            // listener.
            AppConfig_MenuTabItem item = new AppConfig_MenuTabItem();
            item.mAction = config.action;
            item.mType = config.type;
            item.mText = config.text;
            view.setTag(R.id.tag_navigationMenu_tab, item);
            mApplication.mNavigationHelper.mNavigationClickListener.onClick(view);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void applyFont(TextView textView, AppConfig_Font font)
    {
        try
        {
            // A missing font block leaves the view's style as it is.
            if (font == null)
                return;

            // Each part is skipped when unset: colour 0, size 0 or less, or an empty name.
            if (font.mColour != 0)
                textView.setTextColor(font.mColour);
            // The size is applied in sp.
            if (font.mSize > 0)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, font.mSize);
            if (!TextUtils.isEmpty(font.mName) && mApplication.mFontsHelper != null && mApplication.mFontsHelper.mFontsMap != null)
            {
                // The config names a font, and the map turns that name into a path for FontCache.
                // If no typeface comes back, the view keeps its current one.
                String fontPath = mApplication.mFontsHelper.mFontsMap.get(font.mName);
                Typeface typeface = FontCache.get(fontPath, this, true);
                if (typeface != null)
                    textView.setTypeface(typeface);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout()
    {
        return R.layout.activity_customlauncher;
    }
}
