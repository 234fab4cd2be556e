/*
 * Runs the mixed-content reader screen on top of the base reader activity, adding configurable
 * headers, banner and interstitial adverts, and a custom slide-in or dialog menu. During onCreate
 * the app config is read for the "reader" header and the advert settings. That header choice then
 * decides the layout, whether the toolbar holds page navigation or a HeaderView, and how the
 * interstitial later restores the chrome. Every page change passes through the listener built in
 * getReaderContainer, which counts pages against the interstitial frequency and refreshes the
 * banner. The menu is rebuilt on each open, either from config items or from the popup menu's
 * items.
 */
package com.sollario.mustachetest.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.sollario.infinitypro.activity.Activity_Reader;
import com.sollario.infinitypro.component.PressedEffectStateListDrawable;
import com.sollario.infinitypro.fragment.reader.Fragment_ReaderProContainer;
import com.sollario.infinitypro.object.ES_FauxMenuItem;
import com.sollario.infinitypro.object.config.AppConfig_Advert;
import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.infinitypro.widget.AdvertView;
import com.sollario.infinitypro.widget.ProPageNavigation;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.fragment.reader.Fragment_Mixed_ReaderProContainer;
import com.sollario.mustachetest.object.config.AppConfig_Header;
import com.sollario.mustachetest.object.config.AppConfig_HeaderItem;
import com.sollario.mustachetest.object.config.AppConfig_Zone;
import com.sollario.mustachetest.widget.HeaderView;
import com.sollario.mustachetest.widget.InterstitialAdvert;
import com.sollario.mustachetest.widget.MixedProNavigation;
import com.sollario.mustachetest.widget.TranslatedButton;
import com.sollario.readersdk.components.Listeners.PageChangeListener;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.ReaderAdvert;
import com.sollario.readersdk.components.objects.SavedReaderPage;
import com.sollario.readersdk.utils.StaticUtils;

import java.io.File;
import java.util.ArrayList;

public class Activity_Mixed_Reader extends Activity_Reader {
	/**
	 * Set in onConfigurationChanged and cleared by the next page change, so that one change
	 * rescales mPrevPage between single-page and spread numbering instead of overwriting it.
	 */
	protected boolean mConfigChanged = false;
	/**
	 * The "reader" header config, or null when none exists; null selects the navigation layout and
	 * toolbar, non-null the HeaderView.
	 */
	protected AppConfig_Header mHeader;
	protected Listeners.Listener_Header mHeaderListener;
	protected AdvertView mAdvertContainer;
	protected InterstitialAdvert mInterstitalContainer;
	protected View mFakeViewContainer, mFakeMenuParent, mToggleToolbarButton;
	protected LinearLayout mFakeMenuListview;
	protected TextView mPageCount;
	protected MustacheApplication mApplication;
	protected AppConfig_Advert mBannerAdConfig;
	protected AppConfig_Advert mInterstitialConfig;
	/**
	 * Page number from the last page change, used to tell forward from backward paging; -1 until
	 * the first change arrives.
	 */
	protected int mPrevPage = -1;
	/**
	 * True right after an interstitial was shown, so the same qualifying page does not show it
	 * twice in a row.
	 */
	protected boolean mShownInterstitial;
	protected HeaderView mHeaderView;
	/**
	 * Skips the banner refresh on the first page change, since onResume already built the advert.
	 */
	protected boolean mFirstRun = true;
	protected MixedProNavigation mMixedNavigation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Config is read before super.onCreate so mHeader and both advert configs are already set
		// while the base class runs.
		try {
			mApplication = MustacheApplication.getInstance();
			if (mApplication.mAppConfigRoot != null) {
				if (mApplication.mAppConfigRoot.mHeaders != null && mApplication.mAppConfigRoot.mHeaders.size() > 0) {
					mHeader = mApplication.mAppConfigRoot.mHeaders.get("reader");
				}
				mBannerAdConfig = mApplication.getAdvertObject("Banner", "Reader");
				mInterstitialConfig = mApplication.getAdvertObject("Interstitial", "Reader");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onCreate(savedInstanceState);
		try {
			// mInterstitalContainer is only assigned in setupViews, so this check must follow
			// super.onCreate; a frequency of 0 turns interstitials off and skips the preload.
			if (mInterstitalContainer != null && mInterstitialConfig != null && mInterstitialConfig.mFreq != 0) {
				mInterstitalContainer.requestPreload(false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// The banner is built only when a config exists and the device is online; otherwise
			// the view is hidden so it takes no space.
			if (mBannerAdConfig != null && StaticUtils.isConnected(this)) {
				if (mAdvertContainer != null) {
					mAdvertContainer.setVisibility(View.VISIBLE);
					mAdvertContainer.onResume();
					mAdvertContainer.setApplication(mApplication);
					mAdvertContainer.setAdConfig(mBannerAdConfig);
					// Extra-large tablets get the leaderboard size, every other device the
					// standard banner.
					if (mApplication.isXLargeTab) {
						mAdvertContainer.mAdSize = AdSize.LEADERBOARD;
					} else {
						mAdvertContainer.mAdSize = AdSize.BANNER;
					}
					mAdvertContainer.makeAdvert();
				}
			} else {
				if (mAdvertContainer != null) {
					mAdvertContainer.setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		try {
			mAdvertContainer = (AdvertView) findViewById(R.id.reader_advert);
			mInterstitalContainer = (InterstitialAdvert) findViewById(R.id.pdf_interstitial_container);
			mToggleToolbarButton = findViewById(R.id.toolbar_toggleBarButton);
			mFakeViewContainer = findViewById(R.id.fakeMenu_cover);
			mFakeMenuParent = findViewById(R.id.fakeMenu_parent);
			mFakeMenuListview = (LinearLayout) findViewById(R.id.fakeMenu_listview);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void setupComponents() {
		super.setupComponents();
		try {
			if (mInterstitalContainer != null) {
				mInterstitalContainer.setAdConfig(mInterstitialConfig);
				mInterstitalContainer.setApplication(mApplication);
				// The interstitial reports show and hide back here so the header or toolbar can be
				// hidden and restored around it.
				mInterstitalContainer.mListener = new Listeners.Listener_Interstitial() {

					@Override
					public void shown() {
						try {
							shownInterstitial();
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}

					@Override
					public void hidden() {
						try {
							hideInterstitial(true);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};
			}
			if (mToggleToolbarButton != null) {
				mToggleToolbarButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Assumes the view's context is the AppCompatActivity; only shows the
							// action bar, never hides it.
							ActionBar actionBar = ((AppCompatActivity) v.getContext()).getSupportActionBar();
							if (!actionBar.isShowing()) {
								actionBar.show();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void setupToolbar() {
		super.setupToolbar();
		try {
			// A cast failure or a missing action bar throws into the catch below, which leaves the
			// toolbar partly set up.
			if (mHeader == null) {
				//No header config: use the page navigation toolbar
				mPageNavigation = (ProPageNavigation) mToolbar.findViewById(R.id.reader_pageNavigation);
				if (mPageNavigation != null) {
					// The navigation view in this layout is expected to be a MixedProNavigation,
					// which carries the double-page toggle.
					mMixedNavigation = ((MixedProNavigation) mPageNavigation);
					if (mMixedNavigation.mToggleDpsButton != null) {
						if (mApplication.mReaderHideToggleDps) {
							mMixedNavigation.mToggleDpsButton.setVisibility(View.GONE);
						} else {
							mMixedNavigation.mToggleDpsButton.setOnClickListener(getItemClickListener("dps"));
						}
					}
					updateToolbar();
				}
				if (getSupportActionBar() != null) {
					getSupportActionBar().setHomeButtonEnabled(true);
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					getSupportActionBar().setDisplayShowHomeEnabled(true);
				}
			} else {
				//Hook up the header view
				mHeaderView = (HeaderView) findViewById(R.id.headerView);
				// The instanceof check also works as a null check, because a missing view makes
				// findViewById return null.
				if (mHeaderView instanceof HeaderView) {
					getSupportActionBar().setHomeButtonEnabled(false);
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					getSupportActionBar().setDisplayShowHomeEnabled(false);

					// Home/up is turned off because the header supplies its own items; each one
					// gets its click action from getItemClickListener.
					findViewById(R.id.toolbar_customContainer).setVisibility(View.VISIBLE);
					mHeaderListener = new Listeners.Listener_Header() {

						@Override
						public String getTitle() {
							return null;
						}

						@Override
						public OnClickListener getHeaderItemListener(String action) {
							return getItemClickListener(action);
						}

						@Override
						public void headerContentChanged(ViewGroup container, ArrayList<AppConfig_HeaderItem> items) {

						}

						@Override
						public void headerItemCreated(View headerItem, AppConfig_HeaderItem headerItemConfig) {
							try {
								// Keeps the page-count text view so getReaderContainer can give it
								// to the container as mPageNumberText.
								if ("readerPageCount".equalsIgnoreCase(headerItemConfig.mType)) {
									mPageCount = (TextView) headerItem;
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					};

					mHeaderView.mListener = mHeaderListener;
					mHeaderView.loadHeader("reader", this);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Applies only on phones: in portrait the start/end and previous/next buttons are hidden when
	 * their flags are set, and in landscape they are shown again. It runs again on every
	 * configuration change.
	 */
	protected void updateToolbar() {
		try {
			if (mApplication.isPhone) {
				int orientation = getResources().getConfiguration().orientation;
				if (mApplication.mReaderHideStartEnd) {
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						mPageNavigation.endButton.setVisibility(View.GONE);
						mPageNavigation.startButton.setVisibility(View.GONE);
					} else {
						mPageNavigation.endButton.setVisibility(View.VISIBLE);
						mPageNavigation.startButton.setVisibility(View.VISIBLE);
					}
				}
				if (mApplication.mReaderHideNextPrevious) {
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						mPageNavigation.leftButton.setVisibility(View.GONE);
						mPageNavigation.rightButton.setVisibility(View.GONE);
					} else {
						mPageNavigation.leftButton.setVisibility(View.VISIBLE);
						mPageNavigation.rightButton.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Maps an action name, matched without regard to case, to a click listener; an unknown action
	 * returns null, and so does a null one, because the thrown exception is caught.
	 */
	protected OnClickListener getItemClickListener(String action) {
		try {
			if (action.equalsIgnoreCase("close")) {
				return new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							finish();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};
			} else if (action.equalsIgnoreCase("openmenu")) {
				return new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							showFakeMenu(v);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};
			} else if (action.equalsIgnoreCase("sections")) {
				return new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							readerContainer.openSections();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};
			} else if (action.equalsIgnoreCase("pageBrowser")) {
				return new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							readerContainer.openPagesBrowser();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};
			} else if (action.equalsIgnoreCase("dps")) {
				return new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Flips double-page mode, passing the current orientation so the
							// reader can lay pages out for it.
							readerContainer.readerFragment.setDoublePaged(!readerContainer.readerFragment.isDoublePaged,
									getResources().getConfiguration().orientation);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
		try {
			// Tints the navigation icon and colours the toolbar, page navigation and fake menu
			// with the header colours from getMenuTextColour and getMenuBackgroundColour.
			mToolbar.setContentInsetStartWithNavigation(0);
			int navTint = getMenuTextColour();
			int backgroundColour = getMenuBackgroundColour();

			Drawable navIcon = mToolbar.getNavigationIcon();
			navIcon.setColorFilter(navTint, PorterDuff.Mode.SRC_ATOP);
			mToolbar.setNavigationIcon(navIcon);
			mToolbar.setBackgroundColor(backgroundColour);

			mPageNavigation.setBackgroundColor(backgroundColour);
			mPageNavigation.setTintColour(navTint);

			if (mFakeViewContainer != null) {
				mFakeViewContainer.setBackgroundResource(R.color.black_overlay);
			}
			if (mFakeMenuParent != null) {
				mFakeMenuParent.setBackgroundColor(backgroundColour);
				// Setting a null listener still leaves the view clickable, so taps on the menu
				// panel do not fall through to the cover behind it.
				mFakeMenuParent.setOnClickListener(null); //Stop clicks clicking behind from occurring
			}
			if (mFakeOverflow != null) {
				mFakeOverflow.setImageDrawable(new PressedEffectStateListDrawable(mFakeOverflow.getDrawable(), backgroundColour, navTint));
				Drawable background = mApplication.mStyleHandler.selectorBackgroundColor(backgroundColour, navTint);
				// View.setBackground only exists from API 16, so older versions use the deprecated
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT < 16) {
					mFakeOverflow.setBackgroundDrawable(background);
				} else {
					mFakeOverflow.setBackground(background);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected Fragment_ReaderProContainer getReaderContainer() {

		Fragment_Mixed_ReaderProContainer container = new Fragment_Mixed_ReaderProContainer();
		// When "editionPage" is present it sets the starting public page; -1 is only the
		// getIntExtra default.
		if (getIntent().getExtras().containsKey("editionPage")) {
			container.publicPageNumber = getIntent().getIntExtra("editionPage", -1);
		}
		container.mExternalPageChangeListener = new PageChangeListener() {

			@Override
			public void pageChangedTo(int pageNumber, ReaderAdvert editionAdvert) {
				try {
					// After a rotation mPrevPage still holds the old numbering. Entering landscape
					// spreads gives prev/2+1, so 5 becomes 3; otherwise prev*2-1 gives single
					// pages, so 3 becomes 5.
					if (mConfigChanged && readerContainer != null && readerContainer.readerFragment != null) {
						if (readerContainer.readerFragment.isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							mPrevPage = (mPrevPage / 2) + 1;

						} else {
							mPrevPage = ((mPrevPage * 2) - 1);
						}
					}
					// Page 0 and offline use never show or preload an interstitial.
					if (pageNumber > 0 && StaticUtils.isConnected(Activity_Mixed_Reader.this)) {
						//Interstitial show hide
						if (mInterstitalContainer != null && mInterstitialConfig != null && mInterstitialConfig.mFreq != 0) {
							int freq = mInterstitialConfig.mFreq;
							int newIndex = pageNumber;
							// Turns the page number into a page count: in landscape spreads each
							// index covers two pages (2 becomes 4), otherwise the zero-based
							// number gets one added (3 becomes 4).
							if (readerContainer.readerFragment.isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
								newIndex = newIndex * 2;
							} else {
								newIndex += 1;
							}
							// With freq 4 on single pages, page 3 gives index 4 and mod 0, which
							// shows the advert. Page 1 gives index 2, and (2+2)%4 is 0, which
							// preloads for the coming show. Page 4 gives index 5, where nothing
							// matches, so it only hides.
							int mod = newIndex % freq;
							int modNext = (newIndex + 2) % freq;
							int modPrev = (newIndex - 2) % freq;
							boolean isLeft = true;
							// Paging backward (previous page higher) passes false, so the
							// interstitial animates from the other side.
							if (mPrevPage > pageNumber) {
								isLeft = false;
							}
							// If mod is 0 but the advert was just shown, this falls to the else
							// branch, which resets the flag and hides it. Repeat events for one
							// page therefore alternate instead of showing twice.
							if (mod == 0 && !mShownInterstitial) {
								mShownInterstitial = true;
								mInterstitalContainer.showInterstitial(isLeft);
							} else {
								mShownInterstitial = false;
								if (modPrev == 0 || modNext == 0) {
									mInterstitalContainer.requestPreload(false);
								}
								hideInterstitial(isLeft);
							}
						}
					}
					// On the first change after a rotation mPrevPage keeps the value rescaled
					// above, and only the flag is cleared.
					if (mConfigChanged) {
						mConfigChanged = false;
					} else {
						mPrevPage = pageNumber;
					}

					//Banner ad
					if (mAdvertContainer != null && mBannerAdConfig != null && !mFirstRun) {
						mAdvertContainer.makeAdvert();
					}
					mFirstRun = false;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};

		// mPageCount is only non-null when the header created a "readerPageCount" item, so without
		// a header the container gets null here.
		container.mPageNumberText = mPageCount;

		return container;
	}

	/**
	 * Hides the header and toolbar while an interstitial covers the page; hideInterstitial brings
	 * back the one that suits the layout.
	 */
	protected void shownInterstitial() {
		try {
			if (mHeaderView != null) {
				mHeaderView.setVisibility(View.GONE);
			}
			if (mToolbarContainer != null) {
				mToolbarContainer.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void hideInterstitial(boolean isLeft) {
		try {
			if (mInterstitalContainer != null) {
				mInterstitalContainer.hideInterstitial(isLeft);
			}
			// Restores the HeaderView when a header config exists, otherwise the toolbar, matching
			// the layout chosen in getLayout.
			if (mHeader != null) {
				if (mHeaderView != null) {
					mHeaderView.setVisibility(View.VISIBLE);
				}
			} else {
				if (mToolbarContainer != null) {
					mToolbarContainer.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Uses the mixed style handler's "reader" header background and falls back to the base colour
	 * if that lookup throws.
	 */
	@Override
	protected int getMenuBackgroundColour() {
		int color = Color.TRANSPARENT;
		try {
			color = mApplication.getMixedStyleHandler().getHeaderBackgroundColour("reader");
		} catch (Exception ex) {
			ex.printStackTrace();
			color = super.getMenuBackgroundColour();
		}
		return color;
	}

	@Override
	protected int getMenuTextColour() {
		int color = Color.TRANSPARENT;
		try {
			color = mApplication.getMixedStyleHandler().getHeaderForegroundColour("reader");
		} catch (Exception ex) {
			ex.printStackTrace();
			color = super.getMenuTextColour();
		}
		return color;
	}

	/**
	 * Rebuilds the menu on every open. With mReaderMenuAndroidVer set it shows a scrolling dialog
	 * at the top right, otherwise it slides in the in-layout panel over a dim cover. An empty
	 * popup menu shows nothing.
	 */
	@Override
	protected void showFakeMenu(View view) {
		try {
			if (mFakeMenuListview != null) {
				mFakeMenuListview.removeAllViews();
			}
			PopupMenu menu = sortFakeMenuItems(view);
			int size = menu.getMenu().size();
			if (size > 0) {
				if (mApplication.mReaderMenuAndroidVer) {
					final ScrollView scroller = new ScrollView(this);
					LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					scroller.setLayoutParams(lp);
					scroller.setBackgroundColor(getMenuBackgroundColour());
					final LinearLayout listView = new LinearLayout(this);
					listView.setLayoutParams(lp);
					listView.setOrientation(LinearLayout.VERTICAL);
					final Dialog dialog = new Dialog(this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					Window window = dialog.getWindow();
					window.setGravity(Gravity.TOP | Gravity.RIGHT);
					dialog.setContentView(scroller);

					OnClickListener clickListener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								// Handles the item first and then dismisses the dialog; if
								// processMenuClick throws, the dialog stays open.
								processMenuClick(v);
								dialog.dismiss();
							} catch (Exception ex) {
								ex.printStackTrace();							}
						}
					};

					generateFakeMenuList(getMenuTextColour(), clickListener, listView, size, menu.getMenu());

					scroller.addView(listView);
					dialog.show();

				} else {

					// Tapping the dim cover behind the panel closes the menu without choosing an
					// item.
					mFakeViewContainer.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								showHideFakeMenu(false);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});

					OnClickListener clickListener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								processMenuClick(v);
								showHideFakeMenu(false);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					};

					generateFakeMenuList(getMenuTextColour(), clickListener, mFakeMenuListview, size, menu.getMenu());

					showHideFakeMenu(true);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void generateFakeMenuList(int textColour, OnClickListener clickListener, ViewGroup listView, int size, Menu menu) {
		try {
			float density = StaticUtils.getScreenDensityScale(this);
			// Each row is 50dp tall, so with a density of 2 it is 100 pixels.
			int padding = Math.round(50 * density);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, padding);
			Typeface f = proApplication.mStyleHandler.mAppTypeface;
			TranslatedButton textView;

			// A non-null result means the current page is bookmarked, so the bookmark row offers
			// removal instead of adding.
			ArrayList<SavedReaderPage> bookmark = readerContainer.isBookmarked();
			String bookmarkString = getString(R.string.reader_bookmark_add);
			if (bookmark != null) {
				bookmarkString = getString(R.string.reader_bookmark_remove);
			}

			if (mApplication.mAppConfigRoot.mReader.mMenuItems != null) {
				//Menu items from the app config

				ArrayList<ES_FauxMenuItem> menuItems = mApplication.mAppConfigRoot.mReader.mMenuItems;
				int menuSize = menuItems.size();

				if (menuSize > 0) {
					AppConfig_Zone rootZone = mApplication.mZoneHelper.getSelectedZone();
					ArrayList<AppConfig_Publication> supplements = null;

					if (rootZone != null && rootZone.mSupplements != null && rootZone.mSupplements.size() > 0) {
						supplements = rootZone.mSupplements;
					}

					boolean hasZones = mApplication.mZoneHelper.hasZones();
					for (int i = 0; i < menuSize; i++) {
						ES_FauxMenuItem item = menuItems.get(i);
						// With zones, the supplements item expands into one row per supplement of
						// the selected zone, tagged with its publication GUID, and nothing is
						// added if the zone has none. Without zones it is built as an ordinary
						// item.
						if (item.getItemId() == R.id.action_openSupplements && hasZones) {

							if (supplements != null && supplements.size() > 0) {
								View iView;

								for (AppConfig_Publication supplementItem : supplements) {

									if (mApplication.mReaderMenuAndroidVer) {
										int fullMargin = mApplication.fullMargin;
										int halfMargin = mApplication.halfMargin;
										iView = createFakeMenuItem(lp, fullMargin, halfMargin, fullMargin, halfMargin,
												supplementItem.mPublicationName, supplementItem.mPublicationGuid,
												clickListener, f, textColour);

									} else {
										iView = createFakeMenuItem(item, supplementItem.mPublicationName, supplementItem.mPublicationGuid,
												clickListener, f, textColour);
									}

									listView.addView(iView);
								}
							}
						} else {
							View iView = null;
							if (mApplication.mReaderMenuAndroidVer) {
								if (!TextUtils.isEmpty(item.type) && item.type.equals("readerMenuHeader")) {
									continue; //Headers are not added in the Android menu version
								}
								String text = item.text;
								if (item.getItemId() == R.id.action_bookmark) {
									text = bookmarkString;
								}
								int margin = mApplication.fullMargin;
								int halfMargin = mApplication.halfMargin;
								iView = createFakeMenuItem(lp, margin, halfMargin, margin, halfMargin, text,
										item, clickListener, f, textColour);
							} else {
								// Here the bookmark string only replaces the title for the
								// bookmark or zone supplements items; the other overload keeps
								// item.text for the rest.
								iView = createFakeMenuItem(item, bookmarkString, item, clickListener, f, textColour);
							}
							if (iView != null) {
								listView.addView(iView); //Only add valid views 
							}
						}
					}
				}


			} else {
				//Fallback rules: based on the popup menu items
				for (int i = 0; i < size; i++) {
					MenuItem item = menu.getItem(i);
					//Check enabled
					if (!item.isEnabled()) {
						continue;
					}

					//Check hidden items
					if (mApplication.mDisableReaderSharing) {
						if (item.getItemId() == R.id.action_shareEdtion || item.getItemId() == R.id.action_sharePage) {
							continue;
						}
					}
					if (mApplication.mDisableReaderBookmarks) {
						if (item.getItemId() == R.id.action_bookmark || item.getItemId() == R.id.action_viewBookmarks) {
							continue;
						}
					}
					if (mApplication.mDisableReaderSections) {
						if (item.getItemId() == R.id.action_readersections) {
							continue;
						}
					}
					if (mApplication.mDisableReaderDownloadEdition) {
						if (item.getItemId() == R.id.action_dledition) {
							continue;
						}
					}
					if (mApplication.mDisableReaderHelp) {
						if (item.getItemId() == R.id.action_showHelp) {
							continue;
						}
					}
					if (mApplication.mDisableReaderTodaysPaper) {
						if (item.getItemId() == R.id.action_todayspaper) {
							continue;
						}
					}

					//Build fauxMenu item if not hidden
					int fullMargin = mApplication.fullMargin;
					int halfMargin = mApplication.halfMargin;
					
					String text = item.getTitle().toString();
					if (item.getItemId() == R.id.action_bookmark) {
						text = bookmarkString; 
					}
					
					textView = createFakeMenuItem(lp,
							fullMargin, halfMargin, fullMargin, halfMargin,
							text, item,
							clickListener, f, textColour);
					// Only the help row is upper-cased, and only when mReaderCapitaliseHelp is
					// set.
					if (item.getItemId() == R.id.action_showHelp && mApplication.mReaderCapitaliseHelp) {
						textView.setAllCaps(true);
					}
					listView.addView(textView);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds one borderless, left-aligned text row. The tag set here is what processMenuClick
	 * reads later; a String tag stands for a publication GUID. Any failure returns null or a
	 * partly set-up button.
	 */
	protected TranslatedButton createFakeMenuItem(LayoutParams lp, int paddingStart,
			int paddingTop, int paddingEnd, int paddingBottom, String itemText,
			Object tag, OnClickListener clickListener, Typeface f, int textColour) {
		TranslatedButton textView = null;
		try {
			textView = new TranslatedButton(this, null, android.R.attr.borderlessButtonStyle);
			textView.mTypeFaceAssetPath = mApplication.getString(R.string.customFonts_regular);
			// A null transformation method keeps the item text as written instead of the button
			// style's default capitals.
			textView.setTransformationMethod(null);
			textView.setLayoutParams(lp);
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			textView.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
			textView.setText(itemText);
			textView.setOnClickListener(clickListener);
			textView.setTag(tag);
			textView.setTypeface(f);
			textView.setTextColor(textColour);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return textView;
	}

	/**
	 * Inflates a non-clickable section header for "readerMenuHeader" items and otherwise delegates
	 * to the text-row builder with full and half margins.
	 */
	protected View createFakeMenuItem(ES_FauxMenuItem item, String text,
			Object tag, OnClickListener clickListener, Typeface f, int textColour) {

		View v = null;
		try {
			float density = StaticUtils.getScreenDensityScale(this);
			int padding = Math.round(50 * density);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, padding);
			int backgroundColour = getMenuBackgroundColour();
			String titleText = item.text;

			if (!TextUtils.isEmpty(item.type) && item.type.equals("readerMenuHeader")) {
				v = LayoutInflater.from(this).inflate(R.layout.card_menu_icon, null, false);
				TextView tv = (TextView) v.findViewById(R.id.card_title);

				ImageView imgView = (ImageView) v.findViewById(R.id.card_icon);
				LinearLayout.LayoutParams lLLP = (LinearLayout.LayoutParams) tv.getLayoutParams();
				if (!TextUtils.isEmpty(item.meta1)) {
					//Load Image
					String imgLoc = mApplication.mCacheDir + "/config/assets/" + item.meta1;
					File img = new File(imgLoc);
					if (img.exists()) {
						imgView.setVisibility(View.VISIBLE);
						imgView.setTag(imgLoc);
						MustacheApplication.mImageHandler.loadBitmap(imgLoc, imgView, textColour);
						lLLP.leftMargin = mApplication.halfMargin;
					} else {
						imgView.setVisibility(View.GONE);
						lLLP.leftMargin = mApplication.fullMargin;
					}
				} else {
					imgView.setVisibility(View.GONE);
					lLLP.leftMargin = mApplication.fullMargin;
				}
				tv.setText(titleText);
				tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				tv.setAllCaps(true);
				v.setBackgroundColor(backgroundColour);
				tv.setTextColor(textColour);
				v.setLayoutParams(lp);

			} else {

				//Check for title modifications
				if (item.getItemId() == R.id.action_bookmark || item.getItemId() == R.id.action_openSupplements && mApplication.mZoneHelper.hasZones()) {
					titleText = text;
				}

				v = createFakeMenuItem(lp, mApplication.fullMargin,
						mApplication.halfMargin, mApplication.fullMargin,
						mApplication.halfMargin, titleText, tag, clickListener, f, textColour);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}

	/**
	 * Slides the fake menu panel in or out. The animation ID stored under R.id.readeranimation
	 * marks a run in progress: asking for the same direction again returns early, and the end
	 * callback clears the tag and hides the panel after sliding out.
	 */
	protected void showHideFakeMenu(boolean show) {

		int animID = R.anim.out_to_right;
		if (show) {
			animID = R.anim.in_from_right;
		}

		try {
			Animation animation = AnimationUtils.loadAnimation(this, animID);
			animation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					try {
						if (mFakeMenuParent != null) {
							mFakeMenuParent.clearAnimation();
							mFakeMenuParent.setTag(R.id.readeranimation, null);
							if (!show) {
								mFakeMenuParent.setVisibility(View.GONE);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

			// Only a repeat of the running direction is dropped; the opposite direction clears the
			// current animation and restarts.
			if (mFakeMenuParent.getTag(R.id.readeranimation) != null) {
				int oldAnimID = (Integer) mFakeMenuParent.getTag(R.id.readeranimation);
				if (oldAnimID == animID) {
					return;
				}
			}

			mFakeMenuParent.clearAnimation();
			mFakeMenuParent.startAnimation(animation);

			mFakeMenuParent.setTag(R.id.readeranimation, animID);

			// The panel is made visible before its slide-in plays but hidden only in
			// onAnimationEnd, so the slide-out stays visible.
			if (show) {
				mFakeMenuParent.setVisibility(View.VISIBLE);
			}

			if (mFakeViewContainer != null) {
				if (show) {
					mFakeViewContainer.setVisibility(View.VISIBLE);
				} else {
					mFakeViewContainer.setVisibility(View.GONE);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected int getLayout() {
		try {
			// Header configs use the HeaderView layout; if this throws, the base layout is used.
			if (mHeader != null) {
				return R.layout.activity_mixed_reader;
			}
			// Without a header the toolbar holds the Mustache page navigation (MixedProNavigation)
			return R.layout.activity_mixed_reader_navigation;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return super.getLayout();
	}

	@Override
	public void onBackPressed() {
		try {
			// A visible interstitial takes the back press, so Back dismisses the advert before it
			// leaves the reader.
			if (mInterstitalContainer != null && mInterstitalContainer.getVisibility() == View.VISIBLE) {
				hideInterstitial(true);
			} else {
				super.onBackPressed();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void editionLoaded(EditionStub editionStub) {
		super.editionLoaded(editionStub);
		try {
			// The help screen opens only on the first edition load on this install; the flag stays
			// in "userPreferences" after that.
			SharedPreferences preferences = getSharedPreferences("userPreferences", MODE_PRIVATE);

			boolean hasShownHelp = preferences.getBoolean("PREFS_KEY_ALREADY_SHOWN_HELP", false);
			if (!hasShownHelp) {

				readerContainer.openHelp();

				preferences.edit().putBoolean("PREFS_KEY_ALREADY_SHOWN_HELP", true).apply();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Set before super so any page change reported from now on is treated as following a
		// rotation and rescales mPrevPage.
		mConfigChanged = true;

		super.onConfigurationChanged(newConfig);
		try {
			updateToolbar();
			if (mInterstitalContainer != null) {
				// Preloads the interstitial again after the configuration change.
				mInterstitalContainer.requestPreload(true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void processMenuClick(View v) {
		try {
			Object tag = v.getTag();
			// String tags come only from supplement rows and hold a publication GUID; other tags
			// go on to the base handling below.
			if (tag instanceof String) {
				mApplication.loadPublication(this, (String) tag);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.processMenuClick(v);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				// Reuses this reader for a new "edition" extra: loads it into the existing
				// container and updates the title.
				if (bundle != null && bundle.containsKey("edition")) {
					stub = bundle.getParcelable("edition");
					if (stub != null) {
						readerContainer.loadEdition(stub);
						if (mTitle != null) {
							mTitle.setText(stub.mName);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		try {
			// The advert views are paused before the base class and destroyed before
			// super.onDestroy, so their resources are released while the activity is still whole.
			if (mInterstitalContainer != null) {
				mInterstitalContainer.onPause();
			}
			if (mAdvertContainer != null) {
				mAdvertContainer.onPause();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			if (mInterstitalContainer != null) {
				mInterstitalContainer.onDestroy();
			}
			if (mAdvertContainer != null) {
				mAdvertContainer.onDestroy();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}
}
