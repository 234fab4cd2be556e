package com.sollario.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import stubs.ProgramRunner;

/**
 * The extras template (adverts, a zipped HTML puzzle and external-action buttons) opened with the
 * home screen's Extras button; and the relaunch of the program when it comes back after its
 * refresh time (root config "refreshTime": "1d").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class, qualifiers = "w411dp-h731dp")
public class ExtrasTest {

	@Test
	public void advertsAndPuzzleShow() throws Exception {
		Activity extras = openExtras(ProgramRunner.run("infinity-extras", MainActivity.class.getName(), 60).get(0));

		// The DFP advert has no fill: its ad view is there, empty; the image advert shows its image
		PublisherAdView dfp = child(extras.getWindow().getDecorView().findViewWithTag("dfpAdvert"), PublisherAdView.class);
		assertEquals("/1234567/infinity_extras", dfp.getAdUnitId());
		assertEquals(0, dfp.getChildCount());
		NetworkImageView image = child(extras.getWindow().getDecorView().findViewWithTag("imageAdvert"), NetworkImageView.class);
		PushTest.waitFor(() -> image.getDrawable() != null);

		// The puzzle zip is downloaded, unzipped and its page shown in the puzzle's web view
		WebView puzzle = child(extras.getWindow().getDecorView().findViewWithTag("crossword"), WebView.class);
		PushTest.waitFor(() -> shadowOf(puzzle).getLastLoadedUrl() != null);
		File page = new File(shadowOf(puzzle).getLastLoadedUrl().replace("file://", ""));
		assertEquals("index.html", page.getName());
		assertTrue(page.isFile());
		assertTrue(new File(page.getParentFile(), "crossword.css").isFile());
	}

	@Test
	public void externalActionsFireTheirIntents() throws Exception {
		Activity extras = openExtras(ProgramRunner.run("infinity-extras", MainActivity.class.getName(), 60).get(0));

		assertEquals("http://www.infinity.example/", clickAndGetIntent(extras, "websiteButton", Intent.ACTION_VIEW).getDataString());
		assertEquals("tel:+441632960123", clickAndGetIntent(extras, "callButton", Intent.ACTION_DIAL).getDataString());
		// The text message's event names no target, so it runs on the screen's root
		assertEquals("sms:+441632960123", clickAndGetIntent(extras, "smsButton", Intent.ACTION_SENDTO).getDataString());
		Intent email = clickAndGetIntent(extras, "emailButton", Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto", email.getData().getScheme());
		assertEquals("newsdesk@infinity.example", email.getData().getSchemeSpecificPart());
		Intent feedback = clickAndGetIntent(extras, "feedbackButton", Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, feedback.getAction());
		assertEquals("feedback@infinity.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Infinity Daily feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void comingBackAfterTheRefreshTimeRelaunches() throws Exception {
		List<Activity> stack = ProgramRunner.run("infinity-relaunch", MainActivity.class.getName(), 60);
		Activity top = stack.get(stack.size() - 1);

		// The user leaves the app and comes back two days later (the refresh time is one day)
		android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(top);
		top.getSharedPreferences(BasicActivity.PREFS_LAST_LAUNCH, Context.MODE_PRIVATE).edit()
				.putLong(BasicActivity.PREFS_LAUNCH_TIME, System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000).commit();
		instrumentation.callActivityOnResume(top);

		// After a ping of the server the program starts again from its launcher, as a new task
		PushTest.waitFor(() -> top.isFinishing());
		Intent relaunch = shadowOf(top).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	/** Opens the extras template with the home screen's Extras button. */
	public static Activity openExtras(Activity main) throws Exception {
		click(main, "homeExtras");
		Activity activity = Robolectric.buildActivity(InfinityActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		PushTest.waitFor(() -> activity.getWindow().getDecorView().findViewWithTag("likeButton") != null);
		return activity;
	}

	public static void click(Activity activity, String tag) {
		activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
	}

	private static Intent clickAndGetIntent(Activity activity, String tag, String action) {
		click(activity, tag);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(tag, intent);
		assertEquals(action, intent.getAction());
		return intent;
	}

	private static <T extends View> T child(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = child(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
