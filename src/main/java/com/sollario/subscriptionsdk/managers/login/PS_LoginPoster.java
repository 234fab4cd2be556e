/*
 * Runs a login request off the main thread and reports its text answer to a listener on the main
 * thread. The constructor fixes the credentials, package and device id for the subclass's
 * doInBackground to send. Whatever string that method returns reaches onPostExecute, where a
 * non-null answer goes to finished and null goes to cancelled, the same callback a cancelled task
 * gets.
 */
package com.sollario.subscriptionsdk.managers.login;

import android.os.AsyncTask;

/**
 * Sends a login to a subscription server in the background and hands the server's answer to the
 * listener on the main thread. Subclasses make the request for their server in doInBackground and
 * return the answer's text.
 */
public abstract class PS_LoginPoster extends AsyncTask<Object, Void, String> {

    /**
     * Told with the server's answer, or that the login was cancelled.
     */
    public interface HttpRetrieverListener {
        void finished(String response);
        void cancelled();
    }

    protected String userName;
    protected String password;
    protected String applicationPackage;
    protected String deviceID;
    protected HttpRetrieverListener listener;

    public PS_LoginPoster(String userName, String password, String applicationPackage, String deviceID, HttpRetrieverListener listener) {
        this.userName = userName;
        this.password = password;
        this.applicationPackage = applicationPackage;
        this.deviceID = deviceID;
        this.listener = listener;
    }

    @Override
    protected abstract String doInBackground(Object... params);

    @Override
    protected void onPostExecute(String response) {
        // Listener exceptions are caught and printed here so that none escapes the framework
        // callback.
        try {
            if (listener != null) {
                // Returning null from doInBackground is how a failed request reaches the listener:
                // it arrives as cancelled, not as finished with an empty answer.
                if (response != null) {
                    listener.finished(response);
                } else {
                    listener.cancelled();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the task is cancelled, AsyncTask calls this instead of onPostExecute, so the listener
     * gets only one of its two callbacks.
     */
    @Override
    protected void onCancelled() {
        try {
            if (listener != null) {
                listener.cancelled();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
