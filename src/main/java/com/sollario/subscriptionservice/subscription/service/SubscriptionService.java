/*
 * Abstract base for a subscription login provider. It keeps the current user name, password and
 * login flags in public fields. It stores the credentials in a private SharedPreferences file and
 * decides content access from the module config's unlock map. Subclasses supply the login
 * requests, response parsing and cookies, and report outcomes through mExternalListener. The
 * getter, poster and internal listener fields are left for subclasses to replace on each request.
 * Password reset, single-purchase checks and user lookup have stub defaults that subclasses may
 * override.
 */
package com.sollario.subscriptionservice.subscription.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.component.http.SubscriptionGetter;
import com.sollario.subscriptionservice.subscription.component.http.SubscriptionHttp;
import com.sollario.subscriptionservice.subscription.component.http.SubscriptionPoster;
import com.sollario.subscriptionservice.subscription.object.SubscriptionResponse;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;

import java.util.ArrayList;
import java.util.Locale;

public abstract class SubscriptionService
{
    protected Context mContext;
    protected static final String SOLLARIO_USER = "user";
    protected static final String SOLLARIO_PASS = "password";
    /**
     * Static fields are not overridden, so a subclass field with the same name hides this one only
     * in the subclass's own code. The load, save and logout methods here always use this file
     * name.
     */
    protected static final String FILE_USER_LOGIN = "sollaRioLogin";
    public String mUser;
    public String mPassword;
    public boolean isVerifyingLogin;
    /**
     * This class only ever clears this flag. A subclass sets it after a successful login, and
     * hasUnlocks returns false until it is true.
     */
    public boolean isLoggedIn;
    public boolean hasCommentsToken;
    public Listeners.Listener_SubscriptionLogin mExternalListener;
    protected SubscriptionHttp.HttpResponseListener mInternalListener;
    protected SubscriptionGetter mSubscriptionGetter;
    protected SubscriptionPoster mSubscriptionPoster;
    protected String mRootUrl;
    protected AppConfig_SubscriptionModule mModuleConfig;

    /**
     * Only stores its arguments, and a null config is accepted. With a null config, hasUnlocks
     * always returns false.
     */
    public SubscriptionService(Context c, AppConfig_SubscriptionModule moduleConfig)
    {
        try
        {
            mModuleConfig = moduleConfig;
            mContext = c;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void loadUserCredentials()
    {
        try
        {
            SharedPreferences sharedPrefs = mContext.getSharedPreferences(FILE_USER_LOGIN, Context.MODE_PRIVATE);
            // Both keys must be present. If either is missing, mUser and mPassword keep whatever
            // values they already had, which may be null.
            if (sharedPrefs.contains(SOLLARIO_USER) && sharedPrefs.contains(SOLLARIO_PASS))
            {
                mUser = sharedPrefs.getString(SOLLARIO_USER, null);
                mPassword = sharedPrefs.getString(SOLLARIO_PASS, null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void saveUserCredentials()
    {
        try
        {
            SharedPreferences sharedPrefs = mContext.getSharedPreferences(FILE_USER_LOGIN, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SOLLARIO_USER, mUser);
            editor.putString(SOLLARIO_PASS, mPassword);
            // commit writes synchronously on the calling thread, so the file is updated before
            // this method returns.
            editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void logout()
    {
        try
        {
            SharedPreferences prefs = mContext.getSharedPreferences(FILE_USER_LOGIN, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // clear removes every key in this preferences file, not only the two credential keys.
            editor.clear();
            editor.commit();
            // The in-memory state is reset only after the commit. If getting the preferences
            // throws, the fields keep their old values.
            isLoggedIn = false;
            mUser = null;
            mPassword = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Determine if specific content is unlocked for this subscription
     *
     * @param unlock unlock id to check
     * @return true if user has access to item identified by unlock, otherwise false
     */
    public boolean hasUnlocks(String unlock)
    {
        try
        {
            // Example: with the user logged in and the map holding "premium", an id of "Premium"
            // becomes "premium" and returns true. An empty or null map returns false. A null id
            // makes toLowerCase throw, the exception is caught, and the method returns false.
            if (isLoggedIn && mModuleConfig != null && mModuleConfig.mUnlocks != null && mModuleConfig.mUnlocks.size() > 0)
            {
                return mModuleConfig.mUnlocks.containsKey(unlock.toLowerCase(Locale.ENGLISH));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The base version ignores the item and always reports no lock.
     */
    public boolean hasLocks(String item)
    {
        return false;
    }

    /*
     * Default(stubbing, implementation) methods. Override in sub classes
     ********************************************************************************* */
    public abstract ArrayList<String> getCustomCookies();

    /**
     * Logs in with whatever credentials the object already holds, typically from
     * loadUserCredentials.
     */
    public abstract void login(Listeners.Listener_SubscriptionLogin loginListener);

    /**
     * Logs in with the given credentials and reports the outcome to the listener.
     */
    public abstract void login(String userName, String password, Listeners.Listener_SubscriptionLogin loginListener, String... additionalParams);

    /**
     * Receives the reply to the login request sent by the two-argument login.
     */
    protected abstract void parseResponse(SubscriptionResponse subscriptionResponse);

    /**
     * The default only logs a warning and never calls the listener, so a caller waiting on it gets
     * no callback.
     */
    public void resetUserPassword(String userName, Listeners.Listener_SubscriptionLogin loginListener)
    {
        Log.w(this.getClass().getSimpleName(), "Error - resetUserPassword not impleemented");
    }

    /**
     * The default reports success at once, on the calling thread, with -1 as the second argument.
     * Any exception thrown by the listener is caught here.
     */
    public void checkSinglePurchaseOption(Activity activityContext, String productId, Listeners.Listener_PaymentResponse listener)
    {
        if (listener != null)
        {
            try
            {
                listener.onSuccess(productId, -1);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The default logs a warning and returns null, so callers must handle a null user.
     */
    public SubscriptionUser getUser()
    {
        Log.w(this.getClass().getSimpleName(), "Error - getUser not impleemented");
        return null;
    }

    /**
     * Enum to set reason for login failure
     */
    public enum LOGIN_FAILURE
    {
        FAILED_NO_USERNAME,
        FAILED_NO_PASSWORD,
        /**
         * ACS_Service reports this for any login reply other than a 201 carrying a location, and
         * for follow-up replies that are neither 200 nor 302.
         */
        FAILED_BAD_USERPASS,
        FAILED_NO_SUBSCRIPTION,
        /**
         * ACS_Service reports FAILED_INVALID when a validation reply is null and when a password
         * reset is not answered with 200.
         */
        FAILED_INVALID, FAILED_BAD_RESPONSE
    }
}
