/*
 * Turns a subscriptions config into a set of login services and answers access, login and comment
 * questions by checking each of those services. loadConfig builds one service per module, stores
 * it in mServices under a SERVICE_* key, and reports to mServicesListener which parts of the app
 * need a login. The WebCirix, PayWay and SollaRio services share mLoginListener as their external
 * listener, so their first result clears that listener on every service and sends one ready()
 * call. login without a service type tries the services one after another through mServiceStack
 * and mLoginAttempt, which therefore must not be replaced while an attempt is running. The access
 * checks scan the services in HashMap order, so which service answers first is not fixed.
 */
package com.sollario.subscriptionservice.subscription.component.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.LoginAttempt;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_Subscriptions;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.acs.ACS_Service;
import com.sollario.subscriptionservice.subscription.service.thirdparty.google.GoogleService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.sollario.SollaRioCustomService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.sollario.SollaRioService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.tulo.PaywayService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.webcirix.WebCirixService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * This class manages the case where an app may have more than 1 type of subscription login for the same content.
 */
public class SubscriptionsHelper {

    /********************
     * Config type keys
     ********************/
    public static final String SERVICE_SOLLARIO = "SollaRio";
    /**
     * Map key for the service loadConfig builds for a SollaRio module when mUsesSollaRioCustom is
     * true; the module's type is still SERVICE_SOLLARIO.
     */
    public static final String SERVICE_PAGESUITECUSTOM = "SollaRioCustom";
    public static final String SERVICE_WEBCIRIX = "WebCirix";
    public static final String SERVICE_PAYWAY = "PayWay";
    /**
     * Only matched as a module type: loadConfig stores the service built for it under
     * SERVICE_PAYWAY, so looking up mServices with "tulo" finds nothing.
     */
    public static final String SERVICE_TULO = "tulo";
    /**
     * A module of this type builds a GoogleService and triggers hasPayments() instead of
     * usesSubscriptions(); its pub: unlocks are reported with true as the second argument.
     */
    public static final String SERVICE_SUBSCRIPTION = "Payments";
    /**
     * Map key for the ACS service, whose results go to its own empty listener and never to
     * mServicesListener.
     */
    public static final String SERVICE_ACS = "ACS";

    /************************
     * Config Unlock keys
     ************************/
    public static final String UNLOCKS_ARTICLE = "selectedArticle";
    /**
     * loadConfig looks for the lowercase form of this key and of UNLOCKS_READER2, and either one
     * triggers readerRequiresLogin().
     */
    public static final String UNLOCKS_READER = "reader";
    public static final String UNLOCKS_READER2 = "edition";
    public static final String UNLOCKS_APP = "app";
    public static final String UNLOCKS_COMMENTS = "comments";
    /**
     * Unlock keys starting with this prefix name one publication: "pub:abc" splits into "pub" and
     * "abc", and "abc" is reported to specificPublicationRequiresLogin.
     */
    public static final String PUB_PREFIX = "pub:";

    /**
     * Returned by hasLogin when no service is logged in; both logout methods compare against this
     * same constant by reference.
     */
    public static final String SERVICE_NONE = "noLogin";

    /**********************
     * Instance
     **********************/
    protected Context mContext;
    /**
     * Optional; every call on it is guarded by a null check, so a null listener only silences the
     * notifications.
     */
    protected Listeners.Listener_Services mServicesListener;
    /**
     * One service per SERVICE_* key: a second module of the same type replaces the earlier
     * service, and PayWay and tulo modules share the SERVICE_PAYWAY entry.
     */
    public HashMap<String, SubscriptionService> mServices;
    /**
     * Passed to the GoogleService and asked directly by canAccessEdition whether an edition may be
     * opened.
     */
    public PaymentsHelper mPaymentsHelper;

    //for multiple checks against multiple services
    protected com.sollario.subscriptionservice.subscription.component.Listeners.Listener_SubscriptionLogin mLoginListener;
    /**
     * Holds the user name, password and caller listener of the login running without a service
     * type; its callbacks read this field when they fire, so a newer login call redirects them.
     */
    protected LoginAttempt mLoginAttempt;
    /**
     * Services not yet tried by the running login; each failed attempt pops one more until it is
     * empty.
     */
    protected Stack<SubscriptionService> mServiceStack;

    //subscription / module info
    public AppConfig_Subscriptions mSubscriptionsConfig;

    /**
     * Allows custom parsing
     */
    public boolean mUsesSollaRioCustom = false;


    /**
     * Use this for returning string when we have no login to let user interface know
     */
    public static final String COMMENT_AUTH_NONE = "notAuthed";
    /**
     * Returned by canComment when the named service holds a comments token.
     */
    public static final String COMMENT_AUTH_COOKIE = "authViaCookies";

    /**
     * Only sets up fields; mServices stays empty until loadConfig runs, and any exception is
     * printed and leaves the remaining fields null.
     */
    public SubscriptionsHelper(Application context, PaymentsHelper paymentsHlper, Listeners.Listener_Services listener) {
        try {
            mContext = context;
            mServices = new HashMap<String, SubscriptionService>();
            mPaymentsHelper = paymentsHlper;
            mServicesListener = listener;

            //here we unify listeners, we remove them when complete
            mLoginListener = new Listeners.Listener_SubscriptionLogin() {
                // The WebCirix, PayWay and SollaRio services all share this listener. The first
                // result from any of them clears mExternalListener on every service, so results
                // arriving later from the others are not forwarded. ready() fires on success and
                // failure alike.
                @Override
                public void successful() {
                    try {
                        //Clear listeners so these objects are stopped
                        removeListenerFromService();


                        //pass on the ready call
                        if (mServicesListener != null) {
                            mServicesListener.ready();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failed(SubscriptionService.LOGIN_FAILURE type) {
                    try {
                        //Clear listeners so these objects are stopped
                        removeListenerFromService();

                        //pass on the ready call
                        if (mServicesListener != null) {
                            mServicesListener.ready();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null config does nothing; otherwise the config is kept and each module that has an unlocks
     * map adds a service and fires notifications in the order of mModules.
     */
    public void loadConfig(AppConfig_Subscriptions config) {
        if (config != null) {
            try {
                mSubscriptionsConfig = config;

                // Any exception, for example a module with a null mType, is caught by the outer
                // try, which ends the loop and leaves later modules without services.
                if (mSubscriptionsConfig.mModules != null && mSubscriptionsConfig.mModules.size() > 0) {
                    for (AppConfig_SubscriptionModule module : mSubscriptionsConfig.mModules) {
                        // A module without an unlocks map is skipped whole: no service is built
                        // and nothing is reported for it.
                        if (module.mUnlocks != null) {
                            //Create service based on type
                            if (module.mType.equalsIgnoreCase(SERVICE_WEBCIRIX)) {
                                createWebCirixService(module);

                                if (mServicesListener != null) {
                                    mServicesListener.usesSubscriptions();
                                }

                            } else if (module.mType.equalsIgnoreCase(SERVICE_PAYWAY) || module.mType.equalsIgnoreCase(SERVICE_TULO)) {
                                createPayWayService(module);

                                if (mServicesListener != null) {
                                    mServicesListener.usesSubscriptions();
                                }

                            } else if (module.mType.equalsIgnoreCase(SERVICE_SOLLARIO)) {

                                //create the SollaRio service
                                if (mUsesSollaRioCustom) {
                                    createSollaRioCustomService(module);
                                } else {
                                    createSollaRioService(module);
                                }

                                //Notify app UI of subscriptions
                                if (mServicesListener != null) {
                                    mServicesListener.usesSubscriptions();
                                }

                            } else if (module.mType.equalsIgnoreCase(SERVICE_SUBSCRIPTION)) {
                                createSubscriptionService(module);

                                if (mServicesListener != null) {
                                    mServicesListener.hasPayments();
                                }
                            } else if (module.mType.equalsIgnoreCase(SERVICE_ACS)) {
                                createACSService(module);

                                if (mServicesListener != null) {
                                    mServicesListener.usesSubscriptions();
                                }
                            }

                            //add unlocks
                            if (module.mUnlocks != null && module.mUnlocks.size() > 0) {
                                // The unlock keys are looked up in lowercase, so a map with keys
                                // "Reader" or "selectedArticle" misses these checks while "reader"
                                // and "selectedarticle" match.
                                if (module.mUnlocks.containsKey(UNLOCKS_READER.toLowerCase()) || module.mUnlocks.containsKey(UNLOCKS_READER2.toLowerCase())) {
                                    if (mServicesListener != null) {
                                        mServicesListener.readerRequiresLogin();
                                    }
                                }

                                //Article
                                if (module.mUnlocks.containsKey(UNLOCKS_ARTICLE.toLowerCase())) {
                                    if (mServicesListener != null) {
                                        mServicesListener.articlesRequireLogin();
                                    }
                                }

                                //App
                                if (module.mUnlocks.containsKey(UNLOCKS_APP.toLowerCase())) {
                                    if (mServicesListener != null) {
                                        mServicesListener.appRequiresLogin();
                                    }
                                }

                                //Comments
                                if (module.mUnlocks.containsKey(UNLOCKS_COMMENTS.toLowerCase())) {
                                    if (mServicesListener != null) {
                                        mServicesListener.commentsRequiresLogin();
                                    }
                                }

                                //Specific Publication Login
                                for (String key : module.mUnlocks.keySet()) {
                                    // Each publication key is reported separately; one module with
                                    // "pub:a" and "pub:b" triggers two calls.
                                    if (mServicesListener != null && key.startsWith(PUB_PREFIX)) {
                                        String[] keyArr = key.split(":");
                                        // A bare "pub:" splits into one element because
                                        // String.split drops trailing empty strings, so it is
                                        // skipped; "pub:a:b" reports only "a".
                                        if (keyArr.length > 1) {
                                            mServicesListener.specificPublicationRequiresLogin(keyArr[1], module.mType.equalsIgnoreCase(SERVICE_SUBSCRIPTION));
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void createWebCirixService(AppConfig_SubscriptionModule module) {
        try {
            WebCirixService webCirixService = null;
            // The four-value constructor is used only when all four meta values are non-empty; if
            // any one is empty or missing, the module-only constructor is used instead.
            if (module != null && !TextUtils.isEmpty(module.mMeta1) && !TextUtils.isEmpty(module.mMeta2) && !TextUtils.isEmpty(module.mMeta3) && !TextUtils.isEmpty(module.mMeta4)) {
                webCirixService = new WebCirixService(mContext, module, module.mMeta1, module.mMeta2, module.mMeta3, module.mMeta4);
            } else {
                webCirixService = new WebCirixService(mContext, module);
            }

            if (webCirixService != null) {
                // Set before loadUserCredentials, so any result that method reports through
                // mExternalListener reaches the shared listener.
                webCirixService.mExternalListener = mLoginListener;
                webCirixService.loadUserCredentials();
                mServices.put(SERVICE_WEBCIRIX, webCirixService);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void createPayWayService(AppConfig_SubscriptionModule module) {
        try {
            PaywayService paywayService = null;
            // Only mMeta1 is checked; mMeta2 and mMeta3 are passed even if empty, and without
            // mMeta1 the literal values in the else branch are used. A null module throws here and
            // is caught, so nothing is stored.
            if (!TextUtils.isEmpty(module.mMeta1)) {
                paywayService = new PaywayService(mContext, module, module.mMeta1, module.mMeta2, module.mMeta3);
            } else {
                paywayService = new PaywayService(mContext, module, "YOUR_PAYWAY_ORGANISATION_ID", "YOUR_PAYWAY_SECRET", "media");
            }

            if (paywayService != null) {
                mServices.put(SERVICE_PAYWAY, paywayService);
                paywayService.mExternalListener = mLoginListener;
                paywayService.loadUserCredentials();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void createSollaRioCustomService(AppConfig_SubscriptionModule module) {
        try {
            SollaRioCustomService newsService = new SollaRioCustomService(mContext, module);

            newsService.mExternalListener = mLoginListener;
            // Stored under its own key, so hasLogin, logout and the access checks see it next to
            // any non-custom SollaRio service.
            mServices.put(SERVICE_PAGESUITECUSTOM, newsService);
            newsService.loadUserCredentials();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void createSollaRioService(AppConfig_SubscriptionModule module) {
        try {
            SollaRioService newsService = new SollaRioService(mContext, module);

            newsService.mExternalListener = mLoginListener;
            mServices.put(SERVICE_SOLLARIO, newsService);
            newsService.loadUserCredentials();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void createSubscriptionService(AppConfig_SubscriptionModule module) {
        try {
            GoogleService googleService = new GoogleService(mContext, module, mPaymentsHelper);

            // It gets no external listener, so its results never clear the shared listener or
            // trigger ready().
            mServices.put(SERVICE_SUBSCRIPTION, googleService);

            //no listener, it just needs to be set up, and grab subscriptions if any from cache
            googleService.loadUserCredentials();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //create subscription service
    public void createACSService(com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule module){
        try {
            ACS_Service service = new ACS_Service(mContext, module);

            mServices.put(SERVICE_ACS, service);
            // An empty listener of its own keeps ACS results away from mLoginListener and
            // mServicesListener.
            service.mExternalListener = new Listeners.Listener_SubscriptionLogin() {
                @Override
                public void successful() {

                }

                @Override
                public void failed(SubscriptionService.LOGIN_FAILURE type) {

                }
            };
            service.loadUserCredentials();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries each service in turn when no service type is given
     *
     * @param userName
     * @param passWord
     * @param listener
     * @param extraParams
     */
    public void login(String userName, String passWord, Listeners.Listener_SubscriptionLogin listener, String... extraParams) {
        try {
            //create a temp login attempt so we can test different type of service logins
            mLoginAttempt = new LoginAttempt();
            mLoginAttempt.mUserName = userName;
            mLoginAttempt.mPassword = passWord;
            mLoginAttempt.mListener = listener;
            // Sits between the services and the caller: success goes straight to the caller, and a
            // failure either ends the attempt or moves to the next service.
            mLoginAttempt.mAttemptListener = new Listeners.Listener_SubscriptionLogin() {
                @Override
                public void successful() {
                    try {
                        mLoginAttempt.mListener.successful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failed(SubscriptionService.LOGIN_FAILURE type) {
                    try {
                        //return if the type of failure was no subscription match
                        if (type == SubscriptionService.LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION) {
                            mLoginAttempt.mListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION);
                        } else {
                            // Called without arguments, so the extraParams of login reach only the
                            // first service tried.
                            attemptLogin();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            //create the stack so we can check our services
            mServiceStack = new Stack<SubscriptionService>();

            // The stack takes the map's iteration order and pop() returns the last one pushed, so
            // the try order follows the HashMap and is not fixed.
            Set<Map.Entry<String, SubscriptionService>> set = mServices.entrySet();
            for (Map.Entry<String, SubscriptionService> entry : set) {
                mServiceStack.add(entry.getValue());
            }

            // Called with the full extraParams only on this first attempt.
            attemptLogin(extraParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //attempts to logging with first service... if it fails proceeds to next service so we can test
    protected void attemptLogin(String... extraParams) {
        try {

            // Example: with services A, B and C that each fail with a non-subscription reason, A,
            // B and C are each tried once, then the stack is empty and the caller gets
            // FAILED_BAD_USERPASS; with no services at all that happens at once. Calling this
            // before login throws on the null stack and the exception is printed.
            if (mServiceStack.size() > 0) {
                SubscriptionService service = mServiceStack.pop();
                service.login(mLoginAttempt.mUserName, mLoginAttempt.mPassword, mLoginAttempt.mAttemptListener, extraParams);
            } else {
                //no match on service, call failed and move on
                mLoginAttempt.mListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_BAD_USERPASS);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void login(String serviceType, String userName, String passWord, Listeners.Listener_SubscriptionLogin listener, String... extraParams) {
        try {
            // The key must be one of the map keys set by the create methods, such as
            // SERVICE_PAYWAY for a tulo module.
            SubscriptionService bestService = mServices.get(serviceType);
            if (bestService != null) {
                bestService.login(userName, passWord, listener, extraParams);
            } else {
                // The exception is caught just below and only printed, so for an unknown type the
                // listener is never called.
                throw (new Exception("Attempting to use Service that has not been created: " + serviceType));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logout() {
        try {
            // Only the first logged-in service that hasLogin finds is logged out; any other
            // service still logged in stays so.
            String serviceType = hasLogin();
            if (serviceType != SERVICE_NONE) {
                logout(serviceType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logout(String serviceType) {
        try {
            if (serviceType != SERVICE_NONE) {
                // An unknown type finds no service and the call does nothing.
                SubscriptionService bestService = mServices.get(serviceType);
                if (bestService != null) {
                    bestService.logout();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String hasLogin() {
        // Returns the key of the first service whose isLoggedIn flag is set, in HashMap order, or
        // SERVICE_NONE when none is, the map is empty or an exception occurs.
        String result = SERVICE_NONE;
        try {
            if (mServices != null && mServices.size() > 0) {
                Set<Map.Entry<String, SubscriptionService>> set = mServices.entrySet();
                for (Map.Entry<String, SubscriptionService> entry : set) {
                    SubscriptionService service = entry.getValue();
                    if (service.isLoggedIn == true) {
                        return entry.getKey();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Whether the user of the given service can comment
     *
     * @param serviceType
     * @return notAuthed if the service has no comments token
     */
    public String canComment(String serviceType) {
        String result = COMMENT_AUTH_NONE;
        try {
            SubscriptionService service = mServices.get(serviceType);
            // An unknown service type or one without a comments token both return
            // COMMENT_AUTH_NONE.
            if (service != null && service.hasCommentsToken) {
                result = COMMENT_AUTH_COOKIE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the custom cookies of the given service
     */
    public ArrayList<String> getCustomCookies(String serviceType) {
        try {
            SubscriptionService bestService = mServices.get(serviceType);
            if (bestService != null) {
                return bestService.getCustomCookies();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null when no service exists for the type, and also when the lookup throws.
        return null;
    }

    public boolean canAccessReader() {
        try {
            if (mServices != null && mServices.size() > 0) {
                Set<Map.Entry<String, SubscriptionService>> set = mServices.entrySet();
                for (Map.Entry<String, SubscriptionService> entry : set) {
                    SubscriptionService service = entry.getValue();
                    // True when any one service reports a reader or edition unlock; false with no
                    // services or on an exception.
                    if (service.hasUnlocks(UNLOCKS_READER) || service.hasUnlocks(UNLOCKS_READER2)) {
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
     * Returns true if the edition still requires a purchase
     */
    public boolean canAccessEdition(String editionGuid) {
        // Starts as true so an exception thrown inside the loop returns true; it is set to false
        // only when there are no services at all.
        boolean requiresPurchase = true;
        try {
            if (mServices != null && mServices.size() > 0) {
                Set<Map.Entry<String, SubscriptionService>> set = mServices.entrySet();
                for (Map.Entry<String, SubscriptionService> entry : set) {
                    SubscriptionService service = entry.getValue();
                    if (service instanceof GoogleService) {
                        GoogleService googleService = (GoogleService)service;

                        //if this is in-app service and we have a single purchase check if user has access
                        if (googleService.hasSinglePurchase && mPaymentsHelper.isAccessAllowed(editionGuid)) {
                            return false;//edition already purchased
                        }
                    }
                }
                // Example: with a WebCirix service alone, no GoogleService is found and true is
                // returned; with a single-purchase GoogleService and an allowed edition, false is
                // returned.
                return requiresPurchase;
            }
            // Reached only when mServices is null or empty, giving false.
            requiresPurchase = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requiresPurchase;
    }

    public boolean canAccessArticles() {
        try {
            if (mServices != null && mServices.size() > 0) {
                Set<Map.Entry<String, SubscriptionService>> set = mServices.entrySet();
                for (Map.Entry<String, SubscriptionService> entry : set) {
                    SubscriptionService service = entry.getValue();
                    // True when any one service reports the article unlock; false with no
                    // services.
                    if (service.hasUnlocks(UNLOCKS_ARTICLE)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean canAccessApp() {
        try {
            if (mServices != null && mServices.size() > 0) {
                Set<Map.Entry<String, SubscriptionService>> set = mServices.entrySet();
                for (Map.Entry<String, SubscriptionService> entry : set) {
                    SubscriptionService service = entry.getValue();
                    if (service.hasUnlocks(UNLOCKS_APP)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean canAccessComments() {
        try {
            if (mServices != null && mServices.size() > 0) {
                Set<Map.Entry<String, SubscriptionService>> set = mServices.entrySet();
                for (Map.Entry<String, SubscriptionService> entry : set) {
                    SubscriptionService service = entry.getValue();
                    // Both conditions must hold on the same service; an unlock on one service and
                    // a token on another gives false.
                    if (service.hasUnlocks(UNLOCKS_COMMENTS) && service.hasCommentsToken) {
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean canAccessItem(String itemToCheck) {
        try {
            if (mServices != null && mServices.size() > 0) {
                Set<Map.Entry<String, SubscriptionService>> set = mServices.entrySet();
                for (Map.Entry<String, SubscriptionService> entry : set) {
                    SubscriptionService service = entry.getValue();
                    // Inverted from the other checks: any service holding a lock for the item
                    // gives false, and with no services, no locks or an exception the result is
                    // true.
                    if (service.hasLocks(itemToCheck)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void checkSinglePurchaseOption(Activity activity, String editionGuid, Listeners.Listener_PaymentResponse listener) {
        try {
            if (mServices != null && mServices.size() > 0) {
                Set<Map.Entry<String, SubscriptionService>> set = mServices.entrySet();
                for (Map.Entry<String, SubscriptionService> entry : set) {
                    SubscriptionService service = entry.getValue();
                    // Every service gets the same activity, edition and listener, in HashMap
                    // order.
                    service.checkSinglePurchaseOption(activity, editionGuid, listener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True if any Module login is currently in progress
     */
    public boolean isVerifyingLogin() {
        try {
            if (mServices != null && mServices.size() > 0) {
                Set<Map.Entry<String, SubscriptionService>> set = mServices.entrySet();
                for (Map.Entry<String, SubscriptionService> entry : set) {
                    SubscriptionService service = entry.getValue();
                    // True as soon as any one service has its isVerifyingLogin flag set.
                    if (service.isVerifyingLogin == true) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void resetUserPassword(String serviceType, String userName, Listeners.Listener_SubscriptionLogin listener) {
        try {
            // containsKey plus the null check means an unknown type, or a key mapped to null, does
            // nothing and the listener is not called here.
            if (mServices != null && mServices.size() > 0 && mServices.containsKey(serviceType)) {
                SubscriptionService service = mServices.get(serviceType);
                if (service != null) {
                    service.resetUserPassword(userName, listener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetUserPassword(String userName, Listeners.Listener_SubscriptionLogin listener) {
        try {
            if (mServices != null && mServices.size() > 0) {
                Set<Map.Entry<String, SubscriptionService>> set = mServices.entrySet();
                for (Map.Entry<String, SubscriptionService> entry : set) {
                    SubscriptionService service = entry.getValue();
                    // Every service gets the same user name and listener, so one reset request
                    // goes to every created service.
                    service.resetUserPassword(userName, listener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get subscriber for service
     *
     * @param serviceType
     */
    public SubscriptionUser getUserForService(String serviceType) {
        try {
            // Returns null for an unknown type, a missing service or an exception.
            if (mServices != null && mServices.containsKey(serviceType)) {
                final SubscriptionService service = mServices.get(serviceType);
                if (service != null) {
                    return service.getUser();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void removeListenerFromService() {
        try {
            if (mServices != null && mServices.size() > 0) {
                Set<Map.Entry<String, SubscriptionService>> set = mServices.entrySet();
                for (Map.Entry<String, SubscriptionService> entry : set) {
                    SubscriptionService service = entry.getValue();
                    // Clears the listener on every service, including the ACS and GoogleService
                    // ones, so no service keeps reporting through its old listener after the first
                    // shared result.
                    service.mExternalListener = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
