/*
 * Splash screen that holds the user until three startup checks finish: section download, payment
 * setup and login refresh. It then opens MainActivity and closes itself. The three mDone flags are
 * the shared state: each check sets its own flag and calls loadMainActivity, which starts
 * MainActivity only when all three are true and only once, guarded by isLaunchedMain. onCreate
 * wires the application, its config change listener and a sections listener before the base setup
 * runs. The checks start in notifyConfigChanged, once the app config is known, and the splash
 * logo, background and spinner colours are taken from that config's splashscreen section.
 */
package com.sollario.infinitypro.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.httputils.DownloaderException;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.component.helper.LoginHelper;
import com.sollario.infinitypro.object.Section;
import com.sollario.infinitypro.object.config.AppConfig_Splashscreen;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import java.util.ArrayList;

public class Activity_Splashscreen extends Activity_Basic {
	protected View mContentView;
	protected ImageView mSplashLogo;
	protected ProgressBar mSplashProgress;

	@Override
	protected int getLayout() {
		return R.layout.activity_pro_splashscreen;
	}

	@Override
	protected void setupViews() {
		try {
			// mContentView is used later by configureSplashscreen for the background colour; if
			// any lookup here throws, the catch also skips the payment text below.
			mContentView = findViewById(R.id.splashscreen_root);
			mSplashLogo = (ImageView) mContentView.findViewById(R.id.splashscreen_logo);
			mSplashProgress = (ProgressBar) mContentView.findViewById(R.id.splashscreen_progressBar);

			mPaymentTextView = (TextView) findViewById(R.id.text_payment_permission);
			// The payment text view is optional in the layout, so layouts without it simply skip
			// building the description.
			if (mPaymentTextView != null) {
				// The template holds the literal tokens {CONTENT1, {CONTENT2 and {CONTENT3, each
				// replaced by the text of a separate string resource before the result is shown.
				String mDesc = getResources().getString(R.string.contacts_permission_required_for_checking);
				mDesc = mDesc.replace("{CONTENT1", getResources().getString(R.string.contacts_permission_required_for_checking1));
				mDesc = mDesc.replace("{CONTENT2", getResources().getString(R.string.contacts_permission_required_for_checking2));
				mDesc = mDesc.replace("{CONTENT3", getResources().getString(R.string.contacts_permission_required_for_checking2));
				mPaymentTextView.setText(mDesc);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void setupComponents() {
		/*See onCreate & setupViews because at startup we are using custom config listeners etc*/
	}

	@Override
	protected void trackPage() {

	}

	@Override
	protected void applyTheme() {
		try {
			configureSplashscreen();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void configureSplashscreen() {
		try {
			// Without a loaded config or splashscreen section nothing is styled, and the layout's
			// own logo and colours stay.
			if (proApplication.mAppConfig != null) {
                AppConfig_Splashscreen mSplashscreen = proApplication.mAppConfig.mSplashscreen;
				if (mSplashscreen != null) {
					if (mSplashLogo != null) {
						String mImageUrl = null;
						// Phone templates use mPhoneImage; tablets choose by the current
						// orientation. For example, a tablet held in landscape gets
						// mTabletLandscapeImage.
						if (proApplication.mAppConfig.mTemplate.isPhone) {
							mImageUrl = mSplashscreen.mPhoneImage;
						} else {
							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
								mImageUrl = mSplashscreen.mTabletPortraitImage;
							} else {
								mImageUrl = mSplashscreen.mTabletLandscapeImage;
							}
						}

						// A null or empty URL leaves the layout's logo in place; otherwise the URL
						// is stored as the view's tag and the image handler loads it into the
						// logo.
						if (!TextUtils.isEmpty(mImageUrl)) {
							mSplashLogo.setTag(mImageUrl);
							proApplication.mImageHandler.loadImage(mSplashLogo, mImageUrl, true);
						}

						// The background colour is applied inside the logo branch, so it is set
						// only when the logo view was found.
						mContentView.setBackgroundColor(mSplashscreen.mBgColour);
					}

					if (mSplashProgress != null) {
						// Both the indeterminate and the progress drawables are tinted, so the bar
						// shows mSpinnerColour in either mode; SRC_ATOP keeps each drawable's own
						// shape and alpha.
						Drawable mProgressDrawable = mSplashProgress.getIndeterminateDrawable();
						if (mProgressDrawable != null) {
							mProgressDrawable.setColorFilter(mSplashscreen.mSpinnerColour, PorterDuff.Mode.SRC_ATOP);
						}

						mProgressDrawable = mSplashProgress.getProgressDrawable();
						if (mProgressDrawable != null) {
							mProgressDrawable.setColorFilter(mSplashscreen.mSpinnerColour, PorterDuff.Mode.SRC_ATOP);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/* We override this config listener for Splashscreen */
	@Override
	protected void notifyConfigChanged() {
		super.notifyConfigChanged();

        // Login and payment checks start first; each may finish later through a callback or dialog
        // and sets only its own flag.
        checkLogin();
        checkPayments();

		try {
			// With a feed enabled, the sections download is started and mSectionsListener later
			// completes the section flag. A null config or no feed marks sections done at once.
			if (proApplication.mAppConfig != null
					&& proApplication.mAppConfig.mFeed) {
				/* Start section download */
				proApplication.downloadSections(false);
			} else {
				mDoneSections = true;
				loadMainActivity();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/* SECTIONS CHECK */
	protected Listeners.Listener_Sections mSectionsListener;
	/**
	 * Completion flags for the three startup checks; loadMainActivity reads all three, and
	 * onCreate resets them.
	 */
	protected boolean mDoneSections = false;
	protected boolean mDonePayments = false;
    protected boolean mDoneLoginCheck = false;

	/**
	 * Milliseconds between hiding the action bar and running the second hide step.
	 */
	private static final int UI_ANIMATION_DELAY = 300;
	/**
	 * Created while the activity is constructed, so the hide and show runnables run on that same
	 * thread.
	 */
	private final Handler mHideHandler = new Handler();
	/**
	 * Second hide step, posted by hide() UI_ANIMATION_DELAY ms after the action bar is hidden.
	 */
	private final Runnable mHidePart2Runnable = new Runnable() {
		@SuppressLint("InlinedApi")
		@Override
		public void run() {
		}
	};

	/**
	 * hide() cancels any pending run of this, so a queued show cannot bring the action bar back
	 * after it was hidden.
	 */
	private final Runnable mShowPart2Runnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Delayed display of UI elements
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.show();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// Flags are reset first, so a recreated splash runs all three checks again from
			// scratch.
			mDoneSections = false;
			mDonePayments = false;
			mDoneLoginCheck = false;
			// The application and config listener are set up before super.onCreate. init is handed
			// this activity and its config change listener.
			proApplication = ((InfinityProApplication) this.getApplication());
			proApplication.setupRequestQueue();
			mConfigChangeListener = getConfigChangeListener();
			proApplication.init(Activity_Splashscreen.this, mConfigChangeListener);

			super.onCreate(savedInstanceState);

			/* We use this listener for splashscreen only so write it here */
			mSectionsListener = new Listeners.Listener_Sections() {
				@Override
				public void downloadComplete(ArrayList<Section> mSections,
				                             boolean mLoadedFromCache) {
						try {
							mDoneSections = true;
							loadMainActivity();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
				}

				@Override
				public void updateAvailable() {
					/* Not needed for this listener */
				}

				@Override
				public void noUpdate() {
						try {
							mDoneSections = true;
							loadMainActivity();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
				}

				@Override
				public void downloadFailed() {
					try {
						mDoneSections = true;
						loadMainActivity();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			// Added to the shared sections listener list here and removed in onDestroy, so the
			// application stops calling back into a destroyed splash.
			proApplication.mSectionsHandler.mSectionsListeners.add(mSectionsListener);
			proApplication.hasSoftKeys(this, getWindowManager());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	protected void loadMainActivity() {
		try {
			// Checks may finish in any order. For example, if payments and login finish first,
			// those calls do nothing until the sections callback makes all three flags true.
			if (mDoneSections && mDonePayments && mDoneLoginCheck) {
				synchronized (isLaunchedMain) {
					// If loadMainActivity runs again after the launch, this flag stops a second
					// MainActivity; finish removes the splash from the back stack.
					if (!isLaunchedMain) {
						isLaunchedMain = true;
						// Only load main class when all set to go
						Intent mainScreen = new Intent(Activity_Splashscreen.this, MainActivity.class);
						startActivity(mainScreen);
						finish();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected Boolean isLaunchedMain = false;

	@Override
	protected void onDestroy() {
		try {
			// Unregisters before super.onDestroy; if the listener was never created, the catch
			// keeps destruction going.
			proApplication.mSectionsHandler.mSectionsListeners.remove(mSectionsListener);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		try {
			// Trigger the initial hide() shortly after the activity has been
			// created.
			delayedHide(100);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void hide() {
		try {
			// Hide UI first
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}

			// Schedule the second hide step after a delay
			mHideHandler.removeCallbacks(mShowPart2Runnable);
			mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				hide();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Schedules a call to hide() in [delay] milliseconds, canceling any
	 * previously scheduled calls.
	 */
	private void delayedHide(int delayMillis) {
		try {
			// Removing first means repeated calls keep only the latest scheduled hide.
			mHideHandler.removeCallbacks(mHideRunnable);
			mHideHandler.postDelayed(mHideRunnable, delayMillis);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /*
     * Light login check run from the splashscreen.
     * On failure we still load MainActivity.
     */
    protected Boolean allowLoginSystem = true;

    /**
     * Runs only when the config names a login provider; otherwise login passes at once. Online
     * with a stored email and password, it logs in again, and both success and failure end with
     * mDoneLoginCheck set. Online without stored credentials, it goes straight to loginFailed.
     * Offline, stored credentials plus an expiry let the app continue. Otherwise a dialog appears
     * whose OK closes the splash without setting the flag, so MainActivity does not open.
     */
    protected void checkLogin() {
        try {
            if (proApplication.mAppConfig != null && !TextUtils.isEmpty(proApplication.mAppConfig.mLoginProvider)) {
                SharedPreferences mPrefs = this.getSharedPreferences("prefsFile", MODE_PRIVATE);
                if (application.isNetworkAvailable()) {
                    /* Network available so refresh prefs etc */
                    if (mPrefs.contains("loginEmail") && mPrefs.contains("loginPassword")) {
                        String mEmail = mPrefs.getString("loginEmail", "");
                        String mPassword = mPrefs.getString("loginPassword", "");

                        Listeners.Listener_Login mLoginListener = new Listeners.Listener_Login() {
                            @Override
                            public void loginSuccess(String token) {
                                try {
                                    mDoneLoginCheck = true;
                                    loadMainActivity();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void loginFailure(DownloaderException e, String token) {
                                try {
                                    loginFailed();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        };

                        LoginHelper mLoginHelper = new LoginHelper();
                        mLoginHelper.mLoginListener = mLoginListener;
                        mLoginHelper.performLogin(Activity_Splashscreen.this, mEmail, mPassword);
                    } else {
                        loginFailed();
                    }
                } else {
                    // Offline entry also needs loginExpiry. loginFailed removes that key, so after
                    // a failed online login the next offline start falls into the no-connection
                    // dialog.
                    if (mPrefs.contains("loginEmail") && mPrefs.contains("loginPassword") && mPrefs.contains("loginExpiry")) {
                        mDoneLoginCheck = true;
                        loadMainActivity();
                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(Activity_Splashscreen.this);
                        alert.setTitle(proApplication.getTranslatedString(R.string.No_Internet_Connection));
                        alert.setMessage(proApplication.getTranslatedString(R.string.login_offline));
                        alert.setNeutralButton(proApplication.getTranslatedString(R.string.str_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    dialog.cancel();
                                    finish();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                        alert.create();
                        alert.show();
                    }
                }
            } else {
                mDoneLoginCheck = true;
                loadMainActivity();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The stored email and password are kept while loginExpiry is dropped; the app still continues
     * to MainActivity.
     */
    protected void loginFailed() {
        try {
            SharedPreferences mPrefs = this.getSharedPreferences("prefsFile", MODE_PRIVATE);

            if (mPrefs.contains("loginExpiry")) {
                // commit writes synchronously, so the key is gone before MainActivity starts.
                mPrefs.edit().remove("loginExpiry").commit();
            }
            mDoneLoginCheck = true;
            loadMainActivity();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/* START PAYMENTS CHECK */
	protected TextView mPaymentTextView;

	/**
	 * Payment setup is needed only when the config has subscriptions or single payments, and it
	 * requires GET_ACCOUNTS. Without that grant, the reason dialog and permission request come
	 * first, and mDonePayments stays false until startPayments completes.
	 */
	protected void checkPayments() {
		try {
			/* Check permissions required for GooglePlayPayments if applicable */
			if (proApplication.mAppConfig != null && proApplication.mAppConfig.mPaymentConfig != null &&
					(proApplication.mAppConfig.mPaymentConfig.hasAppSubscriptions || proApplication.mAppConfig.mPaymentConfig.hasAppSinglePayments)) {

				if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
					showPermissionsReasonDialog(); // reason
				} else {
					startPayments();
				}
			} else {
				mDonePayments = true;
				loadMainActivity();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// 180 is the request code passed in askForPermission; any other code goes to the
		// coordinator below.
		if (requestCode == 180) {
			try {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					startPayments();
				} else {
					// Request failed
					boolean mShowReason = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS);

					// When the request is denied and the system reports that no rationale should
					// be shown, the splash closes. Otherwise checkPayments runs again and shows
					// the reason dialog once more.
					if (!mShowReason) {
						/* Show was disabled */
						finish();
					} else {
						checkPayments();
					}
				}
				// Returning keeps code 180 away from the coordinator; only an exception in this
				// branch lets it fall through.
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		try {
			proApplication.mInfinityCoordinator.onRequestPermissionsResult(Activity_Splashscreen.this, requestCode, permissions, grantResults);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void showPermissionsReasonDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(proApplication.getTranslatedString(R.string.permissions_request));
			builder.setMessage(proApplication.getTranslatedString(R.string.permissions_reasons_accounts));
			// OK is the dialog's only button and leads straight into the system permission
			// request.
			builder.setPositiveButton(R.string.Ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int i) {
							/* Just ask for permission */
							try {
								askForPermission();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});

			builder.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void askForPermission() {
		try {
			// The result arrives in onRequestPermissionsResult under request code 180.
			ActivityCompat.requestPermissions(Activity_Splashscreen.this, new String[]{Manifest.permission.GET_ACCOUNTS},
					180);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void startPayments() {
		// This method has no try block of its own, so an exception during initialization reaches
		// the caller's catch and leaves mDonePayments false.
		final PS_SubscriptionManager subsManager = application.initializePayments(this, null);
		subsManager.initialize(new PS_Misc.SubscriptionsVerifiedListener() {
			@Override
			public void onSubscriptionsVerified() {
				try {
					// Every branch, including the exception path, marks payments done, so the
					// verification outcome never blocks the launch.
					if (proApplication.mAppConfig != null &&
							proApplication.mAppConfig.mPaymentConfig.hasAppSubscriptions) {

						if (subsManager.requestPermission("00000000-0000-0000-0000-000000000000", "")) {
							mDonePayments = true;
							loadMainActivity();
						} else {
							mDonePayments = true;
							loadMainActivity();
						}
					} else {
						mDonePayments = true;
						loadMainActivity();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					mDonePayments = true;
					loadMainActivity();
				}
			}
		});
	}
	/* END PAYMENTS CHECK */
}
