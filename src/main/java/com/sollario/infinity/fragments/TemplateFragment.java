/*
 * Shows a server-defined template as a fragment: it either renders a Template already set in
 * activeTemplate or downloads one by templateUrl, then hands sizes, orientation, item data and the
 * template to a ViewMaker that builds views under rootView. The flags isLoaded and isRefreshing
 * gate loading so that a download or a render is not started twice. The remake listener lets the
 * ViewMaker ask for a fresh download or a re-render. Layout passes report an empty root to
 * viewChangeListener, rotations re-render after a short delay, and each successful load fires a
 * page-view tag on a background thread. Callers must set the public fields before
 * onActivityCreated, because that method reads them to start the first load.
 */
package com.sollario.infinity.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.viewmaker.PSLiveViewMaker;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.InfinityWebView;
import com.sollario.thirdparty.coremetrics.TaggingHttpClient;
import com.sollario.thirdparty.coremetrics.TaggingRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TemplateFragment extends BasicFragment {

    /**
     * Template to render. If it is set before onActivityCreated it is used directly; otherwise the
     * template downloaded from templateUrl is stored here.
     */
    public Template activeTemplate;
    public ViewMaker viewMaker;
    public String viewId;
    public Intent dataPacket;
    /**
     * Sent as the only id in the TemplateDownloader request when no activeTemplate is set.
     */
    public String templateUrl;
    /**
     * The portrait and landscape sizes are copied unchanged into the ViewMaker on every load and
     * rotation, and sent as decimal strings in the download request.
     */
    public int screenWidth;
    public int screenHeight;
    public int landscapeWidth;
    public int landscapeHeight;
    protected FeedContent itemData;
    /**
     * True while a download or a render is in progress. It blocks a second download and stops
     * onActivityCreated from starting another load.
     */
    protected boolean isRefreshing;
    /**
     * Set only after loadTemplate finishes rendering; until then the layout listener never reports
     * an empty view.
     */
    protected boolean isLoaded;
    protected boolean isPortrait;
    /**
     * Gets onViewLoaded when the ViewMaker finishes generating views, and viewIsEmpty when the
     * root holds no content.
     */
    public Listeners.ViewChangeListener viewChangeListener;
    private boolean isLightBox;
    /**
     * Configuration orientation constant, refreshed by loadTemplate and by onConfigurationChanged.
     */
    public int orientation;
    /**
     * Created in onCreate so that it already exists when onCreateView registers it on rootView.
     */
    protected ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * Construction errors are caught and printed, so callers can get null back.
     */
    public static TemplateFragment newInstance(Bundle arguments) {
        TemplateFragment mFragment = null;
        try {
            mFragment = new TemplateFragment();
            mFragment.setArguments(arguments);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // A root with no children counts as empty, and so does a root whose only child is
            // tagged "InfinityBackgroundImage". A root with the background plus one content view
            // has two children, so neither branch fires.
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        if (isLoaded && viewChangeListener != null) {
                            int childCount = rootView.getChildCount();
                            if (childCount == 1) {
                                //Check for background image, might not be visible yet, so we need to check if its there
                                View bgView = rootView.getChildAt(0);
                                Object objId = bgView.getTag();
                                if (objId instanceof String) {
                                    String id = (String) objId;
                                    if (id.equals("InfinityBackgroundImage")) {
                                        viewChangeListener.viewIsEmpty();
                                    }
                                }
                            } else if (childCount == 0) {
                                //If 0 then its empty, dont check for background image
                                viewChangeListener.viewIsEmpty();
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // viewMaker only exists after onCreateView, so a resume without a view skips it.
            if (viewMaker != null) {
                viewMaker.processOnResume();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // If the base view is not a ViewGroup, the cast throws into the catch and the method
            // returns null.
            rootView = (ViewGroup) super.onCreateView(inflater,container,savedInstanceState);
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this.globalLayoutListener);
            Bundle args = getArguments();
            if (args != null) {
                // itemData and isLightBox are only stored here; they reach the ViewMaker later, in
                // loadTemplate.
                parseArguements(args, container.getContext());
            }
            application = (InfinityApplication) container.getContext().getApplicationContext();
            // The isPSLive flag selects the PSLiveViewMaker variant; either type gets the same
            // listeners below.
            if (application.isPSLive) {
                viewMaker = new PSLiveViewMaker(this,rootView);
            } else {
                viewMaker = new ViewMaker(this, rootView);
            }
            // reload clears isLoaded first, because downloadTemplateJson does nothing while
            // isLoaded is true. refresh re-renders the current template without downloading.
            viewMaker.remakeListener = new Listeners.RemakeListener() {
                @Override
                public void reload() {
                    isLoaded = false;
                    downloadTemplateJson();
                }

                @Override
                public void refresh() {
                    viewMaker.loadTemplate(false);
                }
            };
            viewMaker.readyListener = new Listeners.ReadyListener() {
                @Override
                public void viewsGenerated(View mainView) {
                    try {
                        if(viewChangeListener != null) {
                            viewChangeListener.onViewLoaded(mainView);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

            };
            return rootView;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the presence of the "lightBox" key matters; its value is ignored, and isLightBox is
     * never set back to false here.
     */
    protected void parseArguements(Bundle args, Context context) {
        try {
            if (args != null) {
                if (args.containsKey("itemDataBundle")) {
                    itemData = args.getParcelable("itemDataBundle");
                }
                if (args.containsKey("lightBox")) {
                    isLightBox = true;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            // A template already supplied takes priority over a download. If neither
            // activeTemplate nor templateUrl is set, nothing is loaded.
            if (!isLoaded && !isRefreshing) {
                if (activeTemplate != null) {
                    loadTemplate();
                } else if (templateUrl != null) {
                    downloadTemplateJson();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies all fragment state into the ViewMaker, then renders. If the render throws, the catch
     * leaves isRefreshing true and isLoaded false.
     */
    public void loadTemplate() {
        try {
            // getActivity is used below, so nothing runs unless the fragment is attached.
            if (isAdded() && activeTemplate != null) {
                isLoaded = false;
                isRefreshing = true;
                orientation = getActivity().getResources().getConfiguration().orientation;
                viewMaker.screenWidth = screenWidth;
                viewMaker.screenHeight = screenHeight;
                viewMaker.landscapeWidth = landscapeWidth;
                viewMaker.landscapeHeight = landscapeHeight;
                viewMaker.isLightBox = isLightBox;
                viewMaker.orientation = orientation;
                viewMaker.isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
                viewMaker.setScreenDensity(StaticUtils.getScreenDensityScale(getActivity()));
                viewMaker.template = activeTemplate;
                viewMaker.viewConfigurations = activeTemplate.viewConfigurations;
                if (itemData != null) {
                    // The item from the arguments is stored under the template's rootIdentifier,
                    // so the template's root is bound to that item.
                    viewMaker.feedContent.put(activeTemplate.rootIdentifier, itemData);
                }
                viewMaker.isLoading = false;
                // This is the full load. The refresh listener and rotationRunnable call
                // loadTemplate(false) instead.
                viewMaker.loadTemplate(true);
                isLoaded = true;
                isRefreshing = false;
                // Tracking runs only after a render completes without an exception.
                trackCoreMetrics();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing once loaded. While a download or render is in flight it shows a toast instead
     * of starting another. isRefreshing is cleared again by loadTemplate on success or by errored.
     */
    public void downloadTemplateJson() {
        try {
            if (isAdded() && !isLoaded) {
                if (!isRefreshing) {
                    isRefreshing = true;
                    TemplateDownloader downloader = new TemplateDownloader();
                    downloader.context = getActivity();
                    downloader.appId = downloader.context.getString(R.string.config_appId);
                    downloader.platformId = application.getTemplateApplicationPlatform();
                    downloader.accountId = application.getAccountId();
                    downloader.packageName = application.getPackageName();
                    // Each size is sent twice under different field names with the same text; for
                    // example, screenWidth 1080 becomes "1080" in both width and screenWidth.
                    downloader.width = Integer.toString(screenWidth);
                    downloader.height = Integer.toString(screenHeight);
                    downloader.screenWidth = downloader.width;
                    downloader.screenHeight = downloader.height;
                    downloader.landscapeWidth = Integer.toString(landscapeWidth);
                    downloader.landscapeHeight = Integer.toString(landscapeHeight);
                    downloader.widthLandscape = downloader.landscapeWidth;
                    downloader.heightLandscape = downloader.landscapeHeight;
                    downloader.templatesListener = new Listeners.TemplatesListener() {
                        public void templatesLoaded(HashMap<String, Template> templates) {
                            try {
                                if (templates != null && templates.size() > 0) {
                                    // Only one id is requested, so the first entry is taken as the
                                    // result. An empty or null map leaves isRefreshing true.
                                    Map.Entry<String, Template> first = templates.entrySet().iterator().next();
                                    activeTemplate = first.getValue();
                                    // The downloaded template is also cached in the application
                                    // under the key it came back with.
                                    application.cachedTemplates.put(first.getKey(), activeTemplate);
                                    loadTemplate();
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        public void errored() {
                            isRefreshing = false;
                        }
                    };
                    // The request always holds exactly one id, templateUrl; trimToSize only
                    // shrinks the list's capacity.
                    ArrayList<Object> ids = new ArrayList<Object>();
                    ids.add(templateUrl);
                    ids.trimToSize();
                    downloader.downloadTemplates(ids);
                } else {
                    Toast.makeText(getActivity(), "Already refreshing...", Toast.LENGTH_SHORT).show();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            this.orientation = newConfig.orientation;
            // The portrait and landscape sizes are copied as they are, as in loadTemplate; the
            // ViewMaker picks the pair for the new orientation itself.
            viewMaker.screenWidth = screenWidth;
            viewMaker.screenHeight = screenHeight;
            viewMaker.landscapeWidth = landscapeWidth;
            viewMaker.landscapeHeight = landscapeHeight;
            viewMaker.isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
            viewMaker.orientation = orientation;
            // The value comes from a build-flag boolean resource, so each build decides whether a
            // rotation counts as a forced update.
            viewMaker.isFromRotation = (getResources().getBoolean(R.bool.buildFlag_templates_forceTemplateUpdateOnRotation));
            viewMaker.eventMinion.doRotation();
            // Removing the pending callback before posting collapses quick successive changes into
            // one. Rotations at 0 ms and 100 ms lead to a single re-render at 350 ms.
            rootView.removeCallbacks(rotationRunnable);
            rootView.postDelayed(rotationRunnable, 250);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike rotationRunnable, this goes through loadTemplate, which copies all fragment state
     * again, with isFromRotation forced to true.
     */
    protected Runnable updateViewMaker = new Runnable() {
        public void run() {
            try {
                viewMaker.isFromRotation = true;
                loadTemplate();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Clears isReady and re-renders using only the values already set in onConfigurationChanged;
     * no fragment state is copied again.
     */
    protected Runnable rotationRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                viewMaker.isReady = false;
                viewMaker.loadTemplate(false);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Only these result or request codes are passed to the ViewMaker; all other results go
            // only to the superclass.
            if(resultCode == 777 || requestCode == 12345 || resultCode == 785) {
                viewMaker.onActivityResult(requestCode, resultCode, data);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The ViewMaker is torn down before the superclass's onDestroy runs.
            if(viewMaker != null) {
                viewMaker.destroy();
            }
            super.onDestroy();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean canGoBack() {
        // Steps back in the first web view, in list order, that has history, and returns false.
        // Only when none of them has history does BasicFragment decide.
        if(isAdded() && viewMaker != null && viewMaker.webViews != null && viewMaker.webViews.size() > 0) {
            for (InfinityWebView webView : viewMaker.webViews) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return false;
                }
            }
        }
        return super.canGoBack();
    }

    @Override
    protected void trackCoreMetrics() {
        super.trackCoreMetrics();
        try {
            // Requires tracking to be enabled and a template with a non-empty name. The lookups
            // and the network call run on a new thread, so the UI thread is not blocked.
            if (application.enableCoreMetricsTracking && activeTemplate != null && !TextUtils.isEmpty(activeTemplate.templateName)) {
                new Thread() {
                    public void run() {
                        try {
                            String category;
                            // InfinityApplication.isGoogle picks which of the two category tables
                            // is used; both match the same template names.
                            if (!InfinityApplication.isGoogle) {
                                category = getAmazonCategory();
                            } else {
                                category = getGoogleCategory();
                            }
                            // A template name with no match gives a null category, so no page view
                            // is sent.
                            if(!TextUtils.isEmpty(category)) {
                                TaggingRequest request = TaggingHttpClient.getInstance().createRequest(application);

                                // The site id and the page label are joined with "|", upper-cased
                                // and URI-encoded. Site "abc" with label "Home" gives "ABC|HOME",
                                // which is encoded to "ABC%7CHOME".
                                String pageId = application.coreMetrics_siteId + "|" + getPageId();
                                String id = Uri.encode(pageId.toUpperCase());
                                String categoryId = Uri.encode(category.toUpperCase());
                                Log.w("Tracker", "PageId: " + id);
                                Log.w("Tracker", "Category: " + categoryId);
                                request.firePageview(id, categoryId, application.coreMetrics_userId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the template name against string resources, ignoring case; both the singular and
     * plural puzzle names map to one category. An unmatched name or an exception returns null.
     */
    protected String getAmazonCategory() {
        try {
            if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_home))) {
                return getString(R.string.cm_homeCategoryKindle);
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_archive))) {
                return getString(R.string.cm_archiveCategoryKindle);
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_puzzle)) || activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_puzzles))) {
                return getString(R.string.cm_puzzlesCategoryKindle);
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_reader))) {
                return getString(R.string.cm_paperCategoryKindle);
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_downloads))) {
                return getString(R.string.cm_downloadCategoryKindle);
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_settings))) {
                return getString(R.string.cm_settingsCategoryKindle);
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_subscriptions))) {
                return getString(R.string.cm_subscriptionsCategoryKindle);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same matching as the other category lookup, but it returns the other set of category
     * strings.
     */
    protected String getGoogleCategory() {
        try {
            if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_home))) {
                return getString(R.string.cm_homeCategoryGoogle);
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_archive))) {
                return getString(R.string.cm_archiveCategoryGoogle);
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_puzzle)) || activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_puzzles))) {
                return getString(R.string.cm_puzzlesCategoryGoogle);
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_reader))) {
                return getString(R.string.cm_paperCategoryGoogle);
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_downloads))) {
                return getString(R.string.cm_downloadCategoryGoogle);
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_settings))) {
                return getString(R.string.cm_settingsCategoryGoogle);
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_subscriptions))) {
                return getString(R.string.cm_subscriptionsCategoryGoogle);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the category lookups, the two puzzle names differ here. The plural name gives a fixed
     * label, while the singular name fills %%Name%% and %%Date%% from itemData.strings. This
     * returns null when itemData has no strings or the label resource is empty.
     */
    protected String getPageId() {
        try {
            if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_home))) {
                return getString(R.string.cm_home_label);
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_archive))) {
                return getString(R.string.cm_archive_label);
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_puzzles))) {
                return getString(R.string.cm_puzzles_label);
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_puzzle))) {
                if(itemData != null && itemData.strings != null && itemData.strings.size() > 0) {
                    String label = getString(R.string.cm_puzzles_singleLabel);
                    if(!TextUtils.isEmpty(label)) {
                        label = label.replace("%%Name%%", itemData.strings.get("Name"));
                        label = label.replace("%%Date%%", itemData.strings.get("Date"));
                        return label;
                    }
                }
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_reader))) {
                return getString(R.string.cm_paper_label);
            }  else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_downloads))) {
                return getString(R.string.cm_download_label);
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_settings))) {
                return getString(R.string.cm_settings_label);
            } else if(activeTemplate.templateName.equalsIgnoreCase(getString(R.string.cm_template_subscriptions))) {
                return getString(R.string.cm_subscriptions_label);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
