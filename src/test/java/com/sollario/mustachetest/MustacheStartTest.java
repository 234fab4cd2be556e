package com.sollario.mustachetest;

import static com.sollario.mustachetest.MustacheArticlesTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sollario.mustachetest.activity.MixedMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.ContentServer;
import stubs.ProgramRunner;

/**
 * The Mustache start from the launcher to the sections feed: the config zip (app.json, localized.json
 * and the JMustache templates), the product-unlock list, the splash template and its close, then the
 * header, the section tabs and one page per section rendered by the section template, and the
 * drawer menu. The config's subscription module locks only the reader, and the device has no login,
 * so the start passes the app login gate. Everything comes from the content server stand-in
 * (stubs/content/content.infinity.example). WebViews draw nothing under Robolectric, so the pages
 * are checked in the HTML the templates gave them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MustacheApplication.class, qualifiers = "w411dp-h731dp")
public class MustacheStartTest {

	/**
	 * One pass from the cold start to the open drawer and the application's gate state.
	 */
	@Test
	public void startShowsMenuAndSectionsFeed() throws Exception {
		ContentServer.start();
		List<Activity> stack = ProgramRunner.run("mustache-test", "com.sollario.mustachetest.activity.MixedMainActivity", 60);

		// The splash screen has closed; the main screen shows the header and the section tabs
		assertEquals(1, stack.size());
		MixedMainActivity main = (MixedMainActivity) stack.get(0);
		View screen = main.getWindow().getDecorView();
		TextView menuButton = findText(screen, "Menu");
		assertTrue(menuButton.isShown());
		assertTrue(findText(main.findViewById(R.id.headerView), "News").isShown());
		View tabs = main.findViewById(R.id.mainActivity_sectionsTabLayout);
		assertTrue(findText(tabs, "News").isShown());
		assertTrue(findText(tabs, "Sport").isShown());

		// One page per section, rendered by the config's section template
		List<String> pages = new ArrayList<String>();
		collectPages(main.findViewById(R.id.viewPager), pages);
		// Two sections in the served config give two pages.
		assertEquals(2, pages.size());
		assertTrue(pages.get(0).contains("<h1 class=\"section\">News</h1>"));
		assertTrue(pages.get(0).contains("<h2>Harbour bridge reopens</h2>"));
		assertTrue(pages.get(0).contains("<h2>Council approves new library</h2>"));
		assertTrue(pages.get(1).contains("<h1 class=\"section\">Sport</h1>"));
		assertTrue(pages.get(1).contains("<h2>City win the derby</h2>"));
		assertTrue(pages.get(1).contains("<h2>Marathon route announced</h2>"));

		// The menu button opens the drawer: the sections and the settings item
		// (the drawer slides in as frames are drawn; Robolectric draws none by itself)
		menuButton.performClick();
		// A bitmap the size of the screen to draw frames onto; each frame lets the drawer's slide
		// move on.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// 30 frames, 50 ms of looper time each: 1.5 s for the drawer to finish opening.
		for (int frame = 0; frame < 30; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			screen.draw(canvas);
		}
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.mainActivity_drawerLayout);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		View drawerList = main.findViewById(R.id.mainActivity_drawerContentLeft);
		assertTrue(findText(drawerList, "News").isShown());
		assertTrue(findText(drawerList, "Sport").isShown());
		assertTrue(findText(drawerList, "Settings").isShown());

		// Gates: nobody is logged in, the app needs no login, the unlock list was loaded
		MustacheApplication application = (MustacheApplication) main.getApplication();
		// noLogin is what hasLogin reports when no account is logged in.
		assertEquals("noLogin", application.mSubscriptionsHelper.hasLogin());
		assertTrue(application.mUsesSubscriptions);
		assertFalse(application.mAppRequiresLogin);
		// The first product of the app's unlock list comes from the served product list.
		assertEquals("mustache.subscription.monthly", application.mPaymentsHelper.mProductsUnlock.mApp.get(0).productSku);
	}

	/**
	 * Depth-first through the views, adding the HTML of every WebView loaded with data and a base
	 * URL; pages come out in view order, so index 0 is the first section's page.
	 */
	private static void collectPages(View view, List<String> pages) {
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			pages.add(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectPages(group.getChildAt(i), pages);
			}
		}
	}
}
