/*
 * Authenticates a subscriber against a remote login endpoint and keeps the result in a private
 * preferences file. login builds a form of credentials and app identifiers and posts it through
 * SubscriptionPoster; the reply reaches a shared internal listener that calls parseResponse, which
 * on granted access records the expiry, saves credentials and notifies the caller's listener.
 * loadUserCredentials reads the same preferences, reporting success without a request while the
 * stored expiry lies ahead and calling login again once it has passed. logout clears the in-memory
 * expiry state, and every method prints exceptions instead of throwing them.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.sollario;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.component.ServiceStaticUtils;
import com.sollario.subscriptionservice.subscription.component.http.SubscriptionHttp;
import com.sollario.subscriptionservice.subscription.component.http.SubscriptionPoster;
import com.sollario.subscriptionservice.subscription.object.SubscriptionResponse;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class SollaRioService extends SubscriptionService {
    //PROPERTIES Protected -- Settings/Status
    protected Calendar mExpiryDate;

    //CONSTANTS
    protected static final String SOLLARIO_ACCESS = "access";
    /**
     * Preference key for the raw expiry string; the login reply carries the same value under
     * "expiryDate", not under this key.
     */
    protected static final String SOLLARIO_EXPIRES = "expires";

    /**
     * Expiry exactly as received or stored, e.g. "2030-01-31T23:59:59", kept so
     * saveUserCredentials can write it back unchanged.
     */
    protected String mRawExpiryDate;

    public SollaRioService(Context context, AppConfig_SubscriptionModule subscriptionConfig) {
        super(context, subscriptionConfig);
        try {
            // If the resource lookup throws, the exception is only printed and mRootUrl keeps
            // whatever value the superclass gave it, so a later login posts to that value.
            mRootUrl = context.getString(R.string.urls_subscriptions_sollario_login);
        }catch(Exception ex){ex.printStackTrace();}
    }

    @Override
    public void login(Listeners.Listener_SubscriptionLogin loginListener) {
        // Reuses the credentials remembered by an earlier login or by loadUserCredentials.
        login(mUser, mPassword, loginListener);
    }

    @Override
    public void login(String userName, String password, Listeners.Listener_SubscriptionLogin loginListener, String... args) {
        try {
            // Both checks run before any field is changed, so a call with an empty name or
            // password leaves the previous user, password and listener in place.
            if (!TextUtils.isEmpty(userName)) {
                if (!TextUtils.isEmpty(password)) {
                    // The listener and credentials are stored before the request starts because
                    // parseResponse, running later, reads mExternalListener, and
                    // saveUserCredentials may persist the stored user and password.
                    mExternalListener = loginListener;
                    mUser = userName;
                    mPassword = password;
                    String appID = mContext.getString(R.string.config_applicationId);
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put(mContext.getString(R.string.subscriptions_login_node_username), userName);
                    params.put(mContext.getString(R.string.subscriptions_login_node_password), password);
                    params.put(mContext.getString(R.string.subscriptions_login_node_bundle), mContext.getPackageName());
                    params.put(mContext.getString(R.string.subscriptions_login_node_appid), appID);
                    // The device id is derived from both the context and the user name.
                    params.put(mContext.getString(R.string.subscriptions_login_node_udid), ServiceStaticUtils.generateUdid(mContext, userName));

                    if (args != null && args.length > 0) {
                        String pubGuid = args[0];
                        if (pubGuid != null) {
                            params.put(mContext.getString(R.string.subscriptions_login_node_pubguid), pubGuid);
                        }
                    }

                    // A new poster is built for every call, whereas the internal listener is
                    // created once and shared by all later requests.
                    mSubscriptionPoster = new SubscriptionPoster();
                    if (mInternalListener == null)
                        mInternalListener = new SubscriptionHttp.HttpResponseListener() {
                            @Override
                            public void finished(SubscriptionResponse result) {
                                try {
                                    // The reply is parsed inside this callback, so the outcome
                                    // reaches the caller's listener only after the request
                                    // finishes and not before login returns.
                                    parseResponse(result);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            @Override
                            public void cancelled() {}
                        };
                    mSubscriptionPoster.mUrl = mRootUrl;
                    mSubscriptionPoster.mListener = mInternalListener;
                    mSubscriptionPoster.mFormContent = params;
                    mSubscriptionPoster.execute();
                } else {
                    loginListener.failed(LOGIN_FAILURE.FAILED_NO_PASSWORD);
                }
            } else {
                loginListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME);
            }
        }catch(Exception ex){ex.printStackTrace();}
    }

    @Override
    protected void parseResponse(SubscriptionResponse result) {
        try {
            if (result != null){
                // Any status other than 200, or a body that does not start with "{", is reported
                // as FAILED_BAD_RESPONSE; a null result gets no callback at all.
                if(result.mStatusCode == 200) {
                    if (!TextUtils.isEmpty(result.mContent) && result.mContent.startsWith("{")) {
                        JSONObject resultObj = new JSONObject(result.mContent);
                        // optBoolean yields false when "access" is missing or not a boolean, so
                        // such a reply is treated as a bad user name or password.
                        boolean access = resultObj.optBoolean(SOLLARIO_ACCESS);
                        if (access) {
                            String expires = resultObj.optString("expiryDate");
                            if (!TextUtils.isEmpty(expires)) {
                                this.mRawExpiryDate = expires;
                                // The pattern has no zone field, so "2030-01-31T23:59:59" is read
                                // as that wall-clock time in the device's default time zone.
                                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                Date date = formatter.parse(mRawExpiryDate);
                                mExpiryDate = Calendar.getInstance();
                                mExpiryDate.setTime(date);

                                // Credentials are saved before isLoggedIn is set and the listener
                                // called, so a listener that reloads preferences finds them
                                // already written.
                                saveUserCredentials();
                                isLoggedIn = true;
                                if (mExternalListener != null)
                                    mExternalListener.successful();
                            }
                        } else {
                            if (mExternalListener != null)
                                mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS);
                        }
                    } else if (mExternalListener != null) {
                        mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_RESPONSE);
                    }
                } else if (mExternalListener != null) {
                    mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_RESPONSE);
                }
            }
        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
    * Load User Credentials
    * If they exist and haven't expired then login automatically, otherwise login again
    */
    @Override
    public void loadUserCredentials(){
        try {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("sollaRioLogin",Context.MODE_PRIVATE);
            // All four keys must exist; if any one is missing the listener gets
            // FAILED_NO_USERNAME, even when the user name itself is stored.
            if(sharedPreferences.contains(SOLLARIO_ACCESS) && sharedPreferences.contains(SOLLARIO_EXPIRES) &&
                    sharedPreferences.contains("user") && sharedPreferences.contains("password")){
                boolean hasLoggedIn = sharedPreferences.getBoolean(SOLLARIO_ACCESS,false);
                if(hasLoggedIn) {
                    mUser = sharedPreferences.getString("user", null);
                    mPassword = sharedPreferences.getString("password", null);
                    mRawExpiryDate = sharedPreferences.getString(SOLLARIO_EXPIRES,null);
                    if(!TextUtils.isEmpty(mRawExpiryDate)){
                        mExpiryDate = Calendar.getInstance();
                        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date date = formatter.parse(mRawExpiryDate);
                        mExpiryDate.setTime(date);
                        Calendar now = Calendar.getInstance();
                        // With a stored expiry of 2030-01-31T23:59:59, any time after that instant
                        // triggers a fresh login with the stored user and password; up to that
                        // instant the user counts as logged in with no request.
                        if(now.getTimeInMillis() > mExpiryDate.getTimeInMillis()){
                            //Time to login again!
                            login(mUser, mPassword, mExternalListener);
                        }else{
                            //Successful/Automatic Login!
                            isLoggedIn = true;
                            if (mExternalListener != null)
                                mExternalListener.successful();
                        }
                    }
                }
            }else {
                if (mExternalListener != null)
                    mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME);
            }
        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Save Users Credentials To Preferences
     */
    @Override
    protected void saveUserCredentials(){
        // The superclass save runs first, and this file then writes the access flag and expiry
        // into the "sollaRioLogin" file that loadUserCredentials reads.
        super.saveUserCredentials();
        try {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("sollaRioLogin",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(SOLLARIO_ACCESS,true);
            editor.putString(SOLLARIO_EXPIRES,mRawExpiryDate);
            // commit writes synchronously, so the values are on disk before parseResponse goes on
            // to notify the listener.
            editor.commit();
        }catch(Exception ex){ex.printStackTrace();}
    }

    //NOT APPLICABLE!
    @Override
    public ArrayList<String> getCustomCookies() {
        // Callers must handle null here; no cookie list is ever produced.
        return null;
    }

    @Override
    public void logout() {
        // The superclass logout runs first, and only then is the local state cleared; the access
        // flag and expiry in preferences are not touched here.
        super.logout();
        try{
            isLoggedIn = false;
            this.mRawExpiryDate = null;
            this.mExpiryDate = null;
        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Get User
     * NOT IMPLEMENTED
     */
    @Override
    public SubscriptionUser getUser() {
        // Always null, so callers cannot get a user object from this service.
        return null;
    }

}
