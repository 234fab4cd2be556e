/*
 * Stand-in for the Amazon In-App Purchasing SDK (not served by any registry): the purchasing
 * service. It reaches no store. Each request is answered through the registered PurchasingListener
 * on the main thread (a Handler on the main Looper): the user data carry this device's user id,
 * the store offers no products, and nothing is purchased: purchase() fails and the purchase
 * updates hold no receipts. Only a test's own call to recordTestPurchase (nothing in the app calls
 * it) puts a purchase in the answers.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {

    private static final String PREFS_FILE = "amazon_iap_standin";
    private static final String PREFS_USER_ID = "userId";
    /**
     * The marketplace is always "US" here, whatever the user's store; the real service reports the
     * user's own marketplace.
     */
    private static final String MARKETPLACE = "US";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static Context sContext;
    private static PurchasingListener sListener;
    // purchases a test recorded, by SKU
    private static final Map<String, Receipt> sTestPurchases = new LinkedHashMap<String, Receipt>();

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sListener = listener;
    }

    /**
     * Answers onUserDataResponse with this device's user id.
     */
    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        final PurchasingListener listener = sListener;
        final UserData userData = currentUser();
        post(listener, new Runnable() {
            @Override
            public void run() {
                UserDataResponse.RequestStatus status = userData != null ? UserDataResponse.RequestStatus.SUCCESSFUL : UserDataResponse.RequestStatus.FAILED;
                listener.onUserDataResponse(new UserDataResponse(requestId, status, userData));
            }
        });
        return requestId;
    }

    /**
     * Answers onProductDataResponse: the store stand-in offers no products, so every SKU asked
     * for is unavailable.
     */
    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        final PurchasingListener listener = sListener;
        final Set<String> unavailable = skus != null ? new HashSet<String>(skus) : new HashSet<String>();
        post(listener, new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.SUCCESSFUL, new HashMap<String, Product>(), unavailable));
            }
        });
        return requestId;
    }

    /**
     * Answers onPurchaseResponse. Nothing can be bought here, so it is FAILED, unless a test
     * recorded a purchase of the SKU.
     */
    public static RequestId purchase(final String sku) {
        final RequestId requestId = new RequestId();
        final PurchasingListener listener = sListener;
        final UserData userData = currentUser();
        final Receipt receipt;
        synchronized (sTestPurchases) {
            // A recorded receipt makes every later purchase of that SKU SUCCESSFUL, even for an
            // ENTITLED product; the real service answers ALREADY_PURCHASED for an entitlement the
            // user already owns.
            receipt = sTestPurchases.get(sku);
        }
        post(listener, new Runnable() {
            @Override
            public void run() {
                if (receipt != null) {
                    listener.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.SUCCESSFUL, userData, receipt));
                } else {
                    listener.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, userData, null));
                }
            }
        });
        return requestId;
    }

    /**
     * Answers onPurchaseUpdatesResponse with the user's receipts: none, unless a test recorded
     * purchases.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        // The reset argument is ignored and every recorded receipt comes back on each call, with
        // hasMore always false; the real service, given reset false, returns only the receipts
        // since the last call and pages long lists through hasMore.
        final RequestId requestId = new RequestId();
        final PurchasingListener listener = sListener;
        final UserData userData = currentUser();
        final List<Receipt> receipts;
        synchronized (sTestPurchases) {
            receipts = new ArrayList<Receipt>(sTestPurchases.values());
        }
        post(listener, new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, userData, receipts, false));
            }
        });
        return requestId;
    }

    /**
     * For tests only (the app never calls it): records that the user bought the SKU, so that
     * purchase(sku) succeeds and getPurchaseUpdates lists its receipt.
     */
    public static Receipt recordTestPurchase(String sku, ProductType productType) {
        Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, productType, new Date(), null);
        synchronized (sTestPurchases) {
            sTestPurchases.put(sku, receipt);
        }
        return receipt;
    }

    /**
     * For tests only: forgets the purchases recorded by recordTestPurchase.
     */
    public static void clearTestPurchases() {
        synchronized (sTestPurchases) {
            sTestPurchases.clear();
        }
    }

    /**
     * Posts the answer to the listener on the main thread; without a registered listener there is
     * no one to answer.
     */
    private static void post(PurchasingListener listener, Runnable answer) {
        if (listener != null) {
            sMainHandler.post(answer);
        }
    }

    /**
     * This device's user: an id made once and kept in the stand-in's preferences.
     */
    private static UserData currentUser() {
        if (sContext == null) {
            return null;
        }
        SharedPreferences prefs = sContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String userId = prefs.getString(PREFS_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString(PREFS_USER_ID, userId).apply();
        }
        return new UserData(userId, MARKETPLACE);
    }
}
