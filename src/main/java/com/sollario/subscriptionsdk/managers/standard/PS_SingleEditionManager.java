/*
 * Builds the set of single-edition purchases for the current user in three chained asynchronous
 * stages. Google Play starts with a store inventory query, while Amazon starts directly at the
 * second stage. The second stage re-sends singles stored in the local data source to the server,
 * and the third downloads the user's single purchases from the server. Each stage records owned
 * editions through the inherited put with an empty PS_SubscriptionPurchase, so only the keys carry
 * meaning here. Stages hand off through a Semaphore whose listener starts the next stage, and the
 * last stage ends in subscriptionsVerifiedListener unless the manager has been destroyed.
 */
package com.sollario.subscriptionsdk.managers.standard;

import android.app.Activity;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.readersdkv3.core.IndexedHashMap;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import java.util.ArrayList;
import java.util.List;

public class PS_SingleEditionManager extends PS_IAPSubManager {

    private static final long serialVersionUID = 1L;

    /**
     * Store bundle identifier, sent to the server only when re-sending Amazon single purchases in
     * checkExistingProducts.
     */
    private String bundleID;

    public PS_SingleEditionManager(PS_SubsDataSource mDataSource, Activity context, int platform, IabHelper iabHelper, String mBundleID) {
        super(mDataSource, context, platform, iabHelper);
        this.bundleID = mBundleID;
    }

    /**
     * For Amazon the inventory query stage is skipped, and verification starts at the
     * stored-singles stage.
     */
    @Override
    protected void verifyAmazonProduct() {
        checkExistingProducts();
    }

    @Override
    protected IabHelper.QueryInventoryFinishedListener getInventoryListener() {
        // Supplies the listener below as the inventory callback, which is where the Google Play
        // flow begins.
        return singleInventoryQueryListener;
    }

    protected IabHelper.QueryInventoryFinishedListener singleInventoryQueryListener = new IabHelper.QueryInventoryFinishedListener() {

        // Google Play comes here
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result.isFailure()) {
                // A failed query is not fatal: the flow continues to the stored-singles stage with
                // nothing recorded from the store.
                checkExistingProducts();
            }else{
                // There are two modes. With mCheckPSDatabase set, each known Google product is
                // looked up, and its in-app purchase is reported to the server before being
                // consumed. Otherwise every owned SKU is recorded locally, and only the listed
                // consumables are consumed.
                if(mCheckPSDatabase) {
                    int count = googleProducts.size();
                    // Sized to googleProducts, and every branch in the loop below calls count()
                    // exactly once per product. For example, three products with one owned in-app
                    // purchase give three calls, one of which comes only after the server report
                    // and the consume finish.
                    final Semaphore semaphore = new Semaphore(count, new SemaphoreListener() {
                        @Override
                        public void onFinished() {
                            checkExistingProducts();
                        }
                    });

                    for(PS_SubscriptionProduct product : googleProducts){
                        String sku = product.product_id;
                        if (inv.hasPurchase(sku)) {
                            final Purchase purchase = inv.getPurchase(sku);
                            // Only one-time in-app items are handled; a purchase of any other type
                            // just counts down.
                            if (purchase.getItemType().equals("inapp")) {
                                Log.d(TAG, "Purchased: " + purchase.getOriginalJson());
                                String packageName = purchase.getPackageName();
                                String SKU = purchase.getSku();
                                String token = purchase.getToken();
                                String eGuid = purchase.getDeveloperPayload();
                                String orderID = purchase.getOrderId();
                                // Keyed by the developer payload, which this flow treats as the
                                // edition GUID. It is recorded before the server call, so the
                                // edition counts as owned even if reporting fails.
                                put(eGuid, new PS_SubscriptionPurchase());
                                API_Helper.addGoogleSinglePurchase(mContext, packageName, mCurrentUser, SKU, token, eGuid, orderID, new PS_Misc.APIFinishedListener() {
                                    @Override
                                    public void finished() {
                                        // Consumption happens only after the server has accepted
                                        // the purchase, so a failed report leaves the purchase
                                        // unconsumed in the store for the next query.
                                        iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                            @Override
                                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                                if (result.isFailure()) {
                                                    Log.d(TAG, "Failure consuming. Try again on app start");
                                                } else {
                                                    Log.d(TAG, "Consumed single purchase");
                                                }
                                                // Counted whether consumption succeeded or not, so
                                                // one failed consume does not hold back the next
                                                // stage.
                                                semaphore.count();
                                            }
                                        });
                                    }

                                    @Override
                                    public void failed() {
                                        // The server did not record the purchase, and it is not
                                        // consumed here.
                                        Log.d(TAG, "Failure consuming. Try again on app start");
                                        semaphore.count();
                                    }
                                });

                            } else {
                                Log.d(TAG, "Checking Single Edition: HAS SUB");
                                semaphore.count();
                            }
                        } else {
                            Log.d(TAG, "Checking Single Edition: NO Purchase");
                            semaphore.count();
                        }
                    }
                } else {
                    // Without the database check, the store's own list of owned SKUs drives the
                    // loop instead of googleProducts.
                    List<String> listSku = inv.getAllOwnedSkus();
                    if (listSku != null && listSku.size() > 0) {
                        int count = listSku.size();
                        final Semaphore semaphore = new Semaphore(count, new SemaphoreListener() {
                            @Override
                            public void onFinished() {
                                checkExistingProducts();
                            }
                        });
                        for (String sku : listSku) {

                            final Purchase purchase = inv.getPurchase(sku);
                            if (purchase.getItemType().equals("inapp")) {
                                Log.d(TAG, "Purchased: " + purchase.getOriginalJson());
                                String SKU = purchase.getSku();
                                // Here the key is the SKU rather than the developer payload used
                                // in the other branch.
                                put(SKU, new PS_SubscriptionPurchase());
                                boolean consumePurchase = false;
                                // Linear scan of consumableProducts; a duplicate in that list just
                                // sets the flag again.
                                for(String s : consumableProducts){
                                    if(s.equals(SKU)){
                                        consumePurchase = true;
                                    }
                                }
                                if(consumePurchase) {
                                    iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                        @Override
                                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                                            if (result.isFailure()) {
                                                Log.d(TAG, "Failure consuming. Try again on app start");
                                            } else {
                                                Log.d(TAG, "Consumed single purchase");
                                            }
                                            semaphore.count();
                                        }
                                    });
                                } else {
                                    // A non-consumable item stays owned in the store and is found
                                    // again on every query.
                                    Log.d(TAG, "Non-consumed single purchase");
                                    semaphore.count();
                                }
                            } else {
                                Log.d(TAG, "Checking Single Edition: HAS SUB");
                                semaphore.count();
                            }
                        }
                    } else {
                        // An empty or null owned list skips the counter and calls the next stage
                        // directly.
                        Log.d(TAG, "No Single Editions");
                        checkExistingProducts();
                    }
                }
            }
        }


    };

    /**
     * Re-sends singles saved in the local data source to the server when the platform is Amazon.
     * It then moves on to getSinglePurchasesFromWeb through a counter sized to the number of
     * stored singles.
     */
    protected void checkExistingProducts() {

        final IndexedHashMap<String, PS_SubscriptionPurchase> unverifiedSubscriptions = mDataSource.getSingles();
        final int count = unverifiedSubscriptions.size();
        Log.d(TAG, "Unverified count " + count);
        final Semaphore semaphore = new Semaphore(count, new SemaphoreListener() {
            @Override
            public void onFinished() {
                getSinglePurchasesFromWeb();
            }
        });

        // platform 1 is Amazon
        if (mPlatform == 1 && count > 0) {
            for (int i = 0; i < unverifiedSubscriptions.size(); i++) {
                final PS_SubscriptionPurchase unverifiedSubscription = unverifiedSubscriptions.getByIndex(i);
                if(mCheckPSDatabase) {
                    // Each stored purchase is sent with its product id, edition GUID and the value
                    // in its google_token field, which also serves as the token for Amazon.
                    API_Helper.addAmazonSinglePurchase(mContext, bundleID, mCurrentUser, unverifiedSubscription.product_id, unverifiedSubscription.google_token, unverifiedSubscription.edition_guid, new PS_Misc.APIFinishedListener() {
                        @Override
                        public void finished() {
                            // Once the server has the purchase, the local row is removed so it is
                            // not re-sent on the next run.
                            mDataSource.deleteSinglePurchase(unverifiedSubscription.edition_guid);
                            semaphore.count();
                        }

                        @Override
                        public void failed() {
                            TXLogger.recordActivity(mContext, "Amazon could not add: " + unverifiedSubscription.edition_guid);
                            // On failure the row is kept for another attempt, and the edition is
                            // still recorded as owned from local data, so access does not depend
                            // on the server answering.
                            put(unverifiedSubscription.edition_guid, new PS_SubscriptionPurchase());
                            semaphore.count();
                        }
                    });
                }
            }
        }
    }

    private void getSinglePurchasesFromWeb() {
        // The server is the final source: it returns the user's single purchases for this platform
        // and package. These are merged with whatever the earlier stages recorded.
        API_Helper.getSinglePurchase(mContext, mCurrentUser, mPlatform, mContext.getPackageName(), new PS_Misc.GetSinglePurchasesListener() {

            @Override
            public void onSuccess(ArrayList<PS_EditionPurchase> purchases) {
                for (PS_EditionPurchase singlePurchase : purchases) {
                    put(singlePurchase.editionGuid, new PS_SubscriptionPurchase());
                    Log.d(TAG, "Putting " + singlePurchase.editionGuid);
                }
                // The listener is skipped once the manager is destroyed, so a late network reply
                // does not reach it after destruction.
                if (!isDestroyed) {
                    subscriptionsVerifiedListener.onSubscriptionsVerified();
                }
            }

            @Override
            public void onFail() {
                // A failed download still reports completion, with only the editions recorded in
                // earlier stages.
                if (!isDestroyed) {
                    subscriptionsVerifiedListener.onSubscriptionsVerified();
                }
            }
        });
    }

}
