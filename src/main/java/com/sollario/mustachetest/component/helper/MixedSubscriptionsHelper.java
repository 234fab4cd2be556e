/*
 * Subclasses the subscription service's SubscriptionsHelper without adding behaviour; the
 * constructor hands the application, payments helper and initialization callback straight to the
 * superclass.
 */
package com.sollario.mustachetest.component.helper;

import android.app.Application;

import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.component.helper.PaymentsHelper;
import com.sollario.subscriptionservice.subscription.component.helper.SubscriptionsHelper;

public class MixedSubscriptionsHelper extends SubscriptionsHelper {

    public MixedSubscriptionsHelper(Application application, PaymentsHelper paymentsHelper, Listeners.Listener_Services initializationCallback) {
        super(application, paymentsHelper, initializationCallback);
    }
}
