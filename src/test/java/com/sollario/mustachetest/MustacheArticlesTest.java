/*
 * Tests the Mustache sections feed and the screens reached from it. It also provides start,
 * tapMenu, findText and findTextOrNull, which other test classes use. Each test starts the program
 * through start and acts as a user would: it hands links to a section page's WebView client or
 * clicks drawer items, collects the started Intent with next and builds that activity with open.
 * Pages are checked as the HTML last given to loadDataWithBaseURL, gathered by webViews in tree
 * order. idle moves the main looper's clock in short steps with brief real sleeps, and after each
 * test the stored config is served again.
 */
package com.sollario.mustachetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sollario.infinitypro.object.Article;
import com.sollario.mustachetest.activity.Activity_Mixed_Articles;
import com.sollario.mustachetest.activity.Activity_Mixed_Bookmarked;
import com.sollario.mustachetest.activity.Activity_Mixed_SavedArticles;
import com.sollario.mustachetest.activity.Activity_Search_Articles;
import com.sollario.mustachetest.activity.MixedMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.ContentServer;
import stubs.ProgramRunner;

/**
 * The Mustache sections feed and what is reached from it: reading an article, its bookmark, the
 * bookmarks list, a saved article read offline, an intent link in an article, the article search
 * and swiping from the sections into their articles. Each starts from the launcher (ProgramRunner)
 * and goes on the way a user does, with the feed and config (or a config variant) served by the
 * content server stand-in. WebViews draw nothing under Robolectric, so pages are checked in the HTML
 * the templates gave them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MustacheApplication.class, qualifiers = "w411dp-h731dp")
public class MustacheArticlesTest {

	/**
	 * An article link in the program's own scheme. Handed to the first section page's client, it
	 * opens the articles screen at "Council approves new library", which the tests expect to be
	 * the second of two articles in the first section.
	 */
	static final String LIBRARY = "mustache://article/5f1a0c0e9b1d4a0001a1b002";

	@Test
	public void refreshReloadsFeedAndBannerOffersNewContent() throws Exception {
		MixedMainActivity main = start();

		// The feed on the server changes: the check every 30 minutes shows the banner
		ContentServer.serveVariant("feed-updated");
		// The looper clock jumps 30 minutes at once, so the periodic feed check fires without real
		// waiting; idle then lets its download finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		idle(3000);
		View banner = main.findViewById(R.id.mainActivity_newContent);
		assertTrue(banner.isShown());

		// Tapping the banner (as the header's Refresh) downloads the feed again: one page per section
		main.mNewContent.mNewContentContainer.performClick();
		idle(3000);
		assertFalse(banner.isShown());
		List<String> pages = pages(main.findViewById(R.id.viewPager));
		// The updated feed still has two sections, and the first page's headline has changed.
		assertEquals(2, pages.size());
		assertTrue(pages.get(0).contains("<h2>Ferry timetable changes</h2>"));
		assertTrue(pages.get(1).contains("<h2>City win the derby</h2>"));
	}

	@Test
	public void refreshOfflineKeepsFeedShown() throws Exception {
		MixedMainActivity main = start();
		// With no active network, the program sees the device as offline.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		// Refresh in the header: the refreshing dialog goes away and the kept copy stays on screen
		findText(main.findViewById(R.id.headerView), "Refresh").performClick();
		// This is checked straight after the click, before any idling, while the refreshing dialog
		// is still up.
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
		idle(3000);
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		List<String> pages = pages(main.findViewById(R.id.viewPager));
		assertEquals(2, pages.size());
		// The page still shows the stored feed, headed by its original headline.
		assertTrue(pages.get(0).contains("<h2>Harbour bridge reopens</h2>"));
	}

	@Test
	public void tappedArticleOpensSwipesAndShares() throws Exception {
		MixedMainActivity main = start();
		Activity_Mixed_Articles articles = (Activity_Mixed_Articles) open(main, tapLink(main, LIBRARY));

		ViewPager pager = (ViewPager) articles.findViewById(R.id.viewPager);
		// Position 1 is the second article, so the progress line reads "2 of 2". pages(pager) also
		// holds the other loaded pages, which is why the whole list is searched.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2 of 2", ((TextView) articles.findViewById(R.id.articleProgress_pageXofY)).getText().toString());
		assertTrue(pages(pager).toString().contains("<h1>Council approves new library</h1>"));

		// Swipe on to the first Sport article
		pager.setCurrentItem(2);
		idle(500);
		assertEquals("1 of 2", ((TextView) articles.findViewById(R.id.articleProgress_pageXofY)).getText().toString());
		assertEquals("Sport", ((TextView) articles.findViewById(R.id.articleProgress_sectionName)).getText().toString());

		// Share hands the headline and link to the chooser
		findText(articles.findViewById(R.id.headerView), "Share").performClick();
		Intent chooser = shadowOf(articles).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the headline, a space and the article's link.
		assertEquals("City win the derby http://content.infinity.example/articles/sport-1.html", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void savedArticleListedInBookmarksAndReadOffline() throws Exception {
		MixedMainActivity main = start();
		MustacheApplication application = (MustacheApplication) main.getApplication();
		Activity_Mixed_Articles articles = (Activity_Mixed_Articles) open(main, tapLink(main, LIBRARY));
		findText(articles.findViewById(R.id.headerView), "Save").performClick();
		// Save adds the article to the bookmark handler's list at once, since the list is read
		// here with no idling in between.
		assertEquals("Council approves new library", application.mBookmarkHandler.mBookmarked.get(0).Headline);

		// The device goes offline; the bookmarks list from the drawer shows the saved article
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity_Mixed_Bookmarked bookmarks = (Activity_Mixed_Bookmarked) open(main, tapMenu(main, "Bookmarks"));
		TextView saved = findText(bookmarks.getWindow().getDecorView(), "Council approves new library");

		// and opens it from the saved copy
		clickable(saved).performClick();
		idle(200);
		Activity saveReader = open(bookmarks, next(bookmarks));
		assertTrue(saveReader instanceof Activity_Mixed_SavedArticles);
		// The device is offline, so the text must come from the saved copy.
		assertTrue(pages(saveReader.getWindow().getDecorView()).get(0).contains("Building work on the new library begins"));
	}

	@Test
	public void searchFindsArticlesAndEmptySearchKeepsScreen() throws Exception {
		MixedMainActivity main = start();
		Activity_Search_Articles search = (Activity_Search_Articles) open(main, tapMenu(main, "Search"));
		// The search view is the action view of the options menu's search item, reached through
		// the activity's shadow.
		android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView) shadowOf(search).getOptionsMenu().findItem(R.id.action_search).getActionView();
		android.support.v7.widget.RecyclerView results = (android.support.v7.widget.RecyclerView) search.findViewById(R.id.searchActivity_recyclerView);

		// An empty search does nothing: no result list is shown
		searchView.setQuery("", true);
		idle(200);
		// A null adapter means the empty query never built a results list.
		assertEquals(null, results.getAdapter());

		// A search with no hits says so
		searchView.setQuery("glacier", true);
		idle(500);
		assertTrue(findText(search.getWindow().getDecorView(), "No matching articles").isShown());

		// Headlines and article text are searched
		searchView.setQuery("harbour", true);
		idle(500);
		// "harbour" finds "Harbour bridge reopens", so the matching must ignore case.
		assertEquals(1, results.getAdapter().getItemCount());
		TextView found = findText(results, "Harbour bridge reopens");
		clickable(found).performClick();
		Activity_Mixed_Articles articles = (Activity_Mixed_Articles) open(search, next(search));
		assertTrue(pages(articles.getWindow().getDecorView()).get(0).contains("<h1>Harbour bridge reopens</h1>"));
	}

	@Test
	public void intentLinkOpensItsAppOrFallbackPage() throws Exception {
		MixedMainActivity main = start();
		Activity articles = open(main, tapLink(main, LIBRARY));
		WebView page = null;
		for (WebView shown : webViews(articles.findViewById(R.id.viewPager))) {
			if (shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("<h1>Council approves new library</h1>")) {
				page = shown;
			}
		}
		// (?s) lets . cross line breaks, and the leading greedy .* makes this capture the last
		// href starting with intent: in the page; if there is none, the whole HTML is left
		// unchanged.
		String link = shadowOf(page).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*href=\"(intent:[^\"]*)\".*", "$1");

		// No app on the device takes the link: its browser_fallback_url opens in the page
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
		assertEquals("http://content.infinity.example/library/plans.html", shadowOf(page).getLastLoadedUrl());

		// With the plans app installed the link opens it
		ComponentName plans = new ComponentName("example.plans", "example.plans.PlansActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addDataScheme("mustacheplans");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(plans);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(plans, filter);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
		assertEquals(Uri.parse("mustacheplans://plans/library"), next(articles).getData());
	}

	@Test
	public void swipeIntoArticlesAndBackFollowsSectionTabs() throws Exception {
		MixedMainActivity main = start("swipe");
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		TabLayout tabs = (TabLayout) main.findViewById(R.id.mainActivity_sectionsTabLayout);
		assertEquals(6, pager.getAdapter().getCount()); // each section page followed by its two articles
		assertEquals(2, tabs.getTabCount());

		// Swiping from News into its articles, on to Sport and back: the section's tab follows
		int[] swipes = {1, 2, 3, 2, 0};
		String[] tabNames = {"News", "News", "Sport", "News", "News"};
		for (int i = 0; i < swipes.length; i++) {
			pager.setCurrentItem(swipes[i]);
			idle(200);
			assertEquals(swipes[i], pager.getCurrentItem());
			assertEquals(tabNames[i], tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
		}
		// and a tap on a tab opens that section's page
		tabs.getTabAt(1).select();
		// Tab 1 (Sport) goes to position 3, Sport's section page; this is checked without idling,
		// so the switch must be immediate.
		assertEquals(3, pager.getCurrentItem());
	}

	// region helpers

	@After
	public void serveStoredConfig() {
		// The variant is kept by ContentServer between tests, and null goes back to the stored
		// config.
		ContentServer.serveVariant(null);
	}

	/** Starts with the stored variant of that name served (stubs/content/variants/<name>). */
	static MixedMainActivity start(String variant) throws Exception {
		// The variant is set before the program starts, so its very first requests already get it.
		ContentServer.serveVariant(variant);
		return start();
	}

	static MixedMainActivity start() throws Exception {
		ContentServer.start();
		List<Activity> stack = ProgramRunner.run("mustache-test", "com.sollario.mustachetest.activity.MixedMainActivity", 60);
		// The first activity of the stack is taken as the main screen; the cast fails if the
		// program settled on another screen.
		return (MixedMainActivity) stack.get(0);
	}

	/** Hands a link to the first section page's WebView client, as a tap on it does. */
	static Intent tapLink(Activity main, String url) throws Exception {
		// Only the first WebView that holds HTML, the first section page, gets the link. Its
		// client decides what to do, as it would for a tap, and next then collects what it
		// started.
		WebView page = webViews(main.findViewById(R.id.viewPager)).get(0);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		return next(main);
	}

	/** Opens the drawer's item with this text. */
	public static Intent tapMenu(Activity main, String text) throws Exception {
		clickable(findText(main.findViewById(R.id.mainActivity_drawerContentLeft), text)).performClick();
		idle(200);
		return next(main);
	}

	/**
	 * Unlike the polling next in the adverts test, this asks once and without idling, first the
	 * activity's shadow and then the application's, and fails when nothing was started.
	 */
	static Intent next(Activity activity) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started == null) {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull("nothing was started", started);
		return started;
	}

	static Activity open(Activity from, Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Two seconds of idling let the new screen's feeds and pages load before it is checked.
		idle(2000);
		return activity;
	}

	static void idle(long millis) throws Exception {
		// Each step of at most 100 ms runs the due tasks, sleeps 20 ms of real time for background
		// answers and moves the clock on by the rest. For 250 ms the clock moves 100, 100 and 50,
		// and a final idle runs whatever became due at the end.
		for (long done = 0; done < millis; done += 100) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<WebView> webViews(View view) {
		List<WebView> found = new ArrayList<WebView>();
		// Only WebViews that have been given HTML count, so pages not loaded yet are left out.
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			found.add((WebView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(webViews(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	static List<String> pages(View view) {
		List<String> pages = new ArrayList<String>();
		for (WebView webView : webViews(view)) {
			// This is the HTML last passed to loadDataWithBaseURL; URLs the WebView loads later do
			// not change it.
			pages.add(shadowOf(webView).getLastLoadDataWithBaseURL().data);
		}
		return pages;
	}

	static View clickable(View view) {
		// Climbs to the nearest clickable view. If none is clickable, it returns the topmost View
		// reached instead of failing.
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		return view;
	}

	public static TextView findText(View view, String text) {
		TextView found = findTextOrNull(view, text);
		assertNotNull("no view shows \"" + text + "\"", found);
		return found;
	}

	public static TextView findTextOrNull(View view, String text) {
		// The match is exact and whole, as in the other test classes' find helpers; the first
		// match in depth-first order is returned.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findTextOrNull(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// endregion
}
