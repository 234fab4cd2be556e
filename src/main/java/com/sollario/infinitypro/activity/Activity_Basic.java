/*
 * Base activity that, on creation, takes the application singleton and puts one config-change
 * listener into the application's shared list. It then runs toolbar setup, the subclass's
 * setupComponents, applyTheme, the status bar colour and trackPage, in that order. When that
 * listener fires, the toolbar, status bar and theme are applied again on the UI thread. onDestroy
 * takes the listener back out of the list. The class also maps the toolbar's home button to back
 * navigation, sends activity results to the purchase helper first, and can restart the app in a
 * fresh task. Most steps sit in try blocks that print the exception and carry on.
 */
package com.sollario.infinitypro.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.component.Listeners;

public abstract class Activity_Basic extends BasicActivity {
    public AppBarLayout mToolbarContainer;
    public Toolbar mToolbar;

    public InfinityProApplication proApplication;

    protected Listeners.Listener_ConfigChanges mConfigChangeListener;

    @Override
    protected void onCreate(Bundle b) {
        try {
            // Assigned before anything else because the listener registration and the styling
            // steps below all read this field.
            proApplication = InfinityProApplication.getInstance();
            super.onCreate(b);

            // The toolbar is found and made the support action bar before the subclass hooks run,
            // so setupComponents and applyTheme can rely on mToolbar when the layout contains one.
            setupConfigChangeListener();
            setupToolbar();
            setupComponents();
            applyTheme();
            setupStatusBar();
            trackPage();
        } catch (Exception e){e.printStackTrace();}
    }

    protected abstract void setupComponents();
    protected abstract void applyTheme();
    protected abstract void trackPage();

    protected void setupConfigChangeListener() {
        try {
            // The null check means an instance registers once even if this is called again. The
            // contains check stops the same listener going into the shared list twice. If the list
            // is null, nothing is registered.
            if (mConfigChangeListener == null) {
                mConfigChangeListener = getConfigChangeListener();
                if (proApplication.mConfigChangeListeners != null && !proApplication.mConfigChangeListeners.contains(mConfigChangeListener)) {
                    proApplication.mConfigChangeListeners.add(mConfigChangeListener);
                }
            }
        } catch (Exception e){e.printStackTrace();}
    }

    protected void notifyConfigChanged() {
        try {
            // The steps touch views, so they are posted to the UI thread. This order differs from
            // onCreate, where applyTheme comes before the status bar.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        setupToolbar();
                        setupStatusBar();
                        applyTheme();
                    } catch (Exception ex) {ex.printStackTrace();}
                }
            });
        } catch (Exception e){e.printStackTrace();}
    }

    protected void setupStatusBar() {
        try {
            // Status bar colour
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The colour is only set on API 21 and above, where setStatusBarColor exists.
                // Clearing the translucent flag and adding the system-bar-backgrounds flag lets
                // that call take effect. The bar uses a darker shade of the header background.
                if (proApplication != null && proApplication.mStyleHandler != null && proApplication.mStyleHandler.mStyles != null) {
                    Window window = getWindow();
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    int darkerBarColour = proApplication.mStyleHandler.getDarkerColour(proApplication.mStyleHandler.mStyles.mHeaderBg);
                    window.setStatusBarColor(darkerBarColour);
                }
            }
        } catch (Exception e){e.printStackTrace();}
    }

    protected void setupToolbar() {
        try {
            // These views are looked up again on each call. When the layout has no toolbar, the
            // rest of the setup is skipped.
            mToolbarContainer = (AppBarLayout) findViewById(R.id.toolbar_container);
            mToolbar = (Toolbar) findViewById(R.id.toolbar);

            // Base toolbar methods
            if (mToolbar != null) {
                if (proApplication != null && proApplication.mStyleHandler != null) {
                    mToolbar.setTitleTextColor(proApplication.mStyleHandler.getTintColour());
                }
                // The toolbar has to be set as the support action bar before getSupportActionBar
                // is used. The up button shown here produces the home item handled in
                // onOptionsItemSelected.
                setSupportActionBar(mToolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        } catch (Exception e){e.printStackTrace();}
    }

    // Getters
    protected Listeners.Listener_ConfigChanges getConfigChangeListener() {
        // Each call builds a new listener. setupConfigChangeListener keeps it in
        // mConfigChangeListener so that the same instance can be removed in onDestroy.
        return new Listeners.Listener_ConfigChanges() {
            @Override
            public void configChanged() {
                try {
                    notifyConfigChanged();
                } catch (Exception e){e.printStackTrace();}
            }
        };
    }

    // Events
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Only the home/up item is consumed here. Every other id falls through to the
            // superclass.
            switch(item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    return true;
            }
        } catch (Exception e){e.printStackTrace();}
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent reply) {
        try {
            Log.d("AppCore", "onActivityResult(" + requestCode + "," + resultCode + "," + reply);
            // Each link of the chain is null-checked, and if any link is null the result goes
            // straight to the superclass. Results the purchase helper does not handle are also
            // passed on.
            if (application.getSubscriptionManager() != null && application.getSubscriptionManager().getBillingManager() != null && application.getSubscriptionManager().getBillingManager().getGooglePurchaseHelper() != null) {
                if (! application.getSubscriptionManager().getBillingManager().getGooglePurchaseHelper().handleActivityResult(requestCode, resultCode, reply)) {
                    // not handled by the purchase helper, so pass it on
                    super.onActivityResult(requestCode, resultCode, reply);
                } else {
                    Log.d("AppCore", "onActivityResult handled by IABUtil.");
                }
            } else {
                super.onActivityResult(requestCode, resultCode, reply);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    protected void onDestroy() {
        try {
            if (proApplication != null && proApplication.mConfigChangeListeners != null) {
                // Removing the listener stops the shared list from keeping this destroyed
                // activity. super.onDestroy sits outside the try, so it still runs if the removal
                // throws.
                proApplication.mConfigChangeListeners.remove(mConfigChangeListener);
            }
        } catch (Exception e){e.printStackTrace();}
        super.onDestroy();
    }

    @Override
    protected void doRelaunch() {
        try {
            // The main activity is the default target, and the content edition uses the package's
            // launch intent instead. CLEAR_TASK with NEW_TASK wipes the existing task, and finish
            // closes this activity.
            Intent intent = new Intent(this, InfinityProApplication.getMainActivity());
            if(proApplication.mIsContentEdition) {
                intent = new Intent(getPackageManager().getLaunchIntentForPackage(getPackageName()));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } catch (Exception ex) {ex.printStackTrace();}
    }
}
