/*
 * Hosts one fragment chosen at run time from the intent extras, with the extras bundle kept in
 * mExtras and read by every later step. onCreate reads the extras and the dialog and close flags
 * before handing on to super.onCreate. setupViews then sizes the window as a dialog if asked, and
 * either reuses the fragment the fragment manager restored or builds it by reflection. When the
 * hosted fragment is a reader Fragment_Basic, it supplies the menu, handles clicks and decides
 * back presses. Each step catches and prints its own exceptions, so a failure leaves the screen
 * partly set up instead of crashing it.
 */
package com.sollario.infinitypro.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.sollario.infinitypro.R;
import com.sollario.infinitypro.fragment.Fragment_ArticleStub;
import com.sollario.infinitypro.object.Article;
import com.sollario.readersdk.components.objects.FauxMenuItem;

/**
 * Hosts the one fragment named by class in the extra "loadThisFragment", under a toolbar titled
 * "fragmentTitle"; the fragment gets all the extras as its arguments. Other extras: "isDialog"
 * shows the screen as a dialog of "dialogWidth" by "dialogHeight" pixels (either may be left out),
 * "removeActionBar" hides the toolbar, "suppressBackButton" drops its back arrow,
 * "showCloseButton" offers a close item instead, and "allowRotation" lets the screen rotate. A
 * reader fragment supplies the menu, handles its items and decides whether back leaves.
 */
public class Activity_FragmentHolderPro extends Activity_BasicTitleToolbar {

    public static final String FRAGMENT_CLASS = "loadThisFragment";
    public static final String FRAGMENT_TITLE = "fragmentTitle";

    protected Fragment displayedFragment;
    /**
     * Intent extras, or an empty bundle when the intent has none; the null checks elsewhere cover
     * the case where reading them threw first.
     */
    protected Bundle mExtras;
    protected boolean isDialog = false;
    protected boolean showCloseButton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            mExtras = getIntent().getExtras();
            // An empty bundle lets the later getBoolean, getInt and containsKey calls return their
            // defaults instead of failing on null.
            if (mExtras == null) {
                mExtras = new Bundle();
            }
            isDialog = mExtras.getBoolean("isDialog", false);
            showCloseButton = mExtras.getBoolean("showCloseButton", false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_pro_fragmentholder;
    }

    @Override
    protected void setRotationLock() {
        try {
            // Only an explicit true unlocks rotation; a missing extra falls back to the base
            // class's lock.
            if (mExtras != null && mExtras.getBoolean("allowRotation", false)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                super.setRotationLock();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        try {
            if (isDialog) {
                // The defaults only survive if positive, so any value of zero or below, including
                // these defaults, ends up as MATCH_PARENT. For example, dialogWidth 800 with no
                // dialogHeight gives 800 wide by MATCH_PARENT high.
                int width = mExtras.getInt("dialogWidth", WindowManager.LayoutParams.MATCH_PARENT);
                int height = mExtras.getInt("dialogHeight", WindowManager.LayoutParams.WRAP_CONTENT);
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.width = width > 0 ? width : WindowManager.LayoutParams.MATCH_PARENT;
                params.height = height > 0 ? height : WindowManager.LayoutParams.MATCH_PARENT;
                // Dims what is behind the window to 0.6 once FLAG_DIM_BEHIND is set, and a touch
                // outside the dialog finishes the activity.
                params.dimAmount = 0.6f;
                getWindow().setAttributes(params);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                setFinishOnTouchOutside(true);
            }

            // After a restart the fragment manager has already put the fragment back.
            displayedFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentHolder_fragment);
            // With no restored fragment and no class extra, displayedFragment stays null, and the
            // menu and back handling fall through to the base class.
            if (displayedFragment == null && mExtras.containsKey(FRAGMENT_CLASS)) {
                displayedFragment = loadByReflection(mExtras.getString(FRAGMENT_CLASS), mExtras);
                if (displayedFragment != null) {
                    // commit only schedules the add, but displayedFragment is already set, so the
                    // menu and back code can use it at once.
                    getSupportFragmentManager().beginTransaction().add(R.id.fragmentHolder_fragment, displayedFragment).commit();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null when the class cannot be made or is not a fragment. An article stub is handed the
     * "article" extra.
     */
    protected Fragment loadByReflection(String className, Bundle args) {
        try {
            // Needs a public no-argument constructor; a missing class or failed construction is
            // caught and gives null.
            Object object = Class.forName(className).newInstance();
            if (object instanceof Fragment) {
                Fragment fragment = (Fragment) object;
                fragment.setArguments(args);
                if (fragment instanceof Fragment_ArticleStub) {
                    Parcelable article = args.getParcelable("article");
                    // The instanceof test also covers a missing extra, which leaves mArticle
                    // untouched.
                    if (article instanceof Article) {
                        ((Fragment_ArticleStub) fragment).mArticle = (Article) article;
                    }
                }
                return fragment;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        try {
            if (mTitle != null) {
                String title = mExtras != null ? mExtras.getString(FRAGMENT_TITLE) : null;
                // A missing or empty title extra clears the title to an empty string rather than
                // keeping any earlier text.
                mTitle.setText(!TextUtils.isEmpty(title) ? title : "");
            }
            if (mExtras != null && mExtras.getBoolean("removeActionBar", false)) {
                // Hiding the container collapses the whole toolbar area; the bare toolbar is
                // hidden only when no container exists.
                if (mToolbarContainer != null) {
                    mToolbarContainer.setVisibility(View.GONE);
                } else if (mToolbar != null) {
                    mToolbar.setVisibility(View.GONE);
                }
            }
            // Turning off both the up arrow and the home button leaves nothing on the left side of
            // the toolbar to tap.
            if (mExtras != null && mExtras.getBoolean("suppressBackButton", false) && getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            if (displayedFragment instanceof com.sollario.readersdk.fragments.Fragment_Basic) {
                com.sollario.readersdk.fragments.Fragment_Basic fragment = (com.sollario.readersdk.fragments.Fragment_Basic) displayedFragment;
                // A menu layout of -1 means the fragment has no menu. Its items are inflated
                // before the close item, so close comes last.
                if (fragment.getMenuLayout() != -1) {
                    getMenuInflater().inflate(fragment.getMenuLayout(), menu);
                    fragment.setupMenu(menu);
                }
            }
            if (showCloseButton) {
                getMenuInflater().inflate(R.menu.menu_fragmentholder_close, menu);
                MenuItem close = menu.findItem(R.id.action_close);
                if (close != null) {
                    // The close title is replaced with the translated string rather than the one
                    // in the menu resource.
                    close.setTitle(proApplication.getTranslatedString(R.string.str_close));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Close is checked first, so the fragment never sees this click.
            if (item.getItemId() == R.id.action_close) {
                finish();
                return true;
            }
            if (displayedFragment instanceof com.sollario.readersdk.fragments.Fragment_Basic) {
                // A false return from the fragment passes the item on to the base class, for
                // example for the up arrow.
                if (((com.sollario.readersdk.fragments.Fragment_Basic) displayedFragment).processMenuClick(new FauxMenuItem(item))) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        try {
            // A fragment that reports it cannot go back swallows the press; if the check throws,
            // back proceeds as normal.
            if (displayedFragment instanceof com.sollario.readersdk.fragments.Fragment_Basic && !((com.sollario.readersdk.fragments.Fragment_Basic) displayedFragment).canGoBack()) {
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onBackPressed();
    }
}
