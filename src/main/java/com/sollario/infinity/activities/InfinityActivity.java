/*
 * Hosts one TemplateFragment and feeds it what the intent describes. setupViews reads the parent
 * template name, works out the dp sizes, adds the activity to application.mActivities and calls
 * setup(). setup() creates the fragment once, copies the sizes into it and chooses between a
 * cached template (viewId) and a download (viewIdDownload, through updateJSONUrl). The fragment
 * reports back through a ViewChangeListener: viewLoaded clears updateRequired, and viewIsEmpty
 * closes the screen. onResume lays the template out again when updateRequired was set meanwhile,
 * and onDestroy removes the activity from the list it joined.
 */
package com.sollario.infinity.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.infinity.utils.StaticUtils;

/**
 * Screen that shows one template in a TemplateFragment.
 *
 * The template comes from the intent: "viewId" names a template already in
 * application.cachedTemplates, "viewIdDownload" a view id or full get_sub_project.aspx URL to
 * download. "itemDataBundle" (the feed item the template is bound to) and "lightBox" are handed to
 * the fragment, "width"/"height" give the design size and "templateName" the template that opened
 * this screen. Without either view extra (the main activity) the fragment waits until a subclass
 * gives it a template.
 */
public class InfinityActivity extends BasicActivity {

	/**
	 * Created in setup() and kept for the life of the activity; null until setupViews has run.
	 */
	public TemplateFragment templateFragment;
	/**
	 * Sizes in dp, as sent to the server in the template URLs: the portrait width and height and
	 * the landscape width and height.
	 */
	public String screenWidth;
	public String screenHeight;
	public String landscapeWidth;
	public String landscapeHeight;
	/**
	 * Id of the cached template shown ("viewId").
	 */
	public String existingViewId;
	/**
	 * The view id or URL to download ("viewIdDownload").
	 */
	public String jsonUrl;
	/**
	 * The fragment is placed here when the layout has no template container.
	 */
	public ViewGroup rootView;
	/**
	 * Name of the template that opened this screen ("templateName").
	 */
	public String parentTemplateName;
	/**
	 * Set by InfinityApplication.updateLayouts (log in, log out, deleted editions): the template
	 * is laid out again the next time this screen is resumed.
	 */
	public boolean updateRequired = false;

	@Override
	protected int getLayout() {
		return R.layout.infinity_activity_template;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Fragments are not restored: the template is built again from the intent, and a
			// restored reader fragment would look for a container the template has not made yet.
			super.onCreate(null);
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}

	@Override
	protected void setupViews() {
		try {
			rootView = (ViewGroup) findViewById(R.id.rootView);

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				parentTemplateName = extras.getString("templateName");
			}

			calculateScreenSizes();

			if (application.mActivities != null) {
				// Added here and removed in onDestroy, so application.mActivities holds the
				// template screens that are alive.
				application.mActivities.push(this);
			}

			setup();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}

	/**
	 * Works out screenWidth/Height and landscapeWidth/Height in dp: from the "width" and "height"
	 * extras when given (the size for the current orientation), otherwise from the display.
	 */
	protected void calculateScreenSizes() {
		try {
			// Pixels divided by the density give dp, e.g. 1080 px at a scale of 3.0 gives 360 dp,
			// and the cast drops any fraction.
			float density = StaticUtils.getScreenDensityScale(this);
			int[] screenSize = StaticUtils.getScreenSize(this);
			int width = (int) (screenSize[0] / density);
			int height = (int) (screenSize[1] / density);

			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.get("width") != null && extras.get("height") != null) {
				int extraWidth = parseSize(extras.get("width"));
				int extraHeight = parseSize(extras.get("height"));
				// Only a pair of positive sizes replaces the display size; one bad value keeps
				// both from the display.
				if (extraWidth > 0 && extraHeight > 0) {
					width = extraWidth;
					height = extraHeight;
				}
			}

			setScreenSizes(width, height);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stores the size of the current orientation as the portrait or landscape pair, and its swap
	 * as the other one.
	 */
	protected void setScreenSizes(int width, int height) {
		// In landscape the given size becomes the landscape pair and its swap the portrait one,
		// e.g. 1024x768 gives landscape 1024x768 and portrait 768x1024.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscapeWidth = Integer.toString(width);
			landscapeHeight = Integer.toString(height);
			screenWidth = Integer.toString(height);
			screenHeight = Integer.toString(width);
		} else {
			screenWidth = Integer.toString(width);
			screenHeight = Integer.toString(height);
			landscapeWidth = Integer.toString(height);
			landscapeHeight = Integer.toString(width);
		}
	}

	/**
	 * Sizes arrive as Strings ("768") or numbers (768.0f); anything else gives 0.
	 */
	protected int parseSize(Object value) {
		try {
			if (value != null) {
				// Going through Float accepts "768.5" and a Float alike and truncates, so 768.9
				// gives 768; text that is not a number gives 0.
				return (int) Float.parseFloat(String.valueOf(value));
			}
		} catch (NumberFormatException ex) {
			// Not a size
		}
		return 0;
	}

	/**
	 * Creates the template fragment (once) in the layout's template container, hands it the
	 * screen sizes and the template named by the intent, then lets updateJSONUrl() pick the
	 * template to download. Calling it again only refreshes the sizes and the template.
	 */
	protected void setup() {
		try {
			if (templateFragment == null) {
				Bundle extras = getIntent().getExtras();
				// A copy of the extras, so the fragment's arguments are a separate Bundle from the
				// intent's.
				Bundle arguments = extras != null ? new Bundle(extras) : new Bundle();
				templateFragment = TemplateFragment.newInstance(arguments);
				templateFragment.viewChangeListener = new Listeners.ViewChangeListener() {
					@Override
					public void onViewChanged() {
					}

					@Override
					public void viewIsEmpty() {
						try {
							// A screen whose template has removed all its views has nothing left
							// to show; the first screen of the app stays.
							if (!isTaskRoot() && !isFinishing()) {
								finish();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					@Override
					public void onViewLoaded(View view) {
						viewLoaded(view);
					}
				};

				// Falls back to the root view for layouts without a template container.
				int containerId = findViewById(R.id.infinity_templateContainer) != null ? R.id.infinity_templateContainer : R.id.rootView;
				// This can run from a download callback while the screen is stopped (e.g. under
				// the splash screen); state is never restored (see onCreate).
				getSupportFragmentManager().beginTransaction().replace(containerId, templateFragment).commitAllowingStateLoss();
			}

			// The sizes go from String back to int, and a size left null by a failed
			// calculateScreenSizes becomes 0.
			templateFragment.screenWidth = parseSize(screenWidth);
			templateFragment.screenHeight = parseSize(screenHeight);
			templateFragment.landscapeWidth = parseSize(landscapeWidth);
			templateFragment.landscapeHeight = parseSize(landscapeHeight);

			Bundle extras = getIntent().getExtras();
			// viewId takes priority over viewIdDownload, because updateJSONUrl below sets a
			// download only when no cached template was found.
			if (extras != null && extras.getString("viewId") != null) {
				existingViewId = extras.getString("viewId");
				templateFragment.viewId = existingViewId;
				templateFragment.activeTemplate = application.cachedTemplates.get(existingViewId);
				if (templateFragment.activeTemplate == null) {
					// No longer cached (e.g. the app was restarted): the id can be downloaded
					templateFragment.templateUrl = existingViewId;
				}
			}

			updateJSONUrl();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}

	/**
	 * Points the template fragment at the view to download ("viewIdDownload"), unless a cached
	 * template is already shown.
	 */
	protected void updateJSONUrl() {
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				jsonUrl = extras.getString("viewIdDownload");
			}

			// A cached template is never replaced. When viewId was not cached, a non-empty
			// viewIdDownload overwrites the templateUrl set from the viewId.
			if (!TextUtils.isEmpty(jsonUrl) && templateFragment.activeTemplate == null) {
				templateFragment.templateUrl = jsonUrl;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}

	/**
	 * Called each time the template fragment has built its views. The layout is current again,
	 * and the template's name becomes the page name used for tracking when none was set.
	 */
	protected void viewLoaded(View view) {
		try {
			// Cleared on every load, so a re-layout still pending from updateLayouts is skipped
			// once a fresh load has happened.
			updateRequired = false;
			if (TextUtils.isEmpty(omniture_pageName) && templateFragment != null && templateFragment.activeTemplate != null) {
				omniture_pageName = templateFragment.activeTemplate.templateName;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			// Needs viewMaker to exist. Without it, updateRequired stays set until viewLoaded
			// clears it.
			if (updateRequired && templateFragment != null && templateFragment.viewMaker != null) {
				updateRequired = false;
				// Lays the built template out again with the current states (logged in,
				// purchased, downloaded)
				templateFragment.viewMaker.isReady = false;
				templateFragment.viewMaker.loadTemplate(false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// A template web view with history steps back instead of closing the screen
			if (templateFragment != null && !templateFragment.canGoBack()) {
				return;
			}
			super.onBackPressed();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}

	/**
	 * Starts the app again from its main activity in a fresh task.
	 */
	@Override
	protected void doRelaunch() {
		try {
			if (!isFinishing()) {
				Intent intent = new Intent(this, InfinityApplication.getMainActivity());
				// CLEAR_TASK together with NEW_TASK drops every activity of the current task, so
				// the main activity starts alone.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (application != null && application.mActivities != null) {
				// Removes the entry added in setupViews, so the list does not keep a destroyed
				// activity.
				application.mActivities.remove(this);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}
}
