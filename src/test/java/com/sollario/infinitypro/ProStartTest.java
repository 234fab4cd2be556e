/*
 * Runs the InfinityPro program from its splash activity under Robolectric on a phone-sized screen
 * and checks the main screen it lands on. The test starts the content server and lets
 * ProgramRunner drive the launch. It then takes the activity stack that is left and searches its
 * decor view tree for TextViews by exact text. Section order is judged from the window y position
 * of each section title. The helpers find, findText and top only walk or measure views and share
 * no state.
 */
package com.sollario.infinitypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.infinitypro.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.ContentServer;
import stubs.ProgramRunner;

/**
 * The InfinityPro start from the launcher splash screen to the main screen: the app config and the
 * sections feed come from the content server stand-in (stubs/content/content.infinity.example/pro).
 * The config sells subscriptions, so the payments check asks for the accounts permission (the
 * runner's user reads the reason, taps OK and allows it) and verifies the purchases (none, as the
 * purchases stand-in answers); no login is stored, so the login check asks the config's login provider
 * nothing and the launch goes on. The splash screen then opens the main
 * screen, which lists the served sections with their first headlines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityProApplication.class, qualifiers = "w411dp-h731dp")
public class ProStartTest {

	@Test
	public void startShowsSectionsAndHeadlines() throws Exception {
		ContentServer.start();
		List<Activity> stack = ProgramRunner.run("pro-test", "com.sollario.infinitypro.activity.Activity_Splashscreen", 80);

		// The splash screen has opened the main screen and closed
		assertEquals(1, stack.size());
		// Exactly one activity must remain in the stack, so the splash screen must already have
		// finished itself after starting the main screen.
		assertTrue(stack.get(0) instanceof MainActivity);
		View main = stack.get(0).getWindow().getDecorView();

		// The served sections, in the feed's order, each with its first article's headline
		TextView news = findText(main, "News");
		TextView sport = findText(main, "Sport");
		assertTrue(news.isShown());
		assertTrue(sport.isShown());
		// Window y grows downwards, so a smaller top means higher on screen: News must be laid out
		// above Sport.
		assertTrue(top(news) < top(sport));
		assertTrue(findText(main, "Harbour bridge reopens").isShown());
		assertTrue(findText(main, "City win the derby").isShown());

		// The config sells subscriptions, so the payments check ran
		assertTrue(InfinityProApplication.getInstance().usesPayments);
	}

	/**
	 * getLocationInWindow fills [x, y], and only y is returned; a view whose top edge is 240 px
	 * below the window's top gives 240.
	 */
	private static int top(View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return location[1];
	}

	/**
	 * A missing text fails here with the text named, instead of as a NullPointerException at a
	 * later isShown call.
	 */
	private static TextView findText(View view, String text) {
		TextView found = find(view, text);
		assertNotNull("no view shows \"" + text + "\"", found);
		return found;
	}

	private static TextView find(View view, String text) {
		// contentEquals compares characters with whatever CharSequence getText returns, so styled
		// text matches too; the match must be whole, so "News" does not match "News today".
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// The search is depth-first in child order, so if several views show the same text,
			// the first in tree order is returned.
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
