/*
 * Adds two extra pages to the subscription login screen: a forgotten-password page (send a reset
 * e-mail, or reset with a security key) and a change-password page, all held in one ViewFlipper.
 * onCreateView binds the page widgets after the superclass builds the root view, and
 * onActivityCreated styles them and attaches a shared click handler. onCoreButtonsClicked checks
 * the form fields, then calls onRequestPassword on the service registered as "SollaRioCustom".
 * Results come back through a listener to onPasswordSucccess or onPasswordFailure, which clear
 * mLoginInProgress and show a toast. Moving between pages clears the fields of the page being
 * left, and the back key returns to the login page before leaving it.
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

/**
 * Login screen with the extra forgotten-password and change-password pages in a ViewFlipper.
 * Requests go to the registered "SollaRioCustom" service.
 */
public class Fragment_SubScriptionLogin_SollaRioCustom extends Fragment_SubscriptionLogin {

	/**
	 * Its displayed child index tells onButtonsClicked, blankPreviousSection and canGoBack which
	 * page is showing.
	 */
	protected ViewFlipper mViewFlipper;
	/**
	 * Fields of the forgotten-password page. Action 2 reads only the username, and action 3 reads
	 * all four.
	 */
	protected EditText mForgPassUser;
	protected EditText mForgPassSecurityK;
	protected EditText mForgPassPassword;
	protected EditText mForgPassPassConfirm;
	protected TextView mForgPassGetInBtn;
	protected TextView mForgPassChangePwBtn;
	/**
	 * Fields of the change-password page, all required by action 1.
	 */
	protected EditText mChanPassUser;
	protected EditText mChanPassOldPass;
	protected EditText mChanPassPassword;
	protected EditText mChanPassPassConfirm;
	protected Button mChanPassChangePasswordBtn;
	protected TextView mChanPassForgPWBtn;
	protected TextView mChanPassGetInBtn;
	/**
	 * Link on the login page itself; it is looked up from the root view rather than from inside
	 * the flipper.
	 */
	protected TextView mChangePassword;
	protected Button mForgPassSendBtn;
	protected Button mForgPassRestoreBtn;
	/**
	 * Shown by applyLoginStyle and hidden by applyLogOutStyle.
	 */
	protected View mPasswordConatiner;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass creates the root view, so all lookups come after it.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// If one lookup throws, the lookups after it are skipped and those fields stay null. The
		// null checks in onActivityCreated and setupForgottenPassword let those steps carry on
		// without them.
		try{
			this.mViewFlipper = (ViewFlipper)rootView.findViewById(R.id.subscriptionsLogin_viewFlipper);
			this.mPasswordConatiner = rootView.findViewById(R.id.subscriptionsLogin_passwordcontainer);
			this.mChangePassword = (TextView)rootView.findViewById(R.id.subscriptionsLogin_changePassword);

			// Page widgets are searched only within the flipper's subtree.
			this.mForgPassUser = (EditText)mViewFlipper.findViewById(R.id.subscriptionsLogin_forgotten_username);
			this.mForgPassSecurityK = (EditText)mViewFlipper.findViewById(R.id.subscriptionsLogin_forgotten_securitykey);
			this.mForgPassPassword = (EditText)mViewFlipper.findViewById(R.id.subscriptionsLogin_forgotten_password);
			this.mForgPassPassConfirm = (EditText)mViewFlipper.findViewById(R.id.subscriptionsLogin_forgotten_confirmp);
			this.mForgPassSendBtn = (Button)mViewFlipper.findViewById(R.id.subscriptionsLogin_forgotten_sendButton);
			this.mForgPassRestoreBtn = (Button)mViewFlipper.findViewById(R.id.subscriptionsLogin_forgotten_restoreButton);
			this.mForgPassGetInBtn = (TextView)mViewFlipper.findViewById(R.id.subscriptionsLogin_forgotten_getIn);
			this.mForgPassChangePwBtn = (TextView)mViewFlipper.findViewById(R.id.subscriptionsLogin_forgotten_changePassword);

			this.mChanPassUser = (EditText)mViewFlipper.findViewById(R.id.subscriptionsLogin_change_username);
			this.mChanPassOldPass = (EditText)mViewFlipper.findViewById(R.id.subscriptionsLogin_change_oldpassword);
			this.mChanPassPassword = (EditText)mViewFlipper.findViewById(R.id.subscriptionsLogin_change_password);
			this.mChanPassPassConfirm = (EditText)mViewFlipper.findViewById(R.id.subscriptionsLogin_change_confirmp);
			this.mChanPassChangePasswordBtn = (Button)mViewFlipper.findViewById(R.id.subscriptionsLogin_change_changePButton);
			this.mChanPassForgPWBtn = (TextView)mViewFlipper.findViewById(R.id.subscriptionsLogin_change_forgottenPassword);
			this.mChanPassGetInBtn = (TextView)mViewFlipper.findViewById(R.id.subscriptionsLogin_change_getIn);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try{
			// Stays null, leaving the link fonts unchanged, unless the app config root and its
			// settings both exist. The app typeface is then used, and it is replaced by the font
			// named in mFont2 when that name is set.
			Typeface customTypeface = null;
			if(mMustacheApplication.mAppConfigRoot!=null&&mMustacheApplication.mAppConfigRoot.mSettings!=null){
				customTypeface = mMustacheApplication.mStyleHandler.mAppTypeface;
				if(!TextUtils.isEmpty(mMustacheApplication.mAppConfigRoot.mSettings.mFont2)){
					// The config holds a font name, and mFontsMap turns it into the path that
					// FontCache loads.
					String fullPath = mMustacheApplication.mFontsHelper.mFontsMap.get(mMustacheApplication.mAppConfigRoot.mSettings.mFont2);
					customTypeface = FontCache.get(fullPath,getActivity(),true);
				}
			}
			AppConfig_ColourScheme backgroundScheme = null;
			if(mMustacheApplication.mAppConfigRoot!=null&&mMustacheApplication.mAppConfigRoot.mColourScheme!=null){
				// The foreground colour of the "App" scheme becomes the text colour of every
				// navigation link below.
				backgroundScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
			}
			// A tint of 0 means no tint, so the three action buttons keep the background set in
			// the layout.
			if(mSubscriptionsConfig!=null&&mSubscriptionsConfig.mButtonTint!=0){
				if(mForgPassSendBtn!=null){
					setButtonStyle(mForgPassSendBtn);
				}
				if(mForgPassRestoreBtn!=null){
					setButtonStyle(mForgPassRestoreBtn);
				}
				if(mChanPassChangePasswordBtn!=null){
					setButtonStyle(mChanPassChangePasswordBtn);
				}
			}
			if(mChangePassword!=null){
				if(customTypeface!=null){
					mChangePassword.setTypeface(customTypeface);
				}
				if(backgroundScheme!=null){
					mChangePassword.setTextColor(backgroundScheme.mForegroundColour);
				}
			}
			if(mForgPassGetInBtn!=null){
				if(customTypeface!=null){
					mForgPassGetInBtn.setTypeface(customTypeface);
				}
				if(backgroundScheme!=null){
					mForgPassGetInBtn.setTextColor(backgroundScheme.mForegroundColour);
				}
			}
			if(mForgPassChangePwBtn!=null){
				if(customTypeface!=null){
					mForgPassChangePwBtn.setTypeface(customTypeface);
				}
				if(backgroundScheme!=null){
					mForgPassChangePwBtn.setTextColor(backgroundScheme.mForegroundColour);
				}
			}
			if(mChanPassForgPWBtn!=null){
				if(customTypeface!=null){
					mChanPassForgPWBtn.setTypeface(customTypeface);
				}
				if(backgroundScheme!=null){
					mChanPassForgPWBtn.setTextColor(backgroundScheme.mForegroundColour);
				}
			}
			if(mChanPassGetInBtn!=null){
				if(customTypeface!=null){
					mChanPassGetInBtn.setTypeface(customTypeface);
				}
				if(backgroundScheme!=null){
					mChanPassGetInBtn.setTextColor(backgroundScheme.mForegroundColour);
				}
			}
			// One listener serves all three action buttons; onCoreButtonsClicked tells them apart
			// by view id.
			View.OnClickListener coreButtonClicks = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						onCoreButtonsClicked(v);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			};
			if(mForgPassSendBtn!=null){
				mForgPassSendBtn.setOnClickListener(coreButtonClicks);
			}
			if(mForgPassRestoreBtn!=null){
				mForgPassRestoreBtn.setOnClickListener(coreButtonClicks);
			}
			if(mChanPassChangePasswordBtn!=null){
				mChanPassChangePasswordBtn.setOnClickListener(coreButtonClicks);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Runs an action only while the fragment is attached and the device is online; when offline it
	 * shows a toast instead. mLoginInProgress permits one request at a time, and a tap while one
	 * runs only shows the progress again.
	 */
	protected void onCoreButtonsClicked(View view) {
		try{
			if(isAdded() && getActivity()!=null&&view!=null){
				if(StaticUtils.isConnected(mMustacheApplication)){
					if(!mLoginInProgress){
						Listeners.Listener_SubscriptionPassword subscriptionPassword = null;
						// The flag is set before the fields are checked. A field error calls
						// failed() at once, and onPasswordFailure clears the flag again.
						mLoginInProgress = true;
						showLoginProgress();
						// Forwards service results, and the local field errors below, to
						// onPasswordSucccess and onPasswordFailure.
						subscriptionPassword = new Listeners.Listener_SubscriptionPassword() {
							@Override
							public void successful(int action) {
								try{
									onPasswordSucccess(action);
								}catch(Exception ex){
									ex.printStackTrace();
								}
							}

							@Override
							public void failed(int action, boolean hasDelay,SollaRioCustomService.PASSWORD_FAILURE failureType) {
								try{
									onPasswordFailure(action,hasDelay,failureType);
								}catch(Exception ex){
									ex.printStackTrace();
								}
							}
						};
						// actions: 1 change password, 2 send reset e-mail, 3 reset with security key
						if(view.getId()==R.id.subscriptionsLogin_change_changePButton){
							// Fields are checked in screen order, and only the first problem is
							// reported. For example, a username with an empty old password gives
							// FAILED_NO_PASSWORD, and the new-password fields are never read.
							String username = mChanPassUser.getText().toString();
							if(!TextUtils.isEmpty(username)){
								String oldPassword = mChanPassOldPass.getText().toString();
								if(!TextUtils.isEmpty(oldPassword)){
									String password = mChanPassPassword.getText().toString();
									if(!TextUtils.isEmpty(password)){
										String confirmPassword = mChanPassPassConfirm.getText().toString();
										if(!TextUtils.isEmpty(confirmPassword)){
											// The match test is case-sensitive: "Pass1" and
											// "pass1" fail with FAILED_NO_PASSWORDS_MATCH.
											if(password.equals(confirmPassword)){
												if(mMustacheApplication.mSubscriptionsHelper.mServices.containsKey("SollaRioCustom")){
													SollaRioCustomService sollaRioService = (SollaRioCustomService) mMustacheApplication.mSubscriptionsHelper.mServices.get("SollaRioCustom");
													// Action 1 passes the old and new passwords and an
													// empty security key. The call is made only when a
													// "SollaRioCustom" service is registered.
													sollaRioService.onRequestPassword(1,username,oldPassword,password,"", subscriptionPassword);
												}
											}else{
												subscriptionPassword.failed(1,false,SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_PASSWORDS_MATCH);
											}
										}else{
											subscriptionPassword.failed(1,false,SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_CONFIRMPASSWORD);
										}
									}else{
										subscriptionPassword.failed(1,false,SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_PASSWORD);
									}
								}else{
									// An empty old password reports the same failure type as an
									// empty new password, so the user sees the same message for
									// both.
									subscriptionPassword.failed(1,false,SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_PASSWORD);
								}
							}else{
								subscriptionPassword.failed(1,false,SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_USERNAME);
							}
						}else if(view.getId()==R.id.subscriptionsLogin_forgotten_sendButton){
							String username = mForgPassUser.getText().toString();
							if(!TextUtils.isEmpty(username)){
								// Action 2 sends only the username; the password and key arguments
								// are empty strings.
								if(mMustacheApplication.mSubscriptionsHelper.mServices.containsKey("SollaRioCustom")){
									SollaRioCustomService sollaRioService = (SollaRioCustomService) mMustacheApplication.mSubscriptionsHelper.mServices.get("SollaRioCustom");
									sollaRioService.onRequestPassword(2,username,"","","", subscriptionPassword);
								}
							}else{
								subscriptionPassword.failed(2,false,SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_USERNAME);
							}
						}else if(view.getId()==R.id.subscriptionsLogin_forgotten_restoreButton){
							// Uses the same username field as the send button, so one entry serves
							// both forgotten-password actions.
							String username = mForgPassUser.getText().toString();
							if(!TextUtils.isEmpty(username)){
								String security = mForgPassSecurityK.getText().toString();
								if(!TextUtils.isEmpty(security)){
									String password = mForgPassPassword.getText().toString();
									if(!TextUtils.isEmpty(password)){
										String confirmPassword = mForgPassPassConfirm.getText().toString();
										if(!TextUtils.isEmpty(confirmPassword)){
											if(password.equals(confirmPassword)){
												if(mMustacheApplication.mSubscriptionsHelper.mServices.containsKey("SollaRioCustom")){
													SollaRioCustomService sollaRioService = (SollaRioCustomService) mMustacheApplication.mSubscriptionsHelper.mServices.get("SollaRioCustom");
													// The argument order differs from action 1: the new
													// password and its confirmation fill the slots that
													// action 1 uses for the old and new passwords, and
													// the security key comes last.
													sollaRioService.onRequestPassword(3,username,password,confirmPassword,security, subscriptionPassword);
												}
											}else{
												subscriptionPassword.failed(3,false,SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_PASSWORDS_MATCH);
											}
										}else{
											subscriptionPassword.failed(3,false,SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_CONFIRMPASSWORD);
										}
									}else{
										subscriptionPassword.failed(3,false,SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_PASSWORD);
									}
								}else{
									subscriptionPassword.failed(3,false,SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_SECURITY);
								}
							}else{
								subscriptionPassword.failed(3,false,SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_USERNAME);
							}
						}
					}else{
						// A request is already running, so the progress is shown again and no
						// second request starts.
						showLoginProgress();
					}
				}else{
					// Offline taps leave mLoginInProgress unchanged, because no request was
					// started.
					Toast.makeText(getActivity(),mMustacheApplication.getTranslatedString(R.string.login_offline),Toast.LENGTH_SHORT).show();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the translated labels and routes all six navigation links to onButtonsClicked.
	 * mForgottenPassword belongs to the superclass and sits on the login page.
	 */
	@Override
	protected void setupForgottenPassword(){
		try{
			View.OnClickListener buttonsClicks = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				try{
					onButtonsClicked(v);
				}catch(Exception ex){
					ex.printStackTrace();
				}
				}
			};
			if(mForgottenPassword!=null){
				mForgottenPassword.setText(mMustacheApplication.getTranslatedString(R.string.translations_login_hint_password_forgotPassword));
				mForgottenPassword.setOnClickListener(buttonsClicks);
			}
			if(mChangePassword!=null){
				mChangePassword.setText(mMustacheApplication.getTranslatedString(R.string.translations_login_hint_password_changePassword));
				mChangePassword.setOnClickListener(buttonsClicks);
			}
			if(mForgPassGetInBtn!=null){
				mForgPassGetInBtn.setText(mMustacheApplication.getTranslatedString(R.string.translations_loginButton));
				mForgPassGetInBtn.setOnClickListener(buttonsClicks);
			}
			if(mForgPassChangePwBtn!=null){
				mForgPassChangePwBtn.setText(mMustacheApplication.getTranslatedString(R.string.translations_login_hint_password_changePassword));
				mForgPassChangePwBtn.setOnClickListener(buttonsClicks);
			}
			if(mChanPassForgPWBtn!=null){
				mChanPassForgPWBtn.setText(mMustacheApplication.getTranslatedString(R.string.translations_login_hint_password_forgotPassword));
				mChanPassForgPWBtn.setOnClickListener(buttonsClicks);
			}
			if(mChanPassGetInBtn!=null){
				mChanPassGetInBtn.setText(mMustacheApplication.getTranslatedString(R.string.translations_loginButton));
				mChanPassGetInBtn.setOnClickListener(buttonsClicks);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Reacts only to the six navigation link ids. Each "get in" link leads to page 0, each
	 * forgotten-password link to page 1 and each change-password link to page 2. For example,
	 * tapping the forgotten link on page 2 slides page 1 in from the right and then clears the
	 * four change-password fields.
	 */
	protected void onButtonsClicked(View view) {
		try{
			if(isAdded()&&getActivity()!=null&&view!=null&&(view.getId()==R.id.subscriptionsLogin_changePassword||
					view.getId()==R.id.subscriptionsLogin_forgottenPassword||view.getId()==R.id.subscriptionsLogin_forgotten_getIn||
					view.getId()==R.id.subscriptionsLogin_forgotten_changePassword||view.getId()==R.id.subscriptionsLogin_change_forgottenPassword||
					view.getId()==R.id.subscriptionsLogin_change_getIn)){
				// flipper pages: 0 login, 1 forgotten password, 2 change password
				int cntToGo = 0;
				// Read before the switch so that the page being left, not the one arrived at, is
				// cleared.
				int count = mViewFlipper.getDisplayedChild();
				if(view.getId()==R.id.subscriptionsLogin_forgotten_getIn||view.getId()==R.id.subscriptionsLogin_change_getIn){
					cntToGo = 0;
				}else if(view.getId()==R.id.subscriptionsLogin_forgottenPassword||view.getId()==R.id.subscriptionsLogin_change_forgottenPassword){
					cntToGo = 1;
				}else if(view.getId()==R.id.subscriptionsLogin_changePassword||view.getId()==R.id.subscriptionsLogin_forgotten_changePassword){
					cntToGo = 2;
				}
				// The animations must be set before setDisplayedChild, which uses the flipper's
				// current in and out animations for the switch.
				animateFlipper(cntToGo);
				mViewFlipper.setDisplayedChild(cntToGo);
				blankPreviousSection(count);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Once the superclass styling has run, the password container and forgotten-password link are
	 * made visible again.
	 */
	@Override
	protected void applyLoginStyle(){
		super.applyLoginStyle();
		try{
			if(mPasswordConatiner!=null){
				mPasswordConatiner.setVisibility(View.VISIBLE);
			}
			if(mForgottenPassword!=null){
				mForgottenPassword.setVisibility(View.VISIBLE);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * When logged out, only the password container is hidden; the forgotten-password link is left
	 * as it is.
	 */
	@Override
	protected void applyLogOutStyle(){
		super.applyLogOutStyle();
		try{
			if(mPasswordConatiner!=null){
				mPasswordConatiner.setVisibility(View.GONE);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Action 2 shows the e-mail-sent message, and actions 1 and 3 both fall to the default
	 * password-reset message. The flag is cleared here so a new request can start.
	 */
	protected void onPasswordSucccess(int action) {
		try{
			if(isAdded()&&getActivity()!=null){
				mLoginInProgress = false;
				String actionString = "";
				switch (action){
					case 2:{
						actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_password_emailsent);
					}break;
					default:{
						actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_password_passwordreset);
					}break;
				}
				final String passedString = actionString;
				// The toast is passed in as a Runnable so that hideProgress decides when it
				// appears.
				hideProgress(true,new Runnable() {
					@Override
					public void run() {
					try{
						Toast.makeText(getActivity(),passedString,Toast.LENGTH_SHORT).show();
					}catch(Exception ex){
						ex.printStackTrace();
					}
					}
				});
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Turns a failure type into a translated message. FAILED_INVALID is split by action: action 2
	 * reports an invalid e-mail, and actions 1 and 3 report a failed reset.
	 */
	protected void onPasswordFailure(int action,boolean hasDelay, SollaRioCustomService.PASSWORD_FAILURE failureType) {
		try{
			if(isAdded()&&getActivity()!=null){
				mLoginInProgress = false;
				String actionString = "";
				if(failureType== SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_SECURITY){
					actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_password_noSecutiry);
				}else if(failureType== SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_USERNAME){
					actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_noUser);
				}else if(failureType== SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_PASSWORD){
					actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_noPass);
				}else if(failureType== SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_CONFIRMPASSWORD){
					actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_password_noConfirmation);
				}else if(failureType== SollaRioCustomService.PASSWORD_FAILURE.FAILED_NO_PASSWORDS_MATCH){
					actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_password_noPassConfirmationMatch);
				}else if(failureType== SollaRioCustomService.PASSWORD_FAILURE.FAILED_INVALID){
					switch (action){
						case 2:{
							actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_password_emailinvalid);
						}break;
						default:{
							actionString = mMustacheApplication.mTranslationsHelper.getTranslation(R.string.subscriptions_password_badpasswordreset);
						}break;
					}
				}
				final String passedString = actionString;
				// Every local field check passes false, so those failures take the else branch:
				// the dialog is dismissed at once and the toast is posted.
				if(hasDelay){
					hideProgress(hasDelay,new Runnable() {
						@Override
						public void run() {
							try{
								Toast.makeText(getActivity(),passedString,Toast.LENGTH_SHORT).show();
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					});
				}else{
					if(mProgressDialog!=null){
						mProgressDialog.dismiss();
					}
					// Posting queues the toast on the view's message queue so that it runs after
					// the current click handling.
					getView().post(new Runnable() {
						@Override
						public void run() {

							try{
								Toast.makeText(getActivity(),passedString,Toast.LENGTH_SHORT).show();
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					});
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Takes a flipper page index. Page 1 clears the four forgotten-password fields, page 2 clears
	 * the four change-password fields, and 0 or any other value clears the superclass's login
	 * username and password.
	 */
	protected void blankPreviousSection(int count) {
		try{
			if(isAdded()&&getActivity()!=null){
				switch (count){
					case 1:{
						mForgPassUser.setText("");
						mForgPassSecurityK.setText("");
						mForgPassPassword.setText("");
						mForgPassPassConfirm.setText("");
					}break;
					case 2:{
						mChanPassUser.setText("");
						mChanPassOldPass.setText("");
						mChanPassPassword.setText("");
						mChanPassPassConfirm.setText("");
					}break;
					default:{
						mUserName.setText("");
						mPassword.setText("");
					}break;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * The superclass's answer is computed first in every case. On page 1 or 2 the back press is
	 * used up: the flipper slides back to page 0, the page being left is cleared, and false is
	 * returned. On page 0 the superclass's answer is returned unchanged.
	 */
	@Override
	public boolean canGoBack(){
		boolean reply = super.canGoBack();
		try{
			int count = mViewFlipper.getDisplayedChild();
			if(count>0){
				animateFlipper(0);
				mViewFlipper.setDisplayedChild(0);
				blankPreviousSection(count);
				reply = false;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return reply;
	}

	/**
	 * Going to page 0 slides in from the left using the platform's animations, and going to any
	 * other page slides in from the right using the app's own animations.
	 */
	protected void animateFlipper(int destination) {
		try{
			if(destination==0){
				mViewFlipper.setInAnimation(getActivity(), android.R.anim.slide_in_left);
				mViewFlipper.setOutAnimation(getActivity(), android.R.anim.slide_out_right);
			}else{
				mViewFlipper.setInAnimation(getActivity(), R.anim.slide_in_right);
				mViewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_left);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a selector drawable from the configured tint and a darker shade of it. On API levels
	 * below 16 the older setBackgroundDrawable is used, because setBackground first appeared in
	 * API 16.
	 */
	protected void setButtonStyle(Button button){
		try{
			int highlightTint = mMustacheApplication.mStyleHandler.getDarkerColour(mSubscriptionsConfig.mButtonTint);
			Drawable selectorDraw = mMustacheApplication.mStyleHandler.selectorBackgroundColor(mSubscriptionsConfig.mButtonTint,highlightTint,false);
			if(Build.VERSION.SDK_INT<16){
				button.setBackgroundDrawable(selectorDraw);
			}else{
				button.setBackground(selectorDraw);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * This layout is expected to contain the flipper and every id looked up in onCreateView; a
	 * missing id leaves its field null.
	 */
	@Override
	protected int getLayout() {
		return R.layout.fragment_subscriptions_login_pagesuitecustom;
	}
}
