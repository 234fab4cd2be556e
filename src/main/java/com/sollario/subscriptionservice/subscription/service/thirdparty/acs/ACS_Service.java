/*
 * Logs a user in to a remote account service in two HTTP steps. First it POSTs the credentials as
 * JSON; the 201 reply must carry a location. Then it GETs that location; a 200 JSON reply there
 * marks the user logged in and saves the credentials. Stored credentials can instead be
 * revalidated with a GET on the login URL, which falls back to a full login when the reply is not
 * 200. A separate POST requests a password reset. Each request replaces the shared getter or
 * poster and internal listener, and every result goes to the current mExternalListener, so a late
 * reply to an earlier request reports to whichever listener was set last.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.acs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.component.http.SubscriptionGetter;
import com.sollario.subscriptionservice.subscription.component.http.SubscriptionHttp;
import com.sollario.subscriptionservice.subscription.component.http.SubscriptionPoster;
import com.sollario.subscriptionservice.subscription.object.SubscriptionResponse;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class ACS_Service extends SubscriptionService
{
    /**
     * The two URLs are built in the constructor from string resources, with the domain substituted
     * in.
     */
    protected String mLoginUrl;
    protected String mForgottenPasswordUrl;
    protected String mLoginGoTo;
    /**
     * These content types are passed to the HTTP helpers. The login type is also reused for the
     * follow-up and validation GETs.
     */
    protected String mCustomContentTypeLogin;
    protected String mCustomContentTypeForgottenPassword;

    /**
     * Hides the base class's file name only inside this class, which reads it only in
     * loadUserCredentials. super.loadUserCredentials, saveUserCredentials and logout still use the
     * base file.
     */
    protected static final String FILE_USER_LOGIN = "acsLogin";
    protected static final String FILE_USERNAME = "username";
    protected static final String FILE_PASSWORD = "password";

    /**
     * If any resource is missing, the exception is caught and every field after that point stays
     * null. Later requests would then run with a null URL or content type.
     */
    public ACS_Service(Context c, AppConfig_SubscriptionModule moduleConfig)
    {
        super(c, moduleConfig);
        try
        {
            String domainName = c.getString(R.string.urls_acs_domain);
            mLoginUrl = c.getString(R.string.urls_acs_root_login);
            // Both URL templates contain a {yourdomain} placeholder, which is replaced with the
            // domain resource.
            mLoginUrl = mLoginUrl.replace("{yourdomain}", domainName);

            mForgottenPasswordUrl = c.getString(R.string.urls_acs_root_forgottenPassword);
            mForgottenPasswordUrl = mForgottenPasswordUrl.replace("{yourdomain}", domainName);

            mCustomContentTypeLogin = c.getString(R.string.contentType_acs_request_login);
            mCustomContentTypeForgottenPassword = c.getString(R.string.contentType_acs_request_forgottenPassword);
            mLoginGoTo = c.getString(R.string.urls_acs_login_goto);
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
            // Uses the stored fields, so if they are empty or null, the two-argument version
            // reports FAILED_NO_USERNAME or FAILED_NO_PASSWORD.
            login(mUser, mPassword, loginListener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void login(final String username, final String password, final Listeners.Listener_SubscriptionLogin loginListener, String... additionalValues)
    {
        try
        {
            // The user name is checked before the password, so when both are empty only
            // FAILED_NO_USERNAME is reported. additionalValues are never read.
            if (!TextUtils.isEmpty(username))
            {
                if (!TextUtils.isEmpty(password))
                {
                    // The fields are set before the request is sent, so the no-argument login and
                    // saveUserCredentials later use these values even if this login fails.
                    mUser = username;
                    mPassword = password;
                    mExternalListener = loginListener;
                    mSubscriptionPoster = new SubscriptionPoster();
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

                        // Cancellation is ignored, so the external listener gets no callback for a
                        // cancelled request.
                        @Override
                        public void cancelled()
                        {

                        }
                    };
                    // Builds the body
                    // {"rememberMe":true,"authCredentials":{"username":…,"password":…}}.
                    JSONObject rootObj = new JSONObject();
                    rootObj.put("rememberMe", true);
                    JSONObject paramsObj = new JSONObject();
                    paramsObj.put("username", username);
                    paramsObj.put("password", password);
                    rootObj.put("authCredentials", paramsObj);
                    mSubscriptionPoster.mUrl = mLoginUrl;
                    mSubscriptionPoster.mListener = mInternalListener;
                    mSubscriptionPoster.mCustomContentType = mCustomContentTypeLogin;
                    mSubscriptionPoster.mJObject = rootObj;
                    // Starts the request. The reply arrives later through
                    // mInternalListener.finished, which goes to parseResponse.
                    mSubscriptionPoster.execute();
                }
                else
                {
                    // The listener is not null-checked in either failure branch. A null listener
                    // throws, the exception is caught, and nothing is reported.
                    loginListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_NO_PASSWORD);
                }
            }
            else
            {
                loginListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_NO_USERNAME);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void parseResponse(SubscriptionResponse subscriptionResponse)
    {
        try
        {
            if (subscriptionResponse != null)
            {
                // Only a 201 whose body is a JSON object continues to the second step. A null
                // reply, any other status, or a body not starting with "{" falls through to the
                // failure report below.
                if (subscriptionResponse.mStatusCode == 201)
                {
                    if (!TextUtils.isEmpty(subscriptionResponse.mContent) && subscriptionResponse.mContent.startsWith("{"))
                    {
                        // If the body starts with "{" but is not valid JSON, this throws, the
                        // catch below swallows the error, and the listener gets no callback.
                        JSONObject responseObj = new JSONObject(subscriptionResponse.mContent);
                        if (responseObj != null)
                        {
                            // optString returns an empty string when "location" is absent, so a
                            // missing key is handled by the empty check.
                            String location = responseObj.optString("location");
                            if (!TextUtils.isEmpty(location))
                            {
                                followLocation(location);
                                // Returns here so the failure report below is skipped. The outcome
                                // now comes from parseFollowLocationResponse.
                                return;
                            }
                        }
                    }
                }
            }
            if (mExternalListener != null)
            {
                mExternalListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_BAD_USERPASS);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * GETs the location taken from the login reply. It replaces the shared getter and internal
     * listener, so the reply goes to parseFollowLocationResponse.
     */
    protected void followLocation(String url)
    {
        try
        {
            mSubscriptionGetter = new SubscriptionGetter();
            mInternalListener = new SubscriptionHttp.HttpResponseListener()
            {
                @Override
                public void finished(SubscriptionResponse subscriptionResponse)
                {
                    try
                    {
                        parseFollowLocationResponse(subscriptionResponse);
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
            mSubscriptionGetter.mUrl = url;
            mSubscriptionGetter.mListener = mInternalListener;
            mSubscriptionGetter.mCustomContentType = mCustomContentTypeLogin;
            mSubscriptionGetter.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void parseFollowLocationResponse(SubscriptionResponse subscriptionResponse)
    {
        if (subscriptionResponse != null)
        {
            try
            {
                // A null reply reaches no callback at all, and neither does a 200 whose body is
                // not a JSON object.
                if (subscriptionResponse.mStatusCode == 200)
                {
                    if (!TextUtils.isEmpty(subscriptionResponse.mContent) && subscriptionResponse.mContent.startsWith("{"))
                    {
                        JSONObject responseObj = new JSONObject(subscriptionResponse.mContent);
                        if (responseObj != null)
                        {
                            // The flag is set and the credentials saved before success is
                            // reported, so the listener already sees a logged-in state with the
                            // credentials stored.
                            isLoggedIn = true;
                            saveUserCredentials();
                            if (mExternalListener != null)
                            {
                                mExternalListener.successful();
                            }
                        }
                    }
                    if (subscriptionResponse.mHeaders != null && subscriptionResponse.mHeaders.length > 0)
                    {
                        for (Header header : subscriptionResponse.mHeaders)
                        {

                        }
                    }
                }
                else
                {
                    // a redirect is neither a success nor a failure
                    if (subscriptionResponse.mStatusCode != 302 && mExternalListener != null)
                    {
                        mExternalListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_BAD_USERPASS);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * super first fills mUser and mPassword from the base file. Validation then runs only if this
     * class's own file holds a username key and both loaded values are non-empty.
     */
    @Override
    public void loadUserCredentials()
    {
        super.loadUserCredentials();

        try
        {
            SharedPreferences sharedPrefs = mContext.getSharedPreferences(FILE_USER_LOGIN, Context.MODE_PRIVATE);
            if (sharedPrefs.contains(FILE_USERNAME))
            {
                if (!TextUtils.isEmpty(mUser) && !TextUtils.isEmpty(mPassword))
                {
                    // mExternalListener may still be null here, because only login and
                    // resetUserPassword set it. In that case the result shows only through
                    // isLoggedIn.
                    validateUserLogin();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET to the login URL with no credentials in the request. The reply goes to
     * parseValidationResponse.
     */
    protected void validateUserLogin()
    {
        try
        {
            mSubscriptionGetter = new SubscriptionGetter();
            mInternalListener = new SubscriptionHttp.HttpResponseListener()
            {
                @Override
                public void finished(SubscriptionResponse subscriptionResponse)
                {
                    try
                    {
                        parseValidationResponse(subscriptionResponse);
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
            mSubscriptionGetter.mUrl = mLoginUrl;
            mSubscriptionGetter.mListener = mInternalListener;
            mSubscriptionGetter.mCustomContentType = mCustomContentTypeLogin;
            mSubscriptionGetter.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void parseValidationResponse(final SubscriptionResponse subscriptionResponse)
    {
        try
        {
            if (subscriptionResponse != null)
            {
                // A 200 marks the user logged in without saving the credentials again, since they
                // were loaded from storage.
                if (subscriptionResponse.mStatusCode == 200)
                {
                    isLoggedIn = true;
                    if (mExternalListener != null)
                    {
                        mExternalListener.successful();
                    }
                }
                else
                {
                    // Any other status retries a full login with the stored credentials, and that
                    // login reports to the same listener.
                    login(mUser, mPassword, mExternalListener);
                }
            }
            else
            {
                if (mExternalListener != null)
                {
                    // Only a null reply counts as a validation failure.
                    mExternalListener.failed(LOGIN_FAILURE.FAILED_INVALID);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void saveUserCredentials()
    {
        // Writes to the base class's file, not to this class's own file.
        super.saveUserCredentials();
    }


    @Override
    public ArrayList<String> getCustomCookies()
    {
        // No cookies are supplied, so callers receive null rather than an empty list.
        return null;
    }

    @Override
    public void logout()
    {
        // super already clears the base file and these fields. This class's own file is not
        // cleared.
        super.logout();
        try
        {
            mUser = null;
            mPassword = null;
            isLoggedIn = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void resetUserPassword(String userName, final Listeners.Listener_SubscriptionLogin loginListener)
    {
        try
        {
            if (!TextUtils.isEmpty(userName))
            {
                // Replaces the login listener, so a reset result is reported through the same
                // successful and failed callbacks that login uses.
                mExternalListener = loginListener;
                mSubscriptionPoster = new SubscriptionPoster();
                mInternalListener = new SubscriptionHttp.HttpResponseListener()
                {
                    @Override
                    public void finished(SubscriptionResponse subscriptionResponse)
                    {
                        try
                        {
                            parsePasswordResetResponse(subscriptionResponse);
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
                // The body is {"username":…}, sent with the reset content type to the reset URL.
                JSONObject rootObj = new JSONObject();
                rootObj.put("username", userName);
                mSubscriptionPoster.mUrl = mForgottenPasswordUrl;
                mSubscriptionPoster.mListener = mInternalListener;
                mSubscriptionPoster.mCustomContentType = mCustomContentTypeForgottenPassword;
                mSubscriptionPoster.mJObject = rootObj;
                mSubscriptionPoster.execute();
            }
            else
            {
                // Unlike login, this branch checks the listener for null.
                if (loginListener != null)
                {
                    loginListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_NO_USERNAME);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void parsePasswordResetResponse(SubscriptionResponse subscriptionResponse)
    {
        try
        {
            if (subscriptionResponse != null)
            {
                // Only a 200 counts as success. Any other status, or a null reply, reports
                // FAILED_INVALID.
                if (subscriptionResponse.mStatusCode == 200)
                {
                    if (mExternalListener != null)
                    {
                        mExternalListener.successful();
                    }
                }
                else
                {
                    if (mExternalListener != null)
                    {
                        mExternalListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_INVALID);
                    }
                }
            }
            else
            {
                if (mExternalListener != null)
                {
                    mExternalListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_INVALID);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasUnlocks(String unlock)
    {
        // Delegates to the base check, so isLoggedIn and the config's unlock map decide the
        // result.
        return super.hasUnlocks(unlock);
    }

    @Override
    public SubscriptionUser getUser()
    {
        // Returns null without the warning the base method logs.
        return null;
    }
}
