/*
 * Base class for tracking back ends that may load a configuration feed before they are ready and
 * that send named states and events with string parameters. A subclass supplies the downloader and
 * its listener, and downloadTrackingConfig either starts that download or, when no feed URL is
 * set, calls ready() on mTrackingListener at once. populateDefaultParams replaces placeholder
 * values in a parameter map with values read from the device, the clock, the screen configuration
 * or the application.
 */
package com.sollario.infinitypro.component.tracking;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.component.Listeners;
import com.sollario.infinitypro.component.feed.Downloader_Feed;
import com.sollario.infinitypro.utils.ProStaticUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class TrackingSystem
{
    /**
     * Set by the caller before downloadTrackingConfig; when it is null and there is no feed URL,
     * nothing is signalled.
     */
    public Listeners.Listener_TrackingSystem mTrackingListener;
    protected InfinityProApplication mApplication;

    public TrackingSystem(InfinityProApplication _application)
    {
        this.mApplication = _application;
    }


    public abstract void trackState(String stateName,
                                                  HashMap<String,String> params);
    public abstract void trackEvent(String eventName,
                                                  HashMap<String,String> params);
    /**
     * Downloads the Config file that is required for the Tracking system (if there is one)
     */
    public void downloadTrackingConfig(Context context)
    {
        try
        {
            Downloader_Feed downloader = getDownloader();

            // An empty or null feed URL means this back end has no configuration, so the download
            // is skipped.
            if (!TextUtils.isEmpty(downloader.mFeedUrl))
            {
                downloader.download(context, getDownloadListener());
            }
            else if (mTrackingListener != null)
            {
                //No Download
                mTrackingListener.ready();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Return the downloader to download the local config file for the environment
     */
    public abstract Downloader_Feed getDownloader();

    /**
     * Return the instance of Listener for the Downloader
     */
    public abstract Listeners.Listener_FeedDownloads getDownloadListener();

    /**
     * Called when connection changes
     */
    public void onConnectionChanged(boolean isConnected)
    {

    }

    /**
     * Parses the parameter map for 'default' matching params
     */
    protected HashMap<String,Object> populateDefaultParams(HashMap<String,Object> params)
    {
        try
        {
            Set<Map.Entry<String,Object>> set = params.entrySet();
            String key, defaultValue;
            for (Map.Entry<String, Object> entry : set)
            {
                key = entry.getKey();
                // A null value throws here, the catch below ends the loop, and the remaining
                // entries keep their placeholders.
                defaultValue = entry.getValue().toString();

                //Process the default value
                switch (defaultValue)
                {
                    case "User Agent":
                        defaultValue = ProStaticUtils.getUserAgent(mApplication);
                        // put only replaces the value of a key that is already present, which is
                        // not a structural change to the HashMap, so the loop can continue.
                        params.put(key, defaultValue);
                        break;
                    case "IdentifierForVendorID":
                        defaultValue = ProStaticUtils.getUdid(mApplication);
                        params.put(key, defaultValue);
                        break;
                    case "day":
                        defaultValue = StaticUtils.getDayOfWeek(Calendar.getInstance());
                        params.put(key, defaultValue);
                        break;
                    case "hour":
                        defaultValue = Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                        params.put(key, defaultValue);
                        break;
                    case "orientation":
                        // Any orientation other than portrait, including square or undefined,
                        // becomes "landscape".
                        if (mApplication.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            defaultValue = "portrait";
                        }
                        else
                        {
                            defaultValue = "landscape";
                        }
                        params.put(key, defaultValue);
                        break;
                    case "ip":
                        // Without a known external address, the value stays the literal
                        // placeholder "ip".
                        if (!TextUtils.isEmpty(mApplication.mExternalIpAddress))
                        {
                            defaultValue = mApplication.mExternalIpAddress;
                            params.put(key, defaultValue);
                        }
                        break;
                    case "pageType":

                        break;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return params;
    }


}
