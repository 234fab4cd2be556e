/*
 * Tracks which store purchases the current user owns, as a map from a key to the purchase. The key
 * is an edition GUID, a publication GUID, UNIVERSAL_SUB or a SKU, and isOwned checks only whether
 * that key is present. Every purchase, verification and restore branches on mPlatform. The value 1
 * goes to Amazon, whose answers arrive later through onAmazonPurchaseResponse and
 * onAmazonPurchaseUpdatesResponse and are matched to the one pending request or listener held in a
 * field. Every other value goes through iabHelper, which answers through anonymous listeners.
 * verifyPurchases lets subscriptionInventoryListener put owned Google subscriptions first and then
 * always hands over to the subclass's inventory listener. destroy sets a flag that turns later
 * store answers into failures.
 */
package com.sollario.subscriptionsdk.managers.standard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * In-app purchases of the current store user, keyed by GUID: the edition of a single purchase,
 * the publication of a subscription (UNIVERSAL_SUB for all publications), or the product id where
 * the store gives no GUID. Only what the store or the PS purchases API reports as bought is put.
 *
 * Platforms: 0 Google Play (through iabHelper), 1 Amazon (through PurchasingService).
 * Verification: Google reads the store inventory (subscriptions here, the rest in the subclass's
 * getInventoryListener); Amazon goes to the subclass's verifyAmazonProduct. Either ends by telling
 * subscriptionsVerifiedListener.
 */
public abstract class PS_IAPSubManager extends HashMap<String, PS_SubscriptionPurchase> {

    private static final long serialVersionUID = 1L;

    protected static final String TAG = "PS_IAPSubManager";

    /** Where the apps keep the Google account chosen for purchases, and its value before one is chosen */
    public static final String USER_PREFS_FILE = "currentUser";
    public static final String DEFAULT_USER = "GOOGLE_PLAY_DEFAULT_USER";

    /** The GUID a subscription to every publication is kept under */
    public static final String UNIVERSAL_SUB = "00000000-0000-0000-0000-000000000000";

    /** Request code of the Google Play purchase screen (its result comes back to the helper) */
    public static final int PURCHASE_REQUEST_CODE = 10001;

    /**
     * Marked transient so that serializing this map keeps only its entries and the plain fields,
     * not Android or store objects.
     */
    protected transient Activity mContext;
    protected transient PS_SubsDataSource mDataSource;
    protected transient IabHelper iabHelper;
    protected transient PS_Misc.SubscriptionsVerifiedListener subscriptionsVerifiedListener;

    protected int mPlatform;
    protected String mCurrentUser;
    /**
     * Set only by destroy. Purchase callbacks and the Amazon restore callback check it and report
     * failure instead of putting entries.
     */
    protected boolean isDestroyed;
    /** The store is set up and answers */
    protected boolean mBillingReady;

    /** Register store purchases with the PS purchases API (and send stored ones again) before trusting them */
    protected boolean mCheckPSDatabase;

    /** The Google products whose purchases are looked for in the store inventory */
    protected transient List<PS_SubscriptionProduct> googleProducts = new ArrayList<PS_SubscriptionProduct>();

    /** Products that are consumed once bought, so they can be bought again */
    protected transient List<String> consumableProducts = new ArrayList<String>();

    /** An Amazon purchase waiting for the store's answer */
    protected transient AmazonPurchaseRequest mAmazonPurchase;
    /** A restore waiting for Amazon's purchase updates */
    protected transient PS_Misc.TransactionRestoreListener mAmazonRestoreListener;

    public PS_IAPSubManager(PS_SubsDataSource dataSource, Activity context, int platform, IabHelper iabHelper) {
        super();
        this.mDataSource = dataSource;
        this.mContext = context;
        this.mPlatform = platform;
        this.iabHelper = iabHelper;
        // getString falls back to DEFAULT_USER when no account was stored; the key is the file
        // name itself. If reading the preferences throws, mCurrentUser stays null.
        try {
            SharedPreferences prefs = context.getSharedPreferences(USER_PREFS_FILE, Context.MODE_PRIVATE);
            this.mCurrentUser = prefs.getString(USER_PREFS_FILE, DEFAULT_USER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Amazon: checks the user's purchases (those stored for the purchases API and those the API
     * holds), puts them, and tells subscriptionsVerifiedListener.
     */
    protected abstract void verifyAmazonProduct();

    /**
     * Google Play: gets the store inventory (after the subscriptions in it are put), puts what is
     * owned, and tells subscriptionsVerifiedListener.
     */
    protected abstract IabHelper.QueryInventoryFinishedListener getInventoryListener();

    /**
     * Checks what the user owns; the listener is told when done.
     */
    public void verifyPurchases(PS_Misc.SubscriptionsVerifiedListener listener) {
        try {
            // Stored before the branch so that the subclass paths (verifyAmazonProduct and
            // getInventoryListener) know whom to tell. A later call replaces the earlier listener.
            subscriptionsVerifiedListener = listener;
            if (mPlatform == 1) {
                verifyAmazonProduct();
            } else if (iabHelper != null && mBillingReady) {
                // Google queries the store only when the helper exists and setBillingReady(true,
                // …) has been called; the answer goes to subscriptionInventoryListener.
                iabHelper.queryInventoryAsync(subscriptionInventoryListener);
            } else {
                // No store to ask: go on as after a failed inventory query
                getInventoryListener().onQueryInventoryFinished(new IabResult(IabHelper.IABHELPER_ERROR_BASE, "Billing not available"), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the Google subscriptions the user owns, under the publication GUID given with the purchase
     * (every publication when none was), then hands the inventory on.
     */
    protected transient IabHelper.QueryInventoryFinishedListener subscriptionInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            try {
                // On failure or a null inventory nothing is put, but control still reaches the
                // subclass listener at the end.
                if (!result.isFailure() && inv != null) {
                    for (String sku : inv.getAllOwnedSkus()) {
                        Purchase purchase = inv.getPurchase(sku);
                        // Only subscription items are put here; in-app items stay in the inventory
                        // for getInventoryListener to handle.
                        if (IabHelper.ITEM_TYPE_SUBS.equals(purchase.getItemType())) {
                            // The payload is the publication GUID that purchaseSubscription sent.
                            // An empty payload, which is also what gets sent for a null GUID,
                            // means every publication, so that purchase is kept under
                            // UNIVERSAL_SUB.
                            String guid = purchase.getDeveloperPayload();
                            if (TextUtils.isEmpty(guid)) {
                                guid = UNIVERSAL_SUB;
                            }
                            // A GUID seen twice overwrites its entry, so two subscriptions for one
                            // publication keep only the last SKU iterated. edition_guid stays null
                            // for subscriptions.
                            put(guid, newPurchase(purchase.getSku(), purchase.getToken(), null));
                            Log.d(TAG, "Subscription owned: " + sku);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Outside the try so that the subclass listener runs even if putting failed. It
            // receives the same result and inventory.
            getInventoryListener().onQueryInventoryFinished(result, inv);
        }
    };

    /**
     * Asks the store to sell a single edition; the edition GUID goes with the purchase.
     */
    public void purchaseSingle(Activity activity, final String productId, final String editionGuid, final PS_Misc.PurchaseListener listener) {
        try {
            if (mPlatform == 1) {
                purchaseAmazon(productId, editionGuid, true, listener);
                return;
            }
            // Records the product in googleProducts once, so that later inventory checks look for
            // its purchases too.
            boolean known = false;
            for (PS_SubscriptionProduct product : googleProducts) {
                if (product.product_id.equals(productId)) {
                    known = true;
                }
            }
            if (!known) {
                googleProducts.add(new PS_SubscriptionProduct(productId));
            }
            // The edition GUID travels as the developer payload (an empty string when null), so it
            // comes back with the purchase and with later inventory queries.
            iabHelper.launchPurchaseFlow(activity, productId, IabHelper.ITEM_TYPE_INAPP, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    try {
                        // After destroy, even a completed purchase is reported as failed and is
                        // not put.
                        if (result.isFailure() || purchase == null || isDestroyed) {
                            Log.d(TAG, "Single purchase not made: " + result);
                            listener.onPurchaseFail();
                            return;
                        }
                        // The key is the payload's edition GUID, or the SKU when the payload is
                        // empty. For example, payload "" with SKU "issue_12" gives key "issue_12",
                        // and edition_guid "issue_12" as well.
                        String guid = TextUtils.isEmpty(purchase.getDeveloperPayload()) ? purchase.getSku() : purchase.getDeveloperPayload();
                        put(guid, newPurchase(purchase.getSku(), purchase.getToken(), guid));
                        // Put before registering, so the edition counts as owned at once, whatever
                        // the API call or the consume does later.
                        registerGoogleSinglePurchase(purchase);
                        listener.onPurchaseSuccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onPurchaseFail();
                    }
                }
            }, editionGuid != null ? editionGuid : "");
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when starting the flow throws, for example on a null iabHelper, so the
            // listener still gets an answer.
            listener.onPurchaseFail();
        }
    }

    /**
     * Asks the store to sell a subscription; the publication GUID goes with the purchase.
     */
    public void purchaseSubscription(Activity activity, String productId, final String publicationGuid, final PS_Misc.PurchaseListener listener) {
        try {
            if (mPlatform == 1) {
                purchaseAmazon(productId, publicationGuid, false, listener);
                return;
            }
            // Unlike a single purchase, the product is not added to googleProducts; subscriptions
            // are picked out of the inventory by item type instead.
            iabHelper.launchSubscriptionPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    try {
                        if (result.isFailure() || purchase == null || isDestroyed) {
                            Log.d(TAG, "Subscription not bought: " + result);
                            listener.onPurchaseFail();
                            return;
                        }
                        // An empty payload means the subscription covers every publication, so it
                        // is kept under UNIVERSAL_SUB.
                        String guid = TextUtils.isEmpty(purchase.getDeveloperPayload()) ? UNIVERSAL_SUB : purchase.getDeveloperPayload();
                        put(guid, newPurchase(purchase.getSku(), purchase.getToken(), null));
                        listener.onPurchaseSuccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onPurchaseFail();
                    }
                }
            }, publicationGuid != null ? publicationGuid : "");
        } catch (Exception e) {
            e.printStackTrace();
            listener.onPurchaseFail();
        }
    }

    /**
     * A Google single purchase just made: with the PS database it is handed to the purchases API and
     * then consumed; otherwise it is consumed only if the product is consumable.
     */
    protected void registerGoogleSinglePurchase(final Purchase purchase) {
        // Only logs. A failed consume leaves the purchase owned in the store inventory.
        final IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase consumed, IabResult result) {
                Log.d(TAG, result.isFailure() ? "Failure consuming. Try again on app start" : "Consumed single purchase");
            }
        };
        // With the PS database, every single purchase is consumed once the API accepts it,
        // consumable or not. Without it, only products marked with setConsumable are consumed, and
        // the rest stay owned in the store.
        if (mCheckPSDatabase) {
            API_Helper.addGoogleSinglePurchase(mContext, purchase.getPackageName(), mCurrentUser, purchase.getSku(), purchase.getToken(), purchase.getDeveloperPayload(), purchase.getOrderId(), new PS_Misc.APIFinishedListener() {
                @Override
                public void finished() {
                    // Consuming only after the API has accepted the purchase keeps the store's
                    // copy as the record until the server holds its own.
                    iabHelper.consumeAsync(purchase, consumeListener);
                }

                @Override
                public void failed() {
                    // Left in the store inventory: the next verification hands it to the API again
                    TXLogger.recordActivity(mContext, "Google could not add: " + purchase.getDeveloperPayload());
                }
            });
        } else if (consumableProducts.contains(purchase.getSku())) {
            iabHelper.consumeAsync(purchase, consumeListener);
        }
    }

    /**
     * Holds one pending request at a time. Calling again before Amazon answers replaces it, and
     * the answer then goes to the newer listener.
     */
    protected void purchaseAmazon(String productId, String guid, boolean single, PS_Misc.PurchaseListener listener) {
        mAmazonPurchase = new AmazonPurchaseRequest(productId, guid, single, listener);
        // Nothing is returned here; the outcome is handled when onAmazonPurchaseResponse is called
        // with Amazon's answer.
        PurchasingService.purchase(productId);
    }

    /**
     * Amazon's answer to a purchase. With the PS database a single edition bought is also stored,
     * so that the next verification hands it to the purchases API.
     */
    public void onAmazonPurchaseResponse(PurchaseResponse response) {
        // Taking and clearing the pending request first means each request is answered once. A
        // response with no pending request (none made, or after destroy) is ignored.
        AmazonPurchaseRequest request = mAmazonPurchase;
        mAmazonPurchase = null;
        if (request == null) {
            return;
        }
        try {
            Receipt receipt = response.getReceipt();
            if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL || receipt == null || receipt.isCanceled() || isDestroyed) {
                Log.d(TAG, "Amazon purchase not made: " + response.getRequestStatus());
                request.listener.onPurchaseFail();
                return;
            }
            String guid = request.guid;
            if (TextUtils.isEmpty(guid)) {
                // Without a GUID, a single is keyed by its SKU and a subscription by
                // UNIVERSAL_SUB. For example, a single with guid null and SKU "ed_5" gives key
                // "ed_5".
                guid = request.single ? receipt.getSku() : UNIVERSAL_SUB;
            }
            // The Amazon receipt id is kept in google_token, the field both stores use for the
            // purchase token.
            PS_SubscriptionPurchase purchase = newPurchase(receipt.getSku(), receipt.getReceiptId(), request.single ? guid : null);
            // Only singles are stored locally, and only when the PS database is used; Amazon
            // subscriptions are just put in the map.
            if (request.single && mCheckPSDatabase) {
                mDataSource.addSinglePurchase(purchase);
            }
            put(guid, purchase);
            request.listener.onPurchaseSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            request.listener.onPurchaseFail();
        }
    }

    /**
     * Restores earlier purchases: Amazon lists the user's receipts again; Google's inventory is
     * read again. The listener is told once the purchases have been verified.
     */
    public void restorePurchases(final PS_Misc.TransactionRestoreListener listener) {
        try {
            if (mPlatform == 1) {
                // The listener waits here until onAmazonPurchaseUpdatesResponse.
                // getPurchaseUpdates(true) asks Amazon for the full receipt list, not only the
                // changes since the last call.
                mAmazonRestoreListener = listener;
                PurchasingService.getPurchaseUpdates(true);
            } else {
                // On Google, a restore is a fresh inventory verification whose completion is
                // reported as restored.
                verifyPurchases(new PS_Misc.SubscriptionsVerifiedListener() {
                    @Override
                    public void onSubscriptionsVerified() {
                        listener.onTransactionsRestored();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onTransactionsRestoreFailed();
        }
    }

    /**
     * Amazon's list of the user's receipts: each one not cancelled is owned (under its product id).
     */
    public void onAmazonPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // Same take-and-clear pattern as the purchase answer: an update with no waiting restore is
        // ignored.
        final PS_Misc.TransactionRestoreListener listener = mAmazonRestoreListener;
        mAmazonRestoreListener = null;
        if (listener == null) {
            return;
        }
        try {
            if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL || isDestroyed) {
                listener.onTransactionsRestoreFailed();
                return;
            }
            // Restored receipts are keyed by SKU, so isOwned must be asked with the product id to
            // find them.
            for (Receipt receipt : response.getReceipts()) {
                if (!receipt.isCanceled()) {
                    put(receipt.getSku(), newPurchase(receipt.getSku(), receipt.getReceiptId(), null));
                }
            }
            // Runs a full verification before reporting, so the subclass's Amazon check adds what
            // the purchases API holds. This replaces subscriptionsVerifiedListener.
            verifyPurchases(new PS_Misc.SubscriptionsVerifiedListener() {
                @Override
                public void onSubscriptionsVerified() {
                    listener.onTransactionsRestored();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            listener.onTransactionsRestoreFailed();
        }
    }

    /**
     * Builds a store purchase with no publication and no end date, so isExpired treats it as never
     * expiring. The token is the Google token or the Amazon receipt id.
     */
    protected PS_SubscriptionPurchase newPurchase(String productId, String token, String editionGuid) {
        PS_SubscriptionPurchase purchase = new PS_SubscriptionPurchase();
        purchase.product_id = productId;
        purchase.google_token = token;
        purchase.edition_guid = editionGuid;
        return purchase;
    }

    /**
     * Marks a product as consumable (consumed after purchase) or not.
     */
    public void setConsumable(boolean consumable, String productId) {
        // Duplicates are never added, so a single remove is enough to unmark a product.
        if (consumable) {
            if (!consumableProducts.contains(productId)) {
                consumableProducts.add(productId);
            }
        } else {
            consumableProducts.remove(productId);
        }
    }

    /**
     * Whether a GUID (edition, publication or product) is owned.
     */
    public boolean isOwned(String guid) {
        // Checks presence only; the entry's end date is not examined. A null or empty GUID is
        // never owned.
        return !TextUtils.isEmpty(guid) && containsKey(guid);
    }

    /**
     * The Google Play helper (it takes the purchase screen's result), null on Amazon.
     */
    public IabHelper getGooglePurchaseHelper() {
        return iabHelper;
    }

    public String getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * The given user replaces the one read from preferences only when billing is ready and a user
     * is given; otherwise the earlier value stays.
     */
    public void setBillingReady(boolean ready, String user) {
        mBillingReady = ready;
        if (ready && user != null) {
            mCurrentUser = user;
        }
    }

    public void setCheckPSDatabase(boolean checkPSDatabase) {
        mCheckPSDatabase = checkPSDatabase;
    }

    /**
     * Clearing the pending Amazon request and restore listener makes later Amazon answers return
     * without calling anyone. Google callbacks see isDestroyed instead. Entries already put
     * remain.
     */
    public void destroy() {
        isDestroyed = true;
        mAmazonPurchase = null;
        mAmazonRestoreListener = null;
    }

    /**
     * Remembered by purchaseAmazon so the later answer can be keyed and reported. productId is
     * kept, but the answer uses the receipt's SKU.
     */
    protected static class AmazonPurchaseRequest {
        final String productId;
        final String guid;
        final boolean single;
        final PS_Misc.PurchaseListener listener;

        AmazonPurchaseRequest(String productId, String guid, boolean single, PS_Misc.PurchaseListener listener) {
            this.productId = productId;
            this.guid = guid;
            this.single = single;
            this.listener = listener;
        }
    }
}
