/*
 * Hosts one banner slot that shows a network ad from the Google publisher SDK, or falls back to a
 * static "house" image loaded from a URL in the advert config. Callers set mAdSize and the config
 * with setAdConfig, pass the application with setApplication, then call makeAdvert. Requests go
 * through AdRequestManager, and the SDK listener reports the result. Non-fill errors are retried a
 * few times, and a final failure or a no-fill hands over to loadHouseAd. requestInProgress guards
 * against overlapping requests. It is cleared on every completion or failure path, so makeAdvert
 * can start the next one.
 */
package com.sollario.infinitypro.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.component.AdRequestManager;
import com.sollario.infinitypro.object.config.AppConfig_Advert;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.statics.ReaderManager;

public class AdvertView extends RelativeLayout {
	/**
	 * Passed to setAdSizes in loadDfpAd, so it must be set before makeAdvert takes the network
	 * path.
	 */
	public AdSize mAdSize;
	protected View.OnClickListener mHouseAdClickListener;
	protected PublisherAdView mAdvert;
	protected ProgressBar mInterstitialSpinner;
	protected TextView mInterstitialText;
	protected ImageView mHouseAd;
	protected InfinityProApplication application;
	/**
	 * When null, makeAdvert hides the whole view instead of loading anything.
	 */
	public AppConfig_Advert mAdvertConfig;
	public boolean isLoaded = false;
	/**
	 * Current orientation as set by the owner; compared with loadingOrientation when an ad
	 * arrives.
	 */
	public int orientation = Configuration.ORIENTATION_UNDEFINED;
	/**
	 * Orientation captured when a network request started; -1 means no request is pending.
	 */
	protected int loadingOrientation = -1;
	/**
	 * When true, the failure text stays hidden and the spinner is not shown for network loads; it
	 * is shown only while a house image loads.
	 */
	public boolean collapse = false;
	protected Listeners.CompleteFailedListener mImageListener;
	/**
	 * Set by makeAdvert and cleared by every load result, so a later makeAdvert call is ignored
	 * until the current request settles.
	 */
	protected Boolean requestInProgress = false;

	public AdvertView(Context context) {
		super(context);
		init(context);
	}

	public AdvertView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public AdvertView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@TargetApi(21)
	 public AdvertView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		 super(context, attrs, defStyleAttr, defStyleRes);
		 init(context);
	 }

	/**
	 * In the layout editor nothing is inflated, so every view field stays null there. Otherwise
	 * the spinner and text come from the layout, the ad view is created in code and kept hidden
	 * until loaded, and the house-image listener and click handler are wired up.
	 */
	protected void init(Context context) {
		try {
			if (isInEditMode() == false) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(getLayout(), this, true);

				mInterstitialText = (TextView) findViewById(R.id.advert_text);
				mInterstitialSpinner = (ProgressBar) findViewById(R.id.advert_progressBar);

				setupAdView(context);
				mAdvert.setAdListener(getAdListener());
				mAdvert.setVisibility(View.GONE);

				mHouseAd = (ImageView) findViewById(R.id.advert_houseAd);

				// Result callback for house images: success marks the slot loaded, and failure
				// shows the fallback text unless collapse is set. Both paths release
				// requestInProgress.
				mImageListener = new Listeners.CompleteFailedListener() {
					@Override
					public void complete() {
						try {
							if (mInterstitialSpinner != null) mInterstitialSpinner.setVisibility(View.GONE);
							if (mInterstitialText != null) mInterstitialText.setVisibility(View.GONE);
							requestInProgress = false;
							isLoaded = true;
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					@Override
					public void failed() {
						try {
							if (mInterstitialSpinner != null) mInterstitialSpinner.setVisibility(View.GONE);
							if (collapse == false && mInterstitialText != null) mInterstitialText.setVisibility(View.VISIBLE);
							requestInProgress = false;
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				};
				setupHouseAdClickListener();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void setupHouseAdClickListener() {
		try {
			if (mHouseAd != null) {
				mHouseAdClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							clickedHouseAd();
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				};
				mHouseAd.setOnClickListener(mHouseAdClickListener);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The ad view is added programmatically, centred in this layout at its own wrapped size,
	 * rather than coming from the inflated layout.
	 */
	protected void setupAdView(Context context) {
		try {
			mAdvert = new PublisherAdView(context);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
			mAdvert.setLayoutParams(params);
			addView(mAdvert);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	protected AdListener getAdListener() {
		return new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				try {
					super.onAdFailedToLoad(errorCode);
					// No-fill skips retries and goes straight to the house ad; all other errors
					// are retried.
					switch(errorCode) {
						case AdRequest.ERROR_CODE_NO_FILL:
							requestFailed();
							break;
						default:
							// retry a limited number of times before falling back to the house ad
							if (mAdvert.getTag(R.id.advertreloadcnt) == null) {
								mAdvert.setTag(R.id.advertreloadcnt, 2);
								AdRequestManager.reduceActiveCount();
								AdRequestManager.requestAdvert(mAdvert);
							} else {
								int cnt = (Integer)mAdvert.getTag(R.id.advertreloadcnt);
								if (cnt > 0) {
									cnt--;
									mAdvert.setTag(R.id.advertreloadcnt, cnt);
									AdRequestManager.reduceActiveCount();
									AdRequestManager.requestAdvert(mAdvert);
								} else {
									requestFailed();
								}
							}
							break;
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}
			@Override
			public void onAdLoaded() {
				try {
					super.onAdLoaded();
					isLoaded = true;
					AdRequestManager.requestCompleted(mAdvert);
					// An ad requested in one orientation is shown only if the orientation has not
					// changed. Otherwise a fresh request is made for the new one.
					if (orientation == loadingOrientation) {
						if (mAdvert != null) {
							if (mInterstitialSpinner != null) mInterstitialSpinner.setVisibility(View.GONE);
							mAdvert.setVisibility(View.VISIBLE);
						}
						loadingOrientation = -1;
						requestInProgress = false;
					} else {
						// Must be cleared before makeAdvert, whose guard would otherwise ignore
						// the call.
						requestInProgress = false;
						makeAdvert();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}
		};
	}

	/**
	 * Chooses the network path when online and an ad unit is configured, and the house image
	 * otherwise. onResume is called first so a paused ad view can load again.
	 */
	public void makeAdvert() {
		try {
			if (mAdvert != null) {
				if (mAdvertConfig != null) {
					synchronized (requestInProgress) {
						if (requestInProgress == false) {
							onResume();
							requestInProgress = true;
							if (ReaderManager.isOnline() && !TextUtils.isEmpty(mAdvertConfig.mAdUnit)) {
								loadDfpAd();
							} else {
								mInterstitialSpinner.setVisibility(View.GONE);
								loadHouseAd();
							}
						}
					}
				} else {
					hideAds(false);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void loadDfpAd() {
		try {
			isLoaded = false;
			mAdvert.setAdSizes(mAdSize);
			// The unit id is assigned only while the view has none, formed as "/" + network + "/"
			// + unit. Later calls reuse the first id.
			if (TextUtils.isEmpty(mAdvert.getAdUnitId())) {
				mAdvert.setAdUnitId("/" + mAdvertConfig.mNetwork + "/" + mAdvertConfig.mAdUnit);
			}
			mAdvert.setVisibility(View.GONE);
			if (collapse == false) {
				mInterstitialSpinner.setVisibility(View.VISIBLE);
			}
			mInterstitialText.setVisibility(View.GONE);
			// Recorded so onAdLoaded can tell whether the orientation changed during the request.
			loadingOrientation = orientation;
			AdRequestManager.requestAdvert(mAdvert);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void loadHouseAd() {
		try {
			// Defaults to the portrait URL. The landscape URL is used only when it is non-empty
			// and the device is not in portrait, so an empty landscape URL means portrait
			// everywhere.
			String url = mAdvertConfig.mUrlPort;
			if (TextUtils.isEmpty(mAdvertConfig.mUrlLand) == false) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					url = mAdvertConfig.mUrlPort;
				} else {
					url = mAdvertConfig.mUrlLand;
				}
			}
			if (TextUtils.isEmpty(url) == false) {
				if (application != null && application.mImageHandler != null) {
					if (collapse && mInterstitialSpinner != null) mInterstitialSpinner.setVisibility(View.VISIBLE);
					mHouseAd.setTag(url);
					application.mImageHandler.loadImage(mHouseAd, url, false, mImageListener, false);
				} else {
					// Without an image handler nothing is shown; only the request flag is
					// released.
					requestInProgress = false;
				}
			} else {
				requestInProgress = false;
				if (mInterstitialSpinner != null) mInterstitialSpinner.setVisibility(View.GONE);
				if (collapse == false && mInterstitialText != null) mInterstitialText.setVisibility(View.VISIBLE);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void clickedHouseAd() {
		try {
			if (TextUtils.isEmpty(mAdvertConfig.mLink) == false) {
				application.loadWebLink(getContext(), mAdvertConfig.mLink, null);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Final failure of a network request: hides the ad view, clears the retry counter so the next
	 * cycle starts again at the first retry, and switches to the house image. It then reports
	 * completion to the manager.
	 */
	protected void requestFailed() {
		try {
			if (mAdvert != null) {
				mAdvert.setTag(true);
				mAdvert.setTag(R.id.advertreloadcnt, null);
				if (mAdvert.getVisibility() != View.GONE) mAdvert.setVisibility(View.GONE);
			}
			requestInProgress = false;
			loadHouseAd();
			AdRequestManager.requestCompleted(mAdvert);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Hides this entire view; the flag argument does not change what happens.
	 */
	protected void hideAds(boolean isErrored) {
		try {
			mInterstitialSpinner.setVisibility(View.GONE);
			setVisibility(View.GONE);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setApplication(InfinityProApplication _application) {
		try {
			application = _application;
			// Posted to the spinner's queue, so the tint from the style handler is applied to both
			// drawables after the current UI pass.
			mInterstitialSpinner.post(new Runnable() {
				@Override
				public void run() {
					try {
						Drawable progressDrawable = mInterstitialSpinner.getIndeterminateDrawable();
						if (progressDrawable != null) {
							progressDrawable.setColorFilter(application.mStyleHandler.getTintColour(), PorterDuff.Mode.SRC_ATOP);
						}
						progressDrawable = mInterstitialSpinner.getProgressDrawable();
						if (progressDrawable != null) {
							progressDrawable.setColorFilter(application.mStyleHandler.getTintColour(), PorterDuff.Mode.SRC_ATOP);
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onPause() {
		try {
			if (mAdvert != null) mAdvert.pause();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onResume() {
		try {
			if (mAdvert != null) mAdvert.resume();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Pauses the ad and removes it from AdRequestManager, so no queued request still refers to
	 * this view.
	 */
	public void onDestroy() {
		try {
			if (mAdvert != null) {
				mAdvert.pause();
				AdRequestManager.removeAdRequest(mAdvert);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setAdConfig(AppConfig_Advert adConfig) {
		mAdvertConfig = adConfig;
	}

	protected int getLayout() {
		return R.layout.widget_advertview;
	}
}
