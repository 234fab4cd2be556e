/*
 * Hosts one fragment picked at run time and shapes the window, toolbar and background from the
 * launching intent's extras. onCreate fills mExtras and mIsDialog before calling super.onCreate,
 * and the other overrides read those two fields. setupComponents calls loadFragment, which reuses
 * the fragment already in R.id.fragmentContainer or builds one by reflection. The chosen fragment
 * is kept in displayedFragment, and onBackPressed later asks it whether back may leave the screen.
 * onResume and onActivityResult work through state shared on the application object: the current
 * context and the pending after-log-in runner.
 */
package com.sollario.mustachetest.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.sollario.infinitypro.activity.Activity_Basic;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.fragment.Fragment_MustacheBasic;

/**
 * Generic host of one fragment, named by the "loadThisFragment" extra (its class name); all the
 * intent's extras are handed to the fragment as its arguments. Other extras:
 * "fragmentTitle" (toolbar title), "isDialog" with "dialogWidth"/"dialogHeight" (shown as a
 * floating window of that size in pixels), "removeActionBar" (no toolbar), "suppressBackButton"
 * (no up arrow), "showCloseButton" (an X that closes the screen), "transparentToolbar",
 * "alteredActionBar" (toolbar without title, the fragment shows its own), "allowRotation",
 * "allowCustomBackground" (the fragment draws its own background).
 */
public class Activity_Mixed_FragmentHolderPro extends Activity_Basic
{
    /**
     * Key of the extra holding the fully qualified class name that loadFragment passes to
     * Class.forName; when it is absent or empty, no fragment is shown.
     */
    public static final String EXTRA_FRAGMENT = "loadThisFragment";

    /**
     * Set in onCreate and used later for header colours, night mode, the pending log-in runner and
     * the current context.
     */
    public MustacheApplication application;
    /**
     * The fragment loadFragment last found or created; it stays null when nothing was loaded, and
     * then onBackPressed goes straight to the default handling.
     */
    protected Fragment displayedFragment;
    /**
     * Every flag lookup in this class reads this Bundle, and each getBoolean falls back to false
     * when its key is missing.
     */
    protected Bundle mExtras;
    protected boolean mIsDialog;

    @Override
    protected void onCreate(Bundle b)
    {
        try
        {
            application = MustacheApplication.getInstance();
            mExtras = getIntent().getExtras();
            // A launch without extras still gets a Bundle, so the lookups below return their
            // defaults instead of failing on null.
            if (mExtras == null)
            {
                mExtras = new Bundle();
            }
            mIsDialog = mExtras.getBoolean("isDialog", false);
            if (mIsDialog)
            {
                // Must be set before the window is created.
                setTheme(R.style.Theme_AppCompat_Light_Dialog);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Sits outside the try so the activity is still created when reading the extras fails.
        super.onCreate(b);
    }

    @Override
    protected int getLayout()
    {
        return R.layout.activity_mixed_fragmentholder;
    }

    @Override
    protected void setupViews()
    {
        super.setupViews();
        try
        {
            if (mIsDialog)
            {
                // A missing or non-positive size falls back to 90% of the screen in that
                // dimension; on a 1080×1920 screen with no size extras, Math.round(1080 × 0.9) =
                // 972 wide and Math.round(1920 × 0.9) = 1728 high.
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int width = mExtras.getInt("dialogWidth", 0);
                int height = mExtras.getInt("dialogHeight", 0);
                if (width <= 0)
                    width = Math.round(metrics.widthPixels * 0.9f);
                if (height <= 0)
                    height = Math.round(metrics.heightPixels * 0.9f);
                getWindow().setLayout(width, height);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // Touches outside the floating window leave it open.
                setFinishOnTouchOutside(false);
            }

            // The orientation is only touched when allowRotation is set, and UNSPECIFIED lets the
            // system choose it.
            if (mExtras.getBoolean("allowRotation", false))
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupToolbar()
    {
        super.setupToolbar();
        try
        {
            // Hides the whole container rather than just the toolbar, so with GONE it takes no
            // room in the layout.
            if (mToolbarContainer != null && mExtras.getBoolean("removeActionBar", false))
            {
                mToolbarContainer.setVisibility(View.GONE);
            }

            if (mToolbar != null && getSupportActionBar() != null)
            {
                String title = mExtras.getString("fragmentTitle");
                // The title shows only when fragmentTitle is non-empty and alteredActionBar is
                // off; otherwise the title area is switched off, so no default title appears
                // either.
                if (!TextUtils.isEmpty(title) && !mExtras.getBoolean("alteredActionBar", false))
                {
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                    getSupportActionBar().setTitle(title);
                }
                else
                {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                }

                if (mExtras.getBoolean("suppressBackButton", false))
                {
                    // Both the up arrow and the home button's clickability are switched off.
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setHomeButtonEnabled(false);
                }

                if (mExtras.getBoolean("showCloseButton", false))
                {
                    Drawable close = ContextCompat.getDrawable(this, R.drawable.ic_close);
                    if (close != null)
                    {
                        // mutate gives this icon its own state, so the tint does not spread to
                        // other users of the same drawable; a null drawable is still passed on and
                        // just clears the navigation icon.
                        close = close.mutate();
                        close.setColorFilter(application.getMixedStyleHandler().getHeaderForegroundColour("default"), PorterDuff.Mode.SRC_ATOP);
                    }
                    mToolbar.setNavigationIcon(close);
                    // Tapping the X calls finish directly, so it skips onBackPressed and the
                    // fragment's canGoBack check.
                    mToolbar.setNavigationOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                finish();
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupComponents()
    {
        try
        {
            // false keeps a fragment the fragment manager restored after a re-creation, instead of
            // adding a second one on top of it.
            loadFragment(false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the fragment named by "loadThisFragment" and puts it in R.id.fragmentContainer; an
     * existing one is kept (found again after a re-creation) unless force is set.
     */
    protected void loadFragment(boolean force)
    {
        try
        {
            String fragmentName = mExtras.getString(EXTRA_FRAGMENT);
            // Without a name the container stays empty and displayedFragment keeps its previous
            // value.
            if (TextUtils.isEmpty(fragmentName))
                return;

            if (!force)
            {
                Fragment existing = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
                if (existing != null)
                {
                    displayedFragment = existing;
                    return;
                }
            }

            // Needs a public no-argument constructor; a wrong name or a class that is not a
            // Fragment throws, is caught below, and leaves the container as it was.
            Fragment fragment = (Fragment) Class.forName(fragmentName).newInstance();
            // A copy of the extras, so the fragment's arguments do not share the activity's
            // Bundle; every extra, layout flags included, reaches the fragment.
            fragment.setArguments(new Bundle(mExtras));

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment);
            // commitNow runs the transaction synchronously, so the fragment is attached before
            // displayedFragment is set and the method returns.
            transaction.commitNow();
            displayedFragment = fragment;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void applyTheme()
    {
        try
        {
            if (mToolbar != null)
            {
                // A see-through bar also clears its container's colour and elevation, so no shadow
                // shows beneath it.
                if (mExtras.getBoolean("transparentToolbar", false))
                {
                    mToolbar.setBackgroundColor(Color.TRANSPARENT);
                    if (mToolbarContainer != null)
                    {
                        mToolbarContainer.setBackgroundColor(Color.TRANSPARENT);
                        mToolbarContainer.setTargetElevation(0);
                    }
                }
                else
                {
                    mToolbar.setBackgroundColor(application.getMixedStyleHandler().getHeaderBackgroundColour("default"));
                }
                // The title and any navigation icon take the header foreground colour whether or
                // not the bar is transparent; the icon is mutated for the same reason as the close
                // icon.
                int foreground = application.getMixedStyleHandler().getHeaderForegroundColour("default");
                mToolbar.setTitleTextColor(foreground);
                if (mToolbar.getNavigationIcon() != null)
                {
                    mToolbar.getNavigationIcon().mutate().setColorFilter(foreground, PorterDuff.Mode.SRC_ATOP);
                }
            }

            // Unless the fragment draws its own background, the container is filled black in night
            // mode and white otherwise.
            if (!mExtras.getBoolean("allowCustomBackground", false))
            {
                View container = findViewById(R.id.fragmentContainer);
                if (container != null)
                {
                    container.setBackgroundColor(application.mIsNightMode ? Color.BLACK : Color.WHITE);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void trackPage()
    {
        //NO OP
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            // The navigation helper opens its screens from the activity in front.
            application.mContext = this;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        try
        {
            // A log-in asked for by an edition opened or downloaded from the hosted screen
            // (archive, search, supplements): run the waiting launch on success, drop it otherwise.
            if (requestCode == 1008)
            {
                if (resultCode == RESULT_OK)
                {
                    if (application.mAfterLoginRunner != null)
                    {
                        application.mAfterLoginRunner.run();
                    }
                }
                else
                {
                    // On cancel or failure the waiting launch is dropped, so a later successful
                    // log-in does not start it.
                    application.mAfterLoginRunner = null;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // A fragment that handled back itself (a web view going back a page) keeps the screen.
            if (displayedFragment instanceof Fragment_MustacheBasic && !((Fragment_MustacheBasic) displayedFragment).canGoBack())
            {
                // canGoBack returning false means the fragment used the press itself, so the
                // activity stays open.
                return;
            }
            // The reader's screens (article pop-ups) hand their result back as they are left
            if (displayedFragment instanceof com.sollario.readersdk.fragments.Fragment_Basic && !((com.sollario.readersdk.fragments.Fragment_Basic) displayedFragment).canGoBack())
            {
                return;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Reached when no fragment used the press, or when the check threw.
        super.onBackPressed();
    }
}
