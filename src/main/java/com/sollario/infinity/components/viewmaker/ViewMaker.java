package com.sollario.infinity.components.viewmaker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.adapters.ContentAdapter;
import com.sollario.infinity.components.adapters.NothingSelectedSpinnerAdapter;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.objectified.infinity.ChildTemplate;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.EventBubble;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.Padding;
import com.sollario.infinity.components.objectified.infinity.Position;
import com.sollario.infinity.components.objectified.infinity.State;
import com.sollario.infinity.components.objectified.infinity.Tab;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.rules.Expression;
import com.sollario.infinity.components.viewmaker.minions.DownloadMinion;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.components.viewmaker.minions.FeedMinion;
import com.sollario.infinity.components.viewmaker.minions.FontsMinion;
import com.sollario.infinity.components.viewmaker.minions.ObjectMinion;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;
import com.sollario.infinity.concurrent.FormPostTask;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.InboxImageView;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.InfinityWebView;
import com.sollario.infinity.widgets.ProgressBarTextView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.infinity.widgets.ScrollingTextView;
import com.sollario.infinity.widgets.TabViewWidget;
import com.sollario.readersdkv3.core.IndexedHashMap;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.links.PS_Link;
import com.sollario.thirdparty.oauth.OAuth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ViewMaker {

    public static final String TAG = "ViewMaker";

    /**
     * Views made from template
     */
    public HashMap<String, ViewConfiguration> viewConfigurations;
    public HashMap<String, ViewConfiguration> uniqueConfigurations;
    public HashMap<String, FeedContent> feedContent;
    public HashMap<String, String> chosenStates;
    public HashMap<String, String[]> formFieldViews;
    public ArrayList<Object> mCompletedLayouts;

    protected ImageView backgroundImage;
    public View generatedView;
    public HashMap<InfinityRecyclerView, Runnable> autoScrollRunners;
    protected HashMap<String, ViewTreeObserver.OnGlobalLayoutListener> globalLayoutListeners;
    protected HashMap<String, InfinityRecyclerView> recyclerViews;

    /**
     * View that have declared a trigger of 'viewDidLoad'.
     * We populate this as we create views for the triggers of
     * 'viewDidLoad' and execute them once all views have been made.
     */
    public Stack<View> viewsDidLoad;

    /**
     * Every ImageView in the Inbox gets added to this list
     * for recycling
     */
    protected ArrayList<InboxImageView> inboxImageViews;

    //Objects that make parts
    public ObjectMinion objectMinion;
    public EventMinion eventMinion;
    public StateMinion stateMinion;
    public FeedMinion feedMinion;
    public DownloadMinion downloadMinion;
    public ArrayList<InfinityWebView> webViews;

    private com.sollario.infinity.reader.Listeners.GetPageLinksListener getPageLinksListener;

    public com.sollario.infinity.components.Listeners.ReadyListener readyListener;
    public com.sollario.infinity.components.Listeners.RemakeListener remakeListener;

    public ViewGroup rootView;
    public BasicFragment fragment;

    public boolean isPortrait;

    public float screenDensity = 1;
    public int screenWidth = -1;
    public int screenHeight = -1;
    public int landscapeWidth = -1;
    public int landscapeHeight = -1;
    public boolean isLightBox = false;
    public boolean isReady = false;
    private boolean launchFromVertical;
    public Boolean isLoading = false;
    public boolean isFromRotation = false;

    public double zoom = 1;
    public long timeStamp = System.currentTimeMillis();

    //Template
    public Template template;

    public int orientation;

    //To be revisted
    protected ProgressDialog progressDialog;
    public String usernameField;
    public String passwordField;
    public String thirdCredentialField;


    public ViewMaker(BasicFragment templateFragment, ViewGroup rootView) {
        this.fragment = templateFragment;
        this.rootView = rootView;

        chosenStates = new HashMap<>();
        uniqueConfigurations = new HashMap<>();
        feedContent = new HashMap<>();
        adapterFeedContent = new HashMap<>();
        formFieldViews = new HashMap<>();
        autoScrollRunners = new HashMap<>();
        globalLayoutListeners = new HashMap<>();
        recyclerViews = new HashMap<>();
        viewsDidLoad = new Stack<>();
        inboxImageViews = new ArrayList<>();
        webViews = new ArrayList<>();
        mCompletedLayouts = new ArrayList<>();

        //create our minions
        downloadMinion = new DownloadMinion(this);
        stateMinion = new StateMinion(this);
        eventMinion = new EventMinion(this);
        feedMinion = new FeedMinion();
        feedMinion.viewMaker = this;
        objectMinion = new ObjectMinion();
        objectMinion.viewMaker  = this;
    }

    /**************************************************************
     * Functions for returning the width or height based on current
     * orientation.  If fragment/activity not added to window, just
     * return portrait dimensions
     *************************************************************/
    public int getWidth(){
        try{
            // A fragment that is not attached has no configuration, so portrait dimensions are
            // returned. The -1 defaults are returned until the sizes are set.
            if(fragment.isAdded()) {
                Configuration config = fragment.getActivity().getResources().getConfiguration();
                if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
                    return landscapeWidth;
                }
            }
            return screenWidth;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return 0;
    }

    public int getHeight(){
        try{
            if(fragment.isAdded()) {
                Configuration config = fragment.getActivity().getResources().getConfiguration();
                if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
                    return landscapeHeight;
                }
            }
            return screenHeight;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Vertical Table of Contents page
     */
    public void loadTemplateVerticalFrag(com.sollario.infinity.reader.Listeners.GetPageLinksListener pageLinksListener) {
        try {
            this.getPageLinksListener = pageLinksListener;
            launchFromVertical = true;
            loadTemplate(true);
            launchFromVertical = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadTemplate(boolean makeNewEachTime) {
        try {
            // This locks on the Boolean object currently held by isLoading. Reassigning the field
            // swaps the monitor, so the lock only guards callers that read the same instance. The
            // isLoading and isReady flags are what actually stop re-entry.
            synchronized (isLoading) {
                // A load only starts when nothing is loading and nothing is ready. Once isReady is
                // set, later calls do nothing.
                if (isLoading == false && isReady == false) {
                    isLoading = true;
                    isReady = false;

                    //clear out our listeners, rebuild full screen
                    if(eventMinion != null) {
                        eventMinion.clear();
                    }

                    // A new list lets every recycler view run its one-time global-layout relayout
                    // again.
                    mCompletedLayouts = new ArrayList<>();

                    //Strip out all views if remaking
                    if (generatedView != null && makeNewEachTime) {
                        if (generatedView instanceof ViewGroup) {
                            ((ViewGroup) generatedView).removeAllViews();
                        }
                    }

                    //Clear out all the state management collections
                    chosenStates.clear();
                    formFieldViews.clear();

                    //Check to see if there is at least one view configuration,
                    //bail if not.
                    if (viewConfigurations != null && viewConfigurations.size() > 0) {

                        ViewConfiguration rootConfig = viewConfigurations.get(template.rootIdentifier);

                        //If we are doing vertical, the root config will have
                        //a shape on it that is used to trigger the opening of a
                        //PDF
                        if (launchFromVertical == true && rootConfig.childTemplates != null && rootConfig.childTemplates.size() > 0) {
                            ArrayList<PS_Link> psLinksForPage = new ArrayList<>();
                            Set<Entry<String, ViewConfiguration>> entrySet = rootConfig.childTemplates.entrySet();
                            Iterator<Entry<String, ViewConfiguration>> iterator = entrySet.iterator();

                            //An arraylist for keys that we need to remove after we find them,
                            //that way we don't have to double iterate over it. :)
                            ArrayList<String> keys = new ArrayList<String>();
                            while (iterator.hasNext()) {
                                Entry<String, ViewConfiguration> subViewConf = iterator.next();
                                ViewConfiguration svc = subViewConf.getValue();

                                if (svc.type.equals("PSLShape")) {
                                    if (svc.events != null && svc.events.size() > 0) {
                                        //Get the touch events for this shape
                                        ArrayList<Event> touchEvents = svc.events.get("onTouch");
                                        if (touchEvents != null && touchEvents.size() > 0) {
                                            //What kind of event type is it?
                                            //We are looking for openURL here
                                            //since this is a vertical
                                            Event touchEvent = touchEvents.get(0);
                                            if (touchEvent != null && touchEvent.actionType != null && touchEvent.actionType.equals("openURL")) {
                                                //Get the parameters for this URL
                                                HashMap<String, String> params = touchEvent.params;
                                                if (params != null) {
                                                    String url = params.get("url");

                                                    if (url != null && url.equals("") == false) {
                                                        //create a new PS_Link since this
                                                        //is a regular PDF in disguise ;)
                                                        PS_Link link = new PS_Link();

                                                        //We want to remove this ViewConfiguration from
                                                        //the list so we don't have to do this check
                                                        //again.  It should only ever exist once.
                                                        keys.add(subViewConf.getKey());

                                                        //Get the dimensions and colour out of this ViewConfiguration
                                                        LayoutConfiguration layoutConfiguration = svc.portraitConfiguration;
                                                        State state = svc.portraitStates.get("default");
                                                        params = stateMinion.compileBindings(svc, state);

                                                        //Get the transparency out of this ViewConfiguration
                                                        String backgroundOpacity = params.get("opacity");
                                                        String objectOpacity = params.get("objectOpacity");

                                                        // The link opacity is the smaller of the background
                                                        // opacity and the object opacity. For example, 0.8
                                                        // and 0.5 give 0.5; with neither present it is 1.0.
                                                        double transparency = 1.0;
                                                        if (backgroundOpacity != null) {
                                                            transparency = Double.parseDouble(backgroundOpacity);
                                                            if (objectOpacity != null) {
                                                                transparency = Math.min(transparency, Double.parseDouble(objectOpacity));
                                                            }
                                                        } else if (objectOpacity != null) {
                                                            transparency = Double.parseDouble(objectOpacity);
                                                        }

                                                        //Set the transparency, fill colour and URL on the
                                                        //link
                                                        link.tran = transparency;
                                                        link.color = params.get("backgroundColor");
                                                        link.url = url;

                                                        //Set the XYWH from the dimensions in this ViewConfiguration
                                                        link.x = layoutConfiguration.position.x;
                                                        link.y = layoutConfiguration.position.y;
                                                        link.h = layoutConfiguration.position.height;
                                                        link.w = layoutConfiguration.position.width;
                                                        link.desc = "Interactive";
                                                        link.form = false;

                                                        //Add this link to our collection
                                                        psLinksForPage.add(link);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            //Trim our collections down exactly :)
                            psLinksForPage.trimToSize();

                            //Notify the delegate of our vertical PS_Links
                            getPageLinksListener.gotLinkObjects(psLinksForPage);

                            //Remove these keys from our collection so we don't have the ViewConfiguration
                            //when building the page
                            keys.trimToSize();
                            for (String key : keys) {
                                rootConfig.childTemplates.remove(key);
                            }
                        }

                        /***********************************
                         * Generate the root view configuration
                         ***********************************/
                        generatedView = generateView(rootConfig.identifier, rootConfig, feedContent.get(template.rootIdentifier), makeNewEachTime, this.rootView);

                        // A null result from generateView skips all of the following steps, so
                        // isLoading stays true and later loadTemplate calls are blocked.
                        if (generatedView != null) {
                            if (readyListener != null) {
                                readyListener.viewsGenerated(generatedView);
                            }

                            //Is this a new view?
                            if (generatedView != null && generatedView.getParent() == null && this.rootView != null) {
                                this.rootView.addView(generatedView);
                            }

                            //Set our background image, if needed
                            if(isPortrait){
                                if(URLUtil.isValidUrl(rootConfig.portraitBackgroundImage)) {
                                    setBackgroundImage(rootConfig.portraitBackgroundImage);
                                }
                            }
                            else{
                                if(URLUtil.isValidUrl(rootConfig.landscapeBackgroundImage)) {
                                    setBackgroundImage(rootConfig.landscapeBackgroundImage);
                                }
                            }

                            // viewDidLoad events only fire on a full rebuild, which matches
                            // generateView queuing views only when makeNewEachTime is true.
                            if (makeNewEachTime) {
                                //Execute any events that wanted viewDidLoad
                                handleViewDidLoads();
                            }

                            //Was this made as a light box?  If so, we should resize
                            //the root view of this thing to the page dimensions of
                            //the PDF.
                            if (isLightBox == true) {
                                if (screenWidth != -1 && screenHeight != -1) {
                                    try {
                                        //The logic here is that this is being put into a LinearLayout
                                        //but we want the height/width to match the PDF

                                        LinearLayout.LayoutParams childParams = (LinearLayout.LayoutParams) this.rootView.getLayoutParams();
                                        if (isPortrait) {
                                            childParams.width = (int) (screenWidth * screenDensity);
                                            childParams.height = (int) (screenHeight * screenDensity);
                                        } else {
                                            childParams.width = (int) (landscapeWidth * screenDensity);
                                            childParams.height = (int) (landscapeHeight * screenDensity);
                                        }

                                        this.rootView.setLayoutParams(childParams);
                                    } catch (ClassCastException ex) {
                                    }
                                }
                            } else if (launchFromVertical == false) {
                                RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                generatedView.setLayoutParams(childParams);
                            } else if (!isPortrait) {
                                RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) generatedView.getLayoutParams();
                                childParams.height = android.widget.RelativeLayout.LayoutParams.MATCH_PARENT;
                                generatedView.setLayoutParams(childParams);
                            }

                            //Update the purchases and downloads on page
                            //load
                            updatePurchasesAndDownloaded();

                            // These flags are cleared only on the success path above.
                            isReady = true;
                            isLoading = false;
                            isFromRotation = false;

                            templateLoaded();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void templateLoaded(){
        try{
            if(fragment != null && fragment.application != null) {
                //check if an edition is downloading and if it is, update progress
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (fragment != null && fragment.isAdded() && fragment.application != null) {
                                InfinityDownloadManager manager = (InfinityDownloadManager) fragment.application.getDownloadManager();
                                if (manager != null) {
                                    PS_EditionModel edition = manager.getCurrentdownload();
                                    if (edition != null) {
                                        manager.updateEditionProgress(edition.guid, edition.downloadProgress);
                                    }
                                }
                            }
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }, 50);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * viewsDidLoad is a stack, so it is reversed first; popping then runs the events in the order
     * the views were queued, parents before children.
     */
    protected void handleViewDidLoads(){
        try{
            if (viewsDidLoad.size() > 0) {
                Collections.reverse(viewsDidLoad);
                while (viewsDidLoad.size() > 0) {
                    View basicView = viewsDidLoad.pop();
                    eventMinion.doEvents(basicView, "viewDidLoad");
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void updatePurchasesAndDownloaded() {
        try {
            if (generatedView != null) {
                //This step ensures that any variables that
                //were in event URL params (the %) are not
                //null for any reason when a screen is re-shown
                Set<Entry<String, ViewConfiguration>> entrySet = viewConfigurations.entrySet();
                for (Entry<String, ViewConfiguration> entry : entrySet) {
                    String identifier = entry.getKey();
                    View basicView = generatedView.findViewWithTag(identifier);
                    ViewConfiguration viewConfiguration = entry.getValue();
                    FeedContent itemData = feedContent.get(identifier);

                    if(basicView != null && viewConfiguration != null) {
                        if (viewConfiguration.events != null && viewConfiguration.events.size() > 0) {
                            eventMinion.parseEvents(viewConfiguration, basicView, identifier, itemData);
                        }

                        checkPurchased(basicView, viewConfiguration, itemData);
                        checkDownloaded(basicView, viewConfiguration, itemData);
                    }
                }

                // Only unique configurations, such as per-row copies, are checked for logged-in
                // state.
                entrySet = uniqueConfigurations.entrySet();
                for (Entry<String, ViewConfiguration> entry : entrySet) {
                    String identifier = entry.getKey();
                    View basicView = generatedView.findViewWithTag(identifier);
                    ViewConfiguration viewConfiguration = entry.getValue();
                    FeedContent itemData = feedContent.get(identifier);

                    if(basicView != null && viewConfiguration != null) {
                        if (viewConfiguration.events != null && viewConfiguration.events.size() > 0) {
                            eventMinion.parseEvents(viewConfiguration, basicView, identifier, itemData);
                        }

                        checkPurchased(basicView, viewConfiguration, itemData);
                        checkLoggedIn(basicView, viewConfiguration, itemData);
                        checkDownloaded(basicView, viewConfiguration, itemData);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    protected void setBackgroundImage(String imageUrl){
        try{
            if(backgroundImage == null){
                backgroundImage = new ImageView(fragment.getActivity());
                backgroundImage.setTag("InfinityBackgroundImage");
                // The background image goes in at index 0 so that it sits behind the generated
                // view. The generated view is made transparent so the image shows through.
                rootView.addView(backgroundImage, 0);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            backgroundImage.setLayoutParams(params);
            backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
            stateMinion.loadRemoteImage(backgroundImage, imageUrl);

            generatedView.setBackgroundColor(Color.TRANSPARENT);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * This is what creates a view from its configuration.
     */
    public View generateView(String viewIdentifier, ViewConfiguration viewConfiguration, FeedContent itemData, boolean makeNewEachTime, View parent) {
        try {
            LayoutConfiguration layoutConfiguration;

            //If we are getting unique feedcontent, then
            //save it off
            if(itemData != null){
                // Non-null item data is recorded under the view's identifier, so later lookups by
                // tag find the row's data.
                feedContent.put(viewIdentifier, itemData);
            }

            if (rootView != null) {
                //Is there already a view with this tag inside
                //the root view?
                View basicView = rootView.findViewWithTag(viewIdentifier);

                if (isPortrait){
                    layoutConfiguration = viewConfiguration.portraitConfiguration;
                }else{
                    layoutConfiguration = viewConfiguration.landscapeConfiguration;
                }

                // If one orientation is missing, the other one's layout and states are used. When
                // both are missing, handlePosition fails and the view is left unpositioned.
                if(layoutConfiguration == null) {
                    if(isPortrait == false){
                        layoutConfiguration = viewConfiguration.portraitConfiguration;
                    }else{
                        layoutConfiguration = viewConfiguration.landscapeConfiguration;
                    }
                }

                HashMap<String, State> currentStateMap;

                //Is there a special case needed
                //to handle scrollers?
                boolean isHorizScroller = false;
                boolean isPushInbox = false;

                if (isPortrait){
                    currentStateMap = viewConfiguration.portraitStates;
                }else{
                    currentStateMap = viewConfiguration.landscapeStates;
                }

                if(currentStateMap == null) {
                    if(isPortrait == false){
                        currentStateMap = viewConfiguration.portraitStates;
                    }else{
                        currentStateMap = viewConfiguration.landscapeStates;
                    }
                }

                //Get the horizontal scroller flag
                if(currentStateMap != null){
                    //If it is a new view and we are recreating, then we clear out the
                    //chosen state
                    if (makeNewEachTime) {
                        // On rebuild the remembered state is dropped and "default" is applied,
                        // then the application's default state when that differs from "default".
                        chosenStates.remove(viewIdentifier);
                        //We also want to apply whatever the default or set state is when we
                        //create it
                        stateMinion.updateView(viewIdentifier, "default");
                        if("default".equalsIgnoreCase(fragment.application.defaultState) == false){
                            stateMinion.updateView(viewIdentifier, fragment.application.defaultState);
                        }
                    }

                    State defaultState = currentStateMap.get("default");
                    if (defaultState != null) {
                        String value = defaultState.bindings.get("isPushInboxIcon");
                        // isPushInboxIcon takes precedence; when it is set, scrollHorizontally is
                        // not read at all.
                        if(TextUtils.isEmpty(value) == false) {
                            //Is this view the push inbox icon?
                            isPushInbox = Boolean.parseBoolean(defaultState.bindings.get("isPushInboxIcon"));
                        }
                        else {
                            //Is this view a horizontal scroller?
                            //We use this to create the scroller
                            //as a PSLScrollViewHorizontal
                            value = defaultState.bindings.get("scrollHorizontally");
                            if (value != null) {
                                isHorizScroller = Boolean.parseBoolean(defaultState.bindings.get("scrollHorizontally"));
                            }
                        }
                    }
                }

                //If the view already exists and we aren't recreating
                //it, we just skip.  But if we need to recreate it
                //then we re-generate the whole thing
                if (basicView == null || makeNewEachTime) {
                    //Allow detection of repeating views or lists inside
                    //of this view.
                    if (viewConfiguration.childViews != null && viewConfiguration.childViews.size() > 0) {
                        //Generate a repeating or list view, this will have sub views
                        basicView = objectMinion.getComponentForType("PSLViewController");
                    } else {
                        //Is there a special push inbox case?  We want to create this
                        //view from the PSLPushInboxIcon component.
                        if(isPushInbox == true) {
                            basicView = objectMinion.getComponentForType("PSLPushInboxIcon");
                        }
                        //Allow detection of a horizontal scroller here as PSLView
                        else if(isHorizScroller == true && viewConfiguration.type.equals("PSLScrollView")) {
                            basicView = objectMinion.getComponentForType("PSLScrollViewHorizontal");
                        }
                        //Generate a component for this view
                        else {
                            basicView = objectMinion.getComponentForType(viewConfiguration.type);
                        }
                    }

                    basicView.setTag(viewIdentifier);
                }

                //This is a recyclerView or webview?
                if (basicView instanceof InfinityRecyclerView) {
                    recyclerViews.put(viewIdentifier, (InfinityRecyclerView) basicView);
                } else if ((basicView instanceof InfinityWebView) && webViews.contains(basicView) == false) {
                    webViews.add((InfinityWebView) basicView);
                }

                //Save off a copy of the unqiue configuration generated for the page
                if (viewConfigurations.containsKey(viewIdentifier) == false) {
                    if (uniqueConfigurations.containsKey(viewIdentifier) == false) {
                        uniqueConfigurations.put(viewIdentifier, viewConfiguration.clone());
                    } else if (makeNewEachTime) {
                        uniqueConfigurations.put(viewIdentifier, viewConfiguration.clone());
                    }
                }

                //Visibility handling
                boolean isOrientationChangeVis = stateMinion.checkOrientationVisibility(basicView, viewConfiguration);
                // Vertical launches force every view visible, regardless of the orientation
                // visibility rules.
                if (isOrientationChangeVis == true || launchFromVertical == true) {
                    basicView.setVisibility(View.VISIBLE);
                } else {
                    basicView.setVisibility(View.GONE);
                }

                //Handle positioning
                handlePosition(basicView, viewConfiguration.type, layoutConfiguration, parent);

                //Handle the child templates of this item
                handleChildViews(viewIdentifier, basicView, viewConfiguration, itemData, makeNewEachTime, parent);

                //Check to see if we have events, if we do, parse
                //them.  The doEvents logic runs when the view is
                //tapped.
                if(makeNewEachTime == true) {
                    if (viewConfiguration.events != null) {
                        //The minions that handle download routines
                        //need to know this view isn't displaying it's
                        //target download anymore
                        downloadMinion.removeViewFromDownloads(viewIdentifier);
                        //send the request back to the eventMinion to
                        //rebuild
                        eventMinion.parseEvents(viewConfiguration, basicView, viewIdentifier, itemData);
                    }

                    if (viewConfiguration.tabs != null && basicView instanceof TabViewWidget) {
                        TabViewWidget tabViewWidget = (TabViewWidget) basicView;
                        for (Tab tab : viewConfiguration.tabs) {
                            tabViewWidget.addTab(tab);
                        }
                    }
                }

                //Update the state of the view and the content
                updateFeedContent(viewIdentifier, viewConfiguration, basicView, itemData);

                //Did we add an action to OnDidLoad triggers
                //or is it already in the list?
                if (makeNewEachTime && viewConfiguration.events != null && viewConfiguration.events.containsKey("viewDidLoad")) {
                    // Views reused from an earlier build are not queued twice.
                    if (viewsDidLoad.contains(basicView) == false) {
                        viewsDidLoad.add(basicView);
                    }
                }

                return basicView;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    protected void handlePosition(View basicView, String viewType, LayoutConfiguration layoutConfiguration, View parent){
        try {
            int w = 0;
            int h = 0;

            Position position = layoutConfiguration.position;

            //Set our width and height
            w = (int) Math.round(position.width * zoom * screenDensity);
            h = (int) Math.round(position.height * zoom * screenDensity);

            //Is this an progressbar inside a state bundle?
            if((basicView instanceof ProgressBarTextView) && position.height < 3){
                h = (int) Math.round(3 * zoom * screenDensity);
            }

            //Is this an image inside the inbox?
            if ((basicView instanceof InboxImageView)) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                basicView.setLayoutParams(params);

                params = new RelativeLayout.LayoutParams(w, h);
                params.topMargin = (int) ((position.y * zoom * screenDensity));
                params.leftMargin = (int) ((position.x * zoom * screenDensity));
                InboxImageView inboxImageView = (InboxImageView) basicView;
                inboxImageView.setLayoutParams(params);

                //Add our view to the global list of inbox image views
                if (fragment.application.inboxImageViews.contains(inboxImageView) == false) {
                    fragment.application.inboxImageViews.add(inboxImageView);
                    //Also add it to our local list of inbox image views
                    //so we can clear it during a purge cycle
                    inboxImageViews.add(inboxImageView);
                }
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
                params.topMargin = (int) ((position.y * zoom * screenDensity));
                params.leftMargin = (int) ((position.x * zoom * screenDensity));
                basicView.setLayoutParams(params);
            }

            //Is there padding to handle on this element?
            if (layoutConfiguration.padding != null) {
                Padding padding = layoutConfiguration.padding;
                int leftMod = 0;
                int topMod = 0;
                int rightMod = 0;
                int bottomMod = 0;

                //If a border is in place, incorporate that
                //into our padding
                if (layoutConfiguration.leftBorder != null) {
                    leftMod = layoutConfiguration.leftBorder.width;
                }
                if (layoutConfiguration.rightBorder != null) {
                    rightMod = layoutConfiguration.rightBorder.width;
                }
                if (layoutConfiguration.topBorder != null) {
                    topMod = layoutConfiguration.topBorder.width;
                }
                if (layoutConfiguration.bottomBorder != null) {
                    bottomMod = layoutConfiguration.bottomBorder.width;
                }

                int left = (int) (((padding.left + leftMod) * zoom * screenDensity));
                int top = (int) (((padding.top + topMod) * zoom * screenDensity));
                int right = (int) (((padding.right + rightMod) * zoom * screenDensity));
                int bottom = (int) (((padding.bottom + bottomMod) * zoom * screenDensity));

                basicView.setPadding(left, top, right, bottom);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    protected void handleChildViews(String viewIdentifier, View basicView, ViewConfiguration viewConfiguration, FeedContent itemData, boolean makeNewEachTime, View viewParent){
        try{
            //Does this view configuration have any views that feed off it?
            //For example scrollviews and repeaters will always have child
            //views on them
            if(viewConfiguration.childViews != null && viewConfiguration.childViews.size() > 0){
                ViewGroup parent = (ViewGroup) basicView;

                //If it is a straight scrollView we want to add one sub view
                //to contain it's children.  This is needed because a scrollview and horizontalscrollview
                //MUST have one container.
                if(parent != null && (viewConfiguration.type.equals("PSLScrollView") || viewConfiguration.type.equals("PSLScrollViewHorizontal"))){
                    //If we already have a container, just use it's pointer, if not go make a new LinearLayout
                    LinearLayout linearLayout;
                    // A scroll view can hold only one child. An existing single child is assumed
                    // to be the LinearLayout container and is emptied, so rebuilding does not
                    // stack duplicate children.
                    if(parent.getChildCount() != 1){
                        linearLayout = new LinearLayout(basicView.getContext());
                        if(viewConfiguration.type.equals("PSLScrollView")) {
                            linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        }
                        else{
                            linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        }
                        parent.addView(linearLayout);
                    }
                    else{
                        linearLayout = (LinearLayout) parent.getChildAt(0);
                        //Make sure we clear out the contents of this bad boy
                        //so we don't end up with double stacking
                        if(linearLayout.getChildCount() > 0){
                            linearLayout.removeAllViews();
                        }
                    }

                    //set parent to this linear layout ;)
                    parent = linearLayout;
                }

                for (String childTemplate : viewConfiguration.childViews) {
                    ViewConfiguration childViewConfiguration = viewConfiguration.childTemplates.get(childTemplate);
                    if (childViewConfiguration != null) {
                        //TODO: Clean up thie, we CANT append twice like this with _
                        String identifier = childViewConfiguration.identifier;
                        // The row suffix of the parent is carried down: a child "label" under
                        // "cell_4" becomes "label_4". The suffix starts at the first "_", so
                        // parent identifiers that contain "_" for other reasons carry it too.
                        if (viewIdentifier.contains("_")) {
                            String juntNumber = viewIdentifier.substring(viewIdentifier.indexOf("_"));
                            identifier += juntNumber;
                        }

                        View resultView = generateView(identifier, childViewConfiguration, itemData, makeNewEachTime, parent);
                        if (resultView != null) {
                            if (resultView.getParent() == null) {
                                parent.addView(resultView);
                            }
                        }
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    protected void checkPurchased(View basicView, ViewConfiguration currentViewConfiguration, FeedContent itemData) {
        try {
            // The view tag must be a String identifier; any other tag type throws and is
            // swallowed.
            String identifier = (String) basicView.getTag();

            //In this instance, the feedcontent will have the state of the
            //item, we use it and set our default state to purchased if it
            //was.
            if(itemData != null && itemData.strings != null) {
                String state = itemData.strings.get("state");
                if(state != null && state.equalsIgnoreCase("purchased") == true){
                    stateMinion.updateView(identifier, "purchased");
                }
            }
            else {
                //We check to see if there is a download identifier elsewhere (event probably)
                String downloadIdentifier = "";

                if (currentViewConfiguration.events != null) {
                    Set<Entry<String, ArrayList<Event>>> entrySet = currentViewConfiguration.events.entrySet();

                    //If we have events, loop through them, looking for a download identifier
                    for (Entry<String, ArrayList<Event>> event : entrySet) {
                        ArrayList<Event> events = event.getValue();

                        //Go through all of the available events, and check them
                        //for a download identifier on the params.  If present, we
                        //store it
                        for (Event pageEvent : events) {
                            if (pageEvent.params != null) {
                                Set<Entry<String, String>> paramsEntrySet = pageEvent.params.entrySet();
                                for (Entry<String, String> eventParam : paramsEntrySet) {
                                    if (eventParam.getKey().equals("downloadIdentifier")) {
                                        downloadIdentifier = eventParam.getValue();
                                        // The break only leaves the params loop, so a later event
                                        // that has downloadIdentifier overrides an earlier one.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                //If our download identifier is found, we check for purchase
                if (downloadIdentifier.equals("") == false) {
                    boolean isPurchased = fragment.application.isAccessAllowed(null, downloadIdentifier);
                    if (isPurchased) {
                        stateMinion.updateView(identifier, "purchased");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void checkDownloaded(View basicView, ViewConfiguration currentViewConfiguration, FeedContent itemData) {
        try {
            // getEventParam must not return null, because equals is called on the result.
            String downloadIdentifier = eventMinion.getEventParam(currentViewConfiguration, "DownloadComplete", "downloadIdentifier");
            String tag = (String) basicView.getTag();

            if (downloadIdentifier.equals("") == false) {
                // A "%key%" identifier is resolved from the item data. An unknown key gives null,
                // which is passed on to the download checks.
                if (downloadIdentifier.startsWith("%") && downloadIdentifier.endsWith("%") && itemData != null && itemData.strings != null) {
                    downloadIdentifier = itemData.strings.get(downloadIdentifier.replace("%", ""));
                }

                boolean isDownloaded = downloadMinion.isDownloadedTarget(downloadIdentifier);
                boolean isDownloading = downloadMinion.isDownloadingTarget(downloadIdentifier);

                if (isDownloaded) {
                    //If we are downloaded, but we have views waiting for the download to complete
                    //we iterate over the list of views that need notification, finding them
                    ArrayList<String> targets = downloadMinion.downloadViewMap.get(downloadIdentifier);
                    if (targets != null) {
                        for (String target : targets) {
                            //Find the target and check it's configuration
                            View targetView = rootView.findViewWithTag(target);
                            if (targetView != null) {
                                ViewConfiguration viewConfiguration = viewConfigurations.get(target);
                                if (viewConfiguration == null) {
                                    viewConfiguration = uniqueConfigurations.get(target);
                                }

                                if (viewConfiguration != null) {
                                    // The downloaded state is taken from the source view's
                                    // configuration and applied to each target view, with the
                                    // target's own data and configuration.
                                    State state = StateMinion.getChosenState(currentViewConfiguration, "downloaded", isPortrait);
                                    FeedContent targetData = feedContent.get(target);
                                    //Update the state and let's hope it works ;)
                                    stateMinion.applyState(targetView, state, targetData, viewConfiguration);
                                }

                                //We also want to trigger doEvents on the target here
                                //if a download is present
                                eventMinion.doEvents(targetView, "DownloadComplete");
                            }
                        }
                    }

                    //Apply the downloaded state to the downloaded object if present
                    State state = StateMinion.getChosenState(currentViewConfiguration, "downloaded", isPortrait);
                    stateMinion.applyState(basicView, state, itemData, currentViewConfiguration);

                    //Apply the doEvents to the view with the downloaded state
                    eventMinion.doEvents(basicView, "DownloadComplete");
                } else if (isDownloading) {
                    //If we are downloading, but we have views waiting for progress updates
                    //we iterate over the list of views that need notification, finding them
                    ArrayList<String> targets = downloadMinion.progressViewMap.get(downloadIdentifier);
                    if (targets != null && targets.size() > 0) {
                        for (String target : targets) {
                            //Find the target and check it's configuration
                            View targetView = rootView.findViewWithTag(target);
                            if (targetView != null) {
                                ViewConfiguration viewConfiguration = viewConfigurations.get(target);
                                if (viewConfiguration == null) {
                                    viewConfiguration = uniqueConfigurations.get(target);
                                }

                                if (viewConfiguration != null) {
                                    State state = StateMinion.getChosenState(currentViewConfiguration, "downloading", isPortrait);
                                    FeedContent targetData = feedContent.get(target);
                                    //Update the state and let's hope it works ;)
                                    stateMinion.applyState(targetView, state, targetData, viewConfiguration);
                                }

                                //We also want to trigger doEvents on the target here
                                //if a download is present
                                eventMinion.doEvents(targetView, "progressUpdate");
                            }
                        }
                    }

                    //Apply the downloading state to the downloading object if present
                    State state = StateMinion.getChosenState(currentViewConfiguration, "downloading", isPortrait);
                    stateMinion.applyState(basicView, state, itemData, currentViewConfiguration);

                    //Apply the doEvents to the view with the downloading state
                    eventMinion.doEvents(basicView, "progressUpdate");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void checkLoggedIn(View basicView, ViewConfiguration currentViewConfiguration, FeedContent itemData) {
       try {
            String identifier = (String) basicView.getTag();

            //In this instance, the feedcontent will have the state of the
            //item, we use it and set our default state to purchased if it
            //was.
            if(itemData != null && itemData.strings != null) {
                String state = itemData.strings.get("state");
                if(state != null && state.equalsIgnoreCase("purchased") == true){
                    stateMinion.updateView(identifier, "purchased");
                }
            }
            else {
                String downloadIdentifier = "";

                //Check to see if there are default or loggedin states in the portrait
                //configuration and set them if they are there
                if (currentViewConfiguration.portraitStates != null) {
                    Set<Entry<String, State>> entrySet = currentViewConfiguration.portraitStates.entrySet();

                    for (Entry<String, State> event : entrySet) {
                        State state = event.getValue();
                        // The last matching state found in iteration order sets the marker.
                        // Landscape is scanned after portrait, so it wins; any match is enough to
                        // allow the loggedin switch.
                        if(state.name.equalsIgnoreCase("loggedin") || state.name.equalsIgnoreCase("default")){
                            downloadIdentifier = state.name;
                        }
                    }
                }

                //Check to see if there are default or loggedin states in the landscape
                //configuration and set them if they are there
                if (currentViewConfiguration.landscapeStates != null) {
                    Set<Entry<String, State>> entrySet = currentViewConfiguration.landscapeStates.entrySet();

                    for (Entry<String, State> event : entrySet) {
                        State state = event.getValue();
                        if(state.name.equalsIgnoreCase("loggedin") || state.name.equalsIgnoreCase("default")){
                            downloadIdentifier = state.name;
                        }
                    }
                }

                //If our download identifier is found, we check for login
                if (downloadIdentifier.equals("") == false) {
                    boolean isAuthenticated = fragment.application.isLoggedIn();
                    if (isAuthenticated) {
                            stateMinion.updateView(identifier, "loggedin");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected HashMap<String, ArrayList<FeedContent>> adapterFeedContent;

    public void updateFeedContent(String viewIdentifier, ViewConfiguration viewConfiguration, View basicView, FeedContent itemData) {
        try {
            String chosenStateName = chosenStates.get(viewIdentifier);
            if (chosenStateName == null) {
                chosenStateName = "default";
            }
            State chosenState = stateMinion.getChosenState(viewConfiguration, chosenStateName, isPortrait);
            //If we have a state to apply, send it over to the state minion
            if (chosenState != null) {
                // State is applied only when objectMinion.sanityCheck accepts the view for this
                // configuration identifier.
                if(objectMinion.sanityCheck(viewConfiguration.identifier, basicView)) {
                    stateMinion.applyState(basicView, chosenState, itemData, viewConfiguration);
                }

                //Is this a puzzle view?
                if (basicView instanceof PuzzleView) {
                    String puzzleUrl = stateMinion.getNamedBinding("url", chosenState);

                    //If this content provider is data provided
                    if (itemData != null) {
                        //Is this a replaceable string?
                        if (puzzleUrl.startsWith("%") && puzzleUrl.endsWith("%")) {
                            puzzleUrl = itemData.strings.get(puzzleUrl.replace("%", ""));
                        }
                    }

                    PuzzleView puzzleView = (PuzzleView) basicView;
                    puzzleView.loadPuzzle(puzzleUrl);
                } else if (viewConfiguration.childTemplates != null) {
                    if (basicView instanceof ScrollView || basicView instanceof HorizontalScrollView) {
                        loadScrollView(basicView, viewIdentifier, viewConfiguration);
                    } else {
                        //Is this view supposed to load content up from www?
                        if (StaticUtils.isNotEmptyOrNull(viewConfiguration.dataUrl) && StaticUtils.isNotEmptyOrNull(viewConfiguration.dataRootPath)) {
                            //Is this a download display?
                            if (viewConfiguration.dataUrl.equals("%DOWNLOADS%")) {
                                //Execute the downloads view, this will add a feed content array
                                //that we can use below to manage.  We don't need to check for
                                //network or file presence here, that is already done when retrieving
                                //completed downloads
                                displayDownloads(viewConfiguration, viewIdentifier, chosenState, basicView);
                            } else {
                                //Fall back to the root feed content
                                if(itemData == null) {
                                    itemData = feedContent.get(template.rootIdentifier);
                                }

                                if (viewConfiguration.dataUrl.equals("") == false && viewConfiguration.dataUrl.equals("http://") == false) {
                                    String dataUrl = viewConfiguration.dataUrl;

                                    if (itemData != null) {
                                        //Escape % so the binding placeholders survive the query parsing,
                                        //then parse out endpoint params and replace any dynamic data
                                        Map<String, String> params = StaticUtils.splitQuery(viewConfiguration.dataUrl.replace("%", "%25"));
                                        Set<Entry<String, String>> entrySet = params.entrySet();
                                        Iterator<Entry<String, String>> iterator = entrySet.iterator();

                                        //Store a variable for appending to the start url
                                        String parsedParams = "";

                                        //Iterate over our list of endpoint params
                                        while (iterator.hasNext()) {
                                            Entry<String, String> entry = iterator.next();

                                            //Restore the escaped % signs
                                            String value = entry.getValue().replace("%25", "%");

                                            //We keep the & out if the first one
                                            if (parsedParams.equals("") == false) {
                                                parsedParams += "&";
                                            }

                                            if (value.startsWith("%") && value.endsWith("%")) {
                                                parsedParams += entry.getKey();
                                                parsedParams += "=";
                                                // A placeholder with no matching string adds the
                                                // literal text "null" to the URL.
                                                parsedParams += itemData.strings.get(value.replace("%", ""));
                                            } else {
                                                parsedParams += entry.getKey();
                                                parsedParams += "=";
                                                parsedParams += value;
                                            }
                                        }

                                        //Use the parsed params now!
                                        dataUrl = parsedParams;
                                    }

                                    //Is this a products call without sortBy
                                    if (dataUrl.toLowerCase().startsWith(fragment.getString(R.string.dns_root)) && dataUrl.toLowerCase().contains(fragment.getString(R.string.urls_products)) && dataUrl.contains("&sortBy=") == false) {
                                        dataUrl += "&sortBy=" + fragment.getString(R.string.suffixes_payments);
                                    }

                                    //Are we running in kindle mode?
                                    String kindleSuffix = "";
                                    // Any build whose isGoogle flag is false is treated as kindle.
                                    // The suffix starts with "?" or "&" depending on whether a
                                    // query already exists.
                                    if (InfinityApplication.getInstance().isGoogle == false) {
                                        if (dataUrl.contains("kindle=true") == false) {
                                            if (dataUrl.contains("?")) {
                                                kindleSuffix = "&kindle=true";
                                            } else {
                                                kindleSuffix = "?kindle=true";
                                            }
                                        }
                                    }

                                    //Is this a products call, and is there a locale?
                                    if (dataUrl.toLowerCase().contains(fragment.getString(R.string.urls_products))) {
                                        // The locale starts the query with "?" when there is none yet.
                                        kindleSuffix += ((kindleSuffix.equals("") && !dataUrl.contains("?")) ? "?" : "&") + "locale=" + InfinityApplication.userLocale;
                                    }

                                    //If we are not online and if the file isn't availabled in our cache
                                    //hide the view and move along
                                    if (fragment.application.isNetworkAvailable() == false && !fragment.application.fileExists(dataUrl + kindleSuffix)) {
                                        if (basicView instanceof InfinityRecyclerView) {
                                            InfinityRecyclerView recyclerView = (InfinityRecyclerView) basicView;
                                            Log.w("DevLog", "ViewMaker: notAvailableOffline [" + dataUrl + kindleSuffix + "]");
                                            recyclerView.showNotAvailableOffline();
                                        } else if (basicView instanceof PuzzleView) {
                                            PuzzleView puzzleView = (PuzzleView) basicView;
                                            puzzleView.showNotAvailableOffline();
                                        }
                                    } else {
                                        if (basicView instanceof InfinityRecyclerView) {
                                            InfinityRecyclerView recyclerView = (InfinityRecyclerView) basicView;
                                            recyclerView.beginLoad();
                                        }

                                        //Kick off the attempt
                                        if(isFromRotation == false) {
                                            feedMinion.downloadFeed(dataUrl + kindleSuffix, viewIdentifier, viewConfiguration, chosenState);
                                        }
                                        else{
                                            final String finalDataUrl = dataUrl + kindleSuffix;
                                            rootView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        //clear copy
                                                        if (basicView instanceof InfinityRecyclerView) {
                                                            final InfinityRecyclerView recyclerView = (InfinityRecyclerView) basicView;
                                                            ContentAdapter adapter = (ContentAdapter) recyclerView.recyclerView.getAdapter();
                                                            if (adapter != null) {
                                                                ArrayList<FeedContent> data = adapter.items;

                                                                //Take a clone so we can reset it once we find out what
                                                                //template to use
                                                                final ContentAdapter updatedAdapter = new ContentAdapter();
                                                                updatedAdapter.items = data;
                                                                updatedAdapter.screenDensity = screenDensity;

                                                                resetRecyclerView(updatedAdapter, viewIdentifier, recyclerView, viewConfiguration, chosenState);

                                                                //Ensure that our adapter gets added on the main thread
                                                                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                                                    recyclerView.recyclerView.setAdapter(updatedAdapter);
                                                                } else {
                                                                    recyclerView.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                recyclerView.recyclerView.setAdapter(updatedAdapter);
                                                                            } catch (Exception ex) {
                                                                                ex.printStackTrace();
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            } else {
                                                                feedMinion.downloadFeed(finalDataUrl, viewIdentifier, viewConfiguration, chosenState);
                                                            }
                                                        }
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }, 250);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void loadScrollView(View basicView, String viewIdentifier, ViewConfiguration viewConfiguration) {
        try {
            // Each child template of a scroll view is regenerated as a fresh view in map order,
            // with no item data, and stacked in the single container.
            int templateNames = viewConfiguration.childTemplates.size();
            if (templateNames > 0) {
                ViewGroup scrollView = (ViewGroup) basicView;

                //If we already have a container, just use it's pointer, if not go make a new LinearLayout
                LinearLayout linearLayout;
                if (scrollView.getChildCount() != 1) {
                    linearLayout = new LinearLayout(basicView.getContext());
                    if (viewConfiguration.type.equals("PSLScrollView")) {
                        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    } else {
                        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    scrollView.addView(linearLayout);
                } else {
                    linearLayout = (LinearLayout) scrollView.getChildAt(0);
                    //Make sure we clear out the contents of this bad boy
                    //so we don't end up with double stacking
                    if (linearLayout.getChildCount() > 0) {
                        linearLayout.removeAllViews();
                    }
                }

                Set<Entry<String, ViewConfiguration>> entrySet = viewConfiguration.childTemplates.entrySet();
                Iterator<Entry<String, ViewConfiguration>> iterator = entrySet.iterator();

                while (iterator.hasNext()) {
                    Entry<String, ViewConfiguration> entry = iterator.next();

                    View view = generateView(entry.getKey(), entry.getValue(), null, true, basicView);
                    if (view != null) {
                        linearLayout.addView(view);
                    }
                }

                // The scroll position is reset to the top after rebuilding.
                scrollView.scrollTo(0, 0);

                //Check to ensure this view doesn't need to
                //be toggled because it is purchased or
                //already downloaded
                updatePurchasesAndDownloaded();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void displayDownloads(ViewConfiguration viewConfiguration, String viewIdentifier, State chosenState, View basicView) {
        try {
            IndexedHashMap<String, PS_EditionModel> downloadedEditions = downloadMinion.editionDataSource.getEditions(true);

            if (downloadedEditions != null) {
                int length = downloadedEditions.size();
                ArrayList<FeedContent> feedContent = new ArrayList<FeedContent>();

                if (length > 0) {
                    Set<Entry<String, PS_EditionModel>> entrySet = downloadedEditions.entrySet();
                    Iterator<Entry<String, PS_EditionModel>> iterator = entrySet.iterator();

                    while (iterator.hasNext()) {
                        PS_EditionModel edition = iterator.next().getValue();
                        FeedContent editionItem = new FeedContent();

                        //Add the name to this object
                        editionItem.strings = new HashMap<String, String>();
                        editionItem.strings.put("editionname", edition.name);
                        editionItem.strings.put("editionguid", edition.guid);
                        editionItem.strings.put("publicationguid", edition.pubGuid);
                        editionItem.strings.put("publicationname", edition.pubName);
                        editionItem.strings.put("editiondate", edition.date);
                        // Each downloaded edition becomes a feed item with lowercase keys for
                        // template bindings. The cover URL fills {EGUID} and {HEIGHT} from this
                        // view's layout height, with the same orientation fallback as
                        // generateView.
                        editionItem.strings.put("pagecount", Integer.toString(edition.pageCount));

                        //Add the cover image URL to this object
                        String urlPath = fragment.getString(R.string.urls_editionCover);
                        urlPath = urlPath.replace("{EGUID}", edition.guid);

                        LayoutConfiguration layoutConfiguration;
                        if(isPortrait == true) {
                            layoutConfiguration = viewConfiguration.portraitConfiguration;
                        }
                        else{
                            layoutConfiguration = viewConfiguration.landscapeConfiguration;
                        }

                        if(layoutConfiguration == null) {
                            if(isPortrait == false){
                                layoutConfiguration = viewConfiguration.portraitConfiguration;
                            }else{
                                layoutConfiguration = viewConfiguration.landscapeConfiguration;
                            }
                        }

                        urlPath = urlPath.replace("{HEIGHT}", Float.toString(layoutConfiguration.position.height));

                        //Stash the URL as imageurl so we can parse it
                        editionItem.strings.put("imageurl", urlPath);

                        feedContent.add(editionItem);
                    }
                }

                //Display the feed content now
                displayFeedContent(feedContent, viewConfiguration, viewIdentifier, chosenState, basicView);
            }
            else{
                Log.e(TAG, "Downloads are null");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showProgressDialog(boolean appearOnScreen, String title, String message) {
        try {
            // The dialog is created on the UI thread on first use. Until it exists, the toggle
            // runs only inside that posted runnable.
            if (progressDialog == null) {
                if(fragment != null && fragment.isAdded() == true) {
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressDialog = new ProgressDialog(fragment.getActivity());
                                progressDialog.setTitle(title);
                                progressDialog.setMessage(message);
                                progressDialog.setCancelable(true);
                                progressDialog.setCanceledOnTouchOutside(true);
                                toggleProgressbar(appearOnScreen, title, message);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                toggleProgressbar(appearOnScreen, title, message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void toggleProgressbar(boolean appearOnScreen, String title, String message){
        try {
            if (appearOnScreen == true) {
                if(fragment != null && fragment.isAdded() == true) {
                    if (title != null) {
                        progressDialog.setTitle((title.equals("") == true ? fragment.getString(R.string.str_downloading) : title));
                    }
                    if (message != null) {
                        progressDialog.setMessage((message.equals("") == true ? "Downloading..." : message));
                    }
                    progressDialog.show();
                }
            } else {
                // Dismissing before the dialog has been created throws a null pointer exception,
                // which the catch above swallows.
                progressDialog.dismiss();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void removeProgressView() {
        try {
            //Ensure that our progress bar only
            //fires on the UI thread
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                showProgressDialog(false, "", "");
            } else {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showProgressDialog(false, "", "");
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

    @SuppressLint("NewApi")
    public void displayFeedContent(ArrayList<FeedContent> downloadedFeedContent, ViewConfiguration viewConfiguration, String viewIdentifier, State suppliedState, View view) {
        try {
            if (downloadedFeedContent.size() == 0) {
            }

            View basicView = view;

            if (view == null && this.rootView != null) {
                basicView = this.rootView.findViewWithTag(viewIdentifier);
                // A row identifier such as "list_2" falls back to its base view "list" when no
                // exact tag exists.
                if (basicView == null && viewIdentifier.contains("_")) {
                    String tempTarget = viewIdentifier.substring(0, viewIdentifier.indexOf("_"));
                    basicView = this.rootView.findViewWithTag(tempTarget);
                }
            }

            //This view is a recyclerview, we use the current configuration to populate
            if (basicView instanceof InfinityRecyclerView) {
                final InfinityRecyclerView recyclerView = (InfinityRecyclerView) basicView;
                final ContentAdapter adapter = new ContentAdapter();
                adapter.screenDensity = screenDensity;
                adapter.items = downloadedFeedContent;

                resetRecyclerView(adapter, viewIdentifier, recyclerView, viewConfiguration, suppliedState);

                //Ensure that our adapter gets added on the main thread
                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                    recyclerView.recyclerView.setAdapter(adapter);
                } else {
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                recyclerView.recyclerView.setAdapter(adapter);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }

                //Is this an Auto scrolling recyclerView?
                if (adapter.autoScroll) {
                    Runnable runnable;
                    if (autoScrollRunners.containsKey(recyclerView)) {
                        runnable = autoScrollRunners.get(recyclerView);
                        recyclerView.removeCallbacks(runnable);
                    } else {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (recyclerView != null) {
                                        if (recyclerView.recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                                            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.recyclerView.getLayoutManager();
                                            if (layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                                                recyclerView.recyclerView.scrollBy(20, 0);
                                            } else {
                                                recyclerView.recyclerView.scrollBy(0, 20);
                                            }
                                            recyclerView.postDelayed(this, 100);
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        };

                        autoScrollRunners.put(recyclerView, runnable);
                    }
                    recyclerView.post(runnable);
                }
            } else if (basicView instanceof Spinner) {
                ArrayList<String> adapterContent = new ArrayList<String>();
                for (FeedContent content : downloadedFeedContent) {
                    HashMap<String, String> strings = content.strings;
                    // The spinner shows each item's "Name" string. The full items are kept by
                    // identifier so submitFormEvent can check that a selection exists.
                    adapterContent.add(strings.get("Name"));
                }

                adapterFeedContent.put(viewIdentifier, downloadedFeedContent);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(basicView.getContext(), android.R.layout.simple_list_item_1, adapterContent);

                Spinner spinner = (Spinner) basicView;
                NothingSelectedSpinnerAdapter nothingSelectedSpinnerAdapter = new NothingSelectedSpinnerAdapter(adapter, R.layout.spinner_row_nothing_selected, fragment.application);
                spinner.setAdapter(nothingSelectedSpinnerAdapter);

                if (suppliedState != null) {
                    nothingSelectedSpinnerAdapter.nothingSelectedText = StateMinion.getNamedBinding("placeHolder", suppliedState);
                    // The placeholder text falls back from placeHolder to dataCaptureField to the
                    // localized "choose" string.
                    if (nothingSelectedSpinnerAdapter.nothingSelectedText.equals("")) {
                        nothingSelectedSpinnerAdapter.nothingSelectedText = StateMinion.getNamedBinding("dataCaptureField", suppliedState);
                    }

                    String textColour = StateMinion.getNamedBinding("textColor", suppliedState);
                    if (textColour.equals("") == false) {
                        try {
                            int parsedTextColour = Color.parseColor(textColour);
                            nothingSelectedSpinnerAdapter.nothingSelectedTextColour = parsedTextColour;
                        } catch (IllegalArgumentException ex) {
                        }
                    }

                    //Set any font sizes
                    String textSize = StateMinion.getNamedBinding("textSize", suppliedState);
                    if (StaticUtils.isNotEmptyOrNull(textSize)) {
                        float textSizeF = Float.parseFloat(textSize) * screenDensity;
                        if (basicView instanceof TextView) {
                            ((TextView) basicView).setTextSize(textSizeF);
                        } else if (basicView instanceof ScrollingTextView) {
                            ((ScrollingTextView) basicView).textView.setTextSize(textSizeF);
                        }
                    }

                    //Font loading for spinner
                    String fontName = StateMinion.getNamedBinding("font", suppliedState);
                    String fontUrl = StateMinion.getNamedBinding("fontURL", suppliedState);
                    if (fontName.contains("Arial") || (fontName.equals("") == false && fontUrl.equals("") == false)) {
                        //Check to see if the font this element uses is installed, if not, try to load from
                        //the provided URL
                        FontsMinion.loadFont(spinner, fontName, fontUrl);
                    }
                }

                if (nothingSelectedSpinnerAdapter.nothingSelectedText.equals("")) {
                    nothingSelectedSpinnerAdapter.nothingSelectedText = fragment.getString(R.string.placeholder_spinner_choose);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally{
            if(eventMinion != null) {
                eventMinion.popEventBubble();
            }
        }

        // This dismisses any progress dialog once the content has been shown.
        showProgressDialog(false, "", "");
    }

    /**
     * Reset a recyclerview from existing adapter content that may have changed
     *
     * @param adapter
     * @param viewIdentifier
     * @param recyclerView
     * @param viewConfiguration
     * @param suppliedState
     */
    protected void resetRecyclerView(final ContentAdapter adapter, String viewIdentifier, final InfinityRecyclerView recyclerView, ViewConfiguration viewConfiguration, State suppliedState) {
        try {
            HashMap<String, String> compiledBindings = stateMinion.compileBindings(viewConfiguration, suppliedState);

            //Get the autoscroll setting from the configuration
            if (compiledBindings != null) {
                String value = compiledBindings.get("autoscroll");
                if (value != null) {
                    adapter.autoScroll = Boolean.parseBoolean(value);
                }

                //Get the minimum interitem spacing, if any
                value = compiledBindings.get("minimumInteritemSpacing");
                if (value != null) {
                    adapter.interItemSpacing = Integer.parseInt(value);
                }

                //Get the minimum line spacing, if any
                value = compiledBindings.get("minimumLineSpacing");
                if (value != null) {
                    adapter.lineSpacing = Integer.parseInt(value);
                }
            }

            //Add the templates that have been passed down through the view to this
            //adapter and then use the current state to figure out which one is
            //the default
            adapter.templates = viewConfiguration.childTemplates;
            adapter.viewMaker = this;

            SparseArray<ChildTemplate> nonDefaultTemplates = new SparseArray<ChildTemplate>();
            adapter.nonDefaultTemplates = nonDefaultTemplates;

            // suppliedState must not be null here; the bindings above tolerate null, but this line
            // does not.
            HashMap<String, ChildTemplate> templates = suppliedState.templates;
            adapter.childTemplates = templates;

            //If we didn't get any templates from the state
            //we have been supplied, use the default state
            if (templates == null) {
                HashMap<String, State> alternateStates;
                if (isPortrait) {
                    alternateStates = viewConfiguration.landscapeStates;
                } else {
                    alternateStates = viewConfiguration.portraitStates;
                }

                if (alternateStates != null) {
                    // The same-named state is looked up in the other orientation, so a
                    // landscape-only templates block still serves portrait.
                    State alternateState = alternateStates.get(suppliedState.name);
                    if (alternateState != null) {
                        templates = alternateState.templates;
                    }
                }

                //Assign the templates if we aren't able to...
                if (templates == null) {
                    if (isPortrait == false) {
                        alternateStates = viewConfiguration.landscapeStates;
                    } else {
                        alternateStates = viewConfiguration.portraitStates;
                    }

                    //If this ViewConfiguration has a state named default specified
                    //we pull that in
                    State alternateState = alternateStates.get("default");
                    if (alternateState != null) {
                        templates = alternateState.templates;
                    }

                    //If we ever don't have .templates, we use the templates
                    //from the default state of the other orientation
                    if (templates == null) {
                        if (isPortrait == true) {
                            alternateStates = viewConfiguration.landscapeStates;
                        } else {
                            alternateStates = viewConfiguration.portraitStates;
                        }

                        //If this ViewConfiguration has a state named default specified
                        //we pull that in
                        State defaultAlternateState = alternateStates.get("default");
                        // This is the last fallback. If the other orientation has no "default"
                        // state either, the null dereference is caught by the outer handler and
                        // the adapter is left partly configured.
                        templates = defaultAlternateState.templates;
                    }
                }
            }
            // View types index the resolved templates, so the adapter must hold those.
            adapter.childTemplates = templates;

            //If we got templates someway, somehow, use them and figure
            //out which ones are default and which are our non statics
            if (templates != null) {
                Set<Entry<String, ChildTemplate>> entrySet = templates.entrySet();
                Iterator<Entry<String, ChildTemplate>> iterator = entrySet.iterator();
                while (iterator.hasNext()) {
                    ChildTemplate childTemplate = iterator.next().getValue();

                    //Find the default template if we can
                    if (childTemplate.isDefault) {
                        adapter.defaultTemplate = childTemplate;
                    }

                    //Are we static?
                    if (childTemplate.rules != null && childTemplate.rules.size() > 0) {
                        ArrayList<String> rules = childTemplate.rules;
                        for (String rule : rules) {
                            // The row count is read from the adapter before empty placeholder
                            // items are inserted further down, so rule evaluation only sees feed
                            // rows.
                            int length = adapter.getItemCount();

                            //Evaluate the rule for each row
                            for (int r = 0; r < length; r++) {
                                String oneLineRule = rule.replace("$ROW", Integer.toString(r));

                                // Each rule is evaluated once per row with $ROW replaced by the
                                // row index; a result of exactly 1 toggles this template on that
                                // row. For example, "$ROW % 3 == 0" over 7 items marks rows 0, 3
                                // and 6. A second matching rule for the same row removes the entry
                                // again, so two matching rules cancel out.
                                int result = new Expression(oneLineRule).eval().intValue();
                                if (result == 1) {
                                    //It doesn't exit yet, so lets attach it
                                    if (nonDefaultTemplates.get(r) == null) {
                                        nonDefaultTemplates.append(r, childTemplate);
                                    }
                                    //We found that it already exists, so we take this off.
                                    else {
                                        nonDefaultTemplates.remove(r);
                                    }
                                }
                            }
                        }
                    }
                }

                //If there is no default section, just use whatever section is the first one
                if (adapter.defaultTemplate == null) {
                    // This falls back to the first entry of the templates resolved above.
                    adapter.defaultTemplate = templates.entrySet().iterator().next().getValue();
                }

                //Do we have more than one cell thyat we expect?
                if (adapter.templates.size() > 1) {
                    SparseIntArray typeMap = new SparseIntArray();

                    int length = adapter.items.size();
                    //Add our default template
                    ArrayList<String> existingOrder = new ArrayList<String>();
                    existingOrder.add(adapter.defaultTemplate.id);

                    for (int i = 0; i < length; i++) {
                        //Use this item position for a
                        //look up to see if it is a non == default template
                        ChildTemplate nonTemplate = nonDefaultTemplates.get(i);
                        if (nonTemplate != null) {
                            //If our section doesn't exist, add it
                            if (existingOrder.contains(nonTemplate.id) == false) {
                                existingOrder.add(nonTemplate.id);
                            }

                            //Now we find where in the order of templates
                            //this item comes from, if it is a template,
                            //it will exist and that is the ORDER we are
                            //going to keep this stuff in
                            int indexOf = 0;
                            // indexOf is the position of the template's key in the state's
                            // template map's iteration order. It becomes the view type stored in
                            // typeMap, so that order must not change between builds.
                            iterator = entrySet.iterator();

                            while (iterator.hasNext()) {
                                Entry<String, ChildTemplate> entry = iterator.next();
                                if (nonTemplate.id.equalsIgnoreCase(entry.getKey())) {
                                    break;
                                }

                                indexOf++;
                            }

                            //Templates that don't consume the feed get an empty
                            //item inserted at their position
                            if (!nonTemplate.consumesFeed) {
                                FeedContent emptyItem = new FeedContent();
                                // Inserting an empty item shifts every later feed item down by
                                // one, so a non-consuming template at row 2 of 5 items yields 6
                                // items with the original item 2 at index 3. The loop bound was
                                // fixed before the insert, so the last shifted item is not
                                // revisited.
                                adapter.items.add(i, emptyItem);
                            }

                            // Only rows that use a non-default template get a typeMap entry; rows
                            // without one are left to the adapter's default handling.
                            typeMap.put(i, indexOf);
                        }
                    }

                    adapter.typeMap = typeMap;
                }

                //Pass through each cell looking for our non default templates for
                int length = adapter.items.size();

                //If we are refreshing after a rotation, don't add templates over the old
                //ones.
                if (isFromRotation == false) {
                    // After a rotation the cells already exist, so regenerating them would stack
                    // duplicate views.
                    for (int i = 0; i < length; i++) {
                        ChildTemplate selectedTemplate = adapter.nonDefaultTemplates.get(i);
                        if (selectedTemplate == null) {
                            selectedTemplate = adapter.defaultTemplate;
                        }

                        ViewConfiguration cellViewConfiguration = adapter.templates.get(selectedTemplate.id);
                        // Cell identifiers follow the "<identifier>_<row>" form, for example
                        // "cell_4". handleChildViews and updateView rely on the first "_" to carry
                        // the row suffix down to children.
                        String identifier = cellViewConfiguration.identifier + "_" + Integer.toString(i);
                        FeedContent feedContent = adapter.items.get(i);

                        generateView(identifier, cellViewConfiguration, feedContent, true, recyclerView);
                    }

                    //If any of the items in the block had a trigger
                    //of viewDidLoad, we should execute it now
                    handleViewDidLoads();
                }

                //Relayout the tableview
                ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = globalLayoutListeners.get(viewIdentifier);
                if (onGlobalLayoutListener == null) {
                    onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @SuppressLint("NewApi")
                        @Override
                        public void onGlobalLayout() {
                            try {
                                // Global layout fires before measurement too; grid columns cannot
                                // be computed from a zero size.
                                if (recyclerView.getMeasuredWidth() != 0 && recyclerView.getMeasuredHeight() != 0) {
                                    // mCompletedLayouts makes the relayout run once per recycler
                                    // view per template load. loadTemplate replaces the list,
                                    // which lets a fresh load lay out again.
                                    if (mCompletedLayouts.contains(recyclerView) == false) {
                                        mCompletedLayouts.add(recyclerView);

                                        if (Build.VERSION.SDK_INT < 16) {
                                            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        } else {
                                            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }

                                        relayoutRecyclerView(recyclerView, viewConfiguration);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                    globalLayoutListeners.put(viewIdentifier, onGlobalLayoutListener);
                } else {
                    if (Build.VERSION.SDK_INT < 16) {
                        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
                    } else {
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
                    }
                }

                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Relayout a tables view for rotation
     *
     * @param recyclerView
     */
    protected void relayoutRecyclerView(final InfinityRecyclerView recyclerView, ViewConfiguration viewConfiguration) {
        try {
            String stateName = chosenStates.get(viewConfiguration.identifier);
            if (stateName == null) {
                stateName = "default";
            }
            State suppliedState = stateMinion.getChosenState(viewConfiguration, stateName, isPortrait);

            ContentAdapter adapter = (ContentAdapter) recyclerView.recyclerView.getAdapter();
            if (adapter != null) {
                final int listLength = adapter.getItemCount();

                if (listLength > 0) {
                    boolean isLandscape = false;

                    HashMap<String, String> compiledBindings = stateMinion.compileBindings(viewConfiguration, suppliedState);
                    int interItemSp = 0;
                    int lineSp = 0;

                    if (compiledBindings != null) {
                        String value = compiledBindings.get("scrollHorizontally");
                        if (value != null) {
                            isLandscape = Boolean.parseBoolean(value);
                        }
                    }

                    LinearLayoutManager layoutManager;
                    //Table views always try to be vertical, so we treat them
                    //this way.
                    if (viewConfiguration.type.equalsIgnoreCase("PSLTableView") == false) {
                        adapter.isLandscape = isLandscape;
                        int added = 0;
                        int rowNumber = listLength;

                        //Get the padding etc of the recycler view
                        int paddingTop = recyclerView.getPaddingTop();
                        int paddingBottom = recyclerView.getPaddingBottom();
                        int paddingLeft = recyclerView.getPaddingLeft();
                        int paddingRight = recyclerView.getPaddingRight();

                        int measuredWidth = recyclerView.getMeasuredWidth();
                        int measuredHeight = recyclerView.getMeasuredHeight();

                        //Attempt to sort out the number in each row.
                        //The padding on the recyclerview lessens the available real-estate
                        //to draw so we interogate the view payload and stop our attempts
                        //when our max row or column counts are met
                        for (int templateCounter = 0; templateCounter <= 1000; templateCounter++) {
                            //Find the current template
                            ChildTemplate template = adapter.nonDefaultTemplates.get(templateCounter);
                            if (template == null) {
                                template = adapter.defaultTemplate;
                            }

                            ViewConfiguration currentViewConfiguration = adapter.templates.get(template.id);

                            //Handle dimension and amount changes
                            LayoutConfiguration layoutConfiguration;
                            if (isPortrait == true) {
                                layoutConfiguration = currentViewConfiguration.portraitConfiguration;
                            } else {
                                layoutConfiguration = currentViewConfiguration.landscapeConfiguration;
                            }

                            if (layoutConfiguration == null) {
                                if (isPortrait == false) {
                                    layoutConfiguration = currentViewConfiguration.portraitConfiguration;
                                } else {
                                    layoutConfiguration = currentViewConfiguration.landscapeConfiguration;
                                }
                            }

                            //Backfill for sizing :\
                            Position position = layoutConfiguration.position;

                            int indexHeight = (int) (position.height * zoom * screenDensity);
                            int indexWidth = (int) (position.width * zoom * screenDensity);

                            //We want to keep track of how much room is used up
                            //by our items so we reduce our X count to get a
                            //good idea what the bounds is euthor width or height
                            //depending on the orientation we are being rotated for

                            //Vertical scrolling
                            if (isLandscape == false) {
                                //Figure out if this item will fit
                                int addition = indexWidth + interItemSp;

                                //Redundant code check, basically if these things are bigger than the screen, fit them only.
                                if (indexWidth > measuredWidth) {
                                    addition = measuredWidth;
                                }

                                //Add the width of this cell to our serialized
                                //result
                                added += addition;

                                //If the addition of this number of cells from this cell-index forward
                                //exceeds our bounds, we bail
                                if ((added + paddingLeft + paddingRight) > measuredWidth) {
                                    rowNumber = templateCounter;

                                    //The bounds less the last row + interItemSpacing
                                    int boundsLeft = added - (addition + interItemSp);
                                    break;
                                }
                            } // Horizontal scrolling
                            else {
                                //Figure out if this item will fit
                                int addition = indexHeight + lineSp;

                                //Redundant code check, basically if these things are bigger than the screen, fit them only.
                                if (indexHeight > measuredHeight) {
                                    addition = measuredHeight;
                                }

                                //Add the height of this cell to our serialized
                                //result
                                added += addition;

                                //If the addition of this number of cells from this cell-index forward
                                //exceeds our bounds, we bail
                                if ((added + paddingTop + paddingBottom) > measuredHeight) {
                                    rowNumber = templateCounter;

                                    //The bounds less the last row + lineSpacing
                                    int boundsUp = added - (addition + lineSp);
                                    break;
                                }
                            }
                        }

                        // A first cell that already overflows gives a span of 0, which
                        // GridLayoutManager does not accept, so the span is clamped to 1.
                        if (rowNumber < 1) {
                            rowNumber = 1;
                        }

                        layoutManager = new GridLayoutManager(this.rootView.getContext(), rowNumber);
                    } else {
                        layoutManager = new LinearLayoutManager(rootView.getContext());
                    }

                    if (isLandscape) {
                        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    } else {
                        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    }

                    recyclerView.recyclerView.setLayoutManager(layoutManager);
                    if (recyclerView.recyclerView.getAdapter() != null && recyclerView.recyclerView.getAdapter().getItemCount() > 0) {
                        recyclerView.recyclerView.getAdapter().notifyDataSetChanged();

                        int scrollToX = recyclerView.recyclerView.getScrollX();
                        int scrollToY = recyclerView.recyclerView.getScrollY();
                        // The scroll offset is reset to the origin after the layout manager is
                        // replaced.
                        recyclerView.recyclerView.smoothScrollBy(0 - scrollToX, 0 - scrollToY);
                    }
                }

                //Mark the load as complete after a short delay
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.loadComplete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, 150);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Update a particular view with the content sent
     */
    public synchronized void updateView(View passedBasicView, ViewConfiguration viewConfiguration, int adapterPosition, FeedContent itemData) {
        try {
            if (viewConfiguration != null) {
                String identifier = (String) passedBasicView.getTag();

                if(objectMinion.sanityCheck(viewConfiguration.identifier, passedBasicView)) {
                    State state = stateMinion.getChosenState(viewConfiguration, fragment.application.defaultState, isPortrait);
                    //If local chosenStates has state for this identifier, fetch the correct one
                    if (chosenStates.containsKey(identifier)) {
                        state = stateMinion.getChosenState(viewConfiguration, chosenStates.get(identifier), isPortrait);
                    }

                    //Check to see if we are on a UI thread before we start
                    //trying to mess with the views
                    final State stateToUse = state;
                    if (Looper.getMainLooper().equals(Looper.myLooper())) {
                        // State is only applied when the tag still matches this row, because
                        // recycled views may have been rebound to another position.
                        if (identifier.equals(viewConfiguration.identifier + "_" + Integer.toString(adapterPosition))) {
                            stateMinion.applyState(passedBasicView, stateToUse, itemData, viewConfiguration);
                        }
                    } else {
                        // This runnable is built but never posted, so off the main thread no state
                        // is applied to this view.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (stateMinion != null) {
                                        String identifier = (String) passedBasicView.getTag();
                                        if (identifier.equals(viewConfiguration.identifier + "_" + Integer.toString(adapterPosition))) {
                                            stateMinion.applyState(passedBasicView, stateToUse, itemData, viewConfiguration);
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        };
                    }

                    if (passedBasicView instanceof ViewGroup && (passedBasicView instanceof ProgressBarTextView) == false) {
                        ViewGroup viewGroup = (ViewGroup) passedBasicView;
                        int childCount = viewGroup.getChildCount();
                        if (childCount > 0) {
                            for (int childIndex = 0; childIndex < childCount; childIndex++) {
                                View childView = viewGroup.getChildAt(childIndex);
                                if (childView.getTag() != null) {
                                    String childIdentifier = (String) childView.getTag();
                                    //The check for a position of -1 allows for faster
                                    //eventing if we have like switch controls in a big grid
                                    if (childIdentifier.contains("_") && adapterPosition != -1) {
                                        childIdentifier = childIdentifier.split("_")[0] + "_" + Integer.toString(adapterPosition);
                                    }

                                    childView.setTag(childIdentifier);
                                    ViewConfiguration childViewConfiguration = uniqueConfigurations.get(childIdentifier);
                                    if (childViewConfiguration == null) {
                                        childViewConfiguration = viewConfiguration.childTemplates.get(childIdentifier.split("_")[0]);
                                        // Per-row configurations are cached on first sight, keyed
                                        // by their row-suffixed identifier.
                                        uniqueConfigurations.put(childIdentifier, childViewConfiguration);
                                    }

                                    updateView(childView, childViewConfiguration, adapterPosition, itemData);
                                } else {
                                    updateView(childView, null, adapterPosition, itemData);
                                }
                            }
                        }
                    }

                    //Update our list of content by view identifier
                    if (StaticUtils.isNotEmptyOrNull(identifier)) {
                        feedContent.put(identifier, itemData);
                    }

                    if (viewConfiguration.events != null && viewConfiguration.events.size() > 0) {
                        //Iterate over the events and update any that may have in place
                        eventMinion.parseEvents(viewConfiguration, passedBasicView, identifier, itemData);
                    }

                    checkDownloaded(passedBasicView, viewConfiguration, itemData);
                }
            } else if (passedBasicView instanceof ViewGroup && (passedBasicView instanceof ProgressBarTextView) == false) {
                ViewGroup viewGroup = (ViewGroup) passedBasicView;
                int childCount = viewGroup.getChildCount();
                if (childCount > 0) {
                    for (int childIndex = 0; childIndex < childCount; childIndex++) {
                        View childView = viewGroup.getChildAt(childIndex);
                        if (childView.getTag() != null) {
                            String childIdentifier = (String) childView.getTag();
                            //The check for a position of -1 allows for faster
                            //eventing if we have like switch controls in a big grid
                            if (childIdentifier.contains("_") && adapterPosition != -1) {
                                childIdentifier = childIdentifier.split("_")[0] + "_" + Integer.toString(adapterPosition);
                            }

                            childView.setTag(childIdentifier);
                            ViewConfiguration childViewConfiguration = uniqueConfigurations.get(childIdentifier);
                            if (childViewConfiguration == null) {
                                // Here viewConfiguration is null, so this lookup throws. The catch
                                // stops processing the remaining children.
                                childViewConfiguration = viewConfiguration.childTemplates.get(childIdentifier.split("_")[0]);
                                uniqueConfigurations.put(childIdentifier, childViewConfiguration);
                            }

                            updateView(childView, childViewConfiguration, adapterPosition, itemData);
                        } else {
                            updateView(childView, null, adapterPosition, itemData);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void processOnResume() {
        try {
            //& we know it is ready, we can check against our
            //viewWillAppear triggers on views and run
            //them
            if (isReady) {
                synchronized (eventMinion.viewsThatWillAppear) {
                    int views = eventMinion.viewsThatWillAppear.size();
                    if (views > 0) {
                        // The set is copied to an array under its lock, so doEvents can change the
                        // set without breaking the iteration.
                        Object[] array = eventMinion.viewsThatWillAppear.toArray();
                        for (Object identifier : array) {
                            //Find the view now
                            View basicView = rootView.findViewWithTag(identifier);
                            if (basicView != null) {
                                eventMinion.doEvents(basicView, "viewWillAppear");
                            }
                        }
                    }
                }

                //Check if any of my images in the Inbox require
                //an update
                fragment.application.notifyInboxUpdate();
            }

            downloadMinion.setListener();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /************************************************************
     * Toggle the visibility of the screen to hide the menu bar
     * when tapped.  We don't want to touch the reader
     ***********************************************************/
    public void toggleVisibility(String menuIdentifier, View fakeView) {
        try {
            // Reader views and their subtrees are never toggled. Only tagged leaf views are
            // changed, and the menu itself is skipped.
            if (fakeView instanceof ReaderView == false) {
                if (fakeView instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) fakeView;
                    int cc = viewGroup.getChildCount();
                    for (int i = 0; i < cc; i++) {
                        toggleVisibility(menuIdentifier, viewGroup.getChildAt(i));
                    }
                }
                else {
                    Object tag = fakeView.getTag();
                    if (tag != null && tag instanceof String) {
                        String identifier = (String) tag;
                        if (identifier.equals(menuIdentifier) == false) {
                            if (fakeView.getVisibility() == View.VISIBLE) {
                                fakeView.setVisibility(View.INVISIBLE);
                            } else {
                                fakeView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /************************************************************
     * Set a known menu bar visibility on a list of views
     ***********************************************************/
    public void setMenuBarVisibility(String menuIdentifier, View fakeView, int visibility) {
        try {
            if (fakeView instanceof ReaderView == false) {
                if (fakeView instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) fakeView;
                    int cc = viewGroup.getChildCount();
                    for (int i = 0; i < cc; i++) {
                        setMenuBarVisibility(menuIdentifier, viewGroup.getChildAt(i), visibility);
                    }
                } else {
                    Object tag = fakeView.getTag();
                    if (tag != null && tag instanceof String) {
                        String identifier = (String) tag;
                        if (identifier.equals(menuIdentifier) == false) {
                            fakeView.setVisibility(visibility);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // 12345, 785, 12346 and 12347 are request and result codes shared with the launching
            // activities. Results from other requests either jump to a page or replay the returned
            // events.
            if (requestCode != 12345) {
                if(resultCode == 785){
                    //Find the readerView again
                    View view = rootView.findViewWithTag(fragment.application.readerComponentId);
                    if (view instanceof ReaderView) {
                        ReaderView readerView = (ReaderView) view;

                        String intentResult = data.getStringExtra("parentPage");

                        if (intentResult != null) {
                            int pos = Integer.parseInt(intentResult.toString());

                            // The page extra is 1-based and jumpToPage takes a 0-based index, so
                            // page 5 becomes index 4.
                            readerView.readerFragment.jumpToPage(0, pos - 1);
                        }
                    }
                }
                else {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        ArrayList<Event> events = (ArrayList<Event>) bundle.get("eventsBundle");

                        //Iterate over all required events and add them to the stack
                        for (Event event : events) {
                            if (event.params != null) {
                                //We can't count on the first parameter being the identifier,
                                //so we search for it specifically
                                String identifier = null;

                                Set<Entry<String, String>> entrySet = event.params.entrySet();
                                Iterator<Entry<String, String>> iterator = entrySet.iterator();
                                while (iterator.hasNext()) {
                                    Entry<String, String> entry = iterator.next();
                                    // Each event's target is located by the "target" param key,
                                    // not by its position. Events without a target are dropped.
                                    if (entry.getKey().equals("target")) {
                                        identifier = entry.getValue();
                                        break;
                                    }
                                }

                                if (identifier != null) {
                                    View basicView = rootView.findViewWithTag(identifier);
                                    ViewConfiguration viewConfiguration = viewConfigurations.get(identifier);
                                    if (viewConfiguration == null) {
                                        viewConfiguration = uniqueConfigurations.get(identifier);
                                    }

                                    //Create and add our basic event bubble to the stack
                                    EventBubble eventBubble = new EventBubble();
                                    eventBubble.event = event;
                                    eventBubble.view = basicView;
                                    eventBubble.identifier = identifier;
                                    eventBubble.viewConfiguration = viewConfiguration;

                                    //Add our event to the events stack
                                    eventMinion.eventBubbles.add(eventBubble);
                                }
                            }
                        }

                        //Pop the first bubble up
                        eventMinion.popEventBubble();
                    }
                }
            } else if (resultCode == 12346) {
                //Log in and track the last kicker
                if (OAuth.isLoggedIn(fragment.getActivity())) {
                    if (eventMinion.lastEventBubble != null) {
                        EventBubble bubble = eventMinion.lastEventBubble;
                        eventMinion.mDispatcher.doEvent(bubble.event, bubble.itemData, bubble.view, bubble.identifier, bubble.viewConfiguration, bubble.target, bubble.trigger);
                    }
                }
            } else if (resultCode == 12347) {
                fragment.getActivity().setResult(12346);
                fragment.getActivity().finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The data capture editable object has been submitted, so we gather up
     * all the values in all the fields
     */
    public void submitFormEvent() {
        try {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            Set<Entry<String, String[]>> entrySet = formFieldViews.entrySet();
            Iterator<Entry<String, String[]>> iterator = entrySet.iterator();

            //Toggle things if error occurs
            int errors = 0;

            while (iterator.hasNext()) {
                Entry<String, String[]> entry = iterator.next();
                String key = entry.getKey();
                // Each form entry is {name, optional, hexColour, dataCaptureField}, so every array
                // must hold at least 4 elements.
                String name = entry.getValue()[0];
                boolean optional = Boolean.parseBoolean(entry.getValue()[1]);

                //Extra values to use to make sure that we have
                //valid responses in the field
                String hexColour = entry.getValue()[2];
                String dataCaptureField = entry.getValue()[3];

                String value = "";
                View basicView = rootView.findViewWithTag(key);
                if (basicView instanceof TextView) {
                    TextView editText = (TextView) basicView;
                    value = editText.getText().toString();
                } else if (basicView instanceof Spinner) {
                    Spinner spinner = (Spinner) basicView;

                    ArrayList<FeedContent> feedContent = adapterFeedContent.get(key);
                    if (feedContent != null) {
                        Object selectedItem = spinner.getSelectedItem();
                        if (selectedItem != null) {
                            value = (String) selectedItem;
                        }
                    }
                }

                //If this key IS required but is a null value,
                //OR if the field demands an email, but isn't one
                boolean valid = false;
                //If our field is optional, we skip this check
                if (optional) {
                    valid = true;
                }
                //If it is an email field, we do a non tested
                //isValid check on it only
                else if (dataCaptureField.equalsIgnoreCase("email")) {
                    if (StaticUtils.isValidEmail(value)) {
                        valid = true;
                    }
                } else if (!value.equals("")) {
                    valid = true;
                }

                if (valid) {
                    //Add our value, and move on
                    nameValuePairs.add(new BasicNameValuePair(name, value));

                    //Return all elements to proper colour
                    int newColour = Color.parseColor(hexColour);
                    if (basicView instanceof Spinner == false) {
                        basicView.setBackgroundResource(0);
                        basicView.setBackgroundColor(newColour);
                    } else {
                        basicView.getBackground().setColorFilter(newColour, PorterDuff.Mode.SRC_ATOP);
                    }
                } else {
                    //Turn this element red
                    errors++;

                    if (basicView instanceof Spinner == false) {
                        basicView.setBackgroundResource(R.drawable.button_colourable);
                        basicView.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        basicView.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }

            // Nothing is posted unless every field passes; failing fields are tinted red and
            // counted.
            if (errors == 0) {
                String urlEncodedString = URLEncodedUtils.format(nameValuePairs, "utf-8");

                //Create a class for form posting and get
                //it ready to throw data around.  Post the
                //task and keep moving
                FormPostTask task = new FormPostTask();
                task.encodedString = urlEncodedString;

                //Build the endpoint and callback
                String urlServer = fragment.getString(R.string.dns_root) + fragment.getString(R.string.urls_formPost);

                //INSERT APPID INTO PATH
                urlServer = urlServer.replace("{APPID}", fragment.getString(R.string.config_appId));

                //INSERT PLATFORMID INTO PATH
                urlServer = urlServer.replace("{PLATFORMID}", fragment.application.getApplicationPlatform());

                //INSERT RND INTO PATH
                urlServer = urlServer.replace("{RND}", Double.toString(Math.random() * 100));

                task.urlServer = urlServer;

                //Create the completion listener that handles errors
                //and closes the activity out when finished
                com.sollario.infinity.components.Listeners.UploadCompletionListener completionListener = new com.sollario.infinity.components.Listeners.UploadCompletionListener() {
                    @Override
                    public void uploadResponse(String response) {
                    }

                    @Override
                    public void finished(Boolean result) {
                        Log.d("ViewMaker", "completed upload");
                        try {
                            if(fragment != null && fragment.isAdded() && fragment.application != null) {
                                if (result == true) {
                                    SharedPreferences prefs = fragment.application.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("showDataCapture", true);
                                    editor.commit();
                                }


                                Toast.makeText(fragment.application, fragment.getString(R.string.toasts_thankYouForSubmitting), Toast.LENGTH_SHORT).show();
                            }
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                        finally{
                            // The activity finishes whatever the result, when it is still
                            // available.
                            if (fragment != null && fragment.getActivity() != null) {
                                fragment.getActivity().finish();
                            }
                        }
                    }
                };
                task.completionListener = completionListener;
                task.execute();
            } else {
                if(fragment != null && fragment.isAdded() && fragment.application != null) {
                    Toast.makeText(fragment.application, fragment.getString(R.string.errors_dataCapture_incomplete), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void replaceView(String target, ViewConfiguration rootViewConfiguration, View targetView, FeedContent itemData) {
        try {
            //Find the target view and it's target configuration
            ViewGroup.LayoutParams params = targetView.getLayoutParams();
            ViewGroup viewGroup = (ViewGroup) targetView.getParent();

            //Generate the new view via the viewConfiguration
            View view = generateView(target, rootViewConfiguration, itemData, true, viewGroup);

            //Remove the target and place in the new view
            int index = viewGroup.indexOfChild(targetView);
            viewGroup.removeView(targetView);
            viewGroup.addView(view, index);

            view.setLayoutParams(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void destroy() {
        // Only the inbox images this instance added are removed from the shared application list.
        if (inboxImageViews.size() > 0) {
            InfinityApplication.getInstance().inboxImageViews.removeAll(inboxImageViews);
        }
        this.rootView = null;
        this.generatedView = null;

        //Tell the minions we are done
        this.downloadMinion.destroy();
        this.downloadMinion = null;

        this.stateMinion = null;

        this.eventMinion.destroy();
        this.eventMinion = null;

        this.feedMinion = null;
        this.objectMinion = null;

        this.readyListener = null;
        this.remakeListener = null;
        this.fragment = null;
    }

    public void setScreenDensity(float screenDens) {
        this.screenDensity = screenDens;
    }

    public void concealRecyclerViews() {
        try {
            if (recyclerViews != null && recyclerViews.size() > 0) {
                Collection<InfinityRecyclerView> infinityRecyclerViews = recyclerViews.values();
                for (InfinityRecyclerView recyclerView : infinityRecyclerViews) {
                    recyclerView.beginLoad();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
