/*
 * Runs the program from the launcher and checks where the start ends: the splash screen gone,
 * MainActivity showing the root template's texts and logo, and the log-in pop-up above it with its
 * fields and button. Views are found by tag, or by exact text through findText.
 */
package com.sollario.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.ContentServer;
import stubs.ProgramRunner;

/**
 * The Infinity start from the launcher to the root template and the log-in pop-up: the zone picker
 * (zones are enabled; the runner's user picks the first zone, as in InfinityZonesTest), permissions,
 * account, purchases, tracking and root configs, editions of the main publication, the root
 * template, the splash screen and its result. The purchases config is that of a user who is not
 * logged in and has bought nothing, so payments start and the log-in pop-up template opens over
 * the main screen. The configs and the templates come from the content server stand-in
 * (stubs/content/content.infinity.example).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class, qualifiers = "w411dp-h731dp")
public class InfinityStartTest {

	@Test
	public void startShowsRootTemplateAndLoginPopup() throws Exception {
		// The content server is started before the run, so every config and template request is
		// answered.
		ContentServer.start();
		List<Activity> stack = ProgramRunner.run("infinity-test", "com.sollario.infinity.activities.MainActivity", 80);

		// The splash screen has closed; the main screen shows the root template
		assertEquals(2, stack.size());
		assertTrue(stack.get(0) instanceof MainActivity);
		View main = stack.get(0).getWindow().getDecorView();
		assertNotNull(findText(main, TextView.class, "Welcome to Infinity Daily"));
		assertNotNull(findText(main, Button.class, "Read today's edition"));
		ImageView logo = (ImageView) main.findViewWithTag("homeLogo");
		// A non-null drawable shows the logo image was loaded and set.
		assertNotNull(logo.getDrawable());

		// Access is not global and the publication is not free: the log-in pop-up is on top
		assertTrue(stack.get(1) instanceof TransparentInfinityActivity);
		View popup = stack.get(1).getWindow().getDecorView();
		// isShown also requires every parent to be visible, so the title is on screen and not
		// merely in the tree.
		assertTrue(findText(popup, TextView.class, "Log in to Infinity Daily").isShown());
		assertEquals("Username", ((EditText) popup.findViewWithTag("loginUsername")).getHint().toString());
		assertEquals("Password", ((EditText) popup.findViewWithTag("loginPassword")).getHint().toString());
		assertTrue(findText(popup, Button.class, "Log in").isShown());
	}

	/**
	 * Matches only views of the given type whose text equals the given text exactly; the root is
	 * tested first, then its children depth-first, and null is returned when nothing matches.
	 */
	private static <T extends TextView> T findText(View view, Class<T> type, String text) {
		if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = findText(group.getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
