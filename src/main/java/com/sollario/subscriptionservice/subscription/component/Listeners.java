/*
 * Groups callback interfaces as nested types so that asynchronous services can report outcomes
 * back to their callers: readiness, login and password results with a failure reason, purchase
 * results that carry the bought item and its list position, comment-token state, and which parts
 * of the app require login. The outer class holds no state or code of its own.
 */
package com.sollario.subscriptionservice.subscription.component;

import com.sollario.subscriptionservice.subscription.service.SubscriptionService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.sollario.SollaRioCustomService;

/**
 * Listeners for handling subscription and login service lifecycles
 */
public class Listeners {

    public interface Listener_GoogleService {
        void ready();
    }

    public interface Listener_SubscriptionLogin {
        void successful();

        void failed(SubscriptionService.LOGIN_FAILURE reason);
    }


    public interface Listener_PaymentResponse {
        void onSuccess(Object item, int position);

        void onFailure();
    }


    public interface Listener_SubscriptionPassword {
        void successful(int position);

        void failed(int position, boolean retryallowed, SollaRioCustomService.PASSWORD_FAILURE reason);
    }

    public interface Listener_CommentsToken {
        void successful();

        void tokenExpired();

        void failed();
    }

    public interface Listener_Services {
        void ready();

        void appRequiresLogin();

        void readerRequiresLogin();

        void articlesRequireLogin();

        void commentsRequiresLogin();

        void specificPublicationRequiresLogin(String publicationguid, boolean requreslogin);

        void hasPayments();

        void usesSubscriptions();
    }

    public interface AccountListener {
        void accountIdFound();
    }

    /**
     * PaymentsHelper calls paymentsReady once billing is ready and purchases are verified, and
     * calls paymentsFailed when billing is reported as not supported.
     */
    public interface PaymentsListener {
        void paymentsReady();

        void paymentsFailed();
    }
}
