/*
 * Extends the subscription login fragment with one protected PaywayService field, which no code
 * here assigns.
 */
package com.sollario.mustachetest.fragment.subscription.thirdparty;

import com.sollario.mustachetest.fragment.subscription.Fragment_SubscriptionLogin;
import com.sollario.subscriptionservice.subscription.service.thirdparty.tulo.PaywayService;

public class Fragment_SubscriptionsLogin_Payway extends Fragment_SubscriptionLogin {

    protected PaywayService mPaywayService;

}
