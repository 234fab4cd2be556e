/*
 * Stores login-derived subscriptions in the map it extends, keyed by publication GUID. initialise
 * must run first: it sets the context that every prefs and file method uses and loads the
 * subscriptions file saved earlier. A subclass gets a server answer and passes it to loginResult,
 * which rebuilds the map, saves both the login and the subscriptions or else logs out, and then
 * tells the listener. hasAccess and isLoggedIn only read the map and the prefs, while logout
 * clears both stores.
 */
package com.sollario.subscriptionsdk.managers.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Subscriptions that come from logging in to a subscription server, keyed by publication GUID
 * (UNIVERSAL_SUB for all publications). The login (user name, password) is kept in the
 * "login_prefs_file" preferences and the subscriptions in a file, so both last until logout.
 * Subclasses post the login to their server and read its answer in loginResult.
 */
public class PS_LoginManager extends HashMap<String, PS_SubscriptionPurchase> {

    private static final long serialVersionUID = 1L;

    /** The GUID a subscription to every publication is kept under */
    public static final String UNIVERSAL_SUB = "00000000-0000-0000-0000-000000000000";

    protected static final String LOGIN_PREFS_FILE = "login_prefs_file";
    protected static final String SUBSCRIPTIONS_FILE = "ps_login_subscriptions";

    /**
     * Told how a login ended.
     */
    public interface LoginListener {
        void success();
        void failure(String message);
    }

    /**
     * A saved login.
     */
    public static class Login {
        public String username;
        public String password;

        public Login(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * transient keeps the context out of Java serialization, and saveSubscriptions writes a plain
     * HashMap copy rather than this object.
     */
    protected transient Context mContext;
    protected String mApplicationPackage;
    /**
     * Once this is set, loginResult changes nothing and reports failure.
     */
    protected boolean isDestroyed;

    public PS_LoginManager() {
        super();
    }

    /**
     * Must run before the prefs and file methods, which all read mContext. The saved file is
     * merged into the map, which is empty for a new instance.
     */
    public void initialise(Context context) {
        try {
            mContext = context;
            mApplicationPackage = context.getPackageName();
            restoreSubscriptions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the server's answer to a login: JSON {"access":true,"enddate":"..."} gives a subscription
     * to every publication until the end date. Anything else is a failed login.
     */
    protected void loginResult(String username, String password, String response, LoginListener listener) {
        if (!isDestroyed) {
            // Earlier subscriptions are dropped before the answer is read, so a failed login also
            // leaves the map empty.
            clear();
            try {
                JSONObject root = new JSONObject(response);
                if (root.optBoolean("access", false)) {
                    // optString gives "" when enddate is missing, and how an end date counts as
                    // ended is left to PS_SubscriptionPurchase.
                    put(UNIVERSAL_SUB, new PS_SubscriptionPurchase(UNIVERSAL_SUB, root.optString("enddate")));
                    // Saved after the put, so the file written by saveSubscriptions holds this new
                    // subscription.
                    saveLogin(username, password);
                    if (listener != null) {
                        listener.success();
                    }
                    return;
                }
                // An access value of false, or a missing one, also erases the saved login and the
                // file. A response that is not JSON skips this, so the saved login stays while the
                // map is empty.
                logout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached when destroyed, when access is false or when parsing fails, and the message is
        // always empty.
        if (listener != null) {
            listener.failure("");
        }
    }

    /**
     * Keeps the login and the subscriptions it gave for next time.
     */
    protected void saveLogin(String username, String password) {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(LOGIN_PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("loggedin", true);
            editor.putString("username", username);
            editor.putString("password", password);
            // commit writes synchronously, so the prefs are on disk before the subscriptions file
            // is written.
            editor.commit();
            saveSubscriptions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logged in: a login is saved and it still gives a subscription that has not ended.
     */
    public Boolean isLoggedIn() {
        // Example: loggedin true with one unexpired entry gives true, while loggedin true with
        // only ended entries, or with an empty map, gives false.
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(LOGIN_PREFS_FILE, Context.MODE_PRIVATE);
            if (prefs.getBoolean("loggedin", false)) {
                for (PS_SubscriptionPurchase subscription : values()) {
                    if (!subscription.isExpired()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The saved login, or null when there is none.
     */
    public Login getLogin() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(LOGIN_PREFS_FILE, Context.MODE_PRIVATE);
            String username = prefs.getString("username", null);
            // An empty or missing user name means there is no login, and the password in the
            // result may still be null.
            if (!TextUtils.isEmpty(username)) {
                return new Login(username, prefs.getString("password", null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Whether the login gives a subscription, not yet ended, to the publication (or to all).
     */
    public boolean hasAccess(String publicationGuid) {
        // The all-publications entry is checked first, and a null publicationGuid checks only that
        // entry.
        PS_SubscriptionPurchase subscription = get(UNIVERSAL_SUB);
        if (subscription != null && !subscription.isExpired()) {
            return true;
        }
        if (publicationGuid != null) {
            subscription = get(publicationGuid);
            if (subscription != null && !subscription.isExpired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forgets the login and its subscriptions.
     */
    public void logout() {
        try {
            // The map is cleared even without a context, but stored data is removed only when
            // mContext is set.
            clear();
            if (mContext != null) {
                SharedPreferences prefs = mContext.getSharedPreferences(LOGIN_PREFS_FILE, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("loggedin");
                editor.remove("username");
                editor.remove("password");
                editor.commit();
                File file = new File(mContext.getFilesDir(), SUBSCRIPTIONS_FILE);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroy() {
        // Only blocks later loginResult calls; the map and saved data stay as they are.
        isDestroyed = true;
    }

    protected void saveSubscriptions() {
        try {
            // Overwrites the file each time. The copy is a java.util.HashMap, so the file does not
            // hold this subclass or its fields.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(mContext.getFilesDir(), SUBSCRIPTIONS_FILE)));
            try {
                out.writeObject(new HashMap<String, PS_SubscriptionPurchase>(this));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    protected void restoreSubscriptions() {
        try {
            File file = new File(mContext.getFilesDir(), SUBSCRIPTIONS_FILE);
            if (file.exists()) {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                try {
                    // putAll merges the file into the current entries. A missing file leaves the
                    // map unchanged, and a file that cannot be read is printed and skipped.
                    putAll((Map<String, PS_SubscriptionPurchase>) in.readObject());
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
