/*
 * Shows a subscription sign-in form that doubles as a sign-out screen. onCreateView binds the
 * layout's views, any of which may be absent. onActivityCreated then reads the arguments, applies
 * images and fonts from the app config, wires the result listener and the button, and puts the
 * form into login or logout mode based on what the subscriptions helper reports. A button tap
 * either validates the typed credentials and passes them to the subscriptions helper, or asks for
 * confirmation and logs out. Results come back through mLoginListener into loginSuccessful or
 * loginFailed, which close the progress dialog and show a toast; success ends the host activity
 * with RESULT_OK.
 */
package com.sollario.mustachetest.fragment.subscription;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.util.UpdatedStaticUtils;
import com.sollario.mustachetest.fragment.Fragment_MustacheBasic;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.utils.StaticUtils;
import com.sollario.readersdk.widgets.FontCache;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_Subscriptions;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

public class Fragment_SubscriptionLogin extends Fragment_MustacheBasic {

    protected Button mLoginButton;
    protected EditText mUserName;
    protected EditText mPassword;
    protected TextView mForgottenPassword;
    protected TextView mTitle;
    protected TextView mDescription;
    protected ImageView mHeaderImage;
    protected ImageView mHeroImage;
    /**
     * Wraps the title and description; when the layout lacks it, mTitle and mDescription are never
     * looked up and stay null, so every later use null-checks them.
     */
    protected View mSubscriptionsTextContainer;
    /**
     * Built in onActivityCreated; the subscriptions helper reports through it, and doLogin also
     * calls it directly for empty username or password so all failures share one path.
     */
    protected Listeners.Listener_SubscriptionLogin mLoginListener;
    /**
     * Read from the "requestCode" argument; stays 0 when that key is absent.
     */
    protected int mRequestCode;
    /**
     * Read from the "singleedition" argument; when present, its mPubGuid is passed to the login
     * call, otherwise an empty string is passed.
     */
    protected EditionStub mEdition;

    /**
     * Set in doLogin before the fields are checked and cleared in loginSuccessful or loginFailed,
     * so a second tap while a login is pending only shows the progress dialog again.
     */
    protected boolean mLoginInProgress;
    /**
     * Each showLoginProgress call replaces this reference with a new dialog, so hideProgress
     * dismisses only the latest one.
     */
    protected ProgressDialog mProgressDialog;

    /**
     * Stays null when the config root or its subscriptions section is missing, in which case no
     * header, hero image or button restyle is applied.
     */
    protected AppConfig_Subscriptions mSubscriptionsConfig;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  super.onCreateView(inflater,container,savedInstanceState);
        // Any lookup failure is only logged; fields after the failing one stay null and the root
        // view is still returned.
        try{
            mLoginButton = (Button)rootView.findViewById(R.id.subscriptionsLogin_loginButton);
            mUserName = (EditText)rootView.findViewById(R.id.subscriptionsLogin_username);
            mPassword =  (EditText)rootView.findViewById(R.id.subscriptionsLogin_password);
            mHeaderImage = (ImageView)rootView.findViewById(R.id.subscriptionsLogin_headerImage);
            mHeroImage = (ImageView)rootView.findViewById(R.id.subscriptionsLogin_heroImage);
            mSubscriptionsTextContainer = rootView.findViewById(R.id.subscriptionsLogin_textContainer);
            if(mSubscriptionsTextContainer != null){
                mTitle = (TextView)rootView.findViewById(R.id.subscriptionsLogin_title);
                mDescription = (TextView)rootView.findViewById(R.id.subscriptionsLogin_description);
                // The build flag hides the whole text block, but title and description are still
                // found and later receive text and fonts.
                if(mMustacheApplication.getResources().getBoolean(R.bool.buildFlag_subscriptionsDisableLoginText)){
                    mSubscriptionsTextContainer.setVisibility(View.GONE);
                }
            }
            mForgottenPassword = (TextView)rootView.findViewById(R.id.subscriptionsLogin_forgottenPassword);
        } catch (Exception e){
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle extras = getArguments();
            // Both argument keys are optional and are checked separately.
            if (extras != null && extras.containsKey("requestCode")){
                mRequestCode =  extras.getInt("requestCode");
            }
            if (extras != null && extras.containsKey("singleedition")){
                mEdition =  extras.getParcelable("singleedition");
            }
            // Stays null unless the settings section exists; a null typeface leaves every widget
            // on its layout font.
            Typeface typeface = null;

            if(mMustacheApplication.mAppConfigRoot != null){
                if(mMustacheApplication.mAppConfigRoot.mSubscriptions != null){
                    mSubscriptionsConfig = mMustacheApplication.mAppConfigRoot.mSubscriptions;

                    if(!TextUtils.isEmpty(mSubscriptionsConfig.mHeaderImage)){
                        // A config image value is either a full http or https URL, loaded
                        // remotely, or a name under the cached config assets, e.g. "header.png"
                        // becomes mCacheDir + "/config/assets/header.png" and is loaded as a
                        // bitmap. The view tag is set to the same string passed to the loader.
                        if(mSubscriptionsConfig.mHeaderImage.startsWith("http://") || mSubscriptionsConfig.mHeaderImage.startsWith("https://")) {
                            mHeaderImage.setTag(mSubscriptionsConfig.mHeaderImage);
                            MustacheApplication.mImageHandler.loadImage(mHeaderImage, mSubscriptionsConfig.mHeaderImage, false);
                        } else {
                            String image = mMustacheApplication.mCacheDir + "/config/assets/" + mSubscriptionsConfig.mHeaderImage;
                            mHeaderImage.setTag(image);
                            MustacheApplication.mImageHandler.loadBitmap(image, mHeaderImage);
                        }
                    }

                    // The hero image is optional in the layout and is hidden when the config gives
                    // no value for it.
                    if(mHeroImage != null){
                        if(!TextUtils.isEmpty(mSubscriptionsConfig.mHeroImage)){
                            mHeroImage.setVisibility(View.VISIBLE);
                            if(mSubscriptionsConfig.mHeroImage.startsWith("http://") || mSubscriptionsConfig.mHeroImage.startsWith("https://")) {
                                mHeroImage.setTag(mSubscriptionsConfig.mHeroImage);
                                MustacheApplication.mImageHandler.loadImage(mHeroImage, mSubscriptionsConfig.mHeroImage, false);
                            } else {
                                String image = mMustacheApplication.mCacheDir + "/config/assets/" + mSubscriptionsConfig.mHeroImage;
                                mHeroImage.setTag(image);
                                MustacheApplication.mImageHandler.loadBitmap(image, mHeroImage);
                            }
                        } else {
                            mHeroImage.setVisibility(View.GONE);
                        }
                    }

                    // A non-zero mButtonTint is the only trigger for restyling the login button
                    // through the mixed style handler.
                    if(mLoginButton != null && mSubscriptionsConfig.mButtonTint != 0){
                        mMustacheApplication.getMixedStyleHandler().modifyButtonStyleToDownload(mLoginButton);
                    }
                }

                if(mMustacheApplication.mAppConfigRoot.mColourScheme != null){
                    AppConfig_ColourScheme scheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                }
                if(mMustacheApplication.mAppConfigRoot.mSettings != null){
                    // The app typeface is the default; a non-empty mFont2 is looked up in the
                    // fonts map to get a path, which FontCache turns into the typeface used
                    // instead.
                    typeface = mMustacheApplication.mStyleHandler.mAppTypeface;
                    if(!TextUtils.isEmpty(mMustacheApplication.mAppConfigRoot.mSettings.mFont2)){
                        String typefacePath = mMustacheApplication.mFontsHelper.mFontsMap.get(mMustacheApplication.mAppConfigRoot.mSettings.mFont2);
                        typeface = FontCache.get(typefacePath,getActivity(),true);
                    }
                    // Called only when mSettings exists, because setupForgottenPassword reads
                    // mSettings without checking it.
                    setupForgottenPassword();
                }
            }

            // Both callbacks catch and log exceptions so that a failure while updating the UI does
            // not reach the caller of the listener.
            mLoginListener = new Listeners.Listener_SubscriptionLogin() {
                @Override
                public void successful() {
                    try {
                        loginSuccessful();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void failed(SubscriptionService.LOGIN_FAILURE failureReason) {
                    try {
                        loginFailed(failureReason);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };

            if(mLoginButton != null){
                mLoginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The helper's "noLogin" answer means nobody is signed in, so the tap
                            // logs in; any other answer opens the logout confirmation.
                            if(mMustacheApplication.mSubscriptionsHelper.hasLogin() == "noLogin"){
                                doLogin();
                            } else {
                                confirmLogoutRequest();
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                if (typeface != null) {
                    mLoginButton.setTypeface(typeface);
                }
            }

            if(mForgottenPassword != null && typeface != null){
                mForgottenPassword.setTypeface(typeface);
            }

            if(typeface != null){
                if (mUserName != null) {
                    mUserName.setTypeface(typeface);
                }
                if (mPassword != null) {
                    mPassword.setTypeface(typeface);
                }

                if (mTitle != null) {
                    // Only the title gets the bold style of the shared typeface.
                    mTitle.setTypeface(typeface, Typeface.BOLD);
                }

                if (mDescription != null) {
                    mDescription.setTypeface(typeface);
                }
            }

            // The mode is chosen once here; afterwards doLogout switches to login style, and a
            // successful login finishes the activity instead of switching.
            if(mMustacheApplication.mSubscriptionsHelper.hasLogin() != "noLogin"){
                applyLogOutStyle();
            }
            else
                applyLoginStyle();

            // Tracking runs last, after the form's mode is set.
            trackPage();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Turns the translated "forgot password" text into an HTML link to the configured URL, or
     * hides the view when no URL is configured.
     */
    protected void setupForgottenPassword() {
        try {
            if(mForgottenPassword != null){
                if(TextUtils.isEmpty(mMustacheApplication.mAppConfigRoot.mSettings.mForgottenPasswordUrl))
                    mForgottenPassword.setVisibility(View.GONE);
                else {
                    String forgottenpwTrans = getString(R.string.subscriptions_forgotPassword);
                    String pwString = mMustacheApplication.getTranslatedString(forgottenpwTrans);
                    if(!TextUtils.isEmpty(pwString)) {
                        // The link text is the part in [brackets], or else the last word before the end
                        int end = pwString.indexOf("]");

                        // Without a closing bracket the end index falls back to two characters
                        // before the end of the string.
                        if (end == -1) end = pwString.length() - 2;
                        int start = pwString.indexOf("[");

                        if (start == -1) {
                            // With no opening bracket, the scan walks backwards from end and stops
                            // at the first whitespace, leaving start on the character just after
                            // it; if no whitespace is found it stops at index 1.
                            for (int i = end; i > 0; i--) {
                                if (Character.isWhitespace(pwString.charAt(i))){
                                    break;
                                } else
                                    start = i;
                            }
                        }

                        // The text before start is kept, and the part between start and end
                        // becomes the link text. For example, "Forgot it? [Reset]" has start 11
                        // and end 17, so "Forgot it? " is followed by the hrefparams template with
                        // {URL} replaced by the quoted URL and {TEXT} by "Reset". Anything after
                        // end is dropped.
                        if (start > -1 && end < pwString.length()) {
                            pwString = pwString.substring(0, start) + getString(R.string.hrefparams).replace("{URL}", "\"" + mMustacheApplication.mAppConfigRoot.mSettings.mForgottenPasswordUrl + "\"").replace("{TEXT}", pwString.substring(start + 1, end));
                            // The clickable span opens the configured URL rather than the href
                            // inside the HTML.
                            UpdatedStaticUtils.setTextViewHTML(mForgottenPassword, pwString, new ClickableSpan() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // Ignores taps that arrive after the fragment has left its
                                        // activity, since openUrl needs a live context.
                                        if (!isAdded() || getActivity() == null)
                                            return;

                                        mMustacheApplication.openUrl(view.getContext(), mMustacheApplication.mAppConfigRoot.mSettings.mForgottenPasswordUrl);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Records the login page view, only when tracking is enabled.
     */
    protected void trackPage() {
        try {
            if(mMustacheApplication.mUsesTracking){
                mMustacheApplication.mTrackingHelper.trackViewLogin();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Puts the form in signed-in mode: inputs are disabled and show the credentials stored on the
     * active service, and the button becomes a logout button.
     */
    protected void applyLogOutStyle() {
        try {
            if(mUserName != null){
                mUserName.setEnabled(false);
            }
            if(mPassword != null){
                mPassword.setEnabled(false);
            }

            String serviceType = mMustacheApplication.mSubscriptionsHelper.hasLogin();
            // The service is looked up by the key hasLogin returns; if none matches, the fields
            // keep their current text.
            SubscriptionService service = mMustacheApplication.mSubscriptionsHelper.mServices.get(serviceType);
            if (service != null) {
                if (!TextUtils.isEmpty(service.mUser)) {
                    mUserName.setText(service.mUser);
                }
                // With no stored password the password field is hidden rather than left empty.
                if (!TextUtils.isEmpty(service.mPassword)) {
                    mPassword.setText(service.mPassword);
                }
                else
                    mPassword.setVisibility(View.GONE);
            }

            if(mLoginButton != null){
                mLoginButton.setText(getString(R.string.subscriptions_logout));
            }

            if(mTitle instanceof TextView) {
                mTitle.setText(mMustacheApplication.getTranslatedString(R.string.subscriptions_note));
            }

            if(mDescription instanceof TextView) {
                mDescription.setText(mMustacheApplication.getTranslatedString(R.string.subscriptions_youMustBeLoggedInToRead));
            }

            if(mForgottenPassword != null){
                mForgottenPassword.setVisibility(View.GONE);
            }

            // The toolbar interface is set from outside and may be null, so the title update is
            // skipped then.
            if(mToolbarInterface != null){
                mToolbarInterface.updateTitle(mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_logout));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Resets the form to signed-out mode: both inputs are shown, enabled and cleared, and the
     * texts switch to the login wording.
     */
    protected void applyLoginStyle() {
        try{
            if(mUserName != null) {
                mUserName.setVisibility(View.VISIBLE);
                mUserName.setEnabled(true);
                mUserName.setText("");
            }
            if(mPassword != null){
                mPassword.setVisibility(View.VISIBLE);
                mPassword.setEnabled(true);
                mPassword.setText("");
            }

            if(mLoginButton != null){
                mLoginButton.setText(getString(R.string.translations_login));
            }

            if(mTitle instanceof TextView) {
                mTitle.setText(mMustacheApplication.getTranslatedString(R.string.translations_login_title));
            }

            if(mDescription instanceof TextView) {
                mDescription.setText(mMustacheApplication.getTranslatedString(R.string.translations_login_desc));
            }

            // Forgotten-password is shown again only when a URL is configured, matching the check
            // in setupForgottenPassword.
            if(mForgottenPassword != null && mMustacheApplication != null && mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mSettings != null && !TextUtils.isEmpty(mMustacheApplication.mAppConfigRoot.mSettings.mForgottenPasswordUrl)){
                mForgottenPassword.setVisibility(View.VISIBLE);
            }
            // The toolbar title changes only for the legacy layout, unlike applyLogOutStyle, which
            // always updates it when the interface is set.
            if(mToolbarInterface != null && mMustacheApplication.mSubscriptionsUsesLegacyLayout){
                mToolbarInterface.updateTitle(mMustacheApplication.mTranslationsHelper.getTranslation(R.string.drawer_subscriptions));
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order: connectivity, a pending login, then username, then password. Only when
     * all pass is the progress dialog shown and the helper's login called, with mLoginListener
     * receiving the result.
     */
    protected void doLogin() {
        try {
            if(StaticUtils.isConnected(mMustacheApplication)) {
                if(!mLoginInProgress){
                    // The flag is raised before validation; an empty field goes through
                    // mLoginListener.failed to loginFailed, which clears it again.
                    mLoginInProgress = true;
                    String un = mUserName.getText().toString();
                    if(!TextUtils.isEmpty(un)){
                        String pw = mPassword.getText().toString();
                        if(!TextUtils.isEmpty(pw)){
                            if(mMustacheApplication.mUsesTracking){
                                mMustacheApplication.mTrackingHelper.trackLogin();
                            }
                            showLoginProgress();
                            String edPub = "";
                            if(mEdition != null){
                                edPub = mEdition.mPubGuid;
                            }
                            mMustacheApplication.mSubscriptionsHelper.login(un,pw,mLoginListener, edPub);
                        } else {
                            mLoginListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_NO_PASSWORD);
                        }
                    } else {
                        mLoginListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_NO_USERNAME);
                    }
                } else {
                    // A tap during a pending login only shows a new progress dialog.
                    showLoginProgress();
                }

            } else {
                // When offline, a toast is shown and mLoginInProgress is left unchanged.
                Toast.makeText(getActivity(),mMustacheApplication.getTranslatedString(R.string.login_offline),Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before logging out; the dialog cannot be cancelled, so only its two
     * buttons close it. Yes leads to doLogout; cancel records the abort when tracking is enabled.
     */
    protected void confirmLogoutRequest() {
        try {
            if (mMustacheApplication.mUsesTracking) {
                mMustacheApplication.mTrackingHelper.trackLogoutStart();
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setCancelable(false);
            alertDialog.setMessage(mMustacheApplication.getTranslatedString(R.string.str_confirm_logout));
            alertDialog.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        doLogout();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            alertDialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (mMustacheApplication.mUsesTracking) {
                            mMustacheApplication.mTrackingHelper.trackLogoutAborted();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Logs out through the helper first and then resets the form, so the view never shows login
     * mode while a session is still stored. The confirmed-logout event is tracked last.
     */
    protected void doLogout() {
        try {
            mMustacheApplication.mSubscriptionsHelper.logout();
            applyLoginStyle();
            if (mMustacheApplication.mUsesTracking) {
                mMustacheApplication.mTrackingHelper.trackLogoutConfirmed();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Message is the translated "logging in" text followed by the ellipsis string.
     */
    protected void showLoginProgress() {
        try {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_loggingIn) + getString(R.string.ellipsis));
            mProgressDialog.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The flag is cleared at once, while the success toast and the activity's RESULT_OK finish run
     * only after the delayed dialog dismissal.
     */
    protected void loginSuccessful() {
        try {
            mLoginInProgress = false;
            hideProgress(true, new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(getActivity(), mMustacheApplication.mTranslationsHelper.getTranslation(R.string.translations_login_successful), Toast.LENGTH_SHORT).show();
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } catch(Exception e){
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With hideWithDelay, dismissal and toRunAfter are posted two seconds later on the login
     * button's queue; otherwise the dialog is dismissed at once and toRunAfter is not run. When no
     * dialog was ever created, nothing happens and toRunAfter is skipped too.
     */
    protected void hideProgress(boolean hideWithDelay, final Runnable toRunAfter) {
        try {
            if(mProgressDialog != null){
                if(hideWithDelay){
                    mLoginButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Checked again because the reference may have changed during the
                                // two-second wait.
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }
                                if(toRunAfter != null) {
                                    toRunAfter.run();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 2000);
                } else {
                    mProgressDialog.dismiss();
                }
            }
        } catch (Exception e){
            e.getMessage();
        }
    }

    /**
     * Bad credentials, no subscription and bad response close the dialog after the delay and then
     * show their toast. Missing password, missing username and any other reason close it at once
     * and show their toast straight away.
     */
    protected void loginFailed(final SubscriptionService.LOGIN_FAILURE failureReason) {
        try {
            mLoginInProgress = false;
            if(failureReason == SubscriptionService.LOGIN_FAILURE.FAILED_BAD_USERPASS){
                hideProgress(true, new Runnable() {
                    @Override
                    public void run() {
                        try {

                            Toast.makeText(getActivity(), mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_badUserPass), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if(failureReason == SubscriptionService.LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION){
                hideProgress(true, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(getActivity(), mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_noSubscription), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if(failureReason == SubscriptionService.LOGIN_FAILURE.FAILED_BAD_RESPONSE){
                hideProgress(true, new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_badResponse), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                hideProgress(false,null);
                if(failureReason == SubscriptionService.LOGIN_FAILURE.FAILED_NO_PASSWORD){
                    Toast.makeText(getActivity(), mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_noPass), Toast.LENGTH_SHORT).show();
                } else if(failureReason == SubscriptionService.LOGIN_FAILURE.FAILED_NO_USERNAME) {
                    Toast.makeText(getActivity(), mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_noUser), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), mMustacheApplication.mTranslationsHelper.getTranslation(R.string.str_login_unsusccessful), Toast.LENGTH_SHORT).show();
                }

            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Supplies the layout that the base class inflates in onCreateView.
     */
    @Override
    protected int getLayout() {
        return R.layout.fragment_subscriptions_login;
    }

    /**
     * Set from outside this class; null-checked before each use here.
     */
    public com.sollario.infinitypro.component.Listeners.Listener_ToolBarInterface mToolbarInterface;
}
