/*
 * performLogin checks that a login address, an email and a password are all present, then starts a
 * LoginTask. The task posts the form on a background thread and returns either the parsed JSON or
 * a DownloaderException. onPostExecute, on the main thread, turns that result into loginSucceeded
 * or loginFailed. Bad input and exceptions in performLogin also end in loginFailed. mLoginListener
 * is read only when a result is reported, so it must be set by then to hear it.
 */
package com.sollario.infinitypro.component.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollario.httputils.DownloaderException;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.component.Listeners;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Logs the user in with the template config's login provider (mAppConfig.mLoginProvider, the
 * provider's login address). The email and password are posted as a form; the provider answers
 * {"access":true,"token":"...","expiryDate":"2030-01-01T00:00:00"}. Only an answer granting access
 * stores the credentials and their expiry in the "prefsFile" preferences (loginEmail,
 * loginPassword, loginExpiry); anything else is reported as a failure.
 */
public class LoginHelper {

    /**
     * This is the same file name the background refresh settings use, and the login keys are added
     * next to those values without clearing them.
     */
    public static final String PREFS_FILE = "prefsFile";
    public static final String PREFS_EMAIL = "loginEmail";
    public static final String PREFS_PASSWORD = "loginPassword";
    public static final String PREFS_EXPIRY = "loginExpiry";

    /**
     * The timeout is used both for connecting and for reading, so a stalled provider ends the
     * attempt after 30 seconds in either phase.
     */
    protected static final int CONNECTION_TIMEOUT = 30000;

    public Listeners.Listener_Login mLoginListener;

    /**
     * Holds the latest task only; a second performLogin replaces the reference without stopping
     * the first, whose answer still reaches the listener.
     */
    protected LoginTask mLoginTask;

    public void performLogin(Activity activity, String email, String password) {
        try {
            InfinityProApplication application = InfinityProApplication.getInstance();
            String loginUrl = null;
            if (application != null && application.mAppConfig != null) {
                // The configured provider value goes through buildFeedUrl; a null or empty result
                // fails the login just below.
                loginUrl = application.buildFeedUrl(application.mAppConfig.mLoginProvider);
            }

            if (TextUtils.isEmpty(loginUrl) || TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                // A missing address, email or password is reported at once, before any network
                // work, as a bad-request error with no token.
                loginFailed(activity, new DownloaderException(DownloaderException.ERROR.REQUEST_BAD_REQUEST), null);
                return;
            }

            // The task keeps the application context rather than the activity while it runs.
            mLoginTask = new LoginTask(activity.getApplicationContext(), loginUrl, email, password);
            mLoginTask.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            loginFailed(activity, new DownloaderException(DownloaderException.ERROR.EXCEPTION, ex, 0), null);
        }
    }

    protected void loginSucceeded(Context context, String email, String password, String expiry, String token) {
        try {
            // commit writes synchronously, so the values are stored before the listener is told.
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
            editor.putString(PREFS_EMAIL, email);
            editor.putString(PREFS_PASSWORD, password);
            editor.putString(PREFS_EXPIRY, expiry);
            editor.commit();

            if (mLoginListener != null) {
                mLoginListener.loginSuccess(token);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void loginFailed(Context context, DownloaderException exception, String token) {
        try {
            if (mLoginListener != null) {
                mLoginListener.loginFailure(exception, token);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts the login form off the main thread and reports on it.
     */
    protected class LoginTask extends AsyncTask<Void, Void, Object> {

        protected Context mContext;
        protected String mUrl, mEmail, mPassword;

        protected LoginTask(Context context, String url, String email, String password) {
            mContext = context;
            mUrl = url;
            mEmail = email;
            mPassword = password;
        }

        /**
         * Returns the provider's JSON answer, or the DownloaderException of a failed request.
         */
        @Override
        protected Object doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                // Every value is URL-encoded, so a password such as a&b is sent as a%26b and
                // cannot be read as a second field.
                String form = "email=" + URLEncoder.encode(mEmail, "UTF-8")
                        + "&password=" + URLEncoder.encode(mPassword, "UTF-8")
                        + "&bundle=" + URLEncoder.encode(mContext.getPackageName(), "UTF-8");

                connection = (HttpURLConnection) new URL(mUrl).openConnection();
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.setReadTimeout(CONNECTION_TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();

                int responseCode = connection.getResponseCode();
                // Any status other than 200, even another 2xx such as 201, becomes a failure that
                // carries that status code.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return new DownloaderException(DownloaderException.ERROR.REQUEST_OTHERHTTPCODE, null, responseCode);
                }

                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                in.close();

                // A body that is not a JSON object throws here and is returned as an EXCEPTION
                // error by the catch below.
                return new JSONObject(bytes.toString("UTF-8"));
            } catch (Exception ex) {
                ex.printStackTrace();
                return new DownloaderException(DownloaderException.ERROR.EXCEPTION, ex, 0);
            } finally {
                if (connection != null) {
                    // Runs on every return path, success or failure, so the connection is always
                    // disconnected.
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                if (result instanceof JSONObject) {
                    JSONObject answer = (JSONObject) result;
                    String token = answer.optString("token", null);
                    String expiry = answer.optString("expiryDate", null);
                    // Success needs both access true and a non-empty expiryDate, so
                    // {"access":true} alone is a failure; any token is still passed along on
                    // failure.
                    if (answer.optBoolean("access", false) && !TextUtils.isEmpty(expiry)) {
                        loginSucceeded(mContext, mEmail, mPassword, expiry, token);
                    } else {
                        loginFailed(mContext, new DownloaderException(DownloaderException.ERROR.REQUEST_BAD_REQUEST), token);
                    }
                } else if (result instanceof DownloaderException) {
                    // Network and HTTP errors from doInBackground keep their own error kind and
                    // status code.
                    loginFailed(mContext, (DownloaderException) result, null);
                } else {
                    loginFailed(mContext, new DownloaderException(DownloaderException.ERROR.EXCEPTION), null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
