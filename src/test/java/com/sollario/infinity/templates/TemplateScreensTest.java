/*
 * Robolectric tests that start the program, open the template hub and check what its buttons,
 * events, timers and bound content do. hub() launches the program and taps "Template screens".
 * tapAndOpen clicks a button, takes the intent the activity started and builds that activity with
 * Robolectric, because Robolectric does not start it on its own. The main looper is paused, so
 * time passes only through idle(), idleFor or turn; timers fire only when the test moves the
 * clock. waitFor and waitUntil poll with those idles until a visible text or a condition appears,
 * and assertions then check the result.
 */
package com.sollario.infinity.templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.Cache;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.readersdk.components.downloads.RequestQueueSingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.ContentServer;
import stubs.ProgramRunner;

/**
 * Template screens reached from the home screen's "Template screens" button and the hub's buttons
 * (tpl_hub.json): events that open other templates (full screen, light box, overlay), states,
 * swipes, timers, turning the screen, tab bars, feeds bound into lists and the feed cache, web
 * views, video, fonts; and the image pre-fetch of the start. Templates, feeds, pages and fonts
 * come from the content server stand-in (stubs/content/content.infinity.example/templates/tpl_*.json,
 * feeds/, pages/, fonts/).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class, qualifiers = "w411dp-h731dp")
public class TemplateScreensTest {

	/**
	 * Base of every content address the tests compare against.
	 */
	private static final String HOST = "http://content.infinity.example";

	@Test
	public void loadViewOpensFullScreenTemplate() throws Exception {
		// A full screen load opens a plain InfinityActivity.
		Activity next = tapAndOpen(hub(), "Open full screen");
		assertEquals(InfinityActivity.class, next.getClass());
		waitFor(next, "A full screen template");
	}

	@Test
	public void loadViewOpensLightBox() throws Exception {
		Activity next = tapAndOpen(hub(), "Open light box");
		assertEquals(LightBoxActivity.class, next.getClass());
		// The width arrives as the string "300"; the same 300 is checked in dp by the light box
		// size test.
		assertEquals("300", next.getIntent().getStringExtra("width"));
		waitFor(next, "A light box template");
	}

	@Test
	public void loadViewOpensKnownClearTemplateAsOverlay() throws Exception {
		// The first time the template is not known yet: it opens as a screen of its own, and is
		// kept; its background opacity 0 then opens it over the screen below
		Activity hub = hub();
		Activity first = tapAndOpen(hub, "Open overlay");
		assertEquals(InfinityActivity.class, first.getClass());
		waitFor(first, "An overlay template");
		// The second tap comes from the same hub, after the template has been kept.
		Activity next = tapAndOpen(hub, "Open overlay");
		assertEquals(TransparentInfinityActivity.class, next.getClass());
		waitFor(next, "An overlay template");
	}

	@Test
	public void changeStateAppliesNamedState() throws Exception {
		Activity hub = hub();
		// Waiting for the starting label first makes sure the hub's template is laid out before
		// the click.
		waitFor(hub, "Notifications are off");
		waitFor(hub, "Turn notifications on").performClick();
		// Lets the main looper run queued work and moves its clock 100 ms, so the click's state
		// change is applied.
		idle();
		assertTrue(waitFor(hub, "Notifications are on").isShown());
	}

	@Test
	public void toggleStateAlternatesItsTwoStates() throws Exception {
		Activity hub = hub();
		// Each click swaps between the two states: off to on, then back to off.
		waitFor(hub, "Toggle notifications").performClick();
		idle();
		assertTrue(waitFor(hub, "Notifications are on").isShown());
		waitFor(hub, "Toggle notifications").performClick();
		idle();
		assertTrue(waitFor(hub, "Notifications are off").isShown());
	}

	@Test
	public void swipeLeftRunsItsEvent() throws Exception {
		// A fling from right to left, longer than the limit for travel off its path
		Activity hub = hub();
		waitFor(hub, "Notifications are off");
		View heading = hub.getWindow().getDecorView().findViewWithTag("tplHeading");
		// All events share this down time, and their event times step 20 ms apart.
		long start = SystemClock.uptimeMillis();
		heading.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 380, 20, 0));
		// Five moves of 64 px to the left take x from 380 through 316, 252, 188 and 124 to 60,
		// with y fixed at 20; the up event ends at 60, so the fling covers 320 px in 100 ms.
		for (int i = 1; i <= 5; i++) {
			heading.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20, MotionEvent.ACTION_MOVE, 380 - i * 64, 20, 0));
		}
		heading.dispatchTouchEvent(MotionEvent.obtain(start, start + 100, MotionEvent.ACTION_UP, 60, 20, 0));
		idle();
		assertTrue(waitFor(hub, "Notifications are on").isShown());
	}

	@Test
	public void repeatingTimerFiresOncePerIntervalAlsoAfterTurning() throws Exception {
		// The hub's timer toggles its label every second; turning the screen rebuilds the hub
		Activity home = ProgramRunner.run("infinity-templates", MainActivity.class.getName(), 60).get(0);
		waitFor(home, "Template screens").performClick();
		idle();
		// Kept as a controller, not just an activity, so turn can pass the configuration change to
		// it.
		ActivityController<? extends Activity> hub = open(shadowOf(home).getNextStartedActivity());
		waitFor(hub.get(), "Open light box");
		assertClockChangesEverySecond(hub.get());
		turn(hub, "+land");
		assertClockChangesEverySecond(hub.get());
	}

	/**
	 * Advances the clock exactly one interval at a time, not with waitFor, so that each label can
	 * be checked after a single second.
	 */
	private static void assertClockChangesEverySecond(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// The label showing now decides the order expected: ticks, then tocks, then ticks, or the
		// reverse.
		boolean ticks = findText(root, "Clock ticks") != null;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNotNull(findText(root, ticks ? "Clock tocks" : "Clock ticks"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNotNull(findText(root, ticks ? "Clock ticks" : "Clock tocks"));
	}

	@Test
	public void lightBoxKeepsItsSizeAfterTurningAndTurningBack() throws Exception {
		Activity hub = hub();
		waitFor(hub, "Open light box").performClick();
		idle();
		ActivityController<? extends Activity> box = open(shadowOf(hub).getNextStartedActivity());
		assertEquals(LightBoxActivity.class, box.get().getClass());
		waitFor(box.get(), "A light box template");
		// Turning to landscape and back rebuilds the box twice before its size is measured.
		turn(box, "+land");
		turn(box, "+port");
		waitFor(box.get(), "A light box template");
		// Sizes are given in dp and checked in pixels, cast down to int; at a density of 2 the box
		// must be 600 by 480 px.
		float density = box.get().getResources().getDisplayMetrics().density;
		// The box is the template's root, the fragment's view
		ViewGroup.LayoutParams params = ((View) box.get().getWindow().getDecorView().findViewWithTag("tplBox").getParent()).getLayoutParams();
		assertEquals((int) (300 * density), params.width);
		assertEquals((int) (240 * density), params.height);
	}

	@Test
	public void tabBarShowsTemplateOfEachTab() throws Exception {
		Activity tabs = tapAndOpen(hub(), "Open tab bar");
		waitFor(tabs, "Top news stories");
		((View) waitFor(tabs, "Sport").getParent()).performClick();
		// Pages count from zero, so 1 is the second tab.
		assertEquals(1, ((ViewPager) tabs.findViewById(R.id.tabBar_tabContent)).getCurrentItem());
		assertTrue(waitFor(tabs, "Latest sport results").isShown());
	}

	@Test
	public void jsonAndXmlFeedsFillLists() throws Exception {
		Activity feeds = tapAndOpen(hub(), "Open feeds");
		// The screen is not complete until all four headlines are visible.
		waitFor(feeds, "Harbour bridge reopens after repairs");
		waitFor(feeds, "Local team wins the cup final");
		waitFor(feeds, "Weather: sunny spells all week");
		waitFor(feeds, "Library extends its opening hours");
	}

	@Test
	public void loadUrlFillsListFromAnotherFeed() throws Exception {
		Activity feeds = tapAndOpen(hub(), "Open feeds");
		waitFor(feeds, "Harbour bridge reopens after repairs");
		// Show more stories loads another feed into the list, and both of its headlines must
		// appear.
		waitFor(feeds, "Show more stories").performClick();
		waitFor(feeds, "New ferry timetable starts on Monday");
		waitFor(feeds, "Schools open a week early");
	}

	@Test
	public void offlineFeedsComeFromFeedCache() throws Exception {
		Activity hub = hub();
		// The first visit, made online, waits for the last headline so the feed is fully loaded
		// before the network goes.
		waitFor(tapAndOpen(hub, "Open feeds"), "Library extends its opening hours");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		// Opened again from the same hub while offline, so both headlines must come from the feed
		// cache.
		Activity offline = tapAndOpen(hub, "Open feeds");
		waitFor(offline, "Harbour bridge reopens after repairs");
		waitFor(offline, "Library extends its opening hours");
	}

	@Test
	public void feedNotOnServerShowsNotDownloaded() throws Exception {
		Activity missing = tapAndOpen(hub(), "Open a feed not on the server");
		// The list shows the app's not-downloaded message in place of items.
		assertTrue(waitFor(missing, RuntimeEnvironment.getApplication().getString(R.string.errors_notDownloaded)).isShown());
	}

	@Test
	public void webViewsShowHtmlAndPages() throws Exception {
		Activity media = tapAndOpen(hub(), "Open web, video and fonts");
		final View root = media.getWindow().getDecorView();
		// The page view may not exist until the template is built, so the wait checks for the view
		// before it checks for a loaded URL.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return root.findViewWithTag("tplWebPage") != null && shadowOf((WebView) root.findViewWithTag("tplWebPage")).getLastLoadedUrl() != null;
			}
		});
		// The inline HTML is loaded with a base URL, so it is read from the last
		// loadDataWithBaseURL call.
		assertTrue(shadowOf((WebView) root.findViewWithTag("tplWebHtml")).getLastLoadDataWithBaseURL().data.contains("Written in the template"));
		assertEquals(HOST + "/pages/tpl_page.html", shadowOf((WebView) root.findViewWithTag("tplWebPage")).getLastLoadedUrl());

		waitFor(media, "Show the second page").performClick();
		idle();
		assertEquals(HOST + "/pages/tpl_page2.html", shadowOf((WebView) root.findViewWithTag("tplWebPage")).getLastLoadedUrl());
		waitFor(media, "Clear the page").performClick();
		idle();
		// Clearing the page loads about:blank.
		assertEquals("about:blank", shadowOf((WebView) root.findViewWithTag("tplWebPage")).getLastLoadedUrl());
	}

	@Test
	public void videoViewPlaysTemplateVideo() throws Exception {
		Activity media = tapAndOpen(hub(), "Open web, video and fonts");
		waitFor(media, "Show the second page");
		ViewGroup video = (ViewGroup) media.getWindow().getDecorView().findViewWithTag("tplVideo");
		// Relies on the video component's child order: the play button first, then the VideoView.
		video.getChildAt(0).performClick(); // the play button
		VideoView player = (VideoView) video.getChildAt(1);
		assertEquals(HOST + "/videos/tpl_clip.mp4", shadowOf(player).getVideoURIString());
		// START shows that start() was called on the player.
		assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
	}

	@Test
	public void fontIsDownloadedAndSetOnLabel() throws Exception {
		Activity media = tapAndOpen(hub(), "Open web, video and fonts");
		final TextView label = waitFor(media, "Set in a downloaded font");
		// The downloaded font is stored under the app's files folder as fonts/TplSerif.
		final File font = new File(media.getFilesDir(), "fonts/TplSerif");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Done only when the file has content and the label's typeface is something other
				// than the default.
				return font.length() > 0 && label.getTypeface() != null && label.getTypeface() != Typeface.DEFAULT;
			}
		});
		// The stored file has the same length as the source font on disk; the path is relative to
		// the working folder.
		assertEquals(new File("stubs/content/content.infinity.example/fonts/tpl-serif.ttf").length(), font.length());
		assertTrue(label.getTypeface() != null && label.getTypeface() != Typeface.DEFAULT);
	}

	@Test
	@Config(qualifiers = "w600dp-h960dp-large")
	public void startPrefetchesImagesOfRootConfig() throws Exception {
		// The root config of the mid-size tablet platform (2) lists images to fetch ahead
		ProgramRunner.run("infinity-tablet", MainActivity.class.getName(), 80);
		// The cover image sits in the permanent cache, and its data has the same length as the
		// image file.
		Cache.Entry cover = RequestQueueSingleton.getInstance().getPermCache().get(HOST + "/images/tpl-cover.png");
		assertNotNull(cover);
		assertEquals(new File("stubs/content/content.infinity.example/images/tpl-cover.png").length(), cover.data.length);
		assertNotNull(RequestQueueSingleton.getInstance().getPermCache().get(HOST + "/images/infinity-logo.png"));
	}

	/** Starts the program from its launcher and taps the home screen's "Template screens". */
	private Activity hub() throws Exception {
		return tapAndOpen(ProgramRunner.run("infinity-templates", MainActivity.class.getName(), 60).get(0), "Template screens");
	}

	private ActivityController<? extends Activity> open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() runs the activity through create, start and resume.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Turns the screen and waits out the template's rebuild, 250 ms after the change. */
	private static void turn(ActivityController<? extends Activity> controller, String orientation) {
		// A qualifier starting with "+" is added to the current ones, so only the orientation
		// changes.
		RuntimeEnvironment.setQualifiers(orientation);
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		// 300 ms of main-looper time covers the template's rebuild, which runs 250 ms after the
		// change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Waits for the hub's button, taps it and opens the activity it starts. */
	private Activity tapAndOpen(Activity activity, String buttonText) throws Exception {
		waitFor(activity, buttonText).performClick();
		idle();
		// Takes the started intent off the shadow's queue; it is null if the click started
		// nothing.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		return open(started).get();
	}

	private TextView waitFor(final Activity activity, final String text) throws Exception {
		final TextView[] found = new TextView[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = findText(activity.getWindow().getDecorView(), text);
				return found[0] != null;
			}
		});
		// The message names the missing text when the wait timed out.
		assertNotNull("no view with text " + text, found[0]);
		return found[0];
	}

	/**
	 * Up to 100 rounds, each moving the looper clock 100 ms and sleeping 100 ms of real time,
	 * about 10 seconds in all. The condition is checked before the first round. On a timeout it
	 * returns without failing, so each caller asserts on its own.
	 */
	private static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			idle();
			Thread.sleep(100);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The visible text view showing the text. */
	private static TextView findText(View view, String text) {
		// A view that is GONE or INVISIBLE is skipped with its whole subtree, so any view returned
		// has every ancestor up to the root visible.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// contentEquals compares the whole text exactly, even when getText returns styled text.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		// Searches depth first and returns the first match in child order.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
