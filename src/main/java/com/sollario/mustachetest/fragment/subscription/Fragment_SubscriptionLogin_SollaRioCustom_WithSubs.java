/*
 * Extends the subscription login screen with two extra pages in a ViewFlipper, one for forgotten
 * passwords (emailing a reset or restoring with a security key) and one for changing a password.
 * onCreateView looks up the page widgets in the view built by the parent, onActivityCreated styles
 * them and routes the three submit buttons to onCoreButtonsClicked, and setupForgottenPassword
 * routes the six navigation links to onButtonsClicked. A submit checks the fields, sets the
 * mLoginInProgress flag it shares with the parent, shows progress and calls the "SollaRioCustom"
 * service with action code 1 (change), 2 (email) or 3 (restore). Results come back through a
 * listener to onPasswordSucccess or onPasswordFailure, which clear the flag and toast a translated
 * message. Flipper page 0 holds the login fields, 1 the forgotten-password page and 2 the
 * change-password page, and canGoBack returns to page 0 before letting the screen go back.
 */
package com.sollario.mustachetest.fragment.subscription;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sollario.mustachetest.R;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.readersdk.utils.StaticUtils;
import com.sollario.readersdk.widgets.FontCache;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.service.thirdparty.sollario.SollaRioCustomService;

public class Fragment_SubscriptionLogin_SollaRioCustom_WithSubs extends Fragment_SubscriptionsLogin_WithSubscribe {

    /**
     * Password area of the login page; applyLoginStyle makes it visible and applyLogOutStyle
     * removes it from layout.
     */
    protected View mPasswordConatiner;
    protected TextView mChangePassword;
    /**
     * Holds the three pages; onButtonsClicked treats child 0 as login, 1 as forgotten password and
     * 2 as change password, and most lookups below are scoped to it.
     */
    protected ViewFlipper mViewFlipper;
    //FORGOTTEN PASSWORD FACES
    protected EditText mForgPassUser,mForgPassSecurityK,mForgPassPassword,mForgPassPassConfirm;
    /**
     * Navigation links on the forgotten-password page; they switch pages rather than send
     * requests.
     */
    protected TextView mForgPassChangePwBtn,mForgPassGetInBtn;
    /**
     * Send asks for an email using only the username (action 2); restore sets a new password with
     * the security key (action 3).
     */
    protected Button mForgPassSendBtn,mForgPassRestoreBtn;
    //CHANGE PASSWORD FACE
    protected EditText mChanPassUser,mChanPassOldPass,mChanPassPassword,mChanPassPassConfirm;
    /**
     * Navigation links on the change-password page, leading to forgotten password and back to
     * login.
     */
    protected TextView mChanPassForgPWBtn,mChanPassGetInBtn;
    /**
     * Submits action 1, which needs username, old password, new password and confirmation.
     */
    protected Button mChanPassChangePasswordBtn;


    /**
     * Takes the view the parent built and only caches references to the widgets this subclass
     * adds.
     */
    @Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        //Get view from parent
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Any failure here is caught and logged, so every field assigned after the failing line
        // stays null; this is why the later methods null-check each widget.
        try {
            // If the flipper is missing, the first lookup on mViewFlipper throws a
            // NullPointerException and none of the page fields get set.
            mViewFlipper = (ViewFlipper) rootView.findViewById(R.id.subscriptionsLogin_viewFlipper);
            mPasswordConatiner = rootView.findViewById(R.id.subscriptionsLogin_passwordcontainer);
            mChangePassword = (TextView) rootView.findViewById(R.id.subscriptionsLogin_changePassword);

            //FORGET PWORD
            mForgPassUser = (EditText) mViewFlipper.findViewById(R.id.subscriptionsLogin_forgotten_username);
            mForgPassSecurityK = (EditText) mViewFlipper.findViewById(R.id.subscriptionsLogin_forgotten_securitykey);
            mForgPassPassword = (EditText) mViewFlipper.findViewById(R.id.subscriptionsLogin_forgotten_password);
            mForgPassPassConfirm = (EditText) mViewFlipper.findViewById(R.id.subscriptionsLogin_forgotten_confirmp);
            mForgPassSendBtn = (Button) mViewFlipper.findViewById(R.id.subscriptionsLogin_forgotten_sendButton);
            mForgPassRestoreBtn = (Button) mViewFlipper.findViewById(R.id.subscriptionsLogin_forgotten_restoreButton);
            mForgPassGetInBtn = (TextView) mViewFlipper.findViewById(R.id.subscriptionsLogin_forgotten_getIn);
            mForgPassChangePwBtn = (TextView) mViewFlipper.findViewById(R.id.subscriptionsLogin_forgotten_changePassword);

            //CHANGE PWORD
            mChanPassUser = (EditText) mViewFlipper.findViewById(R.id.subscriptionsLogin_change_username);
            mChanPassOldPass = (EditText) mViewFlipper.findViewById(R.id.subscriptionsLogin_change_oldpassword);
            mChanPassPassword = (EditText) mViewFlipper.findViewById(R.id.subscriptionsLogin_change_password);
            mChanPassPassConfirm = (EditText) mViewFlipper.findViewById(R.id.subscriptionsLogin_change_confirmp);
            mChanPassChangePasswordBtn = (Button) mViewFlipper.findViewById(R.id.subscriptionsLogin_change_changePButton);
            mChanPassForgPWBtn = (TextView) mViewFlipper.findViewById(R.id.subscriptionsLogin_change_forgottenPassword);
            mChanPassGetInBtn = (TextView) mViewFlipper.findViewById(R.id.subscriptionsLogin_change_getIn);

        }catch (Exception ex)
        {
            // The root view is still returned, so the screen shows even when some widgets were not
            // found.
            ex.printStackTrace();
        }
        //Return view
        return rootView;
	}

    /**
     * Runs after onCreateView, so the fields it styles and wires are already looked up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Stays null when the app config or its settings are absent, and every setTypeface
            // call below is skipped in that case.
            Typeface typeface = null;

            // Both the config root and its settings must exist before any font is chosen.
            if(this.mMustacheApplication.mAppConfigRoot!=null && this.mMustacheApplication.mAppConfigRoot.mSettings!=null) {
                //Get app typeface
                typeface = this.mMustacheApplication.mStyleHandler.mAppTypeface;

                //Check for secondary font
                if (!TextUtils.isEmpty(mMustacheApplication.mAppConfigRoot.mSettings.mFont2)) {
                    // The secondary font name is resolved to a file path through the fonts map,
                    // and the loaded font replaces the app typeface for the links below.
                    String filePath = this.mMustacheApplication.mFontsHelper.mFontsMap.get(this.mMustacheApplication.mAppConfigRoot.mSettings.mFont2);
                    typeface = FontCache.get(filePath, getActivity(), true);
                }
            }

            //Get app colour prefs
            AppConfig_ColourScheme colourPrefs = null;

            // Only the colour scheme entry keyed "App" is used; without a config root or scheme,
            // colourPrefs stays null and text colours are left as laid out.
            if(this.mMustacheApplication.mAppConfigRoot!=null && this.mMustacheApplication.mAppConfigRoot.mColourScheme!=null)
                colourPrefs = this.mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");

            //Restyle button
            if(mSubscriptionsConfig != null && mSubscriptionsConfig.mButtonTint != 0){
                //FORGET BUTTONS
                if (mForgPassSendBtn != null)
                    setButtonStyle(mForgPassSendBtn);

                // Each button is checked on its own, so one missing button does not stop the
                // others being styled.
                if (mForgPassRestoreBtn != null)
                    setButtonStyle(mForgPassRestoreBtn);

                //CHANGE BUTTONS
                if (mChanPassChangePasswordBtn != null)
                    setButtonStyle(mChanPassChangePasswordBtn);
            }

            // The change-password link gets the same font and foreground colour as the page links
            // below.
            if(mChangePassword!=null)
            {
                if(typeface!=null)
                    mChangePassword.setTypeface(typeface);

                if(colourPrefs!=null)
                    mChangePassword.setTextColor(colourPrefs.mForegroundColour);
            }

            /** FORGOT PASSWORD FACE **/
            if (mForgPassGetInBtn != null){

                if(typeface!=null)
                    mForgPassGetInBtn.setTypeface(typeface);

                if(colourPrefs!=null)
                    mForgPassGetInBtn.setTextColor(colourPrefs.mForegroundColour);
            }

            // Same styling as the get-in link, so all the links look alike.
            if (mForgPassChangePwBtn != null){

                if(typeface!=null)
                    mForgPassChangePwBtn.setTypeface(typeface);

                if(colourPrefs!=null)
                    mForgPassChangePwBtn.setTextColor(colourPrefs.mForegroundColour);
            }

            /** CHANGE PASSWORD FACE **/
            if (mChanPassForgPWBtn != null){

                if(typeface!=null)
                    mChanPassForgPWBtn.setTypeface(typeface);

                if(colourPrefs!=null)
                    mChanPassForgPWBtn.setTextColor(colourPrefs.mForegroundColour);
            }

            // Last of the links styled; only the three submit buttons were tinted, the links only
            // get font and colour.
            if (mChanPassGetInBtn != null){

                if(typeface!=null)
                    mChanPassGetInBtn.setTypeface(typeface);

                if(colourPrefs!=null)
                    mChanPassGetInBtn.setTextColor(colourPrefs.mForegroundColour);
            }

            //Create on click listener for buttons
            View.OnClickListener coreButtonClicks = new View.OnClickListener() {
                // One listener serves all three submit buttons; onCoreButtonsClicked tells them
                // apart by view id.
                @Override
                public void onClick(View v) {
                    try {
                        //Handle clicks
                        onCoreButtonsClicked(v);
                    }
                    catch (Exception ex)
                    {
                        // Exceptions from handling a click are logged so that a click never
                        // crashes the screen.
                        ex.printStackTrace();
                    }
                }
            };

            //CORE BUTTONS
            if (mForgPassSendBtn != null)
                mForgPassSendBtn.setOnClickListener(coreButtonClicks);

            // Only these three buttons go to onCoreButtonsClicked; the links are wired in
            // setupForgottenPassword.
            if (mForgPassRestoreBtn != null)
                mForgPassRestoreBtn.setOnClickListener(coreButtonClicks);

            if (mChanPassChangePasswordBtn != null)
                mChanPassChangePasswordBtn.setOnClickListener(coreButtonClicks);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Runs a password request only when the fragment is attached, the view is non-null and the
     * device is online; offline taps show a toast and change nothing else.
     */
    protected void onCoreButtonsClicked(View view) {
        // A request starts by setting mLoginInProgress and showing progress, and every outcome
        // ends in the listener, where the flag is cleared again. A tap made while the flag is
        // already set only shows progress again, so a login and a password request never run
        // together.
        try {
            //DONT ALLOW FRAGMENT IF DETACHED
            if (isAdded() && getActivity() != null && view != null) {
                //Chack we have net
                if (StaticUtils.isConnected(mMustacheApplication)) {
                    //Make sure not already processing login
                    if (!mLoginInProgress) {
                        //Register shared login
                        mLoginInProgress = true;
                        //Show progress for login
                        showLoginProgress();

                        //Create password listener
                        Listeners.Listener_SubscriptionPassword subscriptionPassword = new Listeners.Listener_SubscriptionPassword() {
                            // Forwards the service success to onPasswordSucccess with the same
                            // action code.
                            @Override
                            public void successful(int action) {
                                try {
                                    // The action code decides which success message
                                    // onPasswordSucccess shows.
                                    onPasswordSucccess(action);
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void failed(int action, boolean hasDelay, SollaRioCustomService.PASSWORD_FAILURE reason) {
                                try {
                                    // Passes the action code too, since FAILED_INVALID gives a
                                    // different message for action 2.
                                    onPasswordFailure(action,hasDelay,reason);
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        };

                        //Check which type of request
                        if (view.getId() == R.id.subscriptionsLogin_change_changePButton) {
                            //Check text fields have values
                            String userName = mChanPassUser.getText().toString();
                            // Fields are checked in order username, old password, new password,
                            // confirmation, then equality, and the first one that fails is
                            // reported; for example an empty username with other fields filled
                            // reports FAILED_NO_USERNAME.
                            if (!TextUtils.isEmpty(userName)) {
                                String oldPassword = mChanPassOldPass.getText().toString();
                                // An empty old password is reported as FAILED_NO_PASSWORD, the
                                // same reason used for an empty new password.
                                if (!TextUtils.isEmpty(oldPassword)) {
                                    String password = mChanPassPassword.getText().toString();
                                    if (!TextUtils.isEmpty(password)) {
                                        String passwordConfirmation = mChanPassPassConfirm.getText().toString();
                                        // The confirmation has to be non-empty before the two new
                                        // passwords are compared.
                                        if (!TextUtils.isEmpty(passwordConfirmation)) {
                                            //Check password matcg passwordConfirmation
                                            if(password.equals(passwordConfirmation))
                                            {
                                                //perform action to request new password
                                                if(mMustacheApplication.mSubscriptionsHelper.mServices.containsKey("SollaRioCustom"))
                                                {
                                                    SollaRioCustomService sollaRioService = (SollaRioCustomService)mMustacheApplication.mSubscriptionsHelper.mServices.get("SollaRioCustom");
                                                    // Action 1 passes username, old password, new
                                                    // password and an empty security key.
                                                    sollaRioService.onRequestPassword(1, userName, oldPassword, password, "", subscriptionPassword);
                                                }
                                            }
                                            else
                                            {
                                                //Passwords dont match so call failure for password
                                                subscriptionPassword.failed(1, false, SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_PASSWORDS_MATCH);
                                            }
                                        } else {
                                            subscriptionPassword.failed(1, false, SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_CONFIRMPASSWORD);
                                        }
                                    } else {
                                        subscriptionPassword.failed(1, false, SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_PASSWORD);
                                    }
                                } else {
                                    // Reported with the same reason as an empty new password, so
                                    // the user sees the same message for either.
                                    subscriptionPassword.failed(1, false, SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_PASSWORD);
                                }
                            } else {
                                // Empty username on the change page; nothing further is read.
                                subscriptionPassword.failed(1, false, SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_USERNAME);
                            }
                        } else if (view.getId() == R.id.subscriptionsLogin_forgotten_sendButton) {
                            // Only the username is read; the other forgotten-page fields are
                            // ignored for this request.
                            String userName = mForgPassUser.getText().toString();
                            if (!TextUtils.isEmpty(userName)) {
                                //perform action to request new password
                                if(mMustacheApplication.mSubscriptionsHelper.mServices.containsKey("SollaRioCustom"))
                                {
                                    SollaRioCustomService sollaRioService = (SollaRioCustomService)mMustacheApplication.mSubscriptionsHelper.mServices.get("SollaRioCustom");
                                    // Action 2 sends only the username, with the three other
                                    // strings empty.
                                    sollaRioService.onRequestPassword(2, userName, "", "", "", subscriptionPassword);
                                }


                            } else {
                                // Empty username for the email request; the action code 2 makes a
                                // later FAILED_INVALID pick the email message instead.
                                subscriptionPassword.failed(2, false, SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_USERNAME);
                            }
                        } else if (view.getId() == R.id.subscriptionsLogin_forgotten_restoreButton) {
                            // The restore request reuses the same username field as the send
                            // request on the forgotten page.
                            String userName = mForgPassUser.getText().toString();
                            if (!TextUtils.isEmpty(userName)) {
                                String securitykey = mForgPassSecurityK.getText().toString();
                                // The security key is checked right after the username, before
                                // either password.
                                if (!TextUtils.isEmpty(securitykey)) {
                                    String password = mForgPassPassword.getText().toString();
                                    if (!TextUtils.isEmpty(password)) {
                                        String passwordConfirmation = mForgPassPassConfirm.getText().toString();
                                        // Both new passwords must be present before they are
                                        // compared.
                                        if (!TextUtils.isEmpty(passwordConfirmation)) {
                                            //Check password matcg passwordConfirmation
                                            if(password.equals(passwordConfirmation))
                                            {
                                                //perform action to request new password
                                                if(mMustacheApplication.mSubscriptionsHelper.mServices.containsKey("SollaRioCustom"))
                                                {
                                                    SollaRioCustomService sollaRioService = (SollaRioCustomService)mMustacheApplication.mSubscriptionsHelper.mServices.get("SollaRioCustom");
                                                    // The argument order differs from action 1: for user
                                                    // "a", key "k" and both passwords "p" the call is
                                                    // onRequestPassword(3, "a", "p", "p", "k",
                                                    // listener).
                                                    sollaRioService.onRequestPassword(3, userName, password, passwordConfirmation, securitykey, subscriptionPassword);
                                                }
                                            }
                                            else
                                            {
                                                //Passwords dont match so call failure for password
                                                subscriptionPassword.failed(3, false, SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_PASSWORDS_MATCH);
                                            }
                                        } else {
                                            subscriptionPassword.failed(3, false, SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_CONFIRMPASSWORD);
                                        }
                                    } else {
                                        subscriptionPassword.failed(3, false, SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_PASSWORD);
                                    }
                                } else {
                                    // FAILED_NO_SECURITY is only raised by the restore request.
                                    subscriptionPassword.failed(3, false, SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_SECURITY);
                                }
                            } else {
                                // Empty username on the restore request; the key and password
                                // fields are not read.
                                subscriptionPassword.failed(3, false, SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_USERNAME);
                            }
                        }
                    } else {
                        //Show progress for login
                        showLoginProgress();
                    }
                } else {
                    //Show toast stating you are offline
                    Toast.makeText(getActivity(), mMustacheApplication.getTranslatedString(R.string.login_offline), Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception from a request is logged here, in which case mLoginInProgress may
            // remain set.
            ex.printStackTrace();
        }
    }

    /**
     * Gives all six page links a translated label and one shared listener that sends their clicks
     * to onButtonsClicked.
     */
    @Override
    protected void setupForgottenPassword()
    {
        // The same listener instance is shared, so onButtonsClicked must tell the links apart by
        // view id.
        try {
            //Create on click listener for buttons
            View.OnClickListener clickity = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        //Handle clicks
                        onButtonsClicked(v);
                    }
                    catch (Exception ex)
                    {
                        // Failures while switching pages are logged rather than thrown.
                        ex.printStackTrace();
                    }
                }
            };

            // mForgottenPassword is a field from the parent; here it gets its label and leads to
            // page 1.
            if(mForgottenPassword!=null) {
                //Set forgotten password text
                mForgottenPassword.setText(mMustacheApplication.getTranslatedString(R.string.translations_login_hint_password_forgotPassword));
                //Set click listener
                mForgottenPassword.setOnClickListener(clickity);
            }

            // The change-password link leads to page 2.
            if(mChangePassword!=null) {
                //Set change password text
                mChangePassword.setText(mMustacheApplication.getTranslatedString(R.string.translations_login_hint_password_changePassword));
                //Set click listener
                mChangePassword.setOnClickListener(clickity);
            }

            /** FORGOT PASSWORD FACE **/
            if (mForgPassGetInBtn != null){
                //Set text
                mForgPassGetInBtn.setText(mMustacheApplication.getTranslatedString(R.string.translations_loginButton));
                //Set click listener
                mForgPassGetInBtn.setOnClickListener(clickity);
            }

            // Link from the forgotten page straight to the change page, skipping the login page.
            if (mForgPassChangePwBtn != null){
                //Set text
                mForgPassChangePwBtn.setText(mMustacheApplication.getTranslatedString(R.string.translations_login_hint_password_changePassword));
                //Set click listener
                mForgPassChangePwBtn.setOnClickListener(clickity);
            }

            /** CHANGE PASSWORD FACE **/
            if (mChanPassForgPWBtn != null){
                //Set text
                mChanPassForgPWBtn.setText(mMustacheApplication.getTranslatedString(R.string.translations_login_hint_password_forgotPassword));
                //Set click listener
                mChanPassForgPWBtn.setOnClickListener(clickity);
            }

            // Get-in links on both pages return to page 0 and use the login button translation.
            if (mChanPassGetInBtn != null){
                //Set text
                mChanPassGetInBtn.setText(mMustacheApplication.getTranslatedString(R.string.translations_loginButton));
                //Set click listener
                mChanPassGetInBtn.setOnClickListener(clickity);
            }

        }
        catch (Exception ex)
        {
            // Errors in setting up labels or listeners are only logged.
            ex.printStackTrace();
        }
    }

    /**
     * Maps a link id to a flipper page, animates to it, then clears the fields of the page that
     * was showing. For example, on page 1 tapping the forgotten page change-password link gives
     * cntToGo 2, a slide-from-right animation, page 2 shown, and the forgotten-password fields
     * emptied.
     */
    protected void onButtonsClicked(View view) {
        // Ids not in the list below are ignored, so the submit buttons never switch pages.
        try {
            //DONT ALLOW FRAGMENT IF DETACHED
            if (isAdded() && getActivity() != null && view != null) {
                //Check which type of request
                if (view.getId() == R.id.subscriptionsLogin_changePassword
                        || view.getId() == R.id.subscriptionsLogin_forgottenPassword
                        || view.getId() == R.id.subscriptionsLogin_forgotten_getIn
                        || view.getId() == R.id.subscriptionsLogin_forgotten_changePassword
                        || view.getId() == R.id.subscriptionsLogin_change_forgottenPassword
                        || view.getId() == R.id.subscriptionsLogin_change_getIn) {

                    //Grab current index of flipper
                    int count = mViewFlipper.getDisplayedChild();
                    //Figure out which part we have clicked to go to
                    int cntToGo = 0;

                    //If clicked get in the reset to 0
                    if (view.getId() == R.id.subscriptionsLogin_forgotten_getIn
                            || view.getId() == R.id.subscriptionsLogin_change_getIn) {
                        // Both get-in links lead back to the login page, index 0.
                        cntToGo = 0;
                    }
                    //forgotPassword clicked
                    else if (view.getId() == R.id.subscriptionsLogin_forgottenPassword
                            || view.getId() == R.id.subscriptionsLogin_change_forgottenPassword) {
                        //set next to forgot
                        cntToGo = 1;
                    }
                    //changePassword clicked
                    else if (view.getId() == R.id.subscriptionsLogin_changePassword
                            || view.getId() == R.id.subscriptionsLogin_forgotten_changePassword) {
                        //set next to change
                        cntToGo = 2;
                    }
                    //Animate this in the direction of the pwork moving
                    animateFlipper(cntToGo);

                    //Set index for new page
                    mViewFlipper.setDisplayedChild(cntToGo);

                    //Now blank out the section you were on
                    blankPreviousSection(count);
                }
            }
        } catch (Exception ex) {
            // Flipper errors are logged and the page shown stays as it was.
            ex.printStackTrace();
        }
    }

    /**
     * Calls the parent first, then shows the password area and the forgotten-password link, which
     * applyLogOutStyle hides or leaves alone.
     */
    @Override
    protected void applyLoginStyle()
    {
        // The parent styling runs before the visibility changes below.
        super.applyLoginStyle();

        // Both views are shown again here because they may have been hidden during logout styling.
        try {
            //Show password
            if (mPasswordConatiner != null)
                mPasswordConatiner.setVisibility(View.VISIBLE);

            //Show forgotten password
            if (mForgottenPassword != null)
                mForgottenPassword.setVisibility(View.VISIBLE);
        }
        catch (Exception ex)
        {
            // Visibility errors are logged, leaving the parent styling applied.
            ex.printStackTrace();
        }
    }

    /**
     * Calls the parent first, then removes the password area from layout; the forgotten-password
     * link is left as the parent set it.
     */
    @Override
    protected void applyLogOutStyle()
    {
        // The parent's logout styling runs before the password area is hidden.
        super.applyLogOutStyle();

        try {
            //Hide password
            if (mPasswordConatiner != null)
                mPasswordConatiner.setVisibility(View.GONE);
        }
        catch (Exception ex)
        {
            // Errors are logged and the parent styling still stands.
            ex.printStackTrace();
        }
    }

    /**
     * Ignored when the fragment is detached; otherwise clears the request flag, picks a message by
     * action code and passes its toast to hideProgress.
     */
    protected void onPasswordSucccess(int action)
    {
        // A late callback after the fragment is gone does nothing, leaving the flag as it was.
        try {
            // Clearing mLoginInProgress lets a new login or password request start.
            if (isAdded() && getActivity() != null) {
                //Signal login process is no more
                mLoginInProgress = false;

                //Set pw string
                String actionString;
                // Action 2 (email request) shows the email-sent text; actions 1 and 3, and any
                // other code, show the password-reset text.
                switch (action)
                {
                    // Only the email request, action 2, gets the email-sent text.
                    case 2:
                        actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_password_emailsent);
                        break;
                    // Change and restore, actions 1 and 3, share the reset text.
                    default:
                        actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_password_passwordreset);
                        break;
                }

                //Store as final string
                final String passedString = actionString;

                //Hide progress
                hideProgress(true, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Copied into a final local so the anonymous Runnable can capture it.
                            Toast.makeText(getActivity(), passedString, Toast.LENGTH_SHORT).show();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
        catch(Exception ex)
        {
            // Errors are logged; the toast is then not shown.
            ex.printStackTrace();
        }
    }

    /**
     * Maps a failure reason to a translated message and toasts it; a reason not listed below keeps
     * the empty string, and the toast is still shown.
     */
    protected void onPasswordFailure(int action, boolean hasDelay, SollaRioCustomService.PASSWORD_FAILURE reason)
    {
        // Detached fragments are ignored, as in onPasswordSucccess.
        try {
            // The flag is cleared for every failure, including the local validation failures
            // raised before any service call.
            if (isAdded() && getActivity() != null) {
                //Let the login process be started again
                mLoginInProgress = false;

                //DISPLAY TOAST
                String actionString = "";

                //Check type
                if (reason == SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_SECURITY) {
                    //Set text
                    actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_password_noSecutiry);
                } else if (reason == SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_USERNAME) {
                    //Set text
                    actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_noUser);
                } else if (reason == SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_PASSWORD) {
                    //Set text
                    actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_noPass);
                } else if (reason == SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_CONFIRMPASSWORD) {
                    //Set text
                    actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_password_noConfirmation);
                } else if (reason == SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_PASSWORDS_MATCH) {
                    //Set text
                    actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_password_noPassConfirmationMatch);
                } else if (reason == SollaRioCustomService.PASSWORD_FAILURE.FAILED_INVALID) {
                    //Invalid message depends on the action
                    switch (action)
                    {
                        // For FAILED_INVALID, action 2 shows the invalid-email text and actions 1
                        // and 3 show the bad-reset text.
                        case 2:
                            actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_password_emailinvalid);
                            break;
                        // Actions 1 and 3 share the bad-reset text.
                        default:
                            actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_password_badpasswordreset);
                            break;
                    }
                }

                //Store as final string
                final String passedString = actionString;

                // With hasDelay, the toast goes through hideProgress; without it, the dialog is
                // dismissed here and the toast is posted to the view's message queue.
                if (hasDelay) {
                    //Hide progress
                    hideProgress(hasDelay, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(getActivity(), passedString, Toast.LENGTH_SHORT).show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } else {
                    // The dialog is dismissed directly, without the delayed hiding used when
                    // hasDelay is true.
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();

                    // Posting defers the toast until after the current call returns on the view's
                    // message queue.
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(getActivity(), passedString, Toast.LENGTH_SHORT).show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
        catch (Exception ex)
        {
            // Errors are logged; the flag was already cleared before the toast step.
            ex.printStackTrace();
        }
    }

    /**
     * Clears the text fields of the page with the given index; 1 and 2 clear their four fields,
     * and 0 or any other value clears the parent's login username and password.
     */
    protected void blankPreviousSection(int count)
    {
        try {
            // Does nothing when detached, so fields are only cleared while the fragment is
            // attached.
            if (isAdded() && getActivity() != null) {
                //Check section to move from
                switch (count) {
                    // Clears username, security key and both new passwords on the forgotten page.
                    case 1:
                        //forgotpass
                        mForgPassUser.setText("");
                        mForgPassSecurityK.setText("");
                        mForgPassPassword.setText("");
                        mForgPassPassConfirm.setText("");
                        break;
                    // Clears username, old password and both new passwords on the change page.
                    case 2:
                        //change pass
                        mChanPassUser.setText("");
                        mChanPassOldPass.setText("");
                        mChanPassPassword.setText("");
                        mChanPassPassConfirm.setText("");
                        break;
                    // Also reached when leaving the login page, so switching from page 0 to page 1
                    // or 2 empties the typed login details.
                    default:
                        //login details
                        mUserName.setText("");
                        mPassword.setText("");
                        break;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Starts from the parent's answer; if the flipper shows page 1 or 2, it animates back to page
     * 0, clears the page left and returns false instead.
     */
    @Override
    public boolean canGoBack()
    {
        // The parent's answer is taken first, and is the result when the flipper is already on
        // page 0.
        boolean canGoBack = super.canGoBack();

        // If anything here throws, the parent's answer is returned unchanged.
        try {
            //Check see what view we are on via the flipper
            int currentDisplay = mViewFlipper.getDisplayedChild();
            //If not on zero
            if (currentDisplay > 0) {
                //animate
                animateFlipper(0);
                //Set index for new page
                mViewFlipper.setDisplayedChild(0);
                //Blank out what you were on
                blankPreviousSection(currentDisplay);

                //set can go back
                canGoBack = false;
            }
        }
        catch (Exception ex)
        {
            // Errors are logged and the parent's answer stands.
            ex.printStackTrace();
        }

        // For example, on page 2 the change fields are cleared, page 0 is shown and false is
        // returned.
        return canGoBack;
    }

    /**
     * Sets the flipper's in and out animations for the next page change, so it must be called
     * before setDisplayedChild.
     */
    protected void animateFlipper(int destination)
    {
        // Moving back to login slides from the left; any other destination slides from the right.
        try {
            //Check if moving back to login
            if (destination == 0) {
                //Animate the change
                mViewFlipper.setInAnimation(getActivity(), android.R.anim.slide_in_left);
                // The platform slide animations are used for the return to login.
                mViewFlipper.setOutAnimation(getActivity(), android.R.anim.slide_out_right);
            }
            //else moving away from login
            else
            {
                //Animate the change
                mViewFlipper.setInAnimation(getActivity(), R.anim.slide_in_right);
                // The app's own slide resources are used for moving away from login.
                mViewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_left);
            }
        }
        catch (Exception ex)
        {
            // If the animations cannot be set, the page still changes, using whatever animations
            // were set before.
            ex.printStackTrace();
        }
    }

    /**
     * Builds a background selector from the configured tint and a darker shade of it, and sets it
     * on the button.
     */
    protected void setButtonStyle(Button button)
    {
        // Only called when mButtonTint is non-zero, as checked in onActivityCreated.
        try {
            //Darker colour for the pressed state
            int buttonColourInverted = mMustacheApplication.mStyleHandler.getDarkerColour(mSubscriptionsConfig.mButtonTint);
            //Style button
            Drawable backgroundSelector = mMustacheApplication.mStyleHandler.selectorBackgroundColor(mSubscriptionsConfig.mButtonTint, buttonColourInverted, false);

            // setBackground only exists from API level 16, so older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16)
                button.setBackgroundDrawable(backgroundSelector);
            else
                button.setBackground(backgroundSelector);
        }
        catch (Exception ex)
        {
            // On failure the button keeps its layout background.
            ex.printStackTrace();
        }
    }

    /**
     * Layout resource reported by this subclass; it is expected to hold the flipper and every id
     * looked up in onCreateView.
     */
    @Override
    protected int getLayout() {
        // Returns the layout with subscribe options included.
        return R.layout.fragment_subscriptions_login_pagesuitecustom_withsubs;
    }
}
