package com.sollario.infinitypro.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.object.config.AppConfig_Advert;
import com.sollario.infinitypro.widget.AdvertView;
import com.sollario.readersdk.utils.StaticUtils;

/**
 * Shows an interstitial advert from mInterstitialAd in the AdvertView of fragment_interstitial.
 * Each time the activity is created or the configuration changes, loadAdvert picks a size from the
 * device class and orientation, passes it with the application and ad config to the view, and
 * builds the advert after a 300 ms delay. The pause, resume and destroy lifecycle calls are passed
 * on to the AdvertView.
 */
public class Fragment_Interstitial extends Fragment_Basic
{
    /**
     * Must be set before onActivityCreated, or no advert is loaded on creation.
     */
    public AppConfig_Advert mInterstitialAd;

    protected AdvertView mAdvert;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        try
        {
            mAdvert = (AdvertView)rootView.findViewById(R.id.advert);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try
        {
            // Both checks are needed because loadAdvert uses mAdvert and the config without
            // checking them.
            if (mInterstitialAd != null && mAdvert != null)
            {
                loadAdvert(getResources().getConfiguration());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try
        {
            // The advert is sized again for the new orientation; for example, a phone turned to
            // landscape gets 480 by 320.
            loadAdvert(newConfig);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the Advert to the screen depending on the orientation
     */
    protected void loadAdvert(Configuration newConfig)
    {
        try
        {
            //Advert should look its best in all styled orientations :)
            AdSize advertSize;
            // Extra-large tablets use 550 by 700 in portrait and 450 by 450 otherwise; other
            // devices use 320 by 480 in portrait and 480 by 320 otherwise.
            if (StaticUtils.isXLargeTablet(getActivity()))
            {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    advertSize = new AdSize(550, 700);
                }
                else
                {
                    advertSize = new AdSize(450,450);
                }
            }
            else
            {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    advertSize = new AdSize(320, 480);
                }
                else
                {
                    advertSize = new AdSize(480,320);
                }
            }

            // The size, application and config are all set before makeAdvert runs in the delayed
            // task.
            mAdvert.mAdSize = advertSize;
            mAdvert.setApplication(application);
            mAdvert.setAdConfig(mInterstitialAd);

            // Build the advert after a short delay
            mAdvert.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        // The fragment may have been removed during the delay, so the advert is
                        // built only while it is still added.
                        if (isAdded())
                        {
                            if (mAdvert != null)
                            {
                                mAdvert.makeAdvert();
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }, 300);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout()
    {
        return R.layout.fragment_interstitial;
    }

    @Override
    public void onPause()
    {
        try
        {
            // The advert is paused before the fragment's own pause.
            if (mAdvert != null)
            {
                mAdvert.onPause();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        // The fragment resumes first, then the advert.
        super.onResume();

        try
        {
            if (mAdvert != null)
            {
                mAdvert.onResume();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // The advert is destroyed before the fragment's own destroy.
            if (mAdvert != null)
            {
                mAdvert.onDestroy();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        super.onDestroy();
    }
}
