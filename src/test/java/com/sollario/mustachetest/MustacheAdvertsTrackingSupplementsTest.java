/*
 * Tests the adverts, the Google Analytics tracking and the supplements screens of the Mustache
 * program. Every test starts the program through start, serving either a named config variant or
 * the stored config, and keeps the main activity and the application in fields. Tests move the
 * program on by tapping views found by their text. next then polls for the next started Intent,
 * and open builds that activity with Robolectric, because no started screen comes up unless it is
 * opened by hand. waitUntil and idleFor advance the main looper's clock and also sleep in real
 * time, so that server answers prepared on other threads can post back. After each test
 * serveStoredConfig serves the stored config again, so a variant cannot leak into the next test.
 */
package com.sollario.mustachetest;

import static com.sollario.mustachetest.MustacheArticlesTest.findText;
import static com.sollario.mustachetest.MustacheArticlesTest.findTextOrNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.Tracker;
import com.sollario.infinitypro.widget.AdvertView;
import com.sollario.mustachetest.activity.Activity_Mixed_FragmentHolderPro;
import com.sollario.mustachetest.activity.Activity_Mixed_Reader;
import com.sollario.mustachetest.activity.MixedMainActivity;
import com.sollario.mustachetest.fragment.subscription.Fragment_SubscriptionsLogin_WithSubscribe;
import com.sollario.mustachetest.fragment.supplements.Fragment_SupplementsContainer_Phone;
import com.sollario.mustachetest.fragment.supplements.vulcan.Fragment_SupplementsContainer_Vulcan_Phone;
import com.sollario.mustachetest.widget.InterstitialAdvert;
import com.sollario.readersdk.components.objects.EditionStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.ContentServer;

/**
 * Adverts, tracking and supplements of the Mustache program, from its start with the served config:
 * its "Advertising" block (the reader's DFP banner and its URL house advert as interstitial, the
 * edition home's MPU), its "Analytics" module (Google Analytics, whose hits go to the Tracker
 * stand-in) and the reader zone's supplements. The edition home and the supplements start with a
 * config variant served (stubs/content/variants). The ads stand-in fills no DFP request; the
 * SollaRio module locks the reader and nobody is logged in, so an edition opened goes to the log-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MustacheApplication.class, qualifiers = "w411dp-h731dp")
public class MustacheAdvertsTrackingSupplementsTest {

	/**
	 * The program's main screen for the current test, set by start; the drawer items are tapped
	 * through it.
	 */
	private MixedMainActivity mMain;
	/**
	 * Application of mMain, read for its tracking flags and tracker, and for activities started
	 * through the application context, such as the advert's link.
	 */
	private MustacheApplication mApp;

	/** The reader's DFP banner gets no fill and gives way to the house advert; its URL interstitial shows its image at the second page and opens its link. */
	@Test
	public void advertsFromTheConfig() throws Exception {
		start(null);
		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Today's Paper");
		// The edition needs a log-in before it opens: logIn checks that the log-in screen was
		// started for this edition, completes it and hands RESULT_OK back to mMain, after which
		// the program starts the reader.
		logIn(mMain, "mustache-daily-2024-03-05");
		// 20 steps of 100 ms give the reader about two seconds to be started after the log-in
		// result.
		Activity reader = open(next(mMain, 20));
		AdvertView banner = (AdvertView) reader.findViewById(R.id.reader_advert);
		// loadedAdvert returns only once the DFP view carries the TRUE tag, so the visibility
		// checks below see the state after the request has failed.
		PublisherAdView dfp = loadedAdvert(banner);
		assertEquals("/4242/mustache_reader_banner", dfp.getAdUnitId());
		assertEquals(View.GONE, dfp.getVisibility());
		// no house advert image for the banner: the advert text stands in
		assertTrue(banner.findViewById(R.id.advert_text).isShown());

		// The interstitial: a URL (house) advert, preloaded, shown when the page is turned, then tapped
		final InterstitialAdvert interstitial = (InterstitialAdvert) reader.findViewById(R.id.pdf_interstitial_container);
		// The interstitial preloads on its own; polling isLoaded keeps its image from being
		// checked before the download has ended.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return interstitial.isLoaded;
			}
		});
		assertNotNull(((ImageView) interstitial.findViewById(R.id.advert_houseAd)).getDrawable());
		assertEquals(1, findType(interstitial, ViewFlipper.class).getDisplayedChild());
		// Turning to the next page is what brings up the preloaded interstitial; the two seconds
		// of idling let it appear.
		reader.findViewById(R.id.reader_pageNavigation).findViewById(R.id.pageNavigation_right).performClick();
		idleFor(2000);
		assertTrue(interstitial.isShown());

		// Both events share the same down time, so they form one gesture; the up follows 50 ms
		// later at the same point (200, 300), which makes it a tap and not a drag.
		long now = SystemClock.uptimeMillis();
		interstitial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
		interstitial.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 200, 300, 0));
		idleFor(500);
		Intent link = shadowOf(mApp).getNextStartedActivity();
		assertNotNull("the advert's link was not opened", link);
		// the browser chooser, for the advert's link
		assertEquals(Intent.ACTION_CHOOSER, link.getAction());
		// The chooser carries the real view intent in EXTRA_INTENT, so the link is read from the
		// inner intent.
		Intent browser = (Intent) link.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://content.infinity.example/mustache/adverts/weekend-offer.html", browser.getDataString());
	}

	/** The edition home of a multi-publication config has the home MPU, which asks the ads stand-in for its unit. */
	@Test
	public void editionHomeShowsTheHomeMpu() throws Exception {
		start("edition_multipublication");
		AdvertView mpu = (AdvertView) mMain.findViewById(R.id.editionContent_advert);
		// The home MPU is looked for in the main activity itself, so the variant must put the
		// edition home on the first screen.
		PublisherAdView dfp = loadedAdvert(mpu);
		assertEquals("/4242/mustache_home_mpu", dfp.getAdUnitId());
		assertEquals(AdSize.MEDIUM_RECTANGLE, mpu.mAdSize);
	}

	/** The Google Analytics module of the config tracks the section shown and the menu item tapped. */
	@Test
	public void trackingThroughTheConfigsGoogleAnalytics() throws Exception {
		start(null);
		assertTrue(mApp.mUsesGAnalytics);
		assertTrue(mApp.mUsesTracking);
		assertNotNull(mApp.mTrackingHelper);
		// getLastHit gives only the most recent hit, so each check has to follow directly the
		// action it is meant to see.
		Tracker tracker = mApp.getDefaultTrack("UA-4242-7");
		Map<String, String> hit = tracker.getLastHit();
		assertNotNull("nothing was tracked", hit);
		// In Measurement Protocol parameters, &cd is the screen name and &tid the tracking id; &t,
		// &ec, &ea and &el below are the hit type, event category, action and label.
		assertEquals("Section/News", hit.get("&cd"));
		assertEquals("UA-4242-7", hit.get("&tid"));

		// tap runs the main looper once after the click, so the menu event hit is already recorded
		// when it is read.
		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Bookmarks");
		hit = tracker.getLastHit();
		assertEquals("event", hit.get("&t"));
		assertEquals("Menu", hit.get("&ec"));
		assertEquals("Tap", hit.get("&ea"));
		assertEquals("Bookmarks", hit.get("&el"));
	}

	/** The phone supplements list the zone's supplements, each with its editions; an edition opens in the reader after the log-in. */
	@Test
	public void supplementsOfTheZoneOpenInTheReaderAfterTheLogin() throws Exception {
		start("supplements_zone");
		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Supplements");
		Intent intent = next(mMain, 10);
		// The drawer item opens a fragment holder, and the fragment it holds is named in the
		// loadThisFragment extra; here the phone container, not the Vulcan one, must be named.
		assertEquals(Fragment_SupplementsContainer_Phone.class.getName(), intent.getStringExtra("loadThisFragment"));
		Activity supplements = open(intent);
		View screen = supplements.getWindow().getDecorView();
		assertTrue(findText(screen, "Mustache Magazine >").isShown());
		// The editions come from the server after the list itself, so they are polled for, for up
		// to 15 s.
		waitUntil(shown(screen, "Mustache Weekend 2 March 2024"));
		// Opening the supplements screen must have replaced the last screen-name hit.
		assertEquals("Supplements", mApp.getDefaultTrack("UA-4242-7").getLastHit().get("&cd"));

		tap(screen, "Mustache Weekend 2 March 2024");
		logIn(supplements, "mustache-weekend-2024-03-02");
		// After the log-in result, the reader must start within about two seconds with the same
		// edition that the log-in screen was started for.
		assertReader(next(supplements, 20), "mustache-weekend-2024-03-02");
	}

	/**
	 * Each phone supplements page shows its own editions and not the empty label, whichever list
	 * comes first: the first two pages' lists are asked for together, the third's after a swipe.
	 */
	@Test
	public void supplementPagesShowTheirEditionsAndNotTheEmptyLabel() throws Exception {
		start("supplements_three");
		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Supplements");
		Activity supplements = open(next(mMain, 10));
		View screen = supplements.getWindow().getDecorView();
		// The pages are visited in order. Each pass waits for its page's edition and then idles
		// one more second so that late list answers also arrive. If an answer landed on the wrong
		// page, the empty label would show.
		for (String edition : new String[]{"Infinity Daily 4 March 2024", "Mustache Magazine March 2024", "Mustache Weekend 2 March 2024"}) {
			waitUntil(shown(screen, edition));
			idleFor(1000);
			// shown is called once instead of being passed to waitUntil, so this checks the label
			// at this moment without waiting for it.
			assertFalse(shown(screen, "No editions available").call());
			supplements.findViewById(R.id.supplements_rightArrow).performClick();
		}
	}

	/** The Vulcan supplements page to the next supplement and its editions; an edition opens in the reader after the log-in. */
	@Test
	public void vulcanSupplementsPageToTheNextSupplementAndOpenItsEdition() throws Exception {
		start("supplements_zone");
		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "All Supplements");
		Intent intent = next(mMain, 10);
		assertEquals(Fragment_SupplementsContainer_Vulcan_Phone.class.getName(), intent.getStringExtra("loadThisFragment"));
		Activity supplements = open(intent);
		View screen = supplements.getWindow().getDecorView();
		// Tapping the next supplement's header pages the screen forward, after which the previous
		// supplement's header shows with a leading "<".
		tap(screen, "Mustache Magazine >");
		idleFor(1000);
		assertTrue(findText(screen, "< Mustache Weekend").isShown());
		waitUntil(shown(screen, "Mustache Magazine March 2024"));

		tap(screen, "Mustache Magazine March 2024");
		logIn(supplements, "mustache-magazine-2024-03");
		assertReader(next(supplements, 20), "mustache-magazine-2024-03");
	}

	/** On a tablet both menu items open the tablet lists of the zone's supplements and their editions, which open in the reader (the first after the log-in). */
	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
	public void tabletSupplementsListEverySupplement() throws Exception {
		start("supplements_zone");
		// Each pair holds a drawer item's text and the fragment class name that its intent must
		// carry in loadThisFragment; both items run one after the other in the same program.
		String[][] items = {{"Supplements", "com.sollario.mustachetest.fragment.supplements.Fragment_SupplementsContainer_Tablet"},
				{"All Supplements", "com.sollario.mustachetest.fragment.supplements.vulcan.Fragment_SupplementsContainer_Vulcan_Tablet"}};
		for (String[] item : items) {
			tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), item[0]);
			Intent intent = next(mMain, 10);
			assertEquals(item[1], intent.getStringExtra("loadThisFragment"));
			Activity supplements = open(intent);
			View screen = supplements.getWindow().getDecorView();
			waitUntil(shown(screen, "Mustache Weekend 2 March 2024"));
			waitUntil(shown(screen, "Mustache Magazine March 2024"));

			tap(screen, "Mustache Magazine March 2024");
			// logged in at the first, the second opens it straight away
			if (item == items[0]) {
				logIn(supplements, "mustache-magazine-2024-03");
			}
			assertReader(next(supplements, 20), "mustache-magazine-2024-03");
		}
	}

	//region Helpers

	/** Starts the program with the stored config variant of that name served (null: the stored config). */
	private void start(String variant) throws Exception {
		MustacheEditionReaderTest.newReaderProcess();
		// MustacheArticlesTest.start serves the variant, starts the content server and runs the
		// program from MixedMainActivity, returning the first activity of the stack that is left.
		mMain = MustacheArticlesTest.start(variant);
		mApp = (MustacheApplication) mMain.getApplication();
	}

	/**
	 * ContentServer.serveVariant is static, so without this reset a variant served in one test
	 * would still be served in the next.
	 */
	@After
	public void serveStoredConfig() {
		ContentServer.serveVariant(null);
	}

	/**
	 * Returns a check instead of a result, so that waitUntil can repeat the tree search after each
	 * idle step; a text that is not there counts as not shown instead of failing.
	 */
	private static Callable<Boolean> shown(final View root, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				View view = findTextOrNull(root, text);
				return view != null && view.isShown();
			}
		};
	}

	/** The log-in screen the program opened for the edition is filled with a stored account; its result goes back to the screen. */
	private static void logIn(Activity from, String editionGuid) throws Exception {
		// The log-in screen gets up to 20 steps, about two seconds, to be started.
		Intent intent = next(from, 20);
		assertNotNull("nothing was opened", intent);
		assertEquals(Activity_Mixed_FragmentHolderPro.class.getName(), intent.getComponent().getClassName());
		assertEquals(Fragment_SubscriptionsLogin_WithSubscribe.class.getName(), intent.getStringExtra("loadThisFragment"));
		// The edition travels as the "singleedition" parcelable and must be the one that was
		// tapped.
		assertEquals(editionGuid, ((EditionStub) intent.getParcelableExtra("singleedition")).mEditionGuid);
		Activity login = open(intent);
		((EditText) login.findViewById(R.id.subscriptionsLogin_username)).setText("ann.reader@example.com");
		((EditText) login.findViewById(R.id.subscriptionsLogin_password)).setText("harbour-lights");
		login.findViewById(R.id.subscriptionsLogin_loginButton).performClick();
		// The log-in is answered by the server asynchronously, and the screen finishes itself on
		// success, which is polled for.
		waitUntil(finishing(login));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The log-in's result is not passed on to the opening activity by itself here, so the
		// log-in intent and RESULT_OK are handed back to it explicitly; the opening activity then
		// starts the reader.
		shadowOf(from).receiveResult(intent, Activity.RESULT_OK, null);
	}

	private static void assertReader(Intent intent, String editionGuid) {
		assertNotNull("nothing was opened", intent);
		assertEquals(Activity_Mixed_Reader.class.getName(), intent.getComponent().getClassName());
		// The reader gets its edition under "edition", unlike the log-in screen, which gets it
		// under "singleedition".
		assertEquals(editionGuid, ((EditionStub) intent.getParcelableExtra("edition")).mEditionGuid);
	}

	private static Callable<Boolean> finishing(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	/**
	 * Climbs from the matching text to the nearest view with click listeners, because a row
	 * usually takes the click rather than its label. It then runs the main looper once, so that
	 * the click's posted work has run before the next check.
	 */
	private static void tap(View root, String text) {
		View view = findText(root, text);
		while (view != null && !view.hasOnClickListeners()) {
			// The decor view's parent is not a View, so when no ancestor has a listener the walk
			// ends with null and the assertion names the text.
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		assertNotNull("nothing to tap at \"" + text + "\"", view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the program a while (a tenth of a second a step); returns the first activity started meanwhile. */
	private static Intent next(Activity activity, int steps) throws Exception {
		// With steps 20 this polls for up to two seconds. Each step idles 100 ms and then asks the
		// activity's shadow, then the application's, since a start may be recorded on either. The
		// loop returns null when nothing was started, so callers must assert on the result.
		for (int i = 0; i < steps; i++) {
			idleFor(100);
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started == null) {
				started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			// An intent with no component, such as an implicit one, has already been taken from
			// the queue by this point, so it is dropped and the polling goes on.
			if (started != null && started.getComponent() != null) {
				return started;
			}
		}
		return null;
	}

	private static Activity open(Intent intent) throws Exception {
		assertNotNull("nothing was opened", intent);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume with the intent, and half a
		// second of idling then lets its first loads run.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idleFor(500);
		return activity;
	}

	/** Runs the program (its clock and the server's answers) until the condition holds, 15 s at most. */
	private static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Up to 150 rounds of 100 ms. The condition is checked before each idle, so one that
		// already holds costs no time, and the last call feeds the assertion.
		for (int i = 0; i < 150 && !condition.call(); i++) {
			idleFor(100);
		}
		assertTrue("the program did not get there", condition.call());
	}

	/** The advert view's DFP view, once its request has ended without a fill (requestFailed tags it). */
	private static PublisherAdView loadedAdvert(AdvertView advert) throws Exception {
		final PublisherAdView dfp = findType(advert, PublisherAdView.class);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Boolean.TRUE.equals is false for a view that has no tag yet (null) and for a tag
				// of any other type.
				return Boolean.TRUE.equals(dfp.getTag());
			}
		});
		return dfp;
	}

	private static void idleFor(long ms) throws Exception {
		// Each 100 ms step runs the tasks already due, sleeps 100 ms of real time so that
		// background answers can post back, and then moves the looper clock on 100 ms. ms is thus
		// rounded up: 150 gives two steps and 200 ms of looper time.
		for (long done = 0; done < ms; done += 100) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/**
	 * Depth-first in child order, the root included; returns the first view of the type, or null
	 * when there is none.
	 */
	private static <T extends View> T findType(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = findType(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	//endregion
}
