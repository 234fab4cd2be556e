/*
 * Base activity that fades between screens, locks orientation, optionally runs Adobe Mobile
 * lifecycle tracking, and decides when the app must be relaunched. onCreate calls subclass hooks
 * in a fixed order: setRotationLock, preContentSetup, setContentView(getLayout()), then setupViews
 * only while the application reports it is running. onPause and isRelaunchRequired store the
 * current time in shared preferences, and onResume compares the time since that save against the
 * application's refresh setting. When a relaunch is due it pings a host and then calls doRelaunch,
 * which subclasses override. The lifecycle methods catch and print Exception and Error instead of
 * letting them propagate.
 */
package com.sollario.infinity.activities;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.WindowManager;

import com.adobe.mobile.Config;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.httputils.PS_Pingler;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;

import java.util.Calendar;
import java.util.Date;

public abstract class BasicActivity extends AppCompatActivity {
	
	/**
	 * Shared preference file and key holding the last launch or pause time in epoch milliseconds,
	 * written by saveLaunchTime and read by isRelaunchRequired.
	 */
	public static final String PREFS_LAST_LAUNCH = "launchTimeFile";
	public static final String PREFS_LAUNCH_TIME = "launchTime";
	
	public String omniture_pageName;
	protected InfinityApplication application;

	protected abstract int getLayout();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

			// With no application instance, relaunchApp(true) calls doRelaunch directly, and no
			// theme, rotation or content setup happens.
			application = InfinityApplication.getInstance();
			if (application == null) {
				relaunchApp(true);
			} else {
				
				application.enableOmnitureTracking = Boolean.parseBoolean(getString(R.string.bools_enableOmniture));
				if (application.enableOmnitureTracking) {
		            Config.setContext(this.getApplicationContext());
		            Config.setDebugLogging(false);
				}
				
				setRotationLock();
				preContentSetup();
				setContentView(getLayout());

				// When the application is not running, the layout is set but setupViews and the
				// action bar setup are skipped.
				if (application.isAppRunning) {
					setupViews();
					
					ActionBar ab = getSupportActionBar();
					if (ab != null) {
						ab.setDisplayHomeAsUpEnabled(true);
						ab.setHomeButtonEnabled(true);
						ab.setDisplayShowTitleEnabled(false);
						ab.setIcon(android.R.color.transparent);// make icon invisible
						ab.setDisplayUseLogoEnabled(false);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}
	
	/**
	 * Extra-large tablets keep their default orientation. Other tablets get sensor portrait only
	 * if the build flag allows it, and every other device is locked to portrait.
	 */
	protected void setRotationLock() {
		try {
			if (!application.isXLargeTablet()) {
				if (application.isTablet() && getResources().getBoolean(R.bool.buildFlag_allow_sensorPortrait)) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}
	
	protected void preContentSetup() {
		//Override this when you want to perfom some logic before the views are created
	}
	
	protected void setupViews() {
		//Override this once you've verified the app is still running, to setup views and listeners, etc
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			if (application == null) {
				relaunchApp(true);
			} else {
				// isRelaunchRequired also overwrites the stored time, so each resume measures from
				// the previous resume or pause.
				boolean relaunchRequired = isRelaunchRequired();
				
				if (relaunchRequired) {
					// A relaunch happens only when online and only after the ping to dns_root
					// finishes. If offline or the ping is cancelled, the activity simply stays as
					// it is.
					relaunchApp(false);
				} else {
					if (application.enableOmnitureTracking) {
						Config.collectLifecycleData(this);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}

	protected void setKeyboardConfig() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	protected void onPause() {
		try {
			if (application != null && application.enableOmnitureTracking) {
				Config.pauseCollectingLifecycleData();
			}
			// Saving here makes the next onResume measure how long the user was away.
			saveLaunchTime();
			super.onPause();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		try {
			super.onCreate(savedInstanceState, persistentState);
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}

	/**
	 * becauseAppIsNull skips the network check and relaunches at once, since there is no
	 * application object to query.
	 */
	protected void relaunchApp(boolean becauseAppIsNull) {
		try{
			if (becauseAppIsNull) {
				doRelaunch();
			} else {
				boolean isOnline = application.isNetworkAvailable();
				if (isOnline) {
					PS_Pingler pinger = new PS_Pingler();
					pinger.setCompletionListener(new PS_HttpRetriever.HttpRetrieverListener() {
						
						@Override
						public void finished(String content) {
							doRelaunch();
						}
						
						@Override
						public void cancelled() {
							//Do nothing
						}
					});
					pinger.execute(getString(R.string.dns_root));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void doRelaunch() {
		//You should override this to go to your LaunchActivity
	}
	
	protected boolean isRelaunchRequired() {
		try {
			if (!isFinishing()) {
				// The stored time is read before saveLaunchTime replaces it. A missing key yields
				// 0, so the first interval check on a fresh install sees a huge difference and
				// asks for a relaunch.
				SharedPreferences lastLaunchPrefs = getSharedPreferences(PREFS_LAST_LAUNCH, 0);
				
				long lastTime = lastLaunchPrefs.getLong(PREFS_LAUNCH_TIME, 0);
				long currentTime = System.currentTimeMillis();
				
				saveLaunchTime();
				
				String relaunchTimeString = application.mRefreshTime;
	
				if (!TextUtils.isEmpty(relaunchTimeString)) {
					// A value with a colon uses the text after the first colon as an hour of the
					// day. For example, "x:6" passes "6".
					if (relaunchTimeString.contains(":")) {
						//The part after the colon is the hour of the day to refresh at
						String[] parts = relaunchTimeString.split(":");
						return isRelaunchRequiredByDate(currentTime, lastTime, parts[1]);
					} else {
						// For example, "30m" gives 1,800,000 ms, and a relaunch is required once
						// more than 30 minutes have passed since the last save.
						long relaunchDelay = getRefreshDelay(relaunchTimeString);
						
						long timeDiff = currentTime - lastTime;
						if (timeDiff > relaunchDelay) {
							return true;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * time1 is now and time2 is the last save. With hour "6": last save yesterday at 23:00 and now
	 * 07:00 gives true. A last save today at 05:00 and now 07:00 gives true. A last save today at
	 * 07:00 gives false, because 7 <= 6 fails. Now at 06:30 gives false until 07:00, because the
	 * hour must be strictly greater. A non-numeric hour throws, is caught, and gives false.
	 */
	protected boolean isRelaunchRequiredByDate(long time1, long time2, String hour) {
		try {
			//Work out the day now
			Calendar calendar = Calendar.getInstance();
			Date now = new Date(time1);
			calendar.setTime(now);
			
			int currentYear = calendar.get(Calendar.YEAR);
			int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
			
			//Work out the day of the last launch
			Calendar calendarLast = Calendar.getInstance();
			Date last = new Date(time2);
			calendarLast.setTime(last);
			
			int lastYear = calendarLast.get(Calendar.YEAR);
			int lastDay = calendarLast.get(Calendar.DAY_OF_YEAR);

			/*
			 * Check if it's a later day than last time we set the prefs, or the same day with the
			 * prefs set no later than our nominated hour
			 * But also check if the hour in the day is past our nominated hour
			 */
			if (currentYear > lastYear || (currentYear == lastYear && currentDay > lastDay)
					|| (currentYear == lastYear && currentDay == lastDay
							&& calendarLast.get(Calendar.HOUR_OF_DAY) <= Long.parseLong(hour))) {
				if (calendar.get(Calendar.HOUR_OF_DAY) > Long.parseLong(hour)) {
					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * The last character is the unit and the rest must parse as an int. For example, "2h" gives 2
	 * × 3,600,000 = 7,200,000 ms. An unknown unit or a bad number returns 0, which makes any
	 * positive elapsed time trigger a relaunch.
	 */
	protected long getRefreshDelay(String relaunchTimeString) {
		long relaunchDelay = 0;

		try {
			String postfix = relaunchTimeString.substring(relaunchTimeString.length() - 1);
			String prefix = relaunchTimeString.substring(0, relaunchTimeString.length() - 1);

			int multiplier = Integer.parseInt(prefix);
			if (postfix.equalsIgnoreCase("m")) {
				relaunchDelay = 60 * 1000L * multiplier;//In minutes
			} else if (postfix.equalsIgnoreCase("h")) {
				relaunchDelay = 60 * 1000L * 60 * multiplier;//In hours
			} else if (postfix.equalsIgnoreCase("d")) {
				relaunchDelay = 60 * 1000L * 60 * 24 * multiplier;//In days
			} else if (postfix.equalsIgnoreCase("s")) {
				relaunchDelay = 1000L * multiplier;//In seconds
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
		return relaunchDelay;
	}
	
	
	protected void saveLaunchTime() {
		try {
			SharedPreferences lastLaunchPrefs = getSharedPreferences(PREFS_LAST_LAUNCH, 0);
			
			SharedPreferences.Editor editor = lastLaunchPrefs.edit();
			editor.putLong(PREFS_LAUNCH_TIME, System.currentTimeMillis());
			// commit writes synchronously, so the time is on disk before the activity continues
			// pausing.
			editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}
	
}
