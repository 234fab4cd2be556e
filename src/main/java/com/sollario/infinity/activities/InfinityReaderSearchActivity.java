/*
 * Search screen for the reader that swaps in InfinitySearchFragment and hands it the Omniture
 * tracking parameters from the launching intent. It pauses and resumes Adobe lifecycle data
 * collection along with the activity when tracking is enabled. If the application object is
 * missing on resume, it restarts the app's main activity in a new task.
 */
package com.sollario.infinity.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.adobe.mobile.Config;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.reader.fragments.InfinitySearchFragment;
import com.sollario.readersdkv3.activities.sections.reader.search.V3_SearchableActivity;

import java.util.HashMap;

public class InfinityReaderSearchActivity extends V3_SearchableActivity {

    protected InfinityApplication application;
    protected HashMap<String, Object> mOmnitureParams;
    public String omniture_pageName;

    @Override
    protected Fragment getFragment() {
        // The fragment is created once and gets whatever mOmnitureParams holds at that moment,
        // which stays null until getBundle has read the "omnitureParams" extra.
        if (searchFrag == null) {
            searchFrag = new InfinitySearchFragment();
            ((InfinitySearchFragment)searchFrag).mOmnitureParams = mOmnitureParams;
        }
        return searchFrag;
    }

    @Override
    protected Bundle getBundle() {
        Bundle bundle = super.getBundle();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Every intent extra is copied into the base bundle. Omnitureparams is kept only when
            // it is a HashMap; any other type leaves mOmnitureParams unchanged.
            bundle.putAll(extras);
            Object omnitureParams = extras.get("omnitureParams");
            if (omnitureParams instanceof HashMap) {
                mOmnitureParams = (HashMap<String,Object>) omnitureParams;
            }
        }
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (InfinityApplication) getApplication();
    }

    @Override
    protected void onPause() {
        // Collection is paused before super.onPause and resumed after super.onResume, so it only
        // runs while the screen is in the foreground.
        if (application.enableOmnitureTracking) {
            Config.pauseCollectingLifecycleData();
        }
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        if (getApplication() == null) {
            relaunchApp();
        } else {
            if (application.enableOmnitureTracking) {
                Config.collectLifecycleData(this);
            }
        }
    }

    /**
     * Clearing the task and starting the main activity as a new task rebuilds the app from its
     * entry point. It does nothing if the activity is already finishing.
     */
    protected void relaunchApp(){
        if(!this.isFinishing()) {
            Class mainActivity = InfinityApplication.getMainActivity();
            Intent intent = new Intent(this, mainActivity);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }
}
