/*
 * Turns user-account events from the view engine into calls on the subscription and login
 * managers: purchases, restoring purchases, logging in and out, opening subscription popups and
 * starting an OAuth web view. Purchase and login start asynchronous requests whose callbacks are
 * anonymous listeners. Each listener is stored in a map keyed by itself, so when its callback
 * arrives it can look up the tag or view that started it, fire the follow-up event on that view,
 * and remove itself. Most completion paths call popEventBubble so the event chain run by the
 * EventMinion can go on. clear empties both maps, and destroy sets them to null after the base
 * teardown.
 */
package com.sollario.infinity.components.viewmaker.minions.eventminion.handlers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sollario.infinity.R;
import com.sollario.infinity.activities.FragmentHolderActivity;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.helpers.PurchasesDownloader;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.thirdparty.coremetrics.TaggingHttpClient;
import com.sollario.thirdparty.coremetrics.TaggingRequest;
import com.sollario.thirdparty.oauth.OAuth;
import com.sollario.thirdparty.oauth.widget.OauthWebView;

import java.util.ArrayList;
import java.util.HashMap;

public class EventHandler_User extends EventHandler_Basic {

    //Caches
    public HashMap<PS_Misc.PurchaseListener, String> purchaseListeners = new HashMap<PS_Misc.PurchaseListener, String>();
    /**
     * Maps each pending login listener to the view that triggered login. On success the
     * credentials are copied onto that view as tags and its follow-up event fires. The purchase
     * map above does the same for purchases, but stores the identify tag string rather than the
     * view.
     */
    public HashMap<PS_LoginManager.LoginListener, View> loginListeners = new HashMap<PS_LoginManager.LoginListener, View>();

    public EventHandler_User(EventMinion eventMiniOn) {
        super(eventMiniOn);
    }

    /**
     * Purchases an item.
     *
     * @param event The event to run
     * @param itemData the FeedContent object associated with this view
     */
    public void purchase(final Event event, FeedContent itemData, final String identify) {
        // Registers a listener, works out the product id and the edition or publication to buy
        // from the event params and feed item, and asks the subscription manager for the purchase.
        // It then logs a purchase-start conversion when tracking is enabled. Any exception is
        // printed and swallowed, so the caller gets no return value or thrown error.
        try {
            PS_Misc.PurchaseListener listener = new PS_Misc.PurchaseListener() {

                @Override
                public void onPurchaseSuccess() {
                    try {
                        // The listener looks itself up by identity and finds the identify tag
                        // stored when the purchase started.
                        String subTag = purchaseListeners.get(this);
                        if (mViewMaker != null && mViewMaker.rootView != null) {
                            // The tag is resolved against the current rootView at callback time,
                            // so a view rebuilt since the purchase began is still found if it kept
                            // the same tag.
                            View pressedView = mViewMaker.rootView.findViewWithTag(subTag);
                            // Fires the event chain named "On Purchase Success" that is configured
                            // on the pressed view.
                            mEventMinion.doEvents(pressedView, "On Purchase Success");
                        }
                        // Removed so the map no longer holds the listener once the transaction has
                        // finished.
                        purchaseListeners.remove(this);

                        //Track subscription purchase via coremetrics
                        if(mApplication.enableCoreMetricsTracking) {
                            // false marks this as the completion conversion, the pair of the start
                            // conversion that purchase sends.
                            trackPurchaseForCoreMetrics(false);
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Placed in finally so the event bubble is popped even if the follow-up
                        // event or the tracking throws.
                        popEventBubble();
                    }
                }

                @Override
                public void onPurchaseFail() {
                    try {
                        // Failure fires no follow-up event; it only drops the listener and pops
                        // the bubble.
                        purchaseListeners.remove(this);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        popEventBubble();
                    }
                }

            };
            // Stored before the request goes out, so a callback that arrives at once still finds
            // its tag.
            purchaseListeners.put(listener, identify);
            // The Android-specific id takes priority; productID is read only when
            // productId_android is absent from the params.
            String appleProductId = event.params.get("productId_android");

            // fall back to productID when productId_android is not set
            if(appleProductId == null) {
                appleProductId = event.params.get("productID");
            }
            // A value wrapped in percent signs is a placeholder that names a feed-item string.
            // replace strips every percent sign, so "%sku%" becomes the key "sku". If
            // itemData.strings maps "sku" to "com.x.issue", that value becomes the product id; if
            // the key is missing, the placeholder text is kept.
            if (appleProductId.startsWith("%") && appleProductId.endsWith("%")) {
                String actualAppleProductId = appleProductId.replace("%", "");
                String appleProductIdFromFeedItem = itemData.strings.get(actualAppleProductId);
                if (appleProductIdFromFeedItem != null) {
                    appleProductId = appleProductIdFromFeedItem;
                }
            }

            // typeID stays null when there is no feed item, which sends control to the
            // subscription branch.
            String typeID = null;
            // check if this feed item has a typeID - if it does, get its value!
            if (itemData != null) {
                typeID = itemData.strings.get("typeID");
            }

            if (typeID != null) {
                // Only the exact string "2" selects a single-edition purchase. Any other typeID
                // leads to a publication-wide subscription request.
                if (typeID.equals("2")) {
                    // single purchase of a single issue
                    String attachedEditionGuid = null;
                    // check if theres a specific EditionId attached to this feed item
                    if (itemData != null) {
                        // The edition guid comes from the feed item's strings and may be null if
                        // the item has none.
                        attachedEditionGuid = itemData.strings.get("editionguid");
                    } else {
                        // there is no specific EditionId attached - use most recent edition on device
                        PS_Edition latestEdition = mApplication.getLatestEdition();
                        attachedEditionGuid = latestEdition.editionguid;
                    }

                    // The listener passed here is the one keyed in purchaseListeners, so the
                    // manager's callback reaches that map entry.
                    mApplication.mSubscriptionManager.requestSinglePurchase(mActivity, appleProductId, attachedEditionGuid, listener);
                } else {
                    // typeID is not 2 - a subscription purchase that affects the entire publication
                    String settingsPublicationGuid = mApplication.defaultPublication;

                    // get the publication to purchase - default option is the default publication from app Settings
                    if (itemData != null) {
                        // Read with itemData.get rather than strings.get. An empty string means no
                        // publication is attached, and the app's default publication stays in use.
                        String attachedPublicationGuid = itemData.get("publicationguid");

                        if (!attachedPublicationGuid.equals("")) {
                            // this feed item has a publicationguid attached
                            settingsPublicationGuid = attachedPublicationGuid;
                        }
                    }

                    mApplication.mSubscriptionManager.requestSubscriptionPurchase(mActivity, appleProductId, settingsPublicationGuid, listener);
                }
            } else {
                // no item type available - treat it as a subscription purchase
                String settingsPublicationGuid = mApplication.defaultPublication;

                // get the publication to purchase - default option is the default publication from app Settings
                if (itemData != null) {
                    // Same choice as the branch above: a non-empty publicationguid on the feed
                    // item overrides defaultPublication.
                    String attachedPublicationGuid = itemData.get("publicationguid");
                    if (!attachedPublicationGuid.equals("")) {
                        // this feed item has a publicationguid attached
                        settingsPublicationGuid = attachedPublicationGuid;
                    }
                }

                mApplication.mSubscriptionManager.requestSubscriptionPurchase(mActivity, appleProductId, settingsPublicationGuid, listener);
            }

            //Track subscription purchase via coremetrics
            if(mApplication.enableCoreMetricsTracking) {
                // true marks the start conversion. It is sent right after the request is made,
                // before the outcome is known.
                trackPurchaseForCoreMetrics(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a fire and forget request to core metrics on a background thread to track the purchase as a conversion event.
     * @param isPurchaseStart Flag to make the request know if this is being executed at the start of a purchase or at the end of a purchase transaction
     */
    protected void trackPurchaseForCoreMetrics(boolean isPurchaseStart) {
        // Builds a page name and a category from string resources, upper-cases and URI-encodes
        // both, and sends one conversion event from a newly started thread, so the network call
        // stays off the caller's thread. The flag only chooses which page-name resource is used;
        // the category is the same for both. Errors inside the thread are printed and dropped, and
        // nothing waits for the thread to finish.
        try {
            // Despite the variable name, this is a plain background Thread, not the main thread.
            Thread uiThread = new Thread() {
                @Override
                public void run() {
                    try {
                        String corePageNameId;
                        String encodedPageNameId;
                        if(isPurchaseStart) {
                            //Purchase started
                            corePageNameId = mActivity.getString(R.string.cm_subscriptions_purchaseStart);
                            // For example, a resource value "Purchase Start" becomes "PURCHASE
                            // START" and then "PURCHASE%20START".
                            encodedPageNameId = Uri.encode(corePageNameId.toUpperCase());
                        } else {
                            //Purchase finished
                            corePageNameId = mActivity.getString(R.string.cm_subscriptions_purchaseCompleted);
                            encodedPageNameId = Uri.encode(corePageNameId.toUpperCase());
                        }
                        String corePageCategoryId = mActivity.getString(R.string.cm_subscriptions_purchaseCategory);
                        String encodedPageCategoryId = Uri.encode(corePageCategoryId.toUpperCase());

                        //Send conversion request for subscription purchase tracking to CoreMetrics
                        TaggingRequest request = TaggingHttpClient.getInstance().createRequest(mActivity);
                        // The two literal arguments are passed unchanged. The user id is read from
                        // the application when the thread runs.
                        request.fireConversionEvent(encodedPageNameId, encodedPageCategoryId, "2", "0", mApplication.coreMetrics_userId);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            uiThread.start();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores any previously purchased items.
     */
    public void restorePurchases() {
        // Hands a listener to the subscription manager. Only a successful restore pops the event
        // bubble; the failure callback has an empty body.
        try {
            PS_Misc.TransactionRestoreListener restoreTransactionsListener = new PS_Misc.TransactionRestoreListener() {
                @Override
                public void onTransactionsRestored() {
                    popEventBubble();
                }

                @Override
                public void onTransactionsRestoreFailed() {
                }
            };
            mApplication.mSubscriptionManager.restoreTransactions(restoreTransactionsListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Attempts to log onto the subscriptions SDK.
     */
    public void login(View view) {
        // Reads the username, password and optional third credential from EditTexts found under
        // rootView by the tags the view maker holds, and validates them. It then shows a progress
        // dialog and starts an asynchronous login through Infinity_LoginManager. The triggering
        // view is kept in loginListeners so the callback can attach the credentials to it and fire
        // onLoginSucessful or onLoginUnSucessful.
        try {
            // When allowEmptyPasswords is true, a blank or missing password field passes both
            // checks below.
            boolean allowEmptyPass = mViewMaker.fragment.getResources().getBoolean(R.bool.allowEmptyPasswords);
            // log in through Infinity_LoginManager rather than PS_LoginManager directly
            if ((StaticUtils.isNotEmptyOrNull(mViewMaker.usernameField)) && ((StaticUtils.isNotEmptyOrNull(mViewMaker.passwordField)) || allowEmptyPass)) {

                // The network is checked only once the field tags are configured; if the username
                // tag is unset, nothing happens and no toast is shown.
                if (mApplication.isNetworkAvailable()){
                    // The username view is required. The password and third-credential views are
                    // optional and fall back to empty strings when they are not found.
                    EditText usernameView = (EditText)mViewMaker.rootView.findViewWithTag(mViewMaker.usernameField);
                    final String userName = usernameView.getText().toString().trim();

                    String password = "";
                    EditText passwordView = (EditText)mViewMaker.rootView.findViewWithTag(mViewMaker.passwordField);
                    if(passwordView != null){
                        password = passwordView.getText().toString().trim();
                    }
                    final String pass = password;

                    String thirdCredential = "";
                    EditText thirdCredentialView = (EditText)mViewMaker.rootView.findViewWithTag(mViewMaker.thirdCredentialField);
                    if(thirdCredentialView != null){
                        thirdCredential = thirdCredentialView.getText().toString().trim();
                    }
                    
                    final String thirdCred = thirdCredential;

                    // Unlike the earlier check on tag names, this one checks the trimmed text. For
                    // example, a username of "   " trims to "" and shows the blank-credentials
                    // toast.
                    if(!userName.equals("") && (!pass.equals("") || allowEmptyPass)){
                        //Check we have subscriptionManager
                        if(mApplication.mSubscriptionManager != null && mApplication.mSubscriptionManager.getLoginManager() != null){
                            // The cast expects the login manager to be an Infinity_LoginManager;
                            // any other type throws, and the outer catch prints the error.
                            Infinity_LoginManager loginManager = (Infinity_LoginManager)mApplication.mSubscriptionManager.getLoginManager();
                            if(loginManager != null) {
                                String message = mApplication.getString(R.string.dialogs_checkingCredentials);
                                message += mApplication.getString(R.string.ellipsis);
                                mViewMaker.showProgressDialog(true, null, message);

                                PS_LoginManager.LoginListener loginListener = new PS_LoginManager.LoginListener() {
                                    @Override
                                    public void success() {
                                        try {
                                            // Skipped when the fragment is no longer added,
                                            // because the dialog and the follow-up events need an
                                            // attached fragment.
                                            if (mViewMaker != null && mViewMaker.fragment != null && mViewMaker.fragment.isAdded() && mApplication != null) {
                                                String message = mApplication.getString(R.string.dialogs_checkingCredentials);
                                                message += mApplication.getString(R.string.ellipsis);
                                                mViewMaker.showProgressDialog(false, null, message);

                                                popEventBubble();

                                                View view = loginListeners.get(this);
                                                if(view != null){
                                                    // The credentials travel on the view as tags keyed
                                                    // by string resource ids, so the onLoginSucessful
                                                    // event chain can read them from the view.
                                                    view.setTag(R.string.login_username, userName);
                                                    view.setTag(R.string.login_password, pass);

                                                    // only add this login_thirdCredential property if the user actually had some value entered
                                                    if (!TextUtils.isEmpty(thirdCred)) {
                                                        view.setTag(R.string.login_thirdCredential, thirdCred);
                                                    }

                                                    // The event name is matched exactly as written,
                                                    // including its spelling.
                                                    mEventMinion.doEvents(view, "onLoginSucessful");
                                                }

                                                loginListeners.remove(this);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void failure(String errorMessage) {
                                        try {
                                            // Hides the dialog and fires the failure chain on the
                                            // view that started login. errorMessage is not shown
                                            // to the user.
                                            if (mViewMaker != null && mViewMaker.fragment != null && mViewMaker.fragment.isAdded()) {
                                                String message = mApplication.getString(R.string.dialogs_checkingCredentials);
                                                message += mApplication.getString(R.string.ellipsis);
                                                mViewMaker.showProgressDialog(false, null, message);

                                                View view = loginListeners.get(this);
                                                mEventMinion.doEvents(view, "onLoginUnSucessful");
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                };

                                // Registered before login is called, so a callback made at once
                                // still finds its view.
                                loginListeners.put(loginListener, view);

                                // The credentials are sent to the purchases URL configured on the
                                // application.
                                loginManager.login(mApplication.purchasesURL, userName, pass, thirdCred, loginListener);

                            }
                        } else {
                            // Reached when the subscription manager or its login manager is
                            // missing.
                            Toast.makeText(mActivity, mApplication.getString(R.string.errors_loginUnavailable), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mActivity, mApplication.getString(R.string.errors_blankUserPass), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Shown when the field tags are set but the device has no network.
                    Toast.makeText(mActivity, mApplication.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Logs the user out from the app.
     * @param event the event that led to this method being called
     * @param itemData the content of the item associated with the event
     */
    public void logout(Event event, FeedContent itemData) {
        // Public entry point for the logout event. With MPP enabled, it ends any OAuth session and
        // then, if online, shows a toast and asks the login manager for an MPP logout. Success of
        // that logout runs the local logout(); failure shows a toast and pops the bubble. Without
        // MPP it goes straight to the local logout(). The event and itemData arguments are not
        // read.
        try {
            if(mViewMaker.fragment != null && mApplication != null){
                if (mApplication.isMppEnabled) {
                    // An empty mppGuid leads to the already-logged-out toast instead of a logout.
                    if (StaticUtils.isNotEmptyOrNull(mApplication.mppGuid)) {
                        if (OAuth.isLoggedIn(mApplication)) {
                            // The OAuth session is ended before the network check, so it is
                            // cleared even when offline.
                            OAuth.logout(mApplication);
                        }
                        if (mApplication.isNetworkAvailable()) {
                            final Infinity_LoginManager loginManager = ((Infinity_LoginManager)mApplication.mSubscriptionManager.getLoginManager());
                            Listeners.PassFailListener megaLogoutListener = new Listeners.PassFailListener() {

                                @Override
                                public void success() {
                                    try {
                                        logout();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void failure() {
                                    try {
                                        Toast.makeText(mActivity, mApplication.getString(R.string.errors_logoutFailed), Toast.LENGTH_SHORT).show();
                                        popEventBubble();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            };
                            String loggingOutString = mApplication.getString(R.string.toasts_loggingOut);
                            loggingOutString += mApplication.getString(R.string.ellipsis);
                            Toast.makeText(mActivity, loggingOutString, Toast.LENGTH_SHORT).show();
                            // The MPP logout is asynchronous. The manager's own logout runs at
                            // once, while the local teardown waits for the MPP success callback.
                            loginManager.mppLogout(megaLogoutListener);
                            loginManager.logout();
                        } else {
                            Toast.makeText(mActivity, mApplication.getString(R.string.errors_logoutNotAvailableOffline), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mActivity, mApplication.getString(R.string.errors_alreadyLoggedOut), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    logout();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Logs the user out.
     */
    protected void logout(){
        // Local teardown. It refreshes layouts, clears the login manager, wipes the appSettings
        // and login_prefs_file preferences and any OAuth session. It then either opens the
        // logged-out popup or re-downloads the purchase config behind a progress dialog. Both
        // branches download the purchase config again.
        try {
            //Update layouts
            mApplication.updateLayouts();

            //Clear subscription credentials
            mApplication.mSubscriptionManager.getLoginManager().logout();

            //Clear general user info
            SharedPreferences settings = mApplication.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
            // commit writes synchronously, so the cleared settings are saved before the later
            // steps run.
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.commit();

            //Clear specific log in (if we have one)
            if (mApplication.isBostonGlobeEnabled) {
                // Clears the in-memory ids of this flag-guarded login integration only when its
                // flag is set.
                mApplication.mBostonGlobeGuid = null;
                mApplication.mBostonGlobeUserId = null;
            }
            settings = mApplication.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
            editor = settings.edit();
            editor.clear();
            editor.commit();

            if (OAuth.isLoggedIn(mApplication)) {
                OAuth.logout(mApplication);
            }

            // A non-empty url from getPopupView selects the popup branch; otherwise purchases are
            // re-downloaded with progress feedback.
            String popViewUrl = mApplication.getPopupView(null);
            if(StaticUtils.isNotEmptyOrNull(popViewUrl)){
                Intent intent;
                // Phones get a transparent activity; tablets get a light box marked with the
                // lightBox extra.
                if(!mApplication.isTablet()){
                    intent = new Intent(mActivity, TransparentInfinityActivity.class);
                } else {
                    intent = new Intent(mActivity, LightBoxActivity.class);
                    intent.putExtra("lightBox", true);
                }
                // A cached template is passed under viewId; otherwise the url goes under
                // viewIdDownload instead.
                if(mApplication.cachedTemplates.containsKey(popViewUrl)){
                    intent.putExtra("viewId", popViewUrl);
                } else {
                    intent.putExtra("viewIdDownload", popViewUrl);
                }
                mActivity.startActivityForResult(intent, 784);

                // The purchases config comes again, as below, so that the log-in's access ends
                PurchasesDownloader purchasesDownloader = new PurchasesDownloader(mApplication);
                purchasesDownloader.hostActivity = mActivity;
                // This download has no success listener, so the toast and bubble pop below run at
                // once rather than after the download finishes.
                purchasesDownloader.downloadPurchaseConfig();

                Toast.makeText(mActivity, mApplication.getString(R.string.toasts_logoutSuccessful), Toast.LENGTH_SHORT).show();
                popEventBubble();
            } else {
                //Download purchases
                PurchasesDownloader purchasesDownloader = new PurchasesDownloader(mApplication);
                // This branch casts the host to InfinityActivity, whereas the popup branch accepts
                // any activity.
                purchasesDownloader.hostActivity = (InfinityActivity)mActivity;
                purchasesDownloader.successListener = new Listeners.PassFailListener ()  {
                    @Override
                    public void success() {
                        try {
                            Log.i("InfinityLog", "Redownloaded purchases");
                            // Acts only while the fragment is attached, because it needs the
                            // fragment's resources and the dialog.
                            if (mViewMaker != null && mViewMaker.fragment != null && mViewMaker.fragment.isAdded()) {
                                String message = mViewMaker.fragment.getString(R.string.dialogs_checkingPurchases);
                                message += mViewMaker.fragment.getString(R.string.ellipsis);
                                mViewMaker.showProgressDialog(false, null, message);

                                Toast.makeText(mActivity, mApplication.getString(R.string.toasts_logoutSuccessful), Toast.LENGTH_SHORT).show();
                                popEventBubble();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void failure() {
                        try {
                            // On failure only the dialog is hidden. No toast is shown and the
                            // bubble is not popped here.
                            if (mViewMaker != null && mViewMaker.fragment != null && mViewMaker.fragment.isAdded()) {
                                String message = mViewMaker.fragment.getString(R.string.dialogs_checkingPurchases);
                                message += mViewMaker.fragment.getString(R.string.ellipsis);
                                mViewMaker.showProgressDialog(false, null, message);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                // Screen size is passed as strings taken from the view maker.
                purchasesDownloader.screenWidth = Integer.toString(mViewMaker.screenWidth);
                purchasesDownloader.screenHeight = Integer.toString(mViewMaker.screenHeight);

                String message = mViewMaker.fragment.getString(R.string.dialogs_checkingPurchases);
                message+=mViewMaker.fragment.getString(R.string.ellipsis);
                // Shown before the download starts; the listener hides it using the same message.
                mViewMaker.showProgressDialog(true, null, message);

                purchasesDownloader.downloadPurchaseConfig();

            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens subscriptions pop-up.
     */
    public void openSubscriptions() {
        // Picks the popup list for the current login state and opens the first non-empty url in
        // it. It does nothing if the list is null, empty or all blank. When offline it shows a
        // toast instead. The finally block pops the event bubble on every path.
        try {
            if (mApplication.isNetworkAvailable()) {
                if (mApplication.mSubscriptionManager != null) {
                    Infinity_LoginManager loginManager = (Infinity_LoginManager) mApplication.mSubscriptionManager.getLoginManager();

                    // the first non-empty popup url for the current login state
                    String entry = "";

                    ArrayList<String> entries = null;
                    // The login state decides between the logged-in popup list and the logged-out
                    // one.
                    if (loginManager.isLoggedIn()) {
                        entries = mApplication.getLogInPopups();
                    } else {
                        entries = mApplication.getPopups();
                    }
                    // loop through the array until we get something
                    if (entries != null && entries.size() > 0) {
                        // For example, entries ["", null, "popupA"] yield "popupA", because
                        // TextUtils.isEmpty treats null and "" alike.
                        for (String nextString : entries) {
                            if (TextUtils.isEmpty(nextString) == false) {
                                entry = nextString;
                                break;
                            }
                        }
                        // we have the entry - check if its set
                        if (TextUtils.isEmpty(entry) == false) {
                            // we have the entry - open the popup view
                            mApplication.openPopupView(entry, mActivity);
                        }
                    } // entries array is null or empty so no popups - do nothing
                }
            } else {
                Toast.makeText(mActivity, mApplication.getString(R.string.errors_noBuyingOffline), Toast.LENGTH_SHORT).show();
                popEventBubble();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            popEventBubble();
        }
    }

    public void launchOauth() {
        try {
            // Opens FragmentHolderActivity hosting OauthWebView. It passes the client id, auth
            // url, custom url scheme and user-info url from string resources, and starts it
            // through the inherited startActivityForResult with a fixed request code.
            Intent intent = new Intent(mActivity, FragmentHolderActivity.class);
            intent.putExtra("loadThisFragment", OauthWebView.class.getName());
            intent.putExtra("clientId", mApplication.getString(R.string.oauth_clientId));
            intent.putExtra("authUrl", mApplication.getString(R.string.oauth_authUrl));
            intent.putExtra("urlScheme", mApplication.getString(R.string.oauth_customUrl));
            intent.putExtra("userInfoUrl", mApplication.getString(R.string.oauth_userInfoUrl));

            startActivityForResult(intent, 12345);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cleans out any current listeners.
     */
    @Override
    public void clear() {
        // Forgets pending listeners, so later callbacks find no tag or view. The maps stay usable
        // afterwards, unlike after destroy.
        loginListeners.clear();
        purchaseListeners.clear();
    }

    /**
     * Destroy the EventHandler.
     */
    @Override
    public void destroy() {
        // The base teardown runs before both maps are set to null.
        super.destroy();
        loginListeners = null;
        purchaseListeners = null;

    }
}
