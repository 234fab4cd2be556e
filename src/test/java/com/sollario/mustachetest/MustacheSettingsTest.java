/*
 * Checks three settings jobs, each starting the program afresh through the shared start helper and
 * driving the drawer menu, the settings sub-screens and the article header. Screens are opened
 * from the intents that menu taps and next return, and results are read from application fields,
 * the userPreferences shared preferences and the HTML given to the article WebViews. Clearing the
 * cache ends in a restart intent, which is fed back to ProgramRunner to show the feed is built
 * again.
 */
package com.sollario.mustachetest;

import static com.sollario.mustachetest.MustacheArticlesTest.LIBRARY;
import static com.sollario.mustachetest.MustacheArticlesTest.clickable;
import static com.sollario.mustachetest.MustacheArticlesTest.findText;
import static com.sollario.mustachetest.MustacheArticlesTest.idle;
import static com.sollario.mustachetest.MustacheArticlesTest.next;
import static com.sollario.mustachetest.MustacheArticlesTest.open;
import static com.sollario.mustachetest.MustacheArticlesTest.pages;
import static com.sollario.mustachetest.MustacheArticlesTest.start;
import static com.sollario.mustachetest.MustacheArticlesTest.tapLink;
import static com.sollario.mustachetest.MustacheArticlesTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Switch;

import com.sollario.mustachetest.activity.Activity_Mixed_Settings;
import com.sollario.mustachetest.activity.MixedMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.ProgramRunner;

/**
 * The Mustache settings from the drawer (the config's items), night mode and the article text
 * size, from the launcher on (helpers in MustacheArticlesTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MustacheApplication.class, qualifiers = "w411dp-h731dp")
public class MustacheSettingsTest {

	/**
	 * Clearing the cache deletes the downloaded config, then the program restarts itself and
	 * downloads it again.
	 */
	@Test
	public void settingsClearCacheEmptiesCacheAndRestarts() throws Exception {
		MixedMainActivity main = start();
		MustacheApplication application = (MustacheApplication) main.getApplication();
		Activity_Mixed_Settings settings = (Activity_Mixed_Settings) open(main, tapMenu(main, "Settings"));
		// The config's own items appear in the settings list.
		findText(settings.getWindow().getDecorView(), "Night mode");
		findText(settings.getWindow().getDecorView(), "Privacy policy");

		// clickable climbs from the item's text to the view that takes the click.
		clickable(findText(settings.getWindow().getDecorView(), "Clear cache")).performClick();
		Activity clearCache = open(settings, next(settings));
		clearCache.findViewById(R.id.settings_clearCache_clearButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(500);

		// The config folder in the application's cache directory is gone after the clear.
		assertFalse(new File(application.mCacheDir, "config").exists());
		// and restarts through the package's launch intent, at the program's own launcher
		Intent restart = next(clearCache);
		assertEquals(Intent.ACTION_MAIN, restart.getAction());
		assertEquals(MixedMainActivity.class.getName(), restart.getComponent().getClassName());
		// The isRestart extra marks this launch as the program's own restart.
		assertTrue(restart.getBooleanExtra("isRestart", false));
		assertTrue(clearCache.isFinishing());
		// the restarted app downloads what was deleted again and shows its feed
		Activity restarted = ProgramRunner.run("mustache-test", MixedMainActivity.class.getName(), 60, restart.getExtras()).get(0);
		// The rebuilt feed shows a section page's heading again, so the config was fetched anew.
		assertTrue(pages(restarted.findViewById(R.id.viewPager)).toString().contains("<h2>Harbour bridge reopens</h2>"));
	}

	/**
	 * Night mode switched in settings changes the stored preference and the stylesheet of articles
	 * opened afterwards.
	 */
	@Test
	public void nightModeSwitchedInSettingsGivesNightArticles() throws Exception {
		MixedMainActivity main = start();
		MustacheApplication application = (MustacheApplication) main.getApplication();
		Activity_Mixed_Settings settings = (Activity_Mixed_Settings) open(main, tapMenu(main, "Settings"));
		clickable(findText(settings.getWindow().getDecorView(), "Night mode")).performClick();
		Activity nightMode = open(settings, next(settings));

		((Switch) nightMode.findViewById(R.id.settings_nightMode_switch)).setChecked(true);
		assertTrue(application.mIsNightMode);
		// The default is false, so only a stored true passes.
		assertTrue(application.getSharedPreferences("userPreferences", Context.MODE_PRIVATE).getBoolean("isNightMode", false));

		// Articles opened now use the night design
		Activity articles = open(main, tapLink(main, LIBRARY));
		String page = pages(articles.findViewById(R.id.viewPager)).toString();
		// The night design is chosen through the stylesheet link written into each article page.
		assertTrue(page.contains("<link rel=\"stylesheet\" href=\"article-night.css\">"));

		// The article header's Night item switches back: the shown pages are drawn again by day
		findText(articles.findViewById(R.id.headerView), "Night").performClick();
		idle(500);
		assertFalse(application.mIsNightMode);
		page = pages(articles.findViewById(R.id.viewPager)).toString();
		assertTrue(page.contains("<link rel=\"stylesheet\" href=\"article.css\">"));
		// The day page must not keep the night stylesheet alongside the day one.
		assertFalse(page.contains("article-night.css"));
	}

	/**
	 * The text size control changes the article font for the shown pages and for those opened
	 * later.
	 */
	@Test
	public void textSizeStepsArticleFont() throws Exception {
		MixedMainActivity main = start();
		MustacheApplication application = (MustacheApplication) main.getApplication();
		Activity articles = open(main, tapLink(main, LIBRARY));
		// 12pt is the font size articles start with before any step.
		assertTrue(pages(articles.findViewById(R.id.viewPager)).toString().contains("font-size:12pt"));

		// One step: 12 x 1.2, given to the shown pages and kept for the next articles
		findText(articles.findViewById(R.id.headerView), "Aa").performClick();
		// getInt defaults to 0, so only a stored size passes; the stored value is 14.
		assertEquals(14, application.getSharedPreferences("userPreferences", Context.MODE_PRIVATE).getInt("ArticleBodySize", 0));
		// The shown pages are resized through a JavaScript URL on the first WebView, not loaded
		// again.
		assertEquals("javascript:resize(14);", shadowOf((android.webkit.WebView) MustacheArticlesTest.webViews(articles.findViewById(R.id.viewPager)).get(0)).getLastLoadedUrl());
		Activity again = open(main, tapLink(main, LIBRARY));
		// A newly opened article is written with the stored 14pt size.
		assertTrue(pages(again.findViewById(R.id.viewPager)).toString().contains("font-size:14pt"));
	}
}
