/*
 * Waits for the subscription manager to verify the user's store purchases and then signals the
 * caller through Listener_ProductsDone. The manager is reached through the application's payments
 * helper, and either may be absent. In that case the caller is signalled straight away instead of
 * waiting on a manager that does not exist.
 */
package com.sollario.mustachetest.component.helper;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

/**
 * Second step of the Google products start-up (after GoogleService reported ready): the user's
 * store purchases are verified, so the product locks know what is owned before the app goes on.
 */
public class ProductsHelper {

    protected MustacheApplication mApplication;

    public ProductsHelper(MustacheApplication application) {
        mApplication = application;
    }

    /**
     * Calls listener.ready() once the purchases are verified, or at once when there is no
     * subscription manager (payments failed to start).
     */
    public void skuProductsAvailable(final Listeners.Listener_ProductsDone listener) {
        try {
            PS_SubscriptionManager subscriptionManager = null;
            if (mApplication.mPaymentsHelper != null) {
                subscriptionManager = mApplication.mPaymentsHelper.mSubscriptionManager;
            }

            if (subscriptionManager != null) {
                // ready() runs from the verification callback, on whatever thread initialize uses
                // for it. If initialize itself throws, the exception is only logged and ready() is
                // not called.
                subscriptionManager.initialize(new PS_Misc.SubscriptionsVerifiedListener() {
                    @Override
                    public void onSubscriptionsVerified() {
                        try {
                            if (listener != null) {
                                listener.ready();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else if (listener != null) {
                listener.ready();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
