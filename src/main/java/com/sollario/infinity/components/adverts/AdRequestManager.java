/*
 * Holds a static first-in, first-out queue of ad views and a flag that is set while one load is
 * outstanding; both public entry points are synchronized on the class, so the queue and the flag
 * change under one lock.
 */
package com.sollario.infinity.components.adverts;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;

/**
 * Sends DFP advert requests one at a time. A view asks with requestAdvert; its ad listener must
 * call requestCompleted when the ad has loaded or failed, which starts the next request.
 */
public class AdRequestManager {

	protected static final ArrayList<PublisherAdView> mQueue = new ArrayList<PublisherAdView>();
	protected static boolean mIsRequesting = false;

	/**
	 * Queues the view's request; a view already waiting is not queued twice.
	 */
	public static synchronized void requestAdvert(PublisherAdView adView) {
		try {
			if (adView != null && !mQueue.contains(adView)) {
				mQueue.add(adView);
			}
			// A null view still starts the next request when none is running.
			if (!mIsRequesting) {
				requestNext();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static synchronized void requestCompleted() {
		try {
			// Until this is called the flag stays set and queued views only wait.
			mIsRequesting = false;
			requestNext();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected static void requestNext() {
		while (mQueue.size() > 0) {
			// A view whose loadAd throws is dropped and the next one is tried; the loop returns
			// after the first call that does not throw.
			PublisherAdView adView = mQueue.remove(0);
			try {
				mIsRequesting = true;
				adView.loadAd(new PublisherAdRequest.Builder().build());
				return;
			} catch (Exception ex) {
				// This view could not ask; move on to the next one
				mIsRequesting = false;
				ex.printStackTrace();
			}
		}
	}
}
