/*
 * Callback interfaces through which the subscription SDK reports outcomes to apps and between its
 * own parts. PS_SubscriptionManager uses the billing, verification, purchase and restore
 * listeners. API_Helper reports purchase uploads through APIFinishedListener and purchase lists
 * through GetSinglePurchasesListener. Each interface pairs a success method with a failure method,
 * and each API_Helper request ends in one of the two.
 */
package com.sollario.subscriptionsdk;

import com.sollario.subscriptionsdk.models.PS_EditionPurchase;

import java.util.ArrayList;

/**
 * Listener types shared by the subscription SDK.
 */
public class PS_Misc {

    /**
     * Told once the store is set up: with the store user id when billing works, or with the platform
     * (0 Google, 1 Amazon) when it does not.
     */
    public interface BillingReadyListener {
        void onBillingReady(String userId);
        /**
         * The platform passed here is the int the manager was built with, so any value other than
         * 1 also arrives here for the Google Play path.
         */
        void onBillingNotSupported(int platform);
    }

    /**
     * Told when the purchases of the current user have been checked.
     */
    public interface SubscriptionsVerifiedListener {
        void onSubscriptionsVerified();
    }

    /**
     * Told how a purchase request ended.
     */
    public interface PurchaseListener {
        void onPurchaseSuccess();
        void onPurchaseFail();
    }

    /**
     * Told how a restore of earlier purchases ended.
     */
    public interface TransactionRestoreListener {
        void onTransactionsRestored();
        void onTransactionsRestoreFailed();
    }

    /**
     * Told how a call to the purchases API ended.
     */
    public interface APIFinishedListener {
        /**
         * API_Helper calls finished only when the answer is JSON whose success field is true.
         * Timeouts, non-200 statuses, empty bodies and bad JSON all end in failed.
         */
        void finished();
        void failed();
    }

    /**
     * Receives the single editions the purchases API holds for a user.
     */
    public interface GetSinglePurchasesListener {
        /**
         * The list may be empty when the API answered but holds no editions. onFail means no
         * readable answer came back.
         */
        void onSuccess(ArrayList<PS_EditionPurchase> purchases);
        void onFail();
    }
}
