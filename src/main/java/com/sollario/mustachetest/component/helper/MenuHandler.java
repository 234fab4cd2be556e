/*
 * Builds and drives the app's navigation drawers from the menu section of the application config.
 * The host constructs it with its DrawerLayout, then calls init to read screen density, the asset
 * path and the left and right drawer views, then loadMenu to apply one of four modes: a single
 * left or right drawer, a paired swipe mode where both half-screen drawers open and close
 * together, or a centre mode with both drawers locked. loadTabs, loadMenuHeader and loadTab build
 * the tab strip, the header and each drawer's Adapter_NavigationMenu list. createDrawerToggle
 * wires the toolbar indicator, and the last three methods forward activity callbacks to it. The
 * swipe listener and the toggle share triggeredView to mark a drawer that was opened only to
 * follow its pair.
 */
package com.sollario.mustachetest.component.helper;

import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sollario.infinitypro.object.Section;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.Adapter_NavigationMenu;
import com.sollario.mustachetest.object.SectionHeader;
import com.sollario.mustachetest.object.config.AppConfig_Menu;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuHeader;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuHeader_Close;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuTabContent;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuTabItem;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuTabs;
import com.sollario.mustachetest.widget.TranslatedTextView;
import com.sollario.readersdk.utils.StaticUtils;
import com.sollario.readersdk.widgets.FontCache;

import java.util.ArrayList;

/**
 * The suppressions cover config-supplied ints passed where lint expects specific constants, such
 * as openDrawer(mMenuConfig.mOpenFrom) and addRule(headerConfig.mPosition, 1).
 */
@SuppressWarnings({"ResourceType", "WrongConstant"})
public class MenuHandler
{
	//region Members
	public MustacheApplication mApplication;
	// Scale factor used to turn config sizes in dp into pixels, e.g. a config width of 280 at
	// density 2.0 gives 560 px in setupDrawer; it is zero until init runs.
	protected float mScreenDensity;
	public AppCompatActivity mActivity;
	protected DrawerLayout mDrawerLayout;

	// Created only by createDrawerToggle; the callback forwarders below null-check it, so they do
	// nothing until then.
	public ActionBarDrawerToggle mDrawerToggle;
	// Set by the host before loadMenu or modifyMenu; when non-zero it becomes the top margin of
	// the swipe-mode drawers so they start below the toolbar, and zero leaves the margin as laid
	// out.
	public int mToolbarHeight;
	// Drawer opened by code to follow its partner; the toggle's onDrawerSlide ignores slides from
	// this view so only the user-driven drawer moves the indicator. Every close callback resets it
	// to null.
	protected View triggeredView;

	// Read from the application config in loadMenu; openDrawer, closeDrawers and setActiveTab use
	// it without a null check, so a call before loadMenu, or with no menu config, ends in their
	// catch blocks.
	protected AppConfig_Menu mMenuConfig;
	// Left drawer views are looked up in init and stay null when the layout has no left drawer;
	// the right set below behaves the same.
	protected RelativeLayout mDrawerLeft;
	protected RelativeLayout mLeftDrawerHeader;
	protected LinearLayout mLeftDrawerTabs;
	protected RecyclerView mDrawerContentLeft;

	protected RelativeLayout mDrawerRight;
	protected RelativeLayout mRightDrawerHeader;

	protected LinearLayout mRightDrawerTabs;
	protected RecyclerView mDrawerContentRight;

	// Folder that icon file names from the tab config are appended to; built in init from the
	// application's cache directory.
	protected String mAssetLocation;

	// Click listener given to every tab view and to each adapter that loadTab creates; it must be
	// assigned before loadMenu, since views built earlier keep whatever value it had then.
	public View.OnClickListener mNormalClickListener;
	//endregion

	//region Constructors
	public MenuHandler(AppCompatActivity activity, DrawerLayout drawerLayout)
	{
		// Only keeps references; view lookups wait for init, which also needs the application
		// instance.
		try
		{
			mActivity = activity;
			mDrawerLayout = drawerLayout;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	//endregion

	//region Load Methods
	public void init(MustacheApplication application)
	{
		try
		{
			//Setup Application Instance
			this.mApplication = application;

			//Calculate Screen Density
			mScreenDensity = StaticUtils.getScreenDensityScale(mActivity);

			//Get Asset Directory
			mAssetLocation = mApplication.mCacheDir + "/config/assets/";

			//Left (Normal) Menu
			mDrawerLeft = (RelativeLayout)mDrawerLayout.findViewById(R.id.mainActivity_drawerLeft);
			// Child views are looked up only when the drawer exists, so a layout with a single
			// drawer leaves the other side's fields null.
			if (mDrawerLeft != null)
			{
				mLeftDrawerTabs = (LinearLayout)mDrawerLeft.findViewById(R.id.mainActivity_drawerTabsLeft);
				mLeftDrawerHeader = (RelativeLayout)mDrawerLeft.findViewById(R.id.mainActivity_drawerHeaderLeft);
				mDrawerContentLeft = (RecyclerView)mDrawerLeft.findViewById(R.id.mainActivity_drawerContentLeft);
			}

			//Right Menu
			mDrawerRight = (RelativeLayout)mDrawerLayout.findViewById(R.id.mainActivity_drawerRight);
			if (mDrawerRight != null)
			{
				mRightDrawerTabs = (LinearLayout)mDrawerRight.findViewById(R.id.mainActivity_drawerTabsRight);
				mRightDrawerHeader = (RelativeLayout)mDrawerRight.findViewById(R.id.mainActivity_drawerHeaderRight);
				mDrawerContentRight = (RecyclerView)mDrawerRight.findViewById(R.id.mainActivity_drawerContentRight);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Must follow init. The value of mOpenFrom selects the mode; a value matching none of the four
	// branches leaves both drawers as the layout set them.
	public void loadMenu()
	{
		try
		{
			//Grab Config
			mMenuConfig = mApplication.mAppConfigRoot.mMenu;
			// With no menu config nothing is sized, filled or locked.
			if(mMenuConfig != null)
			{
				//Check From Where
				if (mMenuConfig.mOpenFrom == Gravity.LEFT)
				{
					//Setup Drawer
					setupDrawer(mDrawerLeft);

					//Load Tabs
					if (mMenuConfig.mTabs != null)
						loadTabs(mDrawerContentLeft, mLeftDrawerTabs, mMenuConfig.mTabs);

					//Load Header
					if (mMenuConfig.mHeader != null)
						loadMenuHeader(mLeftDrawerHeader, mMenuConfig.mHeader);

					//Ensure we can only swipe in the menus from the correct edge.
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
					// Locking the other edge closed stops the unused drawer from being swiped in.
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
				}
				else if (mMenuConfig.mOpenFrom == Gravity.RIGHT)
				{
					//Setup Drawer
					setupDrawer(mDrawerRight);

					//Load Tabs
					if (mMenuConfig.mTabs != null)
						loadTabs(mDrawerContentRight, mRightDrawerTabs, mMenuConfig.mTabs);

					//Load Header
					if (mMenuConfig.mHeader != null)
						loadMenuHeader(mRightDrawerHeader, mMenuConfig.mHeader);

					//Ensure we can only swipe in the menus from the correct edge.
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
				}
				else if (mMenuConfig.mOpenFrom == 119) //Swipe
				{
					//Swipe Logic
					mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener()
					{
						@Override
						public void onDrawerSlide(View drawerView, float slideOffset) {}

						// In swipe mode the two drawers act as one panel: opening either one opens
						// the other. The isDrawerOpen check stops the partner's own opened
						// callback from reopening the first drawer in a loop.
						@Override
						public void onDrawerOpened(View drawerView)
						{
							try
							{
								// Pairing needs the right content list; with only a left drawer
								// this callback does nothing.
								if (mDrawerContentRight != null)
								{
									//Swipe To Right
									if (drawerView == mDrawerLeft)
									{
										if (!mDrawerLayout.isDrawerOpen(mDrawerRight))
										{
											triggeredView = mDrawerRight;
											mDrawerLayout.openDrawer(mDrawerRight);
										}
									}
									else if (drawerView == mDrawerRight)
									{

										if (!mDrawerLayout.isDrawerOpen(mDrawerLeft))
										{
											triggeredView = mDrawerLeft;
											mDrawerLayout.openDrawer(mDrawerLeft);
										}
									}
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}

						@Override
						public void onDrawerClosed(View drawerView)
						{
							try
							{
								triggeredView = null;
								if (mDrawerRight != null)
								{
									if (drawerView == mDrawerLeft)
									{
										// Closing one drawer also closes its partner; the
										// partner's edge is locked closed around the close call
										// and unlocked straight after, so it can be swiped in
										// again later.
										mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
										mDrawerLayout.closeDrawer(mDrawerRight);
										mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
									}
									else if (drawerView == mDrawerRight)
									{
										mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
										mDrawerLayout.closeDrawer(mDrawerLeft);
										mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
									}
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}

						@Override
						public void onDrawerStateChanged(int newState) {}
					});

					//Hide Drawer Scrim
					mDrawerLayout.setScrimColor(Color.TRANSPARENT);

					//Setup width of menu sliders
					int sliderWidth = (int)mActivity.getResources().getDisplayMetrics().widthPixels / 2;
					// Both swipe drawers take half the display width by integer division, e.g.
					// 1080 px gives 540 px each. The right drawer is sized and coloured only when
					// a second tab exists.
					DrawerLayout.LayoutParams drawerParamsLeft = (DrawerLayout.LayoutParams) mDrawerLeft.getLayoutParams();
					drawerParamsLeft.width = (int)sliderWidth;
					if(mToolbarHeight != 0)
						drawerParamsLeft.topMargin = mToolbarHeight;
					mDrawerLeft.setLayoutParams(drawerParamsLeft);
					mDrawerLeft.setBackgroundColor(mMenuConfig.mBackgroundColour);

					//Load left tab, and right tab if there is a second one
					if(mMenuConfig.mTabs != null && mMenuConfig.mTabs.mTabs != null && mMenuConfig.mTabs.mTabs.size() > 0)
					{
						// In swipe mode each drawer lists one tab's items with no tab strip: tab 0
						// on the left, tab 1 on the right; tabs after the second are not shown.
						loadTab(mDrawerContentLeft, mMenuConfig.mTabs.mTabs.get(0));

						if(mMenuConfig.mTabs.mTabs.size() > 1)
						{
							DrawerLayout.LayoutParams drawerParamsRight = (DrawerLayout.LayoutParams) mDrawerRight.getLayoutParams();
							drawerParamsRight.width = (int)sliderWidth;
							if(mToolbarHeight != 0)
								drawerParamsRight.topMargin = mToolbarHeight;
							mDrawerRight.setLayoutParams(drawerParamsRight);
							mDrawerRight.setBackgroundColor(mMenuConfig.mBackgroundColour);
							loadTab(mDrawerContentRight, mMenuConfig.mTabs.mTabs.get(1));
						}
					}
				}
				else if (mMenuConfig.mOpenFrom == Gravity.CENTER)
				{
					// Centre mode disables both drawers; openDrawer and closeDrawers also do
					// nothing in this mode.
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Re-applies the swipe-mode half-width sizing and toolbar margin from the current display
	// width, e.g. after rotation; background colour and content are left alone.
	public void modifyMenu()
	{
		try
		{
			//Setup width of menu sliders
			int sliderWidth = (int)mActivity.getResources().getDisplayMetrics().widthPixels / 2;
			DrawerLayout.LayoutParams drawerParamsLeft = (DrawerLayout.LayoutParams) mDrawerLeft.getLayoutParams();
			drawerParamsLeft.width = (int)sliderWidth;
			if(mToolbarHeight != 0)
				drawerParamsLeft.topMargin = mToolbarHeight;
			mDrawerLeft.setLayoutParams(drawerParamsLeft);

			//Resize right slider if there is a second tab
			if(mMenuConfig != null && mMenuConfig.mTabs != null && mMenuConfig.mTabs.mTabs != null && mMenuConfig.mTabs.mTabs.size() > 0)
			{
				if(mMenuConfig.mTabs.mTabs.size() > 1)
				{
					DrawerLayout.LayoutParams drawerParamsRight = (DrawerLayout.LayoutParams) mDrawerRight.getLayoutParams();
					drawerParamsRight.width = (int)sliderWidth;
					if(mToolbarHeight != 0)
						drawerParamsRight.topMargin = mToolbarHeight;
					mDrawerRight.setLayoutParams(drawerParamsRight);
				}
			}
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}
	//endregion

	//region Draw Drawer Logic

	public void createDrawerToggle(Toolbar toolbar)
	{
		// Must run after init, since it reads mApplication's styles; the toggle's open and close
		// overrides pair the drawers the same way the swipe listener does.
		try
		{
			//Create Toggle
			mDrawerToggle = new ActionBarDrawerToggle(mActivity, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
			{
				@Override
				public void onDrawerClosed(View view)
				{
					super.onDrawerClosed(view);
					try
					{
						triggeredView = null;
						// Here the callback view is matched against the content lists in
						// mDrawerContentLeft and mDrawerContentRight, and the partner list is
						// opened or closed by view.
						if (mDrawerContentRight != null)
						{
							if(view == mDrawerContentLeft){
								//Close the paired drawer
								mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
								mDrawerLayout.closeDrawer(mDrawerContentRight);
								mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);

							}else if(view == mDrawerContentRight){
								mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
								mDrawerLayout.closeDrawer(mDrawerContentLeft);
								mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				@Override
				public void onDrawerOpened(View view)
				{
					super.onDrawerOpened(view);
					try
					{
						if (mDrawerContentRight != null)
						{
							//Swipe To Right
							if(view == mDrawerContentLeft)
							{
								if(!mDrawerLayout.isDrawerOpen(mDrawerContentRight))
								{
									triggeredView = mDrawerContentRight;
									mDrawerLayout.openDrawer(mDrawerContentRight);
								}
							}
							else if(view == mDrawerContentRight)
							{

								if(!mDrawerLayout.isDrawerOpen(mDrawerContentLeft))
								{
									triggeredView = mDrawerContentLeft;
									mDrawerLayout.openDrawer(mDrawerContentLeft);
								}
							}
						}
						// Rebuilds the activity's options menu on every drawer open, after any
						// partner opening.
						mActivity.invalidateOptionsMenu();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}

				@Override
				public void onDrawerSlide(View drawerView, float slideOffset)
				{
					try
					{
						// Skipping super for the follower drawer keeps the indicator from being
						// driven twice by one gesture; slides from any other view pass through.
						if (drawerView != null && drawerView == triggeredView)
						{
							return;
						}
						super.onDrawerSlide(drawerView, slideOffset);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
			// addDrawerListener adds the toggle beside any listener loadMenu set for swipe mode
			// instead of replacing it.
			mDrawerToggle.setDrawerIndicatorEnabled(true);
			mDrawerLayout.addDrawerListener(mDrawerToggle);

			//Set Burger Colour
			if(mApplication.mStyleHandler.mStyles != null)
				mDrawerToggle.getDrawerArrowDrawable().setColor(mApplication.mStyleHandler.mStyles.mHeaderFore);

			//Sync State
			mDrawerToggle.syncState();
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}
	//endregion

	//region Load Configuration
	protected void setupDrawer(View drawer)
	{
		try
		{
			//Setup Drawer
			DrawerLayout.LayoutParams drawerParams = (DrawerLayout.LayoutParams) drawer.getLayoutParams();
			// Width is the config value in dp times density, rounded; e.g. 300 at 1.5 gives 450
			// px.
			drawerParams.width = Math.round(mMenuConfig.mWidth * mScreenDensity);
			drawer.setLayoutParams(drawerParams);
			drawer.setBackgroundColor(mMenuConfig.mBackgroundColour);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void loadTabs(RecyclerView recyclerView, LinearLayout drawerTabs, AppConfig_MenuTabs tabsConfig)
	{
		// Rebuilds the tab strip from scratch on each call, then loads the first tab's items into
		// the given list.
		try
		{
			//Clear Tabs
			drawerTabs.removeAllViews();

			//Set Tab Colours
			drawerTabs.setBackgroundColor(tabsConfig.mBackgroundColour);

			//Build tabs
			if (tabsConfig.mTabs != null)
			{
				int tabs = tabsConfig.mTabs.size();
				// An empty tab list leaves the strip cleared and coloured but loads no items.
				if (tabs > 0)
				{
					//Check Size
					if(tabs > 1)
					{
						// Each tab below gets width 0 and weight 1, so a weight sum equal to the
						// count splits the strip evenly; three tabs take a third each.
						drawerTabs.setWeightSum(tabs);

						//Loop Through Items
						LinearLayout.LayoutParams tabContentParams;
						LinearLayout tabContent;
						ImageView tabIcon;
						TranslatedTextView tabText;
						final int tabMaxHeight = mApplication.getResources().getDimensionPixelSize(R.dimen.menu_tab_image_width);
						final int tabMaxWidth = mApplication.getResources().getDimensionPixelSize(R.dimen.menu_tab_image_height);

						for (AppConfig_MenuTabContent t : tabsConfig.mTabs)
						{
							tabContent = new LinearLayout(mActivity);
							tabContent.setOrientation(LinearLayout.VERTICAL);

							//Add Image
							if (!TextUtils.isEmpty(t.mIcon))
							{
								tabIcon = new ImageView(mActivity);
								// The full icon path is stored as the view's tag and passed to the
								// image handler along with the tab's tint colour.
								tabIcon.setTag(mAssetLocation + t.mIcon);
								MustacheApplication.mImageHandler.loadBitmap(mAssetLocation + t.mIcon, tabIcon, t.mTintColour);

								tabContentParams = new LinearLayout.LayoutParams(tabMaxHeight, tabMaxWidth);
								tabContentParams.gravity = Gravity.CENTER_HORIZONTAL;
								tabIcon.setLayoutParams(tabContentParams);
								tabContent.addView(tabIcon);
							}

							//Add Text
							if (!TextUtils.isEmpty(t.mName))
							{
								tabText = new TranslatedTextView(mActivity);
								tabText.loadTypeface(mApplication.getString(R.string.customFonts_menu));
								tabText.setText(t.mName);

								//Apply font Styling
								if (tabsConfig.mFont != null)
								{
									tabText.setTextSize(tabsConfig.mFont.mSize);
									tabText.setTextColor(tabsConfig.mFont.mColour);
								}
								tabContentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								tabContentParams.gravity = Gravity.CENTER_HORIZONTAL;
								tabContentParams.topMargin = mApplication.fullMargin;
								tabText.setLayoutParams(tabContentParams);
								tabContent.addView(tabText);
							}

							//Setup Parent Item
							tabContentParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
							// The vertical padding and the text's top margin both use the app-wide
							// fullMargin.
							tabContent.setPadding(0, mApplication.fullMargin, 0, mApplication.fullMargin);
							tabContentParams.weight = 1;
							tabContent.setLayoutParams(tabContentParams);

							//Store tab config for logic, and add click list.
							tabContent.setTag(R.id.tag_navigationMenu_tab, t);
							tabContent.setTag(R.id.tag_navigationMenu_recyclerView, recyclerView);
							tabContent.setTag(R.id.tag_navigationMenu_tabGroup, drawerTabs);
							tabContent.setOnClickListener(mNormalClickListener);

							//Add Tab To Group
							drawerTabs.addView(tabContent);
						}

						//Highlight the first tab if it shows sections or headlines.
						AppConfig_MenuTabContent tab = tabsConfig.mTabs.get(0);
						// Only a first tab whose action is sections or headlines starts
						// highlighted; other actions leave no tab selected. A null action throws
						// into the catch and also skips the item load below.
						if (tab.mAction.equalsIgnoreCase("sections") || tab.mAction.equalsIgnoreCase("headlines"))
						{
							//Set first tab as active
							ViewGroup firstTab = (ViewGroup) drawerTabs.getChildAt(0);
							setActiveTab(drawerTabs, firstTab);
						}
					}
					else
					{
						// A single tab needs no strip, so it is hidden; its items still load.
						drawerTabs.setVisibility(View.GONE);
					}

					//Load First Menu
					loadTab(recyclerView, tabsConfig.mTabs.get(0));
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void loadMenuHeader(ViewGroup menuHeader, AppConfig_MenuHeader headerConfig)
	{
		// Clears the header and adds an optional title and an optional close button, each placed
		// by the RelativeLayout rule held in its config position.
		try
		{
			//Clear Header
			menuHeader.removeAllViews();

			//Set Header Colour
			menuHeader.setBackgroundColor(headerConfig.mBackgroundColour);

			//Check Height
			if (headerConfig.mHeight > 0)
			{
				ViewGroup.LayoutParams layoutParams = menuHeader.getLayoutParams();
				// A positive config height in dp is scaled to pixels on the existing params
				// object; zero or less keeps the layout's height.
				layoutParams.height = Math.round(headerConfig.mHeight * mScreenDensity);
			}

			//Load Items...
			TranslatedTextView tv;
			RelativeLayout.LayoutParams tvParams;
			final int fullMargin = mApplication.fullMargin;
			if (!TextUtils.isEmpty(headerConfig.mText))
			{
				//Add Center Text "View"
				tv = new TranslatedTextView(mActivity);
				tv.loadTypeface(mApplication.getString(R.string.customFonts_menu));

				//Style Text-View
				if (headerConfig.mFont != null)
				{
					tv.setTextColor(headerConfig.mFont.mColour);
					tv.setTextSize(headerConfig.mFont.mSize);

					// The config font is looked up only when mTypeFaceAssetPath is still empty
					// after loadTypeface; a name absent from the fonts map leaves the typeface
					// unchanged.
					if (TextUtils.isEmpty(tv.mTypeFaceAssetPath))
					{
						//Set-up font
						final String fontPath = mApplication.mFontsHelper.mFontsMap.get(headerConfig.mFont.mName);
						if (!TextUtils.isEmpty(fontPath))
							tv.setTypeface(FontCache.get(fontPath, mApplication, true));
					}
				}

				//Load text
				tv.setText(headerConfig.mText);

				//Align Center Text-View.
				tvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Side padding is added only on the side the title aligns to: ALIGN_PARENT_LEFT
				// gives fullMargin on the left and 0 on the right, and other positions get no side
				// padding.
				tvParams.addRule(headerConfig.mPosition, 1);
				tvParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
				tv.setLayoutParams(tvParams);
				tv.setPadding((headerConfig.mPosition == RelativeLayout.ALIGN_PARENT_LEFT ? fullMargin : 0), fullMargin, (headerConfig.mPosition == RelativeLayout.ALIGN_PARENT_RIGHT ? fullMargin : 0), fullMargin);
				tv.setGravity(Gravity.CENTER_VERTICAL);

				//Attach to view
				menuHeader.addView(tv);
			}

			if (headerConfig.mClose != null)
			{
				AppConfig_MenuHeader_Close closeConfig = headerConfig.mClose;

				//Add Close Button
				tv = new TranslatedTextView(mActivity);
				tv.loadTypeface(mApplication.getString(R.string.customFonts_menu));

				//Style Text-View
				if (closeConfig.mFont != null)
				{
					tv.setTextColor(closeConfig.mFont.mColour);
					tv.setTextSize(closeConfig.mFont.mSize);

					if (TextUtils.isEmpty(tv.mTypeFaceAssetPath))
					{
						//Set-up font
						final String fontPath = mApplication.mFontsHelper.mFontsMap.get(closeConfig.mFont.mName);
						if (!TextUtils.isEmpty(fontPath))
							tv.setTypeface(FontCache.get(fontPath, mApplication, true));
					}
				}

				//Load text
				tv.setText(closeConfig.mText);

				//Align Close Text-View.
				tvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				tvParams.addRule(closeConfig.mPosition, 1);
				if(closeConfig.mPosition == RelativeLayout.ALIGN_PARENT_LEFT)
					tvParams.leftMargin = fullMargin;
				else if(closeConfig.mPosition == RelativeLayout.ALIGN_PARENT_RIGHT)
					tvParams.rightMargin = fullMargin;
				// A fixed id lets the title be placed relative to the close button.
				tv.setId(R.id.menuHeader_text);

				// When title and button share a side, the title (the only earlier child) is placed
				// beside the button, to its right for a left-aligned button and to its left
				// otherwise, and its parent-alignment rule is cleared with 0 so the two do not
				// overlap.
				if (menuHeader.getChildCount() > 0)
				{
					if(headerConfig.mPosition == closeConfig.mPosition)
					{
						//Place the header text beside the close button.
						View child = menuHeader.getChildAt(0);
						RelativeLayout.LayoutParams existingHeaderTitleParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
						if(closeConfig.mPosition == RelativeLayout.ALIGN_PARENT_LEFT)
						{
							existingHeaderTitleParams.addRule(RelativeLayout.RIGHT_OF, tv.getId());
							existingHeaderTitleParams.leftMargin = fullMargin;
						}
						else
						{
							existingHeaderTitleParams.addRule(RelativeLayout.LEFT_OF, tv.getId());
							existingHeaderTitleParams.rightMargin = fullMargin;
						}
						existingHeaderTitleParams.addRule(headerConfig.mPosition, 0);
					}
				}
				tvParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
				tv.setLayoutParams(tvParams);
				tv.setPadding(0, fullMargin, 0, fullMargin);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				// Tapping the close text closes every open drawer.
				tv.setOnClickListener(getCloseClickListener());

				//Apply any background styling.
				mApplication.mStyleHandler.applyBackground(tv, false, false);

				//Attach to view
				menuHeader.addView(tv);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	//endregion

	//region Menu Actions
	public void loadTab(RecyclerView recyclerView, AppConfig_MenuTabContent tab)
	{
		// Lists with no items are left untouched, including their old adapter and contents.
		try
		{
			//Ensure Tab Has Items
			if (tab.mItems != null && tab.mItems.size() > 0)
			{
				//Ensure Layout Manager
				if (recyclerView.getLayoutManager() == null)
				{
					LinearLayoutManager lm = new LinearLayoutManager(mActivity);
					lm.setOrientation(LinearLayoutManager.VERTICAL);
					recyclerView.setLayoutManager(lm);
				}

				//Get Existing Adapter
				Adapter_NavigationMenu adapter = null;
				// An adapter already on the list is reused, keeping any configs set earlier; a new
				// one gets the shared click listener and density.
				if(recyclerView.getAdapter() != null)
					adapter = (Adapter_NavigationMenu)recyclerView.getAdapter();

				//If none exists. Create
				if(adapter == null)
				{
					adapter = new Adapter_NavigationMenu(mApplication);
					adapter.mNormalClickListener = mNormalClickListener;
					adapter.screenDensity = mScreenDensity;
				}

				//Build Items
				ArrayList<Object> items = new ArrayList<>();

				//Loop Through Data
				for (AppConfig_MenuTabItem i : tab.mItems)
				{
					// Items are added in the tab's order: sections adds every available section,
					// headlines adds each section's articles with an optional SectionHeader before
					// them, favourites only stores its config, and any other type adds the item
					// config itself. E.g. items [headlines, custom] give all articles and then the
					// custom item.
					if (i.mType.equalsIgnoreCase("sections"))
					{
						//Add all available sections
						if(mApplication.mSectionsHandler.mAvailableSections != null)
							items.addAll(mApplication.mSectionsHandler.mAvailableSections);

						adapter.mSectionsConfig = i;
					}
					else if(i.mType.equalsIgnoreCase("headlines"))
					{
						adapter.mHeadlinesConfig = i;

						//Manually get all content.
						SectionHeader header;
						boolean sectionHeader = false;

						//Show section headers only if configured
						if(i.mSetting != null && i.mSetting.mShowSectionHeader)
						{
							sectionHeader = true;
							adapter.mSectionHeaderConfig = i;
						}

						//Load Sections
						ArrayList<Section> sections = mApplication.mSectionsHandler.mAvailableSections;
						for (Section s : sections)
						{
							// Sections with null or empty Articles add nothing, not even a header.
							if (s.Articles != null && s.Articles.size() > 0)
							{
								if(sectionHeader)
								{
									//Add Header
									header = new SectionHeader();
									header.mTitle = s.name;
									header.mSection = s;
									items.add(header);
								}
								items.addAll(s.Articles);
							}
						}
					}
					else if(i.mType.equalsIgnoreCase("favourites"))
					{
						adapter.mFavouritesConfig = i;
					}
					else
					{
						//Add Custom Types
						items.add(i);
					}
				}

				items.trimToSize();

				//Add items to adapter, and attach to RecyclerView.
				adapter.mItems = items;
				// Setting the adapter again on each load makes the list rebind to the new item
				// list.
				recyclerView.setAdapter(adapter);

			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void setActiveTab(ViewGroup viewGroup, View activeTab)
	{
		// Resets every child of the group to the tabs background, then marks activeTab with the
		// selected colour; a null activeTab just clears all.
		try
		{
			//Grab Tab Count
			int tabCount = viewGroup.getChildCount();
			View view;

			//Clear Old Background Colour
			for (int i = 0; i < tabCount; i++)
			{
				view = viewGroup.getChildAt(i);
				if (view != null)
					view.setBackgroundColor(mMenuConfig.mTabs.mBackgroundColour);
			}

			//Set New Background Colour
			if (activeTab != null)
				activeTab.setBackgroundColor(mMenuConfig.mTabs.mSelectedBackgroundColour);
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}

	public void openDrawer()
	{
		try
		{
			// Left or right opens that edge; swipe mode opens both edges, left first; centre opens
			// nothing.
			if(mMenuConfig.mOpenFrom == Gravity.LEFT || mMenuConfig.mOpenFrom == Gravity.RIGHT)
			{
				mDrawerLayout.openDrawer(mMenuConfig.mOpenFrom);
			}
			else if(mMenuConfig.mOpenFrom == 119)
			{
				mDrawerLayout.openDrawer(Gravity.LEFT);
				mDrawerLayout.openDrawer(Gravity.RIGHT);
			}
			else if(mMenuConfig.mOpenFrom == Gravity.CENTER)
			{
			}
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}

	public void closeDrawers()
	{
		try
		{
			// Centre mode has no drawers to close.
			if(mMenuConfig.mOpenFrom != Gravity.CENTER)
				mDrawerLayout.closeDrawers();
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}
	//endregion

	//region Listeners
	protected View.OnClickListener getCloseClickListener()
	{
		// Each call returns a new listener that closes every open drawer.
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				try
				{
					mDrawerLayout.closeDrawers();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		};
	}
	//endregion

	//region Drawer Toggle
	public void onPostCreate()
	{
		try
		{
			// Re-syncs the indicator with the drawers' current open state.
			if(mDrawerToggle != null)
				mDrawerToggle.syncState();
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			if(mDrawerToggle != null)
				mDrawerToggle.onConfigurationChanged(newConfig);
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			// True only when the toggle consumes the item; false when it is absent, declines or
			// throws.
			if(mDrawerToggle != null)
			{
				//Pass the event to ActionBarDrawerToggle, if it returns
				//true, then it has handled the app icon touch event
				if (mDrawerToggle.onOptionsItemSelected(item))
				{
					return true;
				}
			}
		}
		catch(Exception ex) { ex.printStackTrace(); }
		return false;
	}
	//endregion
}
