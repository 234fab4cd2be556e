/*
 * Builds one purchase button per unlockable product and hands the tapped product to the payments
 * helper. onActivityCreated reads the optional edition argument, sets the texts and picks up the
 * Google store service. When the payments helper has no subscription manager, it asks the config
 * helper to set up purchasing and lists the products only in the ready callback; otherwise it
 * lists them at once. loadProducts rebuilds the button list in three groups, and each button
 * captures its own product and publication GUID. Every purchase ends in purchased(), which
 * finishes the host activity with RESULT_OK, or in purchaseFailed(), which only shows a toast and
 * leaves the screen open.
 */
package com.sollario.mustachetest.fragment.subscription;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.fragment.Fragment_MustacheBasic;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.subscriptionservice.subscription.component.helper.PaymentsHelper;
import com.sollario.subscriptionservice.subscription.object.ProductUnlock;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_InAppPurchase;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.google.GoogleService;
import com.sollario.subscriptionsdk.PS_Misc;

import java.util.ArrayList;

/**
 * Store purchase screen. It lists the products of the product unlock list: the app and reader
 * subscriptions and, when opened for one edition ("singleedition" argument), that edition's single
 * purchases. Product names come from the "Payments" subscription module's in-app entries (by
 * bundle id), else the product id is shown. The store purchase itself runs through the payments
 * helper (started first through the Google service when needed); a bought product marks the
 * Payments service logged in and closes the screen with RESULT_OK.
 */
public class Fragment_SubscriptionPurchase extends Fragment_MustacheBasic {

    /**
     * Views looked up in onCreateView; each stays null when the layout lacks its id, and later
     * code checks for that before use.
     */
    protected TextView mTitle;
    protected TextView mDescription;
    protected LinearLayout mProductsContainer;
    /**
     * Edition from the "singleedition" argument; null means only the app and reader products are
     * listed.
     */
    protected EditionStub mEdition;
    /**
     * Set only when the "Payments" service is a GoogleService; while null, purchasing is never set
     * up here and a purchase records no success.
     */
    protected GoogleService mGoogleService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        try {
            mTitle = (TextView) view.findViewById(R.id.subscriptionPurchase_title);
            mDescription = (TextView) view.findViewById(R.id.subscriptionPurchase_description);
            mProductsContainer = (LinearLayout) view.findViewById(R.id.subscriptionPurchase_products);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle args = getArguments();
            // Read before any loadProducts call, because loadProducts uses mEdition to add the
            // edition's products.
            if (args != null && args.containsKey("singleedition")) {
                mEdition = (EditionStub) args.getParcelable("singleedition");
            }

            if (mTitle != null) {
                mTitle.setText(mMustacheApplication.getTranslatedString(R.string.payments_subscriptions_title));
            }
            if (mDescription != null) {
                mDescription.setText(mMustacheApplication.getTranslatedString(R.string.payments_subscriptions_description));
            }

            SubscriptionService service = mMustacheApplication.mSubscriptionsHelper.mServices.get("Payments");
            if (service instanceof GoogleService) {
                mGoogleService = (GoogleService) service;
            }

            // Purchases need the store set up; otherwise it is started first and the products are
            // listed once it is ready.
            if (mMustacheApplication.mPaymentsHelper.mSubscriptionManager == null && mGoogleService != null) {
                mMustacheApplication.mConfigHelper.initialisePurchase(getActivity(), mGoogleService, new Listeners.Listener_ProductsDone() {
                    @Override
                    public void ready() {
                        try {
                            // Setup can finish after the fragment is detached, and then nothing is
                            // listed; loadProducts changes views, so it runs on the UI thread.
                            if (isAdded() && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadProducts();
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                // Also reached when the manager is null but there is no Google service;
                // loadProducts then lists whatever unlock list the helper already holds, or
                // nothing if it has none.
                loadProducts();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void loadProducts() {
        try {
            // Without a container or an unlock list nothing is shown, and no retry is made.
            if (mProductsContainer == null || mMustacheApplication.mPaymentsHelper.mProductsUnlock == null)
                return;

            // Cleared first so a second call replaces the buttons instead of adding copies.
            mProductsContainer.removeAllViews();

            // Edition products come first and are bought against the edition's publication GUID; a
            // map miss for this edition GUID gives null, which addProducts ignores.
            if (mEdition != null && mMustacheApplication.mPaymentsHelper.mProductsUnlock.mEditionProductList != null) {
                addProducts(mMustacheApplication.mPaymentsHelper.mProductsUnlock.mEditionProductList.get(mEdition.mEditionGuid), mEdition.mPubGuid);
            }
            // App-wide products use the universal subscription GUID.
            addProducts(mMustacheApplication.mPaymentsHelper.mProductsUnlock.mApp, PaymentsHelper.UNIVERSAL_SUB);

            // Reader products use the default publication's GUID, or the universal one when the
            // app has no default publication.
            String readerGuid = PaymentsHelper.UNIVERSAL_SUB;
            AppConfig_Publication publication = mMustacheApplication.getDefaultPublication();
            if (publication != null) {
                readerGuid = publication.mPublicationGuid;
            }
            addProducts(mMustacheApplication.mPaymentsHelper.mProductsUnlock.mReader, readerGuid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void addProducts(ArrayList<ProductUnlock> products, final String publicationGuid) {
        if (products == null)
            return;

        // The try sits inside the loop, so a failure while building one button skips only that
        // product.
        for (final ProductUnlock product : products) {
            try {
                Button button = new Button(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = mMustacheApplication.halfMargin;
                button.setLayoutParams(params);
                // Clearing the transformation method shows the product name in its own case
                // instead of the button's default all-caps.
                button.setTransformationMethod(null);
                button.setText(getProductName(product.productSku));
                button.setTypeface(mMustacheApplication.mStyleHandler.mAppTypeface);
                mMustacheApplication.getMixedStyleHandler().modifyButtonStyleToDownload(button);
                // The final product and publicationGuid are captured per button, which fixes what
                // each tap buys.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            purchase(product, publicationGuid);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                mProductsContainer.addView(button);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    protected String getProductName(String sku) {
        try {
            // Searches every subscription module's in-app entries in config order and returns,
            // translated, the first entry whose bundle equals the SKU and whose name is not empty.
            // For example, SKU "x" with the entries {bundle x, name ""} then {bundle x, name
            // "Monthly"} gives the translated "Monthly". Anything else, including a null SKU or a
            // thrown exception, falls back to the SKU itself.
            if (mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mSubscriptions != null
                    && mMustacheApplication.mAppConfigRoot.mSubscriptions.mModules != null) {
                for (AppConfig_SubscriptionModule module : mMustacheApplication.mAppConfigRoot.mSubscriptions.mModules) {
                    if (module.mInApps != null) {
                        for (AppConfig_InAppPurchase inApp : module.mInApps) {
                            if (sku != null && sku.equals(inApp.mBundle) && !TextUtils.isEmpty(inApp.mName)) {
                                return mMustacheApplication.getTranslatedString(inApp.mName);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sku;
    }

    protected void purchase(ProductUnlock product, String publicationGuid) {
        // The activity is taken when the tap happens; a detached fragment ignores the tap.
        final Activity activity = getActivity();
        if (activity == null)
            return;

        // Subscriptions are bought against publicationGuid; single purchases pass only the SKU,
        // with -1 and false, so the GUID has no effect for them.
        if (product.isSubscription) {
            mMustacheApplication.mPaymentsHelper.doSubscriptionPurchase(activity, product.productSku, publicationGuid, new PS_Misc.PurchaseListener() {
                @Override
                public void onPurchaseSuccess() {
                    purchased();
                }

                @Override
                public void onPurchaseFail() {
                    purchaseFailed();
                }
            });
        } else {
            mMustacheApplication.mPaymentsHelper.doSinglePurchase(activity, product.productSku, -1, false,
                    new com.sollario.subscriptionservice.subscription.component.Listeners.Listener_PaymentResponse() {
                @Override
                public void onSuccess(Object item, int position) {
                    purchased();
                }

                @Override
                public void onFailure() {
                    purchaseFailed();
                }
            });
        }
    }

    protected void purchased() {
        try {
            // Success is recorded on the Google service only. The screen closes with RESULT_OK
            // only while the fragment is still attached, so a result that arrives after detaching
            // is recorded but closes nothing.
            if (mGoogleService != null) {
                mGoogleService.savePaymentsSuccess(true);
            }
            if (isAdded() && getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void purchaseFailed() {
        try {
            if (isAdded() && getActivity() != null) {
                // A failure keeps the screen open, so the same or another product can be tapped
                // again.
                Toast.makeText(getActivity(), mMustacheApplication.getTranslatedString(R.string.subscriptions_purchases_failed), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_subscription_purchase;
    }
}
