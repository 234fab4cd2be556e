/*
 * Shared base for the event handlers. It takes the view maker, application and activity from an
 * EventMinion and offers helpers for popping the event bubble and for starting activities through
 * the view maker's fragment. openPopupView adjusts a popup URL to the device and opens it in a
 * lightbox or full-screen activity. clear does nothing here, and destroy drops every reference.
 */
package com.sollario.infinity.components.viewmaker.minions.eventminion.handlers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.utils.StaticUtils;

/*****************************************************
 * Helper class to auto-encapsulate 
 * related subclass events for cleaner code separation.
 */
public class EventHandler_Basic {
	protected static final String TAG = "EventMinion";
	protected ViewMaker mViewMaker;
	protected InfinityApplication mApplication;
	protected Activity mActivity;
	public EventMinion mEventMinion;

	/**
	 * The minion's view maker, its fragment and the fragment's activity must all exist at
	 * construction time. The activity is captured once and not refreshed.
	 */
	public EventHandler_Basic(EventMinion eventMinion) {
		mEventMinion = eventMinion;
		mViewMaker = mEventMinion.viewMaker;
		mApplication = mEventMinion.viewMaker.fragment.application;
		mActivity = mEventMinion.viewMaker.fragment.getActivity();
	}

	protected void popEventBubble() {
		mEventMinion.popEventBubble();
	}

	/**
	 * Activities are started from the fragment, not the activity, so results return to the
	 * fragment. Failures are printed and swallowed.
	 */
	protected void startActivity(Intent i) {
		try{
			mViewMaker.fragment.startActivity(i);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	protected void startActivityForResult(Intent i, int requestCode){
		try{
			mViewMaker.fragment.startActivityForResult(i, requestCode);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void openPopupView(String popupViewUrl) {
		try {
			// By default a tablet counts as large. When the build flag is set, only an extra-large
			// tablet does.
			boolean sizeCondition = mApplication.isTablet();
			if(mActivity.getResources().getBoolean(R.bool.buildFlag_treat7InchSubsWindowAsPhone)) {
				sizeCondition = mApplication.isXLargeTablet();
			}

			String url = popupViewUrl;
			// On smaller screens, zero sizes become the screen size in density-independent units.
			// For example, a 1080x1920 portrait screen at density 3.0 gives width=360 and
			// height=640.
			if(!sizeCondition && (url.contains("width=0") || url.contains("height=0"))) {
				int[] screenSize = StaticUtils.getScreenSize(mActivity);
				double screenDensity = StaticUtils.getScreenDensityScale(mActivity);
				int _screenHeight, _screenWidth;
				if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					_screenHeight = screenSize[1];
					_screenWidth = screenSize[0];
				}else{
					_screenHeight = screenSize[0];
					_screenWidth = screenSize[1];
				}
				final String screenHeight = Integer.toString((int)(_screenHeight / screenDensity));
				final String screenWidth = Integer.toString((int)(_screenWidth / screenDensity));

				url = url.replace("width=0", "width=" + screenWidth);
				url = url.replace("height=0", "height=" + screenHeight);
			}
			if(!url.contains("fonts=true")){
				url += "&fonts=true";
			}

			Intent intent;
			// The activity choice uses isTablet alone, even when the build flag narrowed the size
			// check above.
			if(mApplication.isTablet()) {
				intent = new Intent(mActivity, LightBoxActivity.class);
				intent.putExtra("lightBox", true);
			}else{
				intent = new Intent(mActivity, InfinityActivity.class);
			}
			intent.putExtra("viewIdDownload", url);
			// Check if OAuth is configured
			boolean usesOAuth = mApplication.getResources().getBoolean(R.bool.uses_oauth);
			if(!usesOAuth)
				startActivityForResult(intent, 776);
			else
				startActivityForResult(intent, 12345);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void clear() {}

	/**
	 * After destroy, helpers that use these references will hit null.
	 */
	public void destroy() {
		mViewMaker = null;
		mApplication = null;
		mActivity = null;
		mEventMinion = null;
	}
}
