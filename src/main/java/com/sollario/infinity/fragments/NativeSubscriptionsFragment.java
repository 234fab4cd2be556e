/*
 * Subscription screen with two pages in a ViewSwitcher: page 0 offers a Google Play purchase or a
 * switch to page 1, where a print subscriber enters a subscription id and order id to log in. The
 * purchase path runs doPurchase, which fetches the products file over HTTP, then parseResult,
 * which asks the subscription manager to buy the first product listed. The login path runs
 * doLogin, which calls Infinity_LoginManager with both ids. Both paths share one lazily created
 * progress dialog through showProgressDialog and finish the activity on success. The shown page is
 * saved in onSaveInstanceState and restored in onCreateView.
 */
package com.sollario.infinity.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.infinity.R;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeSubscriptionsFragment extends BasicFragment {

    public static final String TAG = NativeSubscriptionsFragment.class
            .getSimpleName();

    /**
     * Bundle key under which the ViewSwitcher's displayed child index (0 or 1) is saved and
     * restored.
     */
    public static final String ARGS_CURRENTPAGE = "currentPage";

    /**
     * The root view itself; onCreateView casts rootView to it, so that cast must succeed or
     * onCreateView returns null.
     */
    protected ViewSwitcher mViewSwitcher;

    protected TextView mMainBodyText;
    protected TextView mPrintBodyText;
    protected EditText mPrintSubsId;
    protected EditText mPrintOrderId;

    protected Button mPrintButton;
    protected Button mPrintCancelButton;
    protected Button mPrintSubmitButton;

    protected Button mGooglePlayButton;

    /**
     * Created once by showProgressDialog and reused for both the products download and the login
     * check.
     */
    protected ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            rootView = (ViewGroup) super.onCreateView(inflater, container,
                    savedInstanceState);

            mViewSwitcher = (ViewSwitcher) rootView;

            if (savedInstanceState != null) {
                // Restores the page saved by onSaveInstanceState, defaulting to the main page 0
                // when the key is absent.
                int currentPage = savedInstanceState.getInt(ARGS_CURRENTPAGE, 0);
                mViewSwitcher.setDisplayedChild(currentPage);
            }

            // findViewById on the switcher searches both pages, so views on the hidden page are
            // found too.
            mMainBodyText = (TextView) mViewSwitcher
                    .findViewById(R.id.subs_mainBodyText);
            // Html.fromHtml lets the string resource carry markup such as bold text or line
            // breaks.
            mMainBodyText
                    .setText(Html.fromHtml(getString(R.string.subs_bodyText)));
            mPrintBodyText = (TextView) mViewSwitcher
                    .findViewById(R.id.subs_printBodyText);
            mPrintBodyText.setText(Html
                    .fromHtml(getString(R.string.subs_printBodyText)));

            mPrintSubsId = (EditText) mViewSwitcher
                    .findViewById(R.id.subs_printSubId);
            mPrintOrderId = (EditText) mViewSwitcher
                    .findViewById(R.id.subs_printOrderId);

            mPrintButton = (Button) mViewSwitcher
                    .findViewById(R.id.subs_printSubsButton);
            // Slides the main page out to the left and the print page in from the right, then
            // shows child 1.
            mPrintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Animation in = AnimationUtils.loadAnimation(v
                                .getContext(), R.anim.slide_in_right);
                        Animation out = AnimationUtils.loadAnimation(v
                                .getContext(), R.anim.slide_out_left);

                        mViewSwitcher.setInAnimation(in);
                        mViewSwitcher.setOutAnimation(out);

                        mViewSwitcher.setDisplayedChild(1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            mGooglePlayButton = (Button) mViewSwitcher
                    .findViewById(R.id.subs_googlePlayButton);
            mGooglePlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        doPurchase();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Uses the platform's reverse slides so the print page leaves to the right.
            mPrintCancelButton = (Button) mViewSwitcher
                    .findViewById(R.id.subs_printCancelButton);
            mPrintCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Animation in = AnimationUtils.loadAnimation(v
                                .getContext(), android.R.anim.slide_in_left);
                        Animation out = AnimationUtils.loadAnimation(v
                                .getContext(), android.R.anim.slide_out_right);

                        mViewSwitcher.setInAnimation(in);
                        mViewSwitcher.setOutAnimation(out);

                        // The switcher finishes on the main page, child 0, with the animations set
                        // just above.
                        mViewSwitcher.setDisplayedChild(1);
                        mViewSwitcher.setDisplayedChild(0);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            mPrintSubmitButton = (Button) mViewSwitcher
                    .findViewById(R.id.subs_printSubmitButton);
            // Submitting the print form goes straight to doLogin, which checks both fields first.
            mPrintSubmitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        doLogin();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            return rootView;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Call to starting purchase
     */
    protected void doPurchase() {
        try {
            // getString and getActivity below need the fragment attached, so nothing happens while
            // it is detached.
            if (isAdded()) {
                // check if we can support purchases:

                if (application.mSubscriptionManager.isBillingAvailable()) {

                    // update the progress dialog:
                    String message = getString(R.string.subs_gettingProducts)
                            + getString(R.string.ellipsis);
                    // A null title leaves the dialog's current title unchanged; only the message
                    // is set.
                    showProgressDialog(true, null, message);

                    String uri = getString(R.string.urls_products_full);

                    // Fills the URL template's placeholders, e.g. "{bundleId}" becomes the app
                    // package name such as com.example.reader and "{appId}" becomes config_appId.
                    uri = uri.replace("{bundleId}", getActivity()
                            .getPackageName());
                    uri = uri.replace("{appId}",
                            getString(R.string.config_appId));

                    PS_HttpRetriever hr = new PS_HttpRetriever(getActivity(),
                            uri, new PS_HttpRetriever.HttpRetrieverListener() {
                        @Override
                        public void finished(String result) {
                            try {
                                // The download can finish after the fragment is detached, so the
                                // result is dropped then.
                                if (isAdded()) {
                                    // dismiss progress dialog
                                    showProgressDialog(false, null, null);

                                    // pass the result to be parsed
                                    parseResult(result);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void cancelled() {
                            try {
                                // dismiss progress dialog
                                showProgressDialog(false, null, null);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    hr.execute();
                } else {
                    // Shown instead of the download when billing is unavailable; the OK button
                    // only closes it.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    AlertDialog alert = alertDialog.create();
                    alert.setTitle("Error");
                    alert.setMessage("The billing service is currently unavailable");
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    alert.show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void parseResult(String result) {
        try {
            JSONObject jObj = new JSONObject(result);

            if (jObj != null) {
                // Expected shape is {"products":[{"productID":"..."}]}; a missing or empty array
                // ends the method with no message.
                JSONArray productsArray = jObj.optJSONArray("products");
                if (productsArray != null && productsArray.length() > 0) {
                    // Only the first product is used, even if the file lists more.
                    JSONObject jProduct = productsArray.optJSONObject(0);
                    if (jProduct != null) {
                        // optString returns an empty string when productID is missing, and that
                        // empty id is still sent to the purchase request.
                        String productId = jProduct.optString("productID");
                        String publicationGuid = getString(R.string.subs_publicationGuid);

                        application.mSubscriptionManager
                                .requestSubscriptionPurchase(getActivity(),
                                        productId, publicationGuid,
                                        new PS_Misc.PurchaseListener() {
                                            @Override
                                            public void onPurchaseSuccess() {
                                                try {
                                                    Toast
                                                            .makeText(
                                                                    getActivity(),
                                                                    getString(R.string.subs_purchaseSuccessful),
                                                                    Toast.LENGTH_SHORT)
                                                            .show();

                                                    // A successful purchase closes the host activity
                                                    // after the toast.
                                                    getActivity().finish();
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }

                                            }

                                            @Override
                                            public void onPurchaseFail() {
                                                try {
                                                    // On failure the screen stays open so the user can
                                                    // try again.
                                                    Toast
                                                            .makeText(
                                                                    getActivity(),
                                                                    getString(R.string.errors_subs_purchaseUnsuccessful),
                                                                    Toast.LENGTH_SHORT)
                                                            .show();
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON shows the bad-products-file toast, but only while the fragment is
            // attached.
            if (isAdded())
                Toast.makeText(getActivity(),
                        getString(R.string.errors_subs_badProductsFile),
                        Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Saved so the print page is shown again after recreation, such as a rotation.
            outState.putInt(ARGS_CURRENTPAGE, mViewSwitcher
                    .getDisplayedChild());
            super.onSaveInstanceState(outState);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Performs login based on printSubs id and printOrder id attached to
     * account
     */
    protected void doLogin() {

        try {
            // Check for blank sub id and order id
            String printSubId = mPrintSubsId.getText().toString();
            String printOrderId = mPrintOrderId.getText().toString();
            // Both fields must be non-empty; e.g. an id of "123" with a blank order id shows the
            // blank-id toast and sends no login.
            if (!TextUtils.isEmpty(printSubId) && !TextUtils.isEmpty(printOrderId)) {

                // Check for network:
                if (application.isNetworkAvailable()) {
                    // Update progress dialog:
                    String message = getString(R.string.dialogs_checkingCredentials) + getString(R.string.ellipsis);
                    showProgressDialog(true, null, message);

                    PS_LoginManager.LoginListener loginListener = new PS_LoginManager.LoginListener() {

                        @Override
                        public void success() {
                            try {
                                if (isAdded()) {
                                    // Update progress dialog:
                                    String message = getString(R.string.dialogs_checkingCredentials) + getString(R.string.ellipsis);
                                    // With show false the message is ignored and the dialog is
                                    // only dismissed.
                                    showProgressDialog(false, null, message);

                                    // A successful login closes the host activity, the same as a
                                    // successful purchase.
                                    getActivity().finish();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void failure(String message) {
                            try {
                                if (isAdded()) {
                                    // Update progress dialog:
                                    String m = getString(R.string.dialogs_checkingCredentials) + getString(R.string.ellipsis);
                                    showProgressDialog(false, null, m);

                                    // Display failure message:
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };

                    Infinity_LoginManager loginManager = (Infinity_LoginManager) application
                            .mSubscriptionManager.getLoginManager();
                    // Sends the two ids with the application's purchasesURL; the result comes back
                    // on loginListener.
                    loginManager.login(application.purchasesURL, printSubId, printOrderId, loginListener);

                } else {
                    Toast.makeText(getActivity(), getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(
                        getActivity(),
                        getString(R.string.errors_subs_blankPrintOrderId),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows or hides the shared progress dialog, creating it on first use only while attached.
     * When showing, a null title or message keeps the dialog's current one and an empty one is
     * replaced with a downloading default. When hiding, title and message are ignored. If the
     * dialog was never created, the hide call throws and the exception is only printed.
     */
    public void showProgressDialog(boolean show, String title, String message) {
        try {
            if (progressDialog == null) {
                if (isAdded()) {
                    progressDialog = new ProgressDialog(getActivity());
                    // Title and message are set here only on creation; later calls change them
                    // only when showing with non-null values.
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    // Back and outside taps can cancel the dialog, so it may close before the
                    // request ends.
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(true);
                }
            }

            if (show) {
                if (isAdded()) {
                    if (title != null) {
                        if (title.equals("")) {
                            // An empty title, as opposed to null, becomes the downloading string
                            // resource.
                            title = getString(R.string.str_downloading);
                        }

                        progressDialog.setTitle(title);
                    }
                    if (message != null) {
                        if (message.equals("")) {
                            // An empty message likewise falls back to a fixed downloading text.
                            message = "Downloading...";
                        }

                        progressDialog.setMessage(message);
                    }

                    progressDialog.show();
                }
            } else {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        // Layout resource this fragment reports through BasicFragment's getLayout hook.
        return R.layout.fragment_nativesubs;
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Each link of the chain is checked for null, so flagEndAsync is called only when the
            // purchase helper exists; otherwise resume does nothing extra.
            if (application != null
                    && application.mSubscriptionManager != null
                    && application.mSubscriptionManager.getBillingManager() != null
                    && application.mSubscriptionManager.getBillingManager()
                    .getGooglePurchaseHelper() != null)
                application.mSubscriptionManager.getBillingManager()
                        .getGooglePurchaseHelper().flagEndAsync();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
