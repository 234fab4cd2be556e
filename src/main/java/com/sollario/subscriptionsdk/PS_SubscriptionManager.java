/*
 * Builds and owns the subscription parts for one activity. The constructor makes the login manager
 * from the given class, a purchases manager with its data source and, except on Amazon, a Google
 * Play helper, and then starts store setup. Setup ends on the main thread in billingReady or
 * billingNotSupported, whichever comes first. That outcome sets mSetupFinished and
 * mBillingAvailable, which gate verification and purchases, and a verification asked for earlier
 * waits in mPendingVerification until then. Permission checks ask the login manager first and then
 * the purchases manager, and after destroy, posted outcomes and new requests do nothing.
 */
package com.sollario.subscriptionsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.managers.standard.PS_IAPSubManager;
import com.sollario.subscriptionsdk.managers.standard.PS_SingleEditionManager;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

/**
 * The apps' way in to subscriptions and purchases: sets up the store (platform 0 Google Play,
 * 1 Amazon), keeps the login manager (subscriptions from logging in) and the purchases manager
 * (store purchases and single editions), verifies purchases, asks for new ones and answers whether
 * a publication or edition may be read.
 */
public class PS_SubscriptionManager {

    private static final String TAG = "PS_SubscriptionManager";

    protected Activity mActivity;
    /**
     * A value of 1 selects Amazon; every other value takes the Google Play branches.
     */
    protected int mPlatform;
    protected PS_Misc.BillingReadyListener mBillingReadyListener;

    protected PS_LoginManager mLoginManager;
    /**
     * The data source is handed to the purchases manager at construction and closed last in
     * destroy.
     */
    protected PS_SubsDataSource mDataSource;
    protected PS_IAPSubManager mSubsManager;
    /**
     * Stays null on Amazon (platform 1).
     */
    protected IabHelper mIabHelper;

    /**
     * Bound to the main looper, so store outcomes are handled on the main thread in the order
     * posted, whatever thread they come from.
     */
    protected Handler mHandler;
    /**
     * Set by the first store outcome. Later outcomes are then ignored, so the listener hears about
     * setup only once.
     */
    protected boolean mSetupFinished = false;
    /**
     * Becomes true only through billingReady, and is read through isBillingAvailable.
     */
    protected boolean mBillingAvailable = false;
    /**
     * Set in destroy. Posted setup outcomes, initialize and purchase requests check it, directly
     * or through isBillingAvailable, and then do nothing.
     */
    protected boolean isDestroyed = false;
    /** A verification asked for before the store was set up; run once it is */
    protected PS_Misc.SubscriptionsVerifiedListener mPendingVerification;

    /**
     * The loginManagerClass needs a no-argument constructor that newInstance can reach. If that
     * fails, mLoginManager stays null and only store purchases grant access.
     */
    public PS_SubscriptionManager(Activity activity, int platform, String packageName, boolean skipLegacy, Class<? extends PS_LoginManager> loginManagerClass, PS_Misc.BillingReadyListener billingReadyListener, String publicKey) {
        mActivity = activity;
        mPlatform = platform;
        mBillingReadyListener = billingReadyListener;
        mHandler = new Handler(Looper.getMainLooper());

        try {
            mLoginManager = loginManagerClass.newInstance();
            mLoginManager.initialise(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Amazon uses PurchasingService instead, so on that platform the purchases manager is
            // given a null helper.
            if (platform != 1) {
                mIabHelper = new IabHelper(activity, publicKey);
            }
            mDataSource = new PS_SubsDataSource(activity);
            mSubsManager = new PS_SingleEditionManager(mDataSource, activity, platform, mIabHelper, packageName);
            // The flag is inverted: skipLegacy true passes false to setCheckPSDatabase.
            mSubsManager.setCheckPSDatabase(!skipLegacy);
        } catch (Exception e) {
            // A failure here can leave mSubsManager null. The Amazon callbacks below check it
            // before forwarding responses.
            e.printStackTrace();
        }

        // Runs last, so both managers exist before any store callback is posted.
        setupBilling();
    }

    /**
     * Amazon: the store user id is asked for; with it billing is ready. Google Play: the helper
     * binds to the store; billing is ready for the account the app chose.
     * The listener is told on the main thread after the constructor has returned.
     */
    protected void setupBilling() {
        try {
            if (mPlatform == 1) {
                // The listener is registered, with the application context, before getUserData,
                // because the user-data answer arrives only through it.
                PurchasingService.registerListener(mActivity.getApplicationContext(), new PurchasingListener() {
                    @Override
                    public void onUserDataResponse(UserDataResponse response) {
                        try {
                            if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
                                // The Amazon user id becomes the user that the purchases manager
                                // and the app listener are given.
                                billingReady(response.getUserData().getUserId());
                            } else {
                                billingNotSupported();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            billingNotSupported();
                        }
                    }

                    @Override
                    public void onProductDataResponse(ProductDataResponse productDataResponse) {}

                    @Override
                    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
                        // Purchase and update responses are forwarded to the purchases manager,
                        // which handles Amazon purchases. The null checks cover a constructor
                        // whose second block failed.
                        if (mSubsManager != null) {
                            mSubsManager.onAmazonPurchaseResponse(purchaseResponse);
                        }
                    }

                    @Override
                    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
                        if (mSubsManager != null) {
                            mSubsManager.onAmazonPurchaseUpdatesResponse(purchaseUpdatesResponse);
                        }
                    }
                });
                PurchasingService.getUserData();
            } else {
                mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        if (result.isSuccess()) {
                            // On Google Play, the user id comes from the purchases manager rather
                            // than from the store.
                            billingReady(mSubsManager.getCurrentUser());
                        } else {
                            Log.d(TAG, "Google Play billing not set up: " + result);
                            billingNotSupported();
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any exception here, for example a null helper after a failed constructor, ends setup
            // as not supported, so the listener and any waiting verification still get an outcome.
            e.printStackTrace();
            billingNotSupported();
        }
    }

    /**
     * Posts the success outcome to the main thread. The guard makes the first outcome final: for
     * example, if billingNotSupported already ran, a late success is dropped and mBillingAvailable
     * stays false.
     */
    protected void billingReady(final String userId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isDestroyed || mSetupFinished) {
                        return;
                    }
                    mSetupFinished = true;
                    mBillingAvailable = true;
                    // The purchases manager learns that billing is ready before the app listener
                    // and any waiting verification run, so both see a ready manager.
                    mSubsManager.setBillingReady(true, userId);
                    if (mBillingReadyListener != null) {
                        mBillingReadyListener.onBillingReady(userId);
                    }
                    runPendingVerification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same steps as billingReady, but mBillingAvailable stays false and the purchases manager is
     * not told. Purchase and restore requests then fail at once, while waiting verification still
     * runs.
     */
    protected void billingNotSupported() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isDestroyed || mSetupFinished) {
                        return;
                    }
                    mSetupFinished = true;
                    mBillingAvailable = false;
                    if (mBillingReadyListener != null) {
                        mBillingReadyListener.onBillingNotSupported(mPlatform);
                    }
                    runPendingVerification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The field is cleared before initialize is called, so the listener is used once. Setup is
     * finished by then, so initialize hands the listener straight to verifyPurchases instead of
     * storing it again.
     */
    private void runPendingVerification() {
        if (mPendingVerification != null) {
            PS_Misc.SubscriptionsVerifiedListener listener = mPendingVerification;
            mPendingVerification = null;
            initialize(listener);
        }
    }

    /**
     * Verifies the user's purchases (with the store when billing works, and with the PS purchases
     * API); the listener is told when done. Asked before the store is set up, it runs once it is.
     */
    public void initialize(PS_Misc.SubscriptionsVerifiedListener listener) {
        try {
            // After destroy, the listener is never told.
            if (isDestroyed) {
                return;
            }
            // Only one listener can wait. A second call before setup replaces the first, and the
            // first listener is then never told.
            if (!mSetupFinished) {
                mPendingVerification = listener;
                return;
            }
            mSubsManager.verifyPurchases(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether the publication (or edition) may be read: a login subscription to it or to every
     * publication that has not ended, or a store purchase of the publication, of every publication
     * or of the edition.
     */
    public boolean requestPermission(String publicationGuid, String editionGuid) {
        try {
            // Login subscriptions are checked first, and hasAccess also honours the
            // all-publications entry.
            if (mLoginManager != null && mLoginManager.hasAccess(publicationGuid)) {
                return true;
            }
            if (mSubsManager != null) {
                // Store ownership is checked under UNIVERSAL_SUB, the publication and the edition;
                // any one of them grants access.
                if (mSubsManager.isOwned(PS_LoginManager.UNIVERSAL_SUB)
                        || mSubsManager.isOwned(publicationGuid)
                        || mSubsManager.isOwned(editionGuid)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception counts as no access.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Buys a single edition. Without a product id the edition GUID is the product.
     */
    public void requestSinglePurchase(Activity activity, String productId, String editionGuid, PS_Misc.PurchaseListener listener) {
        try {
            // Also fails at once before setup finishes, since mBillingAvailable is false until
            // billingReady runs.
            if (!isBillingAvailable()) {
                listener.onPurchaseFail();
                return;
            }
            // Example: a productId of "" or null with editionGuid "E1" gives sku "E1", while
            // productId "P9" gives "P9". The edition GUID is passed along either way.
            String sku = (productId != null && productId.length() > 0) ? productId : editionGuid;
            mSubsManager.purchaseSingle(activity, sku, editionGuid, listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onPurchaseFail();
        }
    }

    /**
     * Buys a subscription to a publication.
     */
    public void requestSubscriptionPurchase(Activity activity, String productId, String publicationGuid, PS_Misc.PurchaseListener listener) {
        try {
            if (!isBillingAvailable()) {
                listener.onPurchaseFail();
                return;
            }
            // Unlike single purchases, productId is passed unchanged, with no fallback to the
            // publication GUID.
            mSubsManager.purchaseSubscription(activity, productId, publicationGuid, listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onPurchaseFail();
        }
    }

    /**
     * Marks a product as consumable (bought again and again) or not.
     */
    public void checkIfConsumeable(boolean consumable, String productId) {
        try {
            if (mSubsManager != null) {
                // Only records the flag with the purchases manager, so it works before billing is
                // ready.
                mSubsManager.setConsumable(consumable, productId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores earlier purchases from the store, then verifies them; without billing there is
     * nothing to restore from.
     */
    public void restoreTransactions(final PS_Misc.TransactionRestoreListener listener) {
        try {
            // Fails at once both before setup finishes and after a failed setup.
            if (!isBillingAvailable()) {
                listener.onTransactionsRestoreFailed();
                return;
            }
            mSubsManager.restorePurchases(listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onTransactionsRestoreFailed();
        }
    }

    /**
     * Returns false before setup, after a failed setup and after destroy.
     */
    public boolean isBillingAvailable() {
        return mBillingAvailable && !isDestroyed;
    }

    public PS_LoginManager getLoginManager() {
        return mLoginManager;
    }

    /**
     * The store purchases, keyed by GUID.
     */
    public PS_IAPSubManager getSubsManager() {
        return mSubsManager;
    }

    /**
     * The manager that holds the store helper.
     */
    public PS_IAPSubManager getBillingManager() {
        // Returns the same object as getSubsManager.
        return mSubsManager;
    }

    public void destroy() {
        try {
            // The flag is set first, so outcomes already posted to the handler return early.
            isDestroyed = true;
            mPendingVerification = null;
            if (mSubsManager != null) {
                mSubsManager.destroy();
            }
            if (mLoginManager != null) {
                mLoginManager.destroy();
            }
            if (mIabHelper != null) {
                mIabHelper.dispose();
            }
            // The data source is closed last, after the manager it was given to has been
            // destroyed.
            if (mDataSource != null) {
                mDataSource.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
