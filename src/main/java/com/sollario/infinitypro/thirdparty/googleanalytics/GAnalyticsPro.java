/*
 * Sends Google Analytics event and screen-view hits based on a downloaded configuration.
 * loadConfig starts the inherited config download, which is built from getDownloader and
 * getDownloadListener. On success the listener stores the configuration, prepares the custom
 * dimensions and tells the tracking listener it is ready. On failure it only signals ready.
 * trackEvent and trackState both go through track, which looks up the name in the configuration's
 * event list, fills '%...%' placeholders from caller parameters and sends either an event or a
 * screen view; until a configuration arrives, mConfig is null and track sends nothing.
 */
package com.sollario.infinitypro.thirdparty.googleanalytics;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.component.feed.Downloader_Feed;
import com.sollario.infinitypro.component.feed.Downloader_GoogleAnalytics;
import com.sollario.infinitypro.component.tracking.TrackingSystem;
import com.sollario.infinitypro.object.googleanalytics.GAnalyticsEvents;
import com.sollario.infinitypro.object.googleanalytics.GAnalyticsProConfig;
import com.sollario.readersdk.utils.StaticUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GAnalyticsPro extends TrackingSystem {
    /**
     * Downloaded configuration: null until downloadComplete runs, and still null after a failed
     * download, which keeps track from sending anything.
     */
    protected GAnalyticsProConfig		mConfig;
    /**
     * Custom dimension templates keyed by dimension index, with app version and device type
     * already filled in; any other placeholders are filled for each hit by applyParams.
     */
    protected SparseArray<String>		mCustomDimensions;
    /**
     * Optional feed URL override, copied into each downloader that getDownloader creates.
     */
    protected String					mFeedUrl;


    public GAnalyticsPro(InfinityProApplication _application) {
        super(_application);

    }

    public void loadConfig() {
        try {
            downloadTrackingConfig(mApplication);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
	}

    /**
     * The URL stays in mFeedUrl after this call, so every later downloader from getDownloader uses
     * it too.
     */
    public void loadConfig(String url) {
        try {
            mFeedUrl = url;
            downloadTrackingConfig(mApplication);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Downloader_Feed getDownloader() {
        Downloader_GoogleAnalytics downloder_GoogleAnalytics = new Downloader_GoogleAnalytics();
        // A null or empty override leaves the downloader's own feed URL unchanged.
        if (!TextUtils.isEmpty(mFeedUrl)) {
            downloder_GoogleAnalytics.mFeedUrl = mFeedUrl;
        }

        return downloder_GoogleAnalytics;
    }

    @Override
    public Listeners.Listener_FeedDownloads getDownloadListener() {
        return new Listeners.Listener_GoogleAnalytics() {
            @Override
            public void downloadComplete(GAnalyticsProConfig analyticsProConfig) {
                try {
                    // The configuration must be stored before replaceCustomDimensions, which reads
                    // its dimension templates from mConfig.
                    mConfig = analyticsProConfig;

                    replaceCustomDimensions();

                    // Requests the default tracker for the configured ID; track asks for the
                    // tracker again with the same ID on every hit.
                    if (!TextUtils.isEmpty(mConfig.mTrackingID)) {
                        mApplication.getDefaultTrack(mConfig.mTrackingID);
                    }
                    // Ready is reported whether or not a tracking ID was configured.
                    if(mTrackingListener!=null)
                        mTrackingListener.ready();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void downloadFailed() {
                try {
                    // Failure still reports ready so waiting callers can go on; with mConfig left
                    // null, later track calls send nothing.
                    if(mTrackingListener!=null)
                            mTrackingListener.ready();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    /*
    Copies the configured custom dimensions, filling in the app version and device type placeholders
    */
    protected void replaceCustomDimensions() {
        try {
            if(mConfig!=null && mConfig.mCustomDimensions!=null) {
                String AppVersion = StaticUtils.getAppVersion(mApplication);
                String DeviceType = (mApplication.isPhone ? mApplication.getString(R.string.ga_deviceType_phone) : mApplication.getString(R.string.ga_deviceType_tablet));

                int dimensionCount = mConfig.mCustomDimensions.size();
                // With zero configured dimensions, mCustomDimensions is not reset and keeps any
                // map built from an earlier configuration.
                if (dimensionCount > 0) {
                    mCustomDimensions = new SparseArray<>();

                    for (int counter = 0; counter < dimensionCount; counter++) {
                        int Key = mConfig.mCustomDimensions.keyAt(counter);
                        String Value = mConfig.mCustomDimensions.get(Key);
                        // Empty values are skipped, so that index gets no dimension; for example
                        // "v%APP_VERSION%" with app version 2.4 is stored as "v2.4".
                        if (!TextUtils.isEmpty(Value)) {
                            if(Value.contains(GAnalyticsProConsts.Labels.LABELS_APP_VERSION)) {
                                Value = Value.replace(GAnalyticsProConsts.Labels.LABELS_APP_VERSION,AppVersion);
                            }
                            if(Value.contains(GAnalyticsProConsts.Labels.LABELS_DEVICE_TYPE)) {
                                Value = Value.replace(GAnalyticsProConsts.Labels.LABELS_DEVICE_TYPE,DeviceType);
                            }

                            mCustomDimensions.put(Key, Value);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * trackEvent and trackState behave the same: whether an event or a screen view is sent depends
	 * on the configured entry's mIsEvent, not on which method was called.
	 */
	@Override
	public void trackEvent(String eventName, HashMap<String, String> params) {
		track(eventName, params);
	}

	@Override
	public void trackState(String stateName, HashMap<String, String> params) {
		track(stateName, params);
	}

    /**
     * Sends one hit for a configured, enabled name; unknown or disabled names, a missing tracker
     * or an empty event list send nothing, and any exception is printed and swallowed.
     */
    protected void track(String name, HashMap<String, String> params) {
        try {
            if(mConfig!=null) {
                Tracker tracker = mApplication.getDefaultTrack(mConfig.mTrackingID);
                if (tracker != null && mConfig != null && mConfig.mEventList != null && mConfig.mEventList.size() > 0) {
                            GAnalyticsEvents state = mConfig.mEventList.get(name);
                            if (state != null && state.mEnabled) {
                                String Category;
                                String Action;
                                String Label;

                                if (params == null) {
                                    params = new HashMap<>();
                                }
                                // Adds the current orientation to the caller's map, creating one
                                // if null, so templates can always use %DEVICE_ORIENTATION%; any
                                // value other than portrait is reported as landscape.
                                params.put(GAnalyticsProConsts.Labels.LABELS_DEVICE_ORIENTATION, (mApplication.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape"));
                                if (state.mIsEvent) {

                                    Category = state.mCategory;
                                    Action = state.mAction;
                                    Label = state.mLabel;

                                    //Replace params (set above)
                                    if (params != null && params.size() > 0) {
                                        Set<Map.Entry<String, String>> setHm = params.entrySet();
                                        for (Map.Entry<String, String> entryInner : setHm) {
                                            // Each parameter key is replaced in category, action
                                            // and label; for example, a category "%PUBNAME%" with
                                            // the parameter %PUBNAME%=Daily becomes "Daily".
                                            if (!TextUtils.isEmpty(Category) && Category.contains(entryInner.getKey())) {	//Category is required
                                                Category = Category.replace(entryInner.getKey(), entryInner.getValue());
                                            }
                                            if (!TextUtils.isEmpty(Action) && Action.contains(entryInner.getKey())) {
                                                Action = Action.replace(entryInner.getKey(), entryInner.getValue());
                                            }
                                            if (!TextUtils.isEmpty(Label) && Label.contains(entryInner.getKey())) {
                                                Label = Label.replace(entryInner.getKey(), entryInner.getValue());
                                            }
                                        }
                                    }

                                    //Dispatch
                                    if (Action != null && !TextUtils.isEmpty(Action) && Category != null && !TextUtils.isEmpty(Category)) {
                                        // An event is only sent when category and action are both
                                        // non-empty after substitution; the label is added only
                                        // when present.
                                        HitBuilders.EventBuilder event;
                                        if (Label != null && !TextUtils.isEmpty(Label)) {
                                            event = new HitBuilders.EventBuilder().setCategory(Category).setAction(Action).setLabel(Label);
                                        } else {
                                            event = new HitBuilders.EventBuilder().setCategory(Category).setAction(Action);
                                        }

                                        if (mCustomDimensions != null) {
                                            int dimensionCount = mCustomDimensions.size();
                                            if (dimensionCount > 0) {
                                                for (int counter = 0; counter < dimensionCount; counter++) {
                                                    int Key = mCustomDimensions.keyAt(counter);
                                                    // applyParams returns null when placeholders are
                                                    // still left unfilled, so that dimension is left off
                                                    // this hit.
                                                    String Value = applyParams(mCustomDimensions.get(Key), params);
                                                    if (!TextUtils.isEmpty(Value)) {
                                                        event.setCustomDimension(Key, Value);
                                                    }
                                                }
                                            }
                                        }

                                        tracker.send(event.build());
                                    }

                                } else {

                                    // Screen views use only the label, after parameter
                                    // substitution, as the screen name; category and action are
                                    // ignored.
                                    Label = state.mLabel;

                                    //Replace params (set above)
                                    if (params != null && params.size() > 0) {
                                        Set<Map.Entry<String, String>> setHm = params.entrySet();
                                        for (Map.Entry<String, String> entryInner : setHm) {
                                            String EntryKey = entryInner.getKey();
                                            String EntryValue = entryInner.getValue();
                                            Label = Label.replace(EntryKey, EntryValue);
                                        }
                                    }
                                    //Dispatch
                                    tracker.setScreenName(Label);
                                    // setScreenName stores the name on the tracker itself, so it
                                    // also applies to later hits sent through that tracker.
                                    HitBuilders.ScreenViewBuilder event = new HitBuilders.ScreenViewBuilder();

                                    if (mCustomDimensions != null) {
                                        int dimensionCount = mCustomDimensions.size();
                                        if (dimensionCount > 0) {
                                            for (int counter = 0; counter < dimensionCount; counter++) {
                                                int Key = mCustomDimensions.keyAt(counter);
                                                String Value = applyParams(mCustomDimensions.get(Key), params);
                                                if (!TextUtils.isEmpty(Value)) {
                                                    event.setCustomDimension(Key, Value);
                                                }
                                            }
                                        }
                                    }

                                    tracker.send(event.build());
                                }
                            }
                        }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces every parameter key in the template with its value and returns the result, or null
     * when unfilled placeholders remain. If the replacement throws, the template as replaced so
     * far is returned.
     */
    protected String applyParams(String myString, HashMap<String, String> params) {
        try {
            Set<Map.Entry<String, String>> setHm = params.entrySet();
            for (Map.Entry<String, String> entryInner : setHm) {
                String EntryKey = entryInner.getKey();
                String EntryValue = entryInner.getValue();
                myString = myString.replace(EntryKey, EntryValue);
            }

            // More than one '%' left means a placeholder was not filled in
            if (myString.contains("%")) {
                // Counts every '%' still in the string, since each placeholder is wrapped in a
                // pair.
                int replacementCount = 0;
                int length =  myString.length();
                for (int counter = 0; counter < length; counter++) {
                    char Value = myString.charAt(counter);
                    if (Value == '%') {
                        replacementCount++;
                    }
                }

                // Example: "%PUBNAME% app" with no PUBNAME parameter keeps two '%' and yields
                // null, while "50% off" has one and is kept.
                if (replacementCount > 1) {
                    myString = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return myString;
    }

}
