/*
 * Inflates a bottom bar with three optional entries (downloads, subscriptions, settings), each of
 * which forwards a tap to the application's matching show method with mActivity. init reads the
 * displayTitles attribute, finds whichever containers the layout provides, and wires each one.
 * applyTheme later tints icons, titles and background from the application's style handler.
 * Entries missing from the layout are skipped throughout, so a subclass layout returned by
 * getLayout may omit any of them.
 */
package com.sollario.infinitypro.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.component.PressedEffectStateListDrawable;

public class BottomToolBar extends RelativeLayout {
	protected InfinityProApplication mApplication;
	/**
	 * Passed to every show call, so the owner must set it before the user can tap an entry.
	 */
	public FragmentActivity mActivity;
	protected View mRootView, mDownloadsContainer, mSubscriptionsContainer, mSettingsContainer;
	protected ImageView mDownloadsButton, mSubscriptionsButton, mSettingsButton;
	protected TextView mDownloadsTitle, mSubscriptionsTitle, mSettingsTitle;
	protected OnClickListener mDownloadsClickListener, mSubscriptionsClickListener, mSettingsClickListener;
	/**
	 * Set from the displayTitles XML attribute and defaults to false. It controls both title
	 * visibility in init and title styling in applyTheme.
	 */
	protected boolean mDisplayTitles = false;

	public BottomToolBar(Context context) {
		super(context);
		init(context, null);
	}
	public BottomToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	public BottomToolBar(Context context, AttributeSet attrs,
                         int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	@SuppressLint("NewApi")
	public BottomToolBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	/**
	 * In the layout editor nothing is inflated and the fields stay null. The application instance
	 * is fetched before inflation because the subscriptions entry depends on its usesPayments
	 * flag.
	 */
	protected void init(Context context, AttributeSet attrs) {
		try {
			if (isInEditMode() == false) {
				if (attrs != null) {
					// Only XML construction supplies attributes; the single-context constructor
					// keeps titles hidden.
					TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomToolBarAttrs, 0, 0);
					mDisplayTitles = a.getBoolean(R.styleable.BottomToolBarAttrs_displayTitles, false);
					a.recycle();
				}
				mApplication = InfinityProApplication.getInstance();
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(getLayout(), this, true);

				mRootView = findViewById(R.id.bottomToolbar_root);

				// Each container is optional. Its icon, listener and title are set up only when
				// the layout contains it.
				mDownloadsContainer = mRootView.findViewById(R.id.bottomToolbar_downloadsContainer);
				if (mDownloadsContainer != null) {
					mDownloadsButton = (ImageView) mRootView.findViewById(R.id.bottomToolbar_downloads);
					setDownloadsClickListener();
					mDownloadsTitle = (TextView) findViewById(R.id.bottomToolbar_downloadsTitle);
					if (mDownloadsTitle != null && mDisplayTitles) {
						mDownloadsTitle.setVisibility(View.VISIBLE);
					}
				}

				mSubscriptionsContainer = mRootView.findViewById(R.id.bottomToolbar_subscriptionsContainer);
				if (mSubscriptionsContainer != null) {
					mSubscriptionsButton = (ImageView) mRootView.findViewById(R.id.bottomToolbar_subscriptions);
					setSubscriptionsClickListener();
					mSubscriptionsTitle = (TextView) findViewById(R.id.bottomToolbar_subscriptionsTitle);
					if (mSubscriptionsTitle != null && mDisplayTitles) {
						mSubscriptionsTitle.setVisibility(View.VISIBLE);
					}
					// Without payments the subscriptions entry is wired up but hidden.
					if (!mApplication.usesPayments) {
						mSubscriptionsContainer.setVisibility(View.GONE);
					}
				}

				mSettingsContainer = mRootView.findViewById(R.id.bottomToolbar_settingsContainer);
				if (mSettingsContainer != null) {
					mSettingsButton = (ImageView) mRootView.findViewById(R.id.bottomToolbar_settings);
					setSettingsClickListener();
					mSettingsTitle = (TextView) findViewById(R.id.bottomToolbar_settingsTitle);
					if (mSettingsTitle != null && mDisplayTitles) {
						mSettingsTitle.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void setDownloadsClickListener() {
		try {
			mDownloadsClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						mApplication.showDownloads(mActivity);
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			mDownloadsContainer.setOnClickListener(mDownloadsClickListener);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void setSubscriptionsClickListener() {
		try {
			mSubscriptionsClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						mApplication.showSubscriptions(mActivity);
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			mSubscriptionsContainer.setOnClickListener(mSubscriptionsClickListener);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void setSettingsClickListener() {
		try {
			mSettingsClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						mApplication.showSettings(mActivity);
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			mSettingsContainer.setOnClickListener(mSettingsClickListener);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	protected int getLayout() {
		return R.layout.widget_bottomtoolbar;
	}

	/**
	 * Falls back to a white tint on a black background. The style handler overrides the tint, and
	 * its header background replaces the black when styles are loaded.
	 */
	public void applyTheme() {
        int tintColour = 0xFFFFFFFF;
        int backgroundColour = 0xFF000000;
        try {
            if (mApplication.mStyleHandler != null) {
                tintColour = mApplication.mStyleHandler.getTintColour();
                if (mApplication.mStyleHandler.mStyles != null) {
                    backgroundColour = mApplication.mStyleHandler.mStyles.mHeaderBg;
                }
            }
            this.applyTheme(tintColour, backgroundColour);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void applyTheme(int tintColour, int backgroundColour) {
		try {
			// Title typeface and text colours are applied only when titles are displayed.
			if (mDisplayTitles) {
				Typeface typeface = mApplication.mStyleHandler.mAppTypeface;
				if (mDownloadsTitle != null) {
					mDownloadsTitle.setTypeface(typeface);
					mDownloadsTitle.setTextColor(mApplication.mStyleHandler.selectorText(tintColour, backgroundColour));
				}
				if (mSubscriptionsTitle != null) {
					mSubscriptionsTitle.setTypeface(typeface);
					mSubscriptionsTitle.setTextColor(mApplication.mStyleHandler.selectorText(tintColour, backgroundColour));
				}
				if (mSettingsTitle != null) {
					mSettingsTitle.setTypeface(typeface);
					mSettingsTitle.setTextColor(mApplication.mStyleHandler.selectorText(tintColour, backgroundColour));
				}
			}

			if (mDownloadsButton != null) {
				// mutate gives this icon its own drawable state, so the colour filter does not
				// spread to other users of the same drawable resource.
				mDownloadsButton.getDrawable().mutate().setColorFilter(tintColour, PorterDuff.Mode.SRC_ATOP);
				// The tinted icon is wrapped so it shows a pressed effect built from the
				// background and tint colours.
				mDownloadsButton.setImageDrawable(new PressedEffectStateListDrawable(mDownloadsButton.getDrawable(), backgroundColour, tintColour));
			}
			if (mSubscriptionsButton != null) {
				mSubscriptionsButton.getDrawable().mutate().setColorFilter(tintColour, PorterDuff.Mode.SRC_ATOP);
				mSubscriptionsButton.setImageDrawable(new PressedEffectStateListDrawable(mSubscriptionsButton.getDrawable(), backgroundColour, tintColour));
			}
			if (mSettingsButton != null) {
				mSettingsButton.getDrawable().mutate().setColorFilter(tintColour, PorterDuff.Mode.SRC_ATOP);
				mSettingsButton.setImageDrawable(new PressedEffectStateListDrawable(mSettingsButton.getDrawable(), backgroundColour, tintColour));
			}

			// The background is applied to every container, including any that are null or hidden.
			mApplication.mStyleHandler.applyBackground(mDownloadsContainer, false, false);
			mApplication.mStyleHandler.applyBackground(mSubscriptionsContainer, false, false);
			mApplication.mStyleHandler.applyBackground(mSettingsContainer, false, false);

			// The root view takes the plain background colour behind the containers.
			mRootView.setBackgroundColor(backgroundColour);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
