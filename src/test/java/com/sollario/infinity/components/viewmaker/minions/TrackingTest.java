/*
 * Runs the tracking program and checks the hits it sends. The Google Analytics launch hit is read
 * straight from the tracker in TrackingMinion. CoreMetrics hits are polled from those
 * ContentServer recorded. Omniture actions are detected in the Adobe SDK's debug log that
 * Robolectric's ShadowLog captures, after a button in the extras screen opened through ExtrasTest
 * is clicked. Polling uses PushTest.waitFor.
 */
package com.sollario.infinity.components.viewmaker.minions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sollario.infinity.ExtrasTest;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.PushTest;
import com.sollario.infinity.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import stubs.ContentServer;
import stubs.ProgramRunner;

/**
 * Tracking from the start and from a template event: the Google Analytics launch event of the
 * served tracking config, the CoreMetrics page view of the root template (received by the tag
 * server stand-in), and an Omniture action from a template event's omniture_ data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class, qualifiers = "w411dp-h731dp")
public class TrackingTest {

	@Test
	public void startAndTemplateEventsSendTheirHits() throws Exception {
		Activity main = ProgramRunner.run("infinity-tracking", MainActivity.class.getName(), 60).get(0);

		// Google Analytics: the launchApp event of tracking.json, its label the config's name
		Map<String, String> hit = TrackingMinion.googleAnalytics.tracker.getLastHit();
		assertEquals("UA-00000000-1", hit.get("&tid"));
		// The event's category, action and label are looked for among all the hit's values rather
		// than under particular keys.
		assertTrue(hit.values().contains("App"));
		assertTrue(hit.values().contains("Launch"));
		assertTrue(hit.values().contains("Infinity Daily"));

		// CoreMetrics: the home template's page view reached the tag server
		PushTest.waitFor(() -> hasHit("tid=1", "ci=INFINITY", "pi=INFINITY%7CHOME", "cg=ANDROID%20HOME"));

		// Omniture: a template button whose event carries omniture_ data sends that action
		Activity extras = ExtrasTest.openExtras(main);
		// Debug logging must be on before the click, or the queued request would not be written to
		// the ADBMobile log that omnitureQueued reads.
		com.adobe.mobile.Config.setDebugLogging(true);
		ExtrasTest.click(extras, "likeButton");
		PushTest.waitFor(() -> omnitureQueued("puzzleLiked", "puzzleName=Daily%20crossword"));
	}

	/**
	 * Returns true when a single CoreMetrics hit contains every part, matched in the URL-encoded
	 * form the hit carries. Parts spread over different hits do not count, and no hits gives
	 * false.
	 */
	private static boolean hasHit(String... parts) {
		for (String tag : ContentServer.coreMetricsHits()) {
			boolean all = true;
			for (String part : parts) {
				all &= tag.contains(part);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies the same all-in-one-entry rule to the ADBMobile log: an entry counts only if it says
	 * "Request Queued" and also contains every part.
	 */
	private static boolean omnitureQueued(String... parts) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADBMobile")) {
			boolean all = item.msg.contains("Request Queued");
			for (String part : parts) {
				all &= item.msg.contains(part);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}
}
