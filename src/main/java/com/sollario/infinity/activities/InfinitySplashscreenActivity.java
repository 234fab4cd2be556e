/*
 * Splash screen that shows a remote image while the app loads editions and a template, then closes
 * itself. The image URL comes from a string template with the branch, app id, platform and
 * orientation filled in, and the downloaded image is also put in the permanent Volley cache. The
 * screen closes on the second of two signals, with canDismiss marking that the first has arrived.
 * Those signals are the dismiss timer set through the application's updateInterval callback and
 * the edition download or the application's splash listener. When the template view loads, the
 * image fades out to show it.
 */
package com.sollario.infinity.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;
import com.sollario.readersdk.components.downloads.requests.CustomImageRequest;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.HashMap;

public class InfinitySplashscreenActivity extends TransparentInfinityActivity {

    protected ImageView splashImage;
    protected Handler handler;
    protected Runnable closeMeRunnable;
    protected Listeners.UpdateSplashListener updateSplashListener;
    protected String splashUrl;
    /**
     * Two-step close gate: the first signal sets it to true, and any later signal finishes the
     * activity. For example, if editions complete first they set the flag, and the timer firing
     * afterwards closes the screen.
     */
    protected boolean canDismiss = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            downloadQuicksplash();
            handler = new Handler();
            // Runs only once updateInterval has scheduled it; on its first run after the flag is
            // set it finishes the screen.
            closeMeRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (canDismiss) {
                            finish();
                        }
                        canDismiss = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            // Without a default publication there is nothing to wait for, so canDismiss starts as
            // true and the first timer signal closes the splash.
            if(StaticUtils.isNotEmptyOrNull(application.defaultPublication)){
                application.realSplashListener = new Listeners.SplashListener() {
                    @Override
                    public void dismiss() {
                        try {
                            if (canDismiss) {
                                finish();
                            }
                            canDismiss = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };

                // A completed download and a failed one both count as the same dismissal signal,
                // so a failed download never keeps the splash open.
                application.downloadEditions(new Listeners.EditionsListener() {
                     @Override
                     public void complete(ArrayList<PS_Edition> editions) {
                         try {
                             if (canDismiss) {
                                 finish();
                             }
                             canDismiss = true;
                         } catch (Exception ex) {
                             ex.printStackTrace();
                         }
                     }

                     @Override
                     public void failed() {
                         try {
                             if (canDismiss) {
                                 finish();
                             }
                             canDismiss = true;
                         } catch (Exception ex) {
                             ex.printStackTrace();
                         }
                     }
                 }, application.defaultPublication);
            }else{
                canDismiss = true;
            }

            if (application.enableOmnitureTracking) {
                if (application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
                    HashMap<String, Object> params = new HashMap<>();
                    HashMap<String, String> customs = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes;
                    String pageNameValue = null;

                    if (customs != null && customs.size() > 0) {
                        Object pageType = customs.get("infinityPageType");
                        if (pageType instanceof String) {
                            params.put("pageContentType", pageType);
                        }
                        // Page name template: "%pagename%" is replaced with "Splashscreen", so
                        // "App:%pagename%" becomes "App:Splashscreen". If no template is
                        // configured, the name is the app name plus "-Splashscreen".
                        pageNameValue = (String) customs.get("infinityPageName");
                    }

                    if(pageNameValue instanceof String){
                        omniture_pageName =  (pageNameValue).replace("%pagename%","Splashscreen");
                    }else{
                        String appName = application.getName();
                        omniture_pageName = appName + "-Splashscreen";
                    }
                    params.put("pageName",omniture_pageName);

                    application.mOmnitureHandler.triggerEvent(application, "pageView", params);
                }
            }

        }catch (Exception ex){
            ex.printStackTrace();
        } catch (Error er){
            er.printStackTrace();
        }
    }

    protected void downloadQuicksplash(){
        try {
            updateSplashListener = new Listeners.UpdateSplashListener() {
                @Override
                public void updateInterval(int interval) {
                    try {
                        //Restart the dismiss timer with the new interval (in seconds)
                        handler.removeCallbacks(closeMeRunnable);
                        // The interval is in seconds, so an interval of 3 schedules the close 3000
                        // ms later. Removing the earlier callback first keeps only one timer
                        // pending.
                        handler.postDelayed(closeMeRunnable, (interval * 1000));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Error er) {
                        er.printStackTrace();
                    }
                }

                @Override
                public void updateDismissFlag(boolean doNotDismiss) {
                    //The flag is ignored - the splash may always be dismissed
                    canDismiss = true;
                }

                @Override
                public void updateSplashUrl(String splashUrl) {
                    try {
                        //Load the cached template for the new view id
                        if (!TextUtils.isEmpty(splashUrl)) {
                            // The new view id is recorded even when no cached templates exist, but
                            // the template only reloads when a cached entry can be looked up.
                            existingViewId = splashUrl;
                            if (templateFragment != null && application != null && application.cachedTemplates != null && application.cachedTemplates.size() > 0) {
                                templateFragment.activeTemplate = application.cachedTemplates.get(existingViewId);
                                templateFragment.viewId = existingViewId;
                                templateFragment.loadTemplate();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Error er) {
                        er.printStackTrace();
                    }
                }
            };

            // Registered on the application so it can change the timer, the dismiss flag and the
            // template while the splash is showing.
            application.updateSplashListener = updateSplashListener;

            splashImage = (ImageView) findViewById(R.id.imageView);

            // Fills in the placeholders of the urls_fakeSplashScreen template. The branch is
            // always "live", and any orientation other than portrait is requested as landscape.
            splashUrl = getString(R.string.urls_fakeSplashScreen).replace("{BRANCH}", "live");

            splashUrl = splashUrl.replace("{APPID}", getString(R.string.config_appId));
            splashUrl = splashUrl.replace("{PLATFORMID}", application.getApplicationPlatform());

            int appOrientation = getResources().getConfiguration().orientation;

            if(appOrientation == Configuration.ORIENTATION_PORTRAIT){
                splashUrl = splashUrl.replace("{ORIENTATION}", "portrait");
            }else{
                splashUrl = splashUrl.replace("{ORIENTATION}", "landscape");
            }

            CustomImageRequest vlir = new CustomImageRequest(splashUrl, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    if(splashImage != null){
                        splashImage.setImageBitmap(response);
                    }
                }
            }, 0, 0, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            // Entries the request caches are also copied under the same key into the permanent
            // cache held by RequestQueueSingleton.
            vlir.cacheListener = new com.sollario.readersdk.components.Listeners.CacheListener() {
                @Override
                public void cacheEntry(Cache.Entry entry, String key) {
                    RequestQueueSingleton.getInstance().getPermCache().put(key, entry);
                }
            };

            vlir.setShouldCache(true);
            RequestQueueSingleton.getInstance().addToRequestQueue(vlir);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error er) {
            er.printStackTrace();
        }
    }

    @Override
    protected void updateJSONUrl() {
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                jsonUrl = extras.getString("viewIdDownload");
            }

            if (jsonUrl != null) {
                if (jsonUrl.startsWith("http://") && jsonUrl.contains("get_sub_project.aspx")) {
                    templateFragment.templateUrl = jsonUrl;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error er){
            er.printStackTrace();
        }
    }

    @Override
    protected void viewLoaded(View view) {
        try {
            // The root view is made visible before the 250 ms fade so the loaded template shows
            // through as the image disappears; once the fade ends the image is set to GONE.
            rootView.setVisibility(View.VISIBLE);
            splashImage.animate().alpha(0.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        splashImage.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Error er) {
                        er.printStackTrace();
                    }
                }
            });
            super.viewLoaded(view);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error er){
            er.printStackTrace();
        }
    }

    @Override
    public void finish() {
        try {
            //Stop the application from calling back into a finished splash screen
            application.realSplashListener = null;
            super.finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error er) {
            er.printStackTrace();
        }
    }

    /**
     * Supplies the layout that holds the R.id.imageView used by downloadQuicksplash.
     */
    @Override
    protected int getLayout() {
        return R.layout.activity_fakesplashscreen;
    }

    @Override
    public void onBackPressed() {
        // Result code 775 is set before finishing, so the activity that started the splash can
        // tell that the user backed out.
        setResult(775);
        finish();
    }
}
