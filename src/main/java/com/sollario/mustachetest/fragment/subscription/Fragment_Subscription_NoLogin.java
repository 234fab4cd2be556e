/*
 * Builds a subscription prompt on top of the layout and lifecycle of Fragment_SubscriptionLogin.
 * onCreateView lets the parent inflate the layout and then finds the title, description, subscribe
 * button and free-edition button. onActivityCreated reads an optional edition from the
 * "singleedition" argument, resolves one typeface from the app config's mFont2 entry, and wires
 * and styles the buttons and texts. The subscribe button opens the purchase flow with request code
 * 1012, and onActivityResult uses that same code to close the host activity with RESULT_OK once a
 * login exists. The views must be found before onActivityCreated runs, because each later step is
 * skipped when its view field is null.
 */
package com.sollario.mustachetest.fragment.subscription;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sollario.mustachetest.R;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.widgets.FontCache;

import java.util.ArrayList;

/**
 * Uses the views of the parent's login screen and adds subscribe and free-edition actions; its
 * layout is the one that getLayout returns.
 */
public class Fragment_Subscription_NoLogin extends Fragment_SubscriptionLogin {

    protected TextView mSubscribeTitle;
    protected TextView mSubscribeDescription;
    protected Button mSubscribeButton;
    protected Button mFreeEditionButton;
    /**
     * Edition taken from the "singleedition" argument. It stays null when no argument is given,
     * and it is passed to the purchase flow as it is.
     */
    protected EditionStub mEdition;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates the view from getLayout(), so rootView here is built from
        // fragment_subscription_nologin.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // findViewById returns null for an id that is not in the layout, and later null checks
        // skip that view. A failed cast throws here, which leaves that field and every field after
        // it null.
        try {
            //Options views
            mSubscribeTitle = ((TextView) rootView.findViewById(R.id.subscriptionsLogin_subscribeTitle));
            mSubscribeDescription = ((TextView) rootView.findViewById(R.id.subscriptionsLogin_subscribeDescription));
            mSubscribeButton = ((Button) rootView.findViewById(R.id.subscriptionsLogin_subscribeButton));
            //Free edition button
            mFreeEditionButton = ((Button) rootView.findViewById(R.id.subscriptionsLogin_freeEditionButton));
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The parent runs first, and everything below uses mMustacheApplication and
        // mSubscriptionsConfig.
        super.onActivityCreated(savedInstanceState);
        try {
            //Get single edition from arguments
            Bundle extras = getArguments();
            if(extras != null) {
                // The key is checked before reading, so a bundle without the edition leaves
                // mEdition null instead of overwriting it.
                if (extras.containsKey("singleedition")) {
                    mEdition = (EditionStub) extras.getParcelable("singleedition");
                }
            }

            //Get app font
            Typeface defaultTypeface = null;
            // mFont2 is a key in mFontsMap, and the path it maps to is loaded through FontCache.
            // If mFont2 is empty or the config or settings are missing, defaultTypeface stays null
            // and every view keeps its font from the layout.
            if((null != mMustacheApplication.mAppConfigRoot) && (null != mMustacheApplication.mAppConfigRoot.mSettings)) {
                if(!TextUtils.isEmpty(mMustacheApplication.mAppConfigRoot.mSettings.mFont2)) {
                    String typefacePath = mMustacheApplication.mFontsHelper.mFontsMap.get(mMustacheApplication.mAppConfigRoot.mSettings.mFont2);
                    defaultTypeface = FontCache.get(typefacePath, getActivity(), true);
                }
            }

            //Load colours
            AppConfig_ColourScheme mAppScheme = null;
            // The scheme stays null when mAppConfigRoot or its colour scheme is missing.
            if ((null != mMustacheApplication.mAppConfigRoot) && (mMustacheApplication.mAppConfigRoot.mColourScheme != null)) {
                //Get colours
                mAppScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
            }

            //Set purchase button clicked
            if(null != mSubscribeButton) {
                mSubscribeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request code 1012 is the one that case 1012 in onActivityResult waits
                        // for. mEdition may be null when no edition argument was given.
                        try {
                            //Show
                            mMustacheApplication.showSubscriptionsPurchase(getActivity(), mEdition, getString(R.string.drawer_subscriptions), 1012);
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                //Apply styles to button
                applyStylesToSubsButton(mSubscribeButton, defaultTypeface);
            }

            //Handle free edition button
            if(null != mFreeEditionButton) {
                //Check if we have a free edition
                if((null != mMustacheApplication.mPaymentsHelper) &&
                        (null != mMustacheApplication.mPaymentsHelper.mProductsUnlock)){
                    //Save edition/s
                    final ArrayList<String> freeEditions = mMustacheApplication.mPaymentsHelper.mProductsUnlock.mFreeEditions;
                    //Check if we have any
                    if((null != freeEditions) && (freeEditions.size() > 0)) {
                        //Show
                        mFreeEditionButton.setVisibility(View.VISIBLE);
                        //Set clicked
                        mFreeEditionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the first id in mFreeEditions is used. It is resolved by
                                // ReaderManager.findEdition and loaded, and then the host activity
                                // is finished.
                                try {
                                    //Load
                                    mMustacheApplication.loadEdition(getActivity(), ReaderManager.findEdition(freeEditions.get(0)));
                                    //Finish
                                    getActivity().finish();
                                }
                                catch(Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }
                //Apply styles to button
                applyStylesToSubsButton(mFreeEditionButton, defaultTypeface);
            }

            //Apply app font
            if (mSubscribeTitle != null) {
                // The typeface is replaced only when one was resolved, but the translated text is
                // set in every case.
                if (defaultTypeface != null)
                    mSubscribeTitle.setTypeface(defaultTypeface);
                mSubscribeTitle.setText(mMustacheApplication.getTranslatedString(R.string.payments_subscriptions_title));
            }
            //Description
            if (mSubscribeDescription != null) {
                if (defaultTypeface != null)
                    mSubscribeDescription.setTypeface(defaultTypeface);
                mSubscribeDescription.setText(mMustacheApplication.getTranslatedString(R.string.payments_subscriptions_description));            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies the download button styling and, if given, the typeface to a button
     * @param button the button to style
     * @param appTypeface typeface to apply, may be null
     */
    protected void applyStylesToSubsButton(Button button, Typeface appTypeface) {
        try {
            // Styling depends only on mSubscriptionsConfig. When it is null the button is left
            // untouched, typeface included, even if a typeface was passed in.
            if (null != mSubscriptionsConfig) {
                //Apply styling to payments button
                mMustacheApplication.getMixedStyleHandler().modifyButtonStyleToDownload(button);
                //Override font if needed
                if(null != appTypeface)
                    button.setTypeface(appTypeface);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    //Checking if subscriptions returns with a login
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent handles the result first, and only code 1012 from the purchase flow is acted
        // on here.
        super.onActivityResult(requestCode, resultCode, data);
        //Check if we're result for subscriptions
        switch(requestCode) {
            // This is the request code that the subscribe click listener passes to
            // showSubscriptionsPurchase.
            case 1012:
                try {
                    //Check we have a login
                    if((mMustacheApplication.mSubscriptionsHelper.hasLogin() != "noLogin")) {
                        //Set result
                        getActivity().setResult(Activity.RESULT_OK);
                        //Finish
                        getActivity().finish();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayout() {
        // The parent's onCreateView inflates this layout, so every id looked up above must exist
        // in it or its field stays null.
        return R.layout.fragment_subscription_nologin;
    }
}
