/*
 * Runs more of the app's jobs end to end under Robolectric, each launching the program through the
 * helpers imported from MustacheArticlesTest or through ProgramRunner directly, then checking
 * screens, intents and loaded pages. Several tests pick a config variant from ContentServer before
 * the launch, by passing its name to start or by serveVariant, and the @After method sets it back
 * to null so later tests get the stored config. Intents the program starts are fetched with next
 * and built with open; choosers are unwrapped by chooser, and drawer entries are reached through
 * drawerItem.
 */
package com.sollario.mustachetest;

import static com.sollario.mustachetest.MustacheArticlesTest.LIBRARY;
import static com.sollario.mustachetest.MustacheArticlesTest.clickable;
import static com.sollario.mustachetest.MustacheArticlesTest.findText;
import static com.sollario.mustachetest.MustacheArticlesTest.findTextOrNull;
import static com.sollario.mustachetest.MustacheArticlesTest.idle;
import static com.sollario.mustachetest.MustacheArticlesTest.next;
import static com.sollario.mustachetest.MustacheArticlesTest.open;
import static com.sollario.mustachetest.MustacheArticlesTest.pages;
import static com.sollario.mustachetest.MustacheArticlesTest.start;
import static com.sollario.mustachetest.MustacheArticlesTest.tapLink;
import static com.sollario.mustachetest.MustacheArticlesTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.sollario.mustachetest.activity.MixedMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.ContentServer;
import stubs.ProgramRunner;

/**
 * More Mustache jobs from the launcher on (helpers in MustacheArticlesTest): a section of the
 * config's zone switched off in the settings, a reader zone picked, the push notifications setting,
 * share / open URL / web page / HTML page / feedback from the drawer and video / share links of the
 * article template, a push deep link at a cold start, the weather (launch screen, AccuWeather in
 * the header), the puzzles and the edition home of an edition-only config. The zones, push,
 * weather and edition-only jobs start with a config variant served (stubs/content/variants).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MustacheApplication.class, qualifiers = "w411dp-h731dp")
public class MustacheMoreJobsTest {

	@Test
	public void sectionSwitchedOffInSettingsLeavesFeed() throws Exception {
		MixedMainActivity main = start();
		Activity settings = open(main, tapMenu(main, "Settings"));
		// The settings list's "Sections" entry starts a screen listing the config zone's sections.
		clickable(findText(settings.getWindow().getDecorView(), "Sections")).performClick();
		Activity zones = open(settings, next(settings));
		// The zone's name is looked up on that screen before its sections are touched.
		findText(zones.getWindow().getDecorView(), "Mustache News");

		// Sport's switch in the zone's list: the main screen, back in front, downloads the feed again without it
		View sport = (View) findText(zones.getWindow().getDecorView(), "Sport").getParent();
		((CompoundButton) sport.findViewById(R.id.settings_activeToggle)).setChecked(false);
		// The main screen is never paused here, so its return to the front is mimicked by calling
		// onResumeFragments, which makes it fetch the feed again.
		resumeFragments(main);
		idle(3000);
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		// Only News is left: one page in the pager and no Sport tab.
		assertEquals(1, pager.getAdapter().getCount());
		assertTrue(pages(pager).get(0).contains("<h1 class=\"section\">News</h1>"));
		findText(main.findViewById(R.id.mainActivity_sectionsTabLayout), "News");
		assertNull(findTextOrNull(main.findViewById(R.id.mainActivity_sectionsTabLayout), "Sport"));

		// and the choice is kept: the next launch's config takes it from the saved zone
		MixedMainActivity again = start();
		assertEquals(1, ((ViewPager) again.findViewById(R.id.viewPager)).getAdapter().getCount());
		assertNull(findTextOrNull(again.findViewById(R.id.mainActivity_sectionsTabLayout), "Sport"));
	}

	@Test
	public void zonePickedAfterStartShowsFeed() throws Exception {
		MixedMainActivity main = start("zones");
		// Two zones and none chosen yet: the start ends at the zone picker
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		idle(3000);
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		// The picked zone has two sections; the second page carries the derby story.
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(pages(pager).get(1).contains("<h2>City win the derby</h2>"));
		findText(main.findViewById(R.id.mainActivity_sectionsTabLayout), "Sport");
	}

	@Test
	public void notificationsSettingRegistersAndUnregisters() throws Exception {
		// The device id is fixed before the launch, so the identifier the app can read is known.
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "phone-8001");
		// a config with push credentials
		MixedMainActivity main = start("push");
		Activity settings = open(main, tapMenu(main, "Settings"));
		clickable(findText(settings.getWindow().getDecorView(), "Notifications")).performClick();
		Activity notifications = open(settings, next(settings));
		Switch push = (Switch) notifications.findViewById(R.id.settings_notifications_switch);
		// The switch starts off for a config that has never registered.
		assertFalse(push.isChecked());

		push.setChecked(true);
		idle(2000);
		// Turning it on registers once with the content server; the registration line starts with
		// mustache-news and a space.
		assertEquals(1, ContentServer.registrations().size());
		assertTrue(ContentServer.registrations().get(0).startsWith("mustache-news "));

		push.setChecked(false);
		idle(2000);
		// Turning it off removes that registration, leaving none.
		assertEquals(0, ContentServer.registrations().size());
	}

	@Test
	public void menuAndArticleLinksShareOpenAndPlay() throws Exception {
		MixedMainActivity main = start();

		// Drawer: share the app, open a URL, a web page, an HTML page and the feedback mail
		Intent share = chooser(drawerItem(main, "Share the app"));
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text is the store's details address with this app's package name as id.
		assertEquals("http://content.infinity.example/store/apps/details?id=" + main.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("http://content.infinity.example/mustache/about.html"), chooser(drawerItem(main, "Our website")).getData());

		// Privacy opens an activity whose web view loaded the privacy page's address.
		Activity web = open(main, drawerItem(main, "Privacy"));
		WebView webView = find(web.getWindow().getDecorView(), WebView.class);
		assertEquals("http://content.infinity.example/privacy.html", shadowOf(webView).getLastLoadedUrl());

		Activity about = open(main, drawerItem(main, "About us"));
		// About us shows an HTML page rather than a URL.
		assertTrue(pages(about.getWindow().getDecorView()).get(0).contains("<p>News from the harbour town since 1921.</p>"));

		Intent mail = chooser(drawerItem(main, "Send feedback"));
		assertEquals("letters@mustache.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Mustache News feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// (?s) lets .* run across lines: the body starts with Hello, whitespace and "App: ", and
		// further on holds a line "App version: 1.0".
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).matches("(?s)Hello\\s+App: .*\nApp version: 1\\.0\n.*"));

		// Article template links: the video the page asked for, and share
		Activity articles = open(main, tapLink(main, LIBRARY));
		WebView page = null;
		// The pager may hold several loaded pages; the one whose HTML has the library headline is
		// taken, the last if several match.
		for (WebView shown : MustacheArticlesTest.webViews(articles.findViewById(R.id.viewPager))) {
			if (shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("<h1>Council approves new library</h1>")) {
				page = shown;
			}
		}
		shadowOf(page).getWebViewClient().shouldInterceptRequest(page, "http://cdn.thirdpresence.example/clips/library.mp4");
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mustache://video/play");
		Intent video = next(articles);
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/*", video.getType());
		assertEquals(Uri.parse("http://cdn.thirdpresence.example/clips/library.mp4"), video.getData());
		// The template's share link starts a chooser whose text ends with the article's address
		// after a space.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mustache://share/");
		assertTrue(chooser(next(articles)).getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://content.infinity.example/articles/news-2.html"));
	}

	@Test
	public void pushDeepLinkOpensAfterPushPromptOk() throws Exception {
		// A cold start from the notification: its launcher intent carries the push
		Bundle push = new Bundle();
		push.putString("message", "Harbour festival");
		push.putString("deeplink", "http://content.infinity.example/mustache/deeplinks/harbour-festival.json");
		ContentServer.serveVariant("push");
		// The push Bundle is passed to ProgramRunner with the launcher intent, as a notification's
		// cold start would be; the push variant is served before the run.
		Activity main = ProgramRunner.run("mustache-test", "com.sollario.mustachetest.activity.MixedMainActivity", 60, push).get(0);

		// OK at the push prompt: the main screen opens the deep link's article over itself
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(500);
		Activity deepLink = open(main, next(main));
		assertEquals("Activity_Mixed_FragmentHolderPro", deepLink.getClass().getSimpleName());
		WebView page = find(deepLink.getWindow().getDecorView(), WebView.class);
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		// The whole HTML must match: the deep link's headline, update time and body.
		assertEquals("<h1>Harbour festival this weekend</h1><p class=\"updated\">2024-05-15T09:00:00</p><p>Boats, music and food stalls line the quay on Saturday and Sunday.</p>", html);
	}

	@Test
	public void weatherFromLaunchScreenAndHeader() throws Exception {
		ContentServer.serveVariant("weather");
		// The activities of the launch, main screen first and launch screen last.
		List<Activity> stack = ProgramRunner.run("mustache-test", "com.sollario.mustachetest.activity.MixedMainActivity", 60);
		Activity main = stack.get(0);
		// The device is in Harbourtown
		LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled now; the fix itself is delivered only after the permission
		// is granted.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(50.70);
		here.setLongitude(-1.90);
		here.setTime(System.currentTimeMillis());

		// The launch screen after the start (request 1017): its weather button opens the config's weather page
		Activity launcher = stack.get(stack.size() - 1);
		findText(launcher.getWindow().getDecorView(), "Today's weather").performClick();
		Activity page = open(launcher, next(launcher));
		assertEquals("http://content.infinity.example/accuweather/forecast/index.html", shadowOf(find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		// Opening the weather page also finishes the launch screen.
		assertTrue(launcher.isFinishing());

		// Back with OK: the user allows the location the app asks for, and with a fix from the GPS
		// the header shows the current temperature there
		shadowOf(main).callOnActivityResult(1017, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		// The requested permissions are granted on the shadow application, then the answer is
		// delivered; a new int array is all zeros, PackageManager.PERMISSION_GRANTED for each
		// permission.
		shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
		// The fix arrives after the grant, so the listener the app registers once allowed receives
		// it.
		shadowOf(locations).simulateLocation(here);
		idle(3000);
		assertEquals("64.0F", ((TextView) main.findViewById(R.id.tvCurrentWeather)).getText().toString());

		// and its weather item opens the forecast of that town
		clickable(main.findViewById(R.id.tvCurrentWeather)).performClick();
		Activity forecast = open(main, next(main));
		assertEquals("http://content.infinity.example/accuweather/forecast/harbourtown.html", shadowOf(find(forecast.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
	}

	@Test
	public void puzzlesFromHeaderOpenPuzzle() throws Exception {
		MixedMainActivity main = start();
		findText(main.findViewById(R.id.headerView), "Puzzles").performClick();
		Activity puzzles = open(main, next(main));
		RecyclerView grid = (RecyclerView) puzzles.findViewById(R.id.puzzlesActivity_recyclerView);
		// The puzzles screen lists two puzzles.
		assertEquals(2, grid.getAdapter().getItemCount());

		clickable(findText(grid, "Word ladder")).performClick();
		Activity puzzle = open(puzzles, next(puzzles));
		// The puzzle screen's own web view loads the chosen puzzle's page.
		assertEquals("http://content.infinity.example/puzzles/wordladder/index.html", shadowOf((WebView) puzzle.findViewById(R.id.puzzleActivity_webView)).getLastLoadedUrl());
	}

	@Test
	public void editionOnlyConfigShowsEditionHome() throws Exception {
		MixedMainActivity main = start("edition_home");
		ViewPager editions = (ViewPager) main.findViewById(R.id.editionContent_viewPager);
		assertEquals(2, editions.getAdapter().getCount()); // the publication's served editions, newest first
		TextView latest = findText(editions, "Mustache Daily 5 March 2024");
		assertTrue(latest.isShown());

		// Its cover opens the edition: the reader is locked, so the log-in comes first
		((View) latest.getParent()).findViewById(R.id.editionItem_cover).performClick();
		idle(500);
		Activity login = open(main, next(main));
		assertTrue(findText(login.getWindow().getDecorView(), "Log in to continue").isShown());
	}

	// region helpers

	@After
	public void serveStoredConfig() {
		// Runs after every test, those that served no variant included, so the next one starts
		// from the stored config.
		ContentServer.serveVariant(null);
	}

	/** Taps the drawer item with this text, scrolled into view. */
	private static Intent drawerItem(Activity main, String text) throws Exception {
		RecyclerView list = find(main.findViewById(R.id.mainActivity_drawerContentLeft), RecyclerView.class);
		// Scrolling to the last item, then measuring and laying out at the list's present size,
		// makes the list bind its lower entries so tapMenu can find them by text.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		idle(200);
		return tapMenu(main, text);
	}

	/**
	 * Depth-first from the given view, the view itself included; returns the first match, or null
	 * if none.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Intent chooser(Intent intent) {
		// Fails the test unless the intent is a chooser, then returns the intent it wraps.
		assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
		return intent.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The main screen comes back in front: what the framework calls then (onResumeFragments). */
	private static void resumeFragments(Activity activity) throws Exception {
		// onResumeFragments is protected in FragmentActivity, so it is looked up there and made
		// accessible before being invoked on the activity.
		java.lang.reflect.Method method = android.support.v4.app.FragmentActivity.class.getDeclaredMethod("onResumeFragments");
		method.setAccessible(true);
		method.invoke(activity);
	}

	// endregion
}
