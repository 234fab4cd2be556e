/*
 * Walks the zone flow end to end: ProgramRunner starts the app with a preset zone choice in the
 * system property runner.zone, and the test checks the GUID the application keeps and the welcome
 * text shown. It then clicks the change-zone button, checks that the zone is cleared and that a
 * task-clearing relaunch of MainActivity is queued, and runs the program again with a different
 * choice. findText searches the view tree for a TextView by its exact text.
 */
package com.sollario.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.infinity.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.ProgramRunner;

/**
 * Choosing and changing the zone. With zones enabled the first start opens the
 * zone picker (ZonesSelectorFragment, ZonesAdapter); the zone picked is saved and sent as
 * overrideguid with the template requests, so the content server stand-in serves that zone's home
 * template. The South edition's home has a "Change zone" button (action changeZone): it forgets
 * the zone and relaunches the app, which asks again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class, qualifiers = "w411dp-h731dp")
public class InfinityZonesTest {

	/**
	 * The two zone publication GUIDs are compared verbatim with getZonePublicationGuid. SOUTH is
	 * expected for runner.zone "1" and NORTH for "0".
	 */
	private static final String SOUTH = "00000000-0000-0000-0000-00000000000b";
	private static final String NORTH = "00000000-0000-0000-0000-00000000000a";

	/**
	 * Runs after the test, whether it passed or failed, so that the runner.zone choice set here
	 * does not carry over into later tests in the same JVM.
	 */
	@After
	public void userPicksFirstZoneAgain() {
		System.clearProperty("runner.zone");
	}

	@Test
	public void pickZoneThenChangeIt() throws Exception {
		// The user picks the second zone, the South edition
		System.setProperty("runner.zone", "1");
		List<Activity> stack = ProgramRunner.run("infinity-zones", "com.sollario.infinity.activities.MainActivity", 80);
		// The first activity in the list ProgramRunner returns is cast to MainActivity, so the run
		// must open with that activity.
		MainActivity main = (MainActivity) stack.get(0);
		InfinityApplication application = (InfinityApplication) main.getApplication();
		assertEquals(SOUTH, application.getZonePublicationGuid());
		assertNotNull(findText(main.getWindow().getDecorView(), "Welcome to Infinity Daily South"));

		// Change zone: the zone is forgotten and the app starts again
		main.getWindow().getDecorView().findViewWithTag("homeChangeZoneButton").performClick();
		// A forgotten zone reads back as the empty string, not null.
		assertEquals("", application.getZonePublicationGuid());
		Intent relaunch = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		// Masks out the single flag bit: the relaunch must clear the old task, and the main
		// activity is expected to be finishing as well.
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(main.isFinishing());

		// Started again, the picker asks; the user now picks the North edition
		System.setProperty("runner.zone", "0");
		stack = ProgramRunner.run("infinity-zones", "com.sollario.infinity.activities.MainActivity", 80);
		// The application object taken from the first run is asserted on again, so the second pick
		// must have written the new GUID over the cleared one there.
		assertEquals(NORTH, application.getZonePublicationGuid());
		assertNotNull(findText(stack.get(0).getWindow().getDecorView(), "Welcome to Infinity Daily"));
	}

	/**
	 * Searches the tree depth-first, checking each view before its children, and returns the first
	 * TextView whose characters equal text. If nothing matches it returns null, which the
	 * assertNotNull calls turn into a failure. contentEquals compares against any CharSequence, so
	 * styled text matches by its characters alone.
	 */
	private static TextView findText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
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
