/*
 * Thin subclass that supplies the two app-specific values PaymentsHelper needs to check purchases:
 * this app's package name and its store public key.
 */
package com.sollario.mustachetest.component.helper;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.component.PublicKey;
import com.sollario.subscriptionservice.subscription.component.helper.PaymentsHelper;

/**
 * Payments helper of the mustache app: the store purchases are verified with this app's package
 * name and Google Play public key.
 */
public class MixedPaymentHelper extends PaymentsHelper {

    public MixedPaymentHelper(MustacheApplication application) {
        super(application);
        try {
            // This runs after super(application), so the PaymentsHelper constructor still sees the
            // old PACKAGE_NAME. If getPackageName throws, that old value is kept.
            PACKAGE_NAME = application.getPackageName();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected String getPublicKey() {
        // Always returns the fixed PublicKey.GOOGLE_PUBLIC_KEY constant.
        return PublicKey.GOOGLE_PUBLIC_KEY;
    }
}
