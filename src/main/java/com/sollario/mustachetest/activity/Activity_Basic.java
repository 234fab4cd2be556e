/*
 * Each screen's content is the subclass's getLayout, inflated in onCreate, and trackPage is then
 * called from inside super.onCreate. On every resume the activity registers itself as the
 * application's current context and re-checks the login. mAllowCommit is raised in
 * onResumeFragments and lowered in onSaveInstanceState, giving subclasses a flag to check before
 * committing fragments. Activity results are offered to the store purchase helper first, and reach
 * super only when it does not consume them.
 */
package com.sollario.mustachetest.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

/**
 * Root of the mustache activities: inflates getLayout() as mRootView, keeps the application in
 * mApplication and tracks the page once created. Purchase-flow results go to the store helper
 * before the activity sees them.
 */
public abstract class Activity_Basic extends AppCompatActivity
{
    /**
     * Intent of a launcher instance that found this task already running; it hands its intent over
     * here before closing, so the running instance can still act on a push it carried.
     */
    public static Intent sIntent;

    /**
     * Cast from getApplication in onCreate. If it stays null, onResume and handleReceivedPushes
     * fail inside their try blocks and only log.
     */
    public MustacheApplication mApplication;
    protected View mRootView;
    /**
     * Whether fragment transactions may be committed: false until the activity is confirmed (see
     * MixedMainActivity) or resumed, and again once its state has been saved.
     */
    public boolean mAllowCommit = false;

    protected abstract int getLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            mApplication = (MustacheApplication) getApplication();
            // Inflated with no parent, so the root's own layout_width and layout_height are
            // dropped and setContentView gives it match-parent size.
            mRootView = getLayoutInflater().inflate(getLayout(), null);
            setContentView(mRootView);
            // Runs inside super.onCreate, so an override already sees the inflated views but not
            // the fields a subclass sets after calling super.
            trackPage();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            // The navigation helper opens its screens from the activity in front; back from the
            // background, the login is re-checked from it.
            mApplication.mContext = this;
            mApplication.checkLoginStillValid(this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResumeFragments()
    {
        // Set before the subclasses commit their pending fragments in their override.
        if (!isFinishing())
        {
            // A finishing activity never gets the flag, so it never allows commits while it is
            // being torn down.
            mAllowCommit = true;
        }
        super.onResumeFragments();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Lowered before super saves the state, because committing a fragment transaction after
        // that point throws IllegalStateException.
        mAllowCommit = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            PS_SubscriptionManager subscriptionManager = null;
            // Any link in this chain may be null; a missing one just sends the result on to super.
            if (mApplication != null && mApplication.mPaymentsHelper != null)
            {
                subscriptionManager = mApplication.mPaymentsHelper.mSubscriptionManager;
            }
            if (subscriptionManager != null && subscriptionManager.getBillingManager() != null
                    && subscriptionManager.getBillingManager().getGooglePurchaseHelper() != null
                    && subscriptionManager.getBillingManager().getGooglePurchaseHelper().handleActivityResult(requestCode, resultCode, data))
            {
                // A purchase-flow result, consumed by the store helper.
                return;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Also reached when the lookup throws, so a failure there never swallows the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens what a received push points to. The push is read from the intent a second launcher
     * instance handed over (sIntent) or else from this activity's own intent; it is handled once.
     */
    protected void handleReceivedPushes()
    {
        try
        {
            // sIntent takes precedence over getIntent and is cleared at once, so a handed-over
            // intent is used only once, even when it carries no push.
            Intent intent = sIntent != null ? sIntent : getIntent();
            sIntent = null;

            if (intent != null && intent.getExtras() != null)
            {
                String deepLinkKey = getString(R.string.json_deepLink_gcm);
                Bundle extras = intent.getExtras();
                // Only extras that carry the deep-link key count as a push; other extras are left
                // untouched.
                if (extras.containsKey(deepLinkKey))
                {
                    mApplication.handlePush(this, extras);
                    // The key is removed after handling, so a later call with the same intent does
                    // not open the push a second time.
                    intent.removeExtra(deepLinkKey);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Tracks this screen; subclasses add their page view.
     */
    protected void trackPage()
    {
        //NO OP
    }
}
