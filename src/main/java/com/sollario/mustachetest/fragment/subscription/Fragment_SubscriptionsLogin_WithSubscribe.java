/*
 * Extends the login screen of Fragment_SubscriptionLogin with a subscribe panel that shows only in
 * the login style and is hidden in the logout style. onCreateView finds the panel and, only when
 * it exists, its title, description, subscribe and free-edition views. onActivityCreated resolves
 * a typeface, with the style handler's mAppTypeface as the fallback and the configured mFont2 font
 * taking precedence. It then wires the subscribe button to either an external purchase URL opened
 * in a browser or the in-app purchase flow with request code 1012, and wires the free-edition
 * button. The applyLoginStyle and applyLogOutStyle overrides toggle the panel and switch the hero
 * image between full height and a fixed height, and getLayout picks a legacy or a current layout
 * from an application flag.
 */
package com.sollario.mustachetest.fragment.subscription;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.mustachetest.R;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.widgets.FontCache;

import java.util.ArrayList;

/**
 * mEdition, mHeroImage and mSubscriptionsConfig are not declared here, so they come from
 * Fragment_SubscriptionLogin.
 */
public class Fragment_SubscriptionsLogin_WithSubscribe extends Fragment_SubscriptionLogin {

    /**
     * Gate for the other subscribe fields, which are looked up only when this container is found.
     * Without it they all stay null and onActivityCreated skips them.
     */
    protected ViewGroup mSubscribeContainer;
    protected TextView mSubscribeTitle;
    protected TextView mSubscribeDescription;
    protected Button mSubscribeButton;
    protected Button mFreeEditionButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates the layout that getLayout chooses, either the legacy one or the
        // current one.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            //Options container
            mSubscribeContainer = ((ViewGroup) rootView.findViewById(R.id.subscriptionsLogin_subscribeContainer));
            //Check this view has been successfully made
            if(null != mSubscribeContainer) {
                mSubscribeTitle = ((TextView) rootView.findViewById(R.id.subscriptionsLogin_subscribeTitle));
                mSubscribeDescription = ((TextView) rootView.findViewById(R.id.subscriptionsLogin_subscribeDescription));
                mSubscribeButton = ((Button) rootView.findViewById(R.id.subscriptionsLogin_subscribeButton));
                mFreeEditionButton = ((Button) rootView.findViewById(R.id.subscriptionsLogin_freeEditionButton));
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Null means no typeface override is applied. The fallback and the font lookup below both
        // need mAppConfigRoot and mSettings to be present.
        Typeface defaultTypeface = null;
        try {
            //Override font
            if ((null != mMustacheApplication.mAppConfigRoot) && (null != mMustacheApplication.mAppConfigRoot.mSettings)) {
                //Get default, in case no fonts
                defaultTypeface = mMustacheApplication.mStyleHandler.mAppTypeface;
                // With mFont2 set, the FontCache result replaces mAppTypeface. With mFont2 empty,
                // mAppTypeface is used. With the config or settings missing, defaultTypeface stays
                // null.
                if (!TextUtils.isEmpty(mMustacheApplication.mAppConfigRoot.mSettings.mFont2)) {
                    String typefacePath = mMustacheApplication.mFontsHelper.mFontsMap.get(mMustacheApplication.mAppConfigRoot.mSettings.mFont2);
                    defaultTypeface = FontCache.get(typefacePath, getActivity(), true);
                }
            }

            //Load colours
            AppConfig_ColourScheme mAppScheme = null;
            if ((null != mMustacheApplication.mAppConfigRoot) && (mMustacheApplication.mAppConfigRoot.mColourScheme != null)) {
                //Get colours
                mAppScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
            }

            //Set purchase button clicked
            if (null != mSubscribeButton) {
                mSubscribeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The URL is read when the button is clicked, not when it is wired. A
                            // non-empty mPurchaseURL opens in a browser through ACTION_VIEW, and
                            // anything else falls back to the in-app flow with code 1012.
                            if(mSubscriptionsConfig.mPurchaseURL != null && !mSubscriptionsConfig.mPurchaseURL.isEmpty()) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSubscriptionsConfig.mPurchaseURL));
                                startActivity(browserIntent);
                            }
                            else {
                                //Show
                                mMustacheApplication.showSubscriptionsPurchase(getActivity(), mEdition, getString(R.string.drawer_subscriptions), 1012);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                // This runs before styling so the label matches the action chosen in the click
                // listener. Styling then changes only the look and the typeface.
                modifySubsButton();
                //Apply styles to button
                applyStylesToSubsButton(mSubscribeButton, defaultTypeface);
            }

            //Handle free edition button
            if (null != mFreeEditionButton) {
                //Check if we have a free edition
                if ((null != mMustacheApplication.mPaymentsHelper) &&
                        (null != mMustacheApplication.mPaymentsHelper.mProductsUnlock)) {
                    //Save edition/s
                    final ArrayList<String> freeEditions = mMustacheApplication.mPaymentsHelper.mProductsUnlock.mFreeEditions;
                    //Check if we have any
                    if ((null != freeEditions) && (freeEditions.size() > 0)) {
                        //Show
                        mFreeEditionButton.setVisibility(View.VISIBLE);
                        //Set clicked
                        mFreeEditionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    //Load
                                    mMustacheApplication.loadEdition(getActivity(), ReaderManager.findEdition(freeEditions.get(0)));
                                    //Finish
                                    getActivity().finish();
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }

                //Apply styles to button
                applyStylesToSubsButton(mFreeEditionButton, defaultTypeface);
            }

            //Apply app font & weight
            if (mSubscribeTitle != null) {
                // The title alone gets the bold weight. The description below uses the same
                // typeface at its normal weight.
                if (defaultTypeface != null)
                    mSubscribeTitle.setTypeface(defaultTypeface, Typeface.BOLD);
                mSubscribeTitle.setText(mMustacheApplication.getTranslatedString(R.string.payments_subscriptions_title));
            }
            //Description
            if (mSubscribeDescription != null) {
                if (defaultTypeface != null)
                    mSubscribeDescription.setTypeface(defaultTypeface);
                mSubscribeDescription.setText(mMustacheApplication.getTranslatedString(R.string.payments_subscriptions_description));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Use the subscribe label when purchasing goes through an external URL
    private void modifySubsButton() {
        // Uses the same non-empty URL test as the click listener. When there is no URL, the button
        // keeps the text from its layout.
        if(mSubscriptionsConfig != null && mSubscriptionsConfig.mPurchaseURL != null && !mSubscriptionsConfig.mPurchaseURL.isEmpty())
        {
            mSubscribeButton.setText(R.string.articles_noAccess_subscribe);
        }

    }

    /**
     * Applies the download button styling and, if given, the typeface to a button
     * @param button the button to style
     * @param appTypeface typeface to apply, may be null
     */
    protected void applyStylesToSubsButton(Button button, Typeface appTypeface) {
        try {
            // Nothing is styled without mSubscriptionsConfig, including the typeface, even when
            // one is given.
            if (null != mSubscriptionsConfig) {
                //Apply styling to payments button
                mMustacheApplication.getMixedStyleHandler().modifyButtonStyleToDownload(button);
                //Override font if needed
                if (null != appTypeface)
                    button.setTypeface(appTypeface);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Overriding super to show the subscribe container and stretch the hero image
    @Override
    protected void applyLoginStyle() {
        //Apply
        super.applyLoginStyle();
        try {
            //Subscribe container
            if(null != mSubscribeContainer) {
                // Visibility is changed only when it differs, so calling this again on the same
                // state does nothing to the panel.
                if (mSubscribeContainer.getVisibility() != View.VISIBLE)
                    mSubscribeContainer.setVisibility(View.VISIBLE);
            }
            //Hero image
            if(null != mHeroImage) {
                //Fill the available height
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeroImage.getLayoutParams();
                // The cast requires the hero image's parent to be a LinearLayout. Otherwise a
                // ClassCastException is thrown and caught below, and the panel change above still
                // applies.
                params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    //Overriding super to hide the subscribe container and resize the hero image
    @Override
    protected void applyLogOutStyle() {
        //Apply
        super.applyLogOutStyle();
        try {
            //Subscribe container
            if(null != mSubscribeContainer) {
                // This mirrors applyLoginStyle. GONE removes the panel from the layout instead of
                // only hiding it.
                if (mSubscribeContainer.getVisibility() != View.GONE)
                    mSubscribeContainer.setVisibility(View.GONE);
            }
            //Hero image
            if(null != mHeroImage) {
                //Use the fixed hero image height
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeroImage.getLayoutParams();
                // The fixed height comes from a dimension resource and is converted to whole
                // pixels for the current screen density.
                params.height = getResources().getDimensionPixelSize(R.dimen.login_heroImage_height);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    //Checking if subscriptions returns with a login or edition access
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent handles the result first. This override adds an edition check after the login
        // check.
        super.onActivityResult(requestCode, resultCode, data);
        //Check if we're result for subscriptions
        switch(requestCode) {
            // This is the request code that the subscribe click listener passes to
            // showSubscriptionsPurchase. A purchase opened in the browser returns no result here.
            case 1012:
                try {
                    //Check we have a login
                    if((mMustacheApplication.mSubscriptionsHelper.hasLogin() != "noLogin")) {
                        //Set result
                        getActivity().setResult(Activity.RESULT_OK);
                        //Finish
                        getActivity().finish();
                    }
                    else if (mEdition != null
                            && !mMustacheApplication.mSubscriptionsHelper.canAccessEdition(mEdition.mEditionGuid)) {
                        //Set result
                        getActivity().setResult(Activity.RESULT_OK);
                        //Finish
                        getActivity().finish();
                    }
                }
                catch (Exception ex) {
                    // Exceptions are caught, so a null helper or a null activity leaves the screen
                    // open instead of crashing.
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayout() {
        // -1 marks that no layout was chosen yet, which is the case when reading
        // mSubscriptionsUsesLegacyLayout throws.
        int mLayoutId = -1;
        try {
            //Check theme
            if(mMustacheApplication.mSubscriptionsUsesLegacyLayout) {
                mLayoutId = R.layout.fragment_subscriptions_login_withsubs_legacy;
            }
            else {
                mLayoutId = R.layout.fragment_subscriptions_login_withsubs;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        // Example: if the legacy flag is true, the legacy layout is used. If reading the flag
        // throws, the id stays -1 and the current withsubs layout is returned, so a valid layout
        // is always returned.
        if(mLayoutId == -1)
            mLayoutId = R.layout.fragment_subscriptions_login_withsubs;
        return mLayoutId;
    }
}
