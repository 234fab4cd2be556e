/*
 * Keeps at most MAX_ACTIVE_REQUESTS advert loads running across the app, started in the order they
 * were asked for. Adverts wait in mQueue; requestNext moves them to mActive and calls loadAd while
 * slots are free, and completed frees a slot and starts the next waiting advert. The public entry
 * points are synchronized on the class, so the shared static lists and count change on one thread
 * at a time.
 */
package com.sollario.infinitypro.component;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.ArrayList;

/**
 * Queues the DFP advert requests of banner and interstitial adverts so that only a few run at
 * once. A view asks with requestAdvert; its ad listener must report requestCompleted when the ad
 * has loaded or finally failed, which lets the next queued request start. A view that retries
 * after a failure first gives its slot back with reduceActiveCount.
 */
public class AdRequestManager {

	/**
	 * Requests that may run at the same time.
	 */
	protected static final int MAX_ACTIVE_REQUESTS = 2;

	/**
	 * Waiting requests, oldest first: PublisherAdView or PublisherInterstitialAd.
	 */
	protected static final ArrayList<Object> mQueue = new ArrayList<Object>();

	/**
	 * Requests sent and not yet completed.
	 */
	protected static final ArrayList<Object> mActive = new ArrayList<Object>();

	/**
	 * The number of slots in use. It is kept apart from mActive because reduceActiveCount lowers
	 * it without removing anything from mActive.
	 */
	protected static int mActiveCount = 0;

	public static synchronized void requestAdvert(PublisherAdView adView) {
		queue(adView);
	}

	public static synchronized void requestAdvert(PublisherInterstitialAd interstitialAd) {
		queue(interstitialAd);
	}

	public static synchronized void requestCompleted(PublisherAdView adView) {
		completed(adView);
	}

	public static synchronized void requestCompleted(PublisherInterstitialAd interstitialAd) {
		completed(interstitialAd);
	}

	/**
	 * Drops the view's waiting request, for a view that is going away. A request already sent
	 * keeps its slot until its listener reports it completed.
	 */
	public static synchronized void removeAdRequest(PublisherAdView adView) {
		try {
			mQueue.remove(adView);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static synchronized void removeAdRequest(PublisherInterstitialAd interstitialAd) {
		try {
			mQueue.remove(interstitialAd);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Gives back one running slot without starting the next request; used by a view about to ask
	 * again for the same advert.
	 */
	public static synchronized void reduceActiveCount() {
		try {
			if (mActiveCount > 0) {
				// The count never goes below 0.
				mActiveCount--;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected static void queue(Object advert) {
		try {
			// A view already waiting is not queued twice.
			if (advert != null && !mQueue.contains(advert)) {
				mQueue.add(advert);
			}
			// requestNext runs even when nothing was added, so any call starts waiting requests if
			// slots are free.
			requestNext();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected static void completed(Object advert) {
		try {
			// Only a request that was sent frees a slot, so a second report for the same ad
			// does not free another request's slot.
			if (mActive.remove(advert) && mActiveCount > 0) {
				mActiveCount--;
			}
			requestNext();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected static void requestNext() {
		// For example, with two ads active and three queued nothing starts. When one completes,
		// the count drops to 1 and exactly one queued ad starts.
		while (mActiveCount < MAX_ACTIVE_REQUESTS && mQueue.size() > 0) {
			// Index 0 is the oldest waiting request.
			Object advert = mQueue.remove(0);
			try {
				mActiveCount++;
				// An advert already active is not listed twice, though it still takes a new slot.
				if (!mActive.contains(advert)) {
					mActive.add(advert);
				}
				// Each load gets a fresh, empty request. Only the two public request types can be
				// queued, so one of these branches always runs.
				if (advert instanceof PublisherAdView) {
					((PublisherAdView) advert).loadAd(new PublisherAdRequest.Builder().build());
				} else if (advert instanceof PublisherInterstitialAd) {
					((PublisherInterstitialAd) advert).loadAd(new PublisherAdRequest.Builder().build());
				}
			} catch (Exception ex) {
				// This advert could not ask; its slot goes to the next one.
				mActive.remove(advert);
				mActiveCount--;
				ex.printStackTrace();
			}
		}
	}
}
