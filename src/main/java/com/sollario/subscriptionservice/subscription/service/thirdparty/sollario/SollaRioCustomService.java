/*
 * Signs users in and runs password actions against one password URL from resources, sending every
 * value as a query parameter through a SubscriptionGetter. login stores the username and password,
 * sends action 0 and passes the reply, through a shared internal listener, to parseResponse. That
 * method accepts only an HTTP 200 JSON body whose action is "valid"; it then saves credentials,
 * marks the user logged in and notifies the external listener. onRequestPassword builds a URL that
 * depends on an action code and reports through the password listener, tagged with that code. A
 * stored login is judged only by whether its preference keys are present.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.sollario;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.component.http.SubscriptionGetter;
import com.sollario.subscriptionservice.subscription.component.http.SubscriptionHttp;
import com.sollario.subscriptionservice.subscription.object.SubscriptionResponse;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class SollaRioCustomService extends SubscriptionService
{
    /**
     * Base URL for every request in this class; login and the password actions differ only in
     * their query string. If the resource lookup fails it stays null, and the concatenated URLs
     * begin with "null".
     */
    protected String mPasswordUrl;
    /**
     * Holds the most recent caller's listener. A newer request replaces it, so a reply to an
     * earlier request is reported to the newer listener.
     */
    protected Listeners.Listener_SubscriptionPassword subscriptionPasswordListener;
    protected SubscriptionHttp.HttpResponseListener mForgottenPasswordListener;

    /**
     * This class only ever reports FAILED_INVALID; the other values are left for callers to use.
     */
    public enum PASSWORD_FAILURE
    {
        FAILED_NO_USERNAME,
        FAILED_NO_PASSWORD,
        FAILED_NO_CONFIRMPASSWORD,
        FAILED_NO_PASSWORDS_MATCH,
        FAILED_NO_SECURITY,
        FAILED_INVALID
    }

    public SollaRioCustomService(Context context, AppConfig_SubscriptionModule config)
    {
        super(context, config);

        try
        {
            mPasswordUrl = context.getString(R.string.urls_subscriptions_sollario_password);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void login(Listeners.Listener_SubscriptionLogin loginListener)
    {
        try
        {
            login(mUser, mPassword, loginListener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void login(String username, String password, Listeners.Listener_SubscriptionLogin loginListener, String... params)
    {
        try
        {
            // Stored before the request so that parseResponse and saveUserCredentials see them
            // when the reply arrives.
            mExternalListener = loginListener;

            mUser = username;
            mPassword = password;

            // Created once and reused; it reads mExternalListener when each reply arrives, so the
            // latest caller is the one notified.
            if (mInternalListener == null)
            {
                mInternalListener = new SubscriptionHttp.HttpResponseListener()
                {
                    @Override
                    public void finished(SubscriptionResponse subscriptionResponse)
                    {
                        try
                        {
                            parseResponse(subscriptionResponse);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void cancelled()
                    {

                    }
                };
            }

            // Example: username "a b" and password "x&y" give
            // ?username=a+b&password=x%26y&action=0.
            String url = mPasswordUrl + "?username=" + encodeParam(username) + "&password=" + encodeParam(password) + "&action=0";

            // A fresh getter for each call; the field keeps only the latest one.
            mSubscriptionGetter = new SubscriptionGetter();
            mSubscriptionGetter.mUrl = url;
            mSubscriptionGetter.mListener = mInternalListener;

            mSubscriptionGetter.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void parseResponse(SubscriptionResponse response)
    {
        try
        {
            // Stays false for a non-200 status, an empty body, a body not starting with "{" or an
            // action other than "valid" (compared ignoring case). Every such case becomes
            // FAILED_BAD_USERPASS.
            boolean success = false;

            if(response != null)
            {
                if(response.mStatusCode == 200 && !TextUtils.isEmpty(response.mContent))
                {
                    //Check for JSON format
                    if(response.mContent.startsWith("{"))
                    {
                        // Malformed JSON throws, and the exception is only printed, so the
                        // listener gets neither success nor failure.
                        JSONObject jsonObject = new JSONObject(response.mContent);
                        if(jsonObject != null)
                        {
                            String action = jsonObject.optString("action");

                            if(!TextUtils.isEmpty(action))
                            {
                                if(action.equalsIgnoreCase("valid"))
                                {
                                    // Credentials are saved before isLoggedIn is set and before
                                    // the listener is called, so a successful() handler finds them
                                    // already stored.
                                    saveUserCredentials();
                                    isLoggedIn = true;

                                    if (mExternalListener != null)
                                        mExternalListener.successful();

                                    success = true;
                                }
                            }
                        }
                    }
                }
            }

            if(!success)
            {
                if (mExternalListener != null)
                    mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public SubscriptionUser getUser()
    {
        return null;
    }

    @Override
    public ArrayList<String> getCustomCookies()
    {
        return null;
    }

    /**
     * The action picks the URL shape: 2 sends only the email, 3 sends email, key and new password,
     * and any other value sends username, current password and aConfirmPassword as the new
     * password.
     */
    public void onRequestPassword(int action, String username, String aPassword, String aConfirmPassword, String aSecurity,
                                  Listeners.Listener_SubscriptionPassword passwordListener)
    {
        try
        {
            this.subscriptionPasswordListener = passwordListener;

            // A new listener per request, so the response is reported with this request's action
            mForgottenPasswordListener = new SubscriptionHttp.HttpResponseListener()
            {
                @Override
                public void finished(SubscriptionResponse subscriptionResponse)
                {
                    try
                    {
                        parseResponse(action, subscriptionResponse);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void cancelled()
                {
                }
            };

            String url = mPasswordUrl;

            switch(action)
            {
                case 2:
                    // Example: username "a b" with action 2 gives ?email=a+b&action=2.
                    url += "?email=" + encodeParam(username) + "&action=" + action;
                    break;
                case 3:
                    url += "?email=" + encodeParam(username) + "&key=" + encodeParam(aSecurity) + "&newPassword=" +
                            encodeParam(aPassword) + "&action=" + action;
                    break;
                default:
                    url += "?username=" + encodeParam(username) + "&password=" + encodeParam(aPassword) + "&newpassword=" +
                            encodeParam(aConfirmPassword) + "&action=" + action;
                    break;
            }



            mSubscriptionGetter = new SubscriptionGetter();
            mSubscriptionGetter.mUrl = url;
            mSubscriptionGetter.mListener = mForgottenPasswordListener;

            mSubscriptionGetter.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * String.valueOf turns null into the text "null", so a null value is sent as that text rather
     * than throwing. UTF-8 is a required charset on Java, so the declared exception is not
     * expected here.
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException
    {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Uses the same acceptance rules as the login parser, but reports to the password listener
     * with the request's action. Unlike that parser, it also reports FAILED_INVALID when parsing
     * throws.
     */
    protected void parseResponse(int action, SubscriptionResponse response)
    {
        try
        {
            boolean success = false;

            if(response != null)
            {
                if(response.mStatusCode == 200 && !TextUtils.isEmpty(response.mContent))
                {
                    //Check for JSON format
                    if(response.mContent.startsWith("{"))
                    {
                        JSONObject jsonObject = new JSONObject(response.mContent);
                        if(jsonObject != null)
                        {
                            String aAction = jsonObject.optString("action");

                            if(!TextUtils.isEmpty(aAction))
                            {
                                if(aAction.equalsIgnoreCase("valid"))
                                {
                                    if (subscriptionPasswordListener != null)
                                        subscriptionPasswordListener.successful(action);

                                    success = true;
                                }
                            }
                        }
                    }
                }
            }

            if(!success)
            {
                if (subscriptionPasswordListener != null)
                    subscriptionPasswordListener.failed(action, true, PASSWORD_FAILURE.FAILED_INVALID);
            }
        }
        catch (Exception e)
        {
            // A successful() handler that throws also lands here, so the listener can get failed
            // after successful for the same reply.
            e.printStackTrace();
            if (subscriptionPasswordListener != null)
                subscriptionPasswordListener.failed(action, true, PASSWORD_FAILURE.FAILED_INVALID);
        }
    }

    @Override
    public void loadUserCredentials()
    {
        try
        {
            // Only checks that the "user" and "password" keys exist; their values are not read
            // into mUser or mPassword. A missing key reports FAILED_NO_USERNAME.
            SharedPreferences prefs = mContext.getSharedPreferences("sollaRioLogin", mContext.MODE_PRIVATE);

            if(prefs != null)
            {
                if(prefs.contains("user") && prefs.contains("password"))
                {
                    isLoggedIn = true;

                    if (mExternalListener != null)
                        mExternalListener.successful();
                }
                else
                {
                    if (mExternalListener != null)
                        mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Logs out the user and marks the service as logged out
     */
    @Override
    public void logout()
    {
        super.logout();

        try
        {
            // Cleared here after the base logout; the "sollaRioLogin" preferences are not touched
            // in this class.
            isLoggedIn = false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
