/*
 * Runs the program on a portrait extra-large tablet and checks the first-run data-capture form.
 * The test finds the form among the started activities, checks that a malformed e-mail address
 * gets a toast and no post, then submits a valid form. It then checks that the server recorded
 * exactly one new post with the encoded fields and that the form closed.
 */
package com.sollario.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.sollario.infinity.activities.InfinityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubs.ContentServer;
import stubs.ProgramRunner;

/**
 * The data-capture form at first run. The root config served to 10-inch tablets
 * (platform 1) names a data-capture template; on the first run MainActivity opens it after the
 * splash screen, and its submit action posts the form with FormPostTask to form_post.aspx, which
 * the content server stand-in keeps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class, qualifiers = "w800dp-h1280dp-xlarge-port")
public class InfinityDataCaptureTest {

	@Test
	public void firstRunShowsDataCaptureFormAndPostsIt() throws Exception {
		// The form is the InfinityActivity whose download URL contains viewid=datacapture; if
		// several match, the last one in the stack is kept.
		List<Activity> stack = ProgramRunner.run("infinity-datacapture", "com.sollario.infinity.activities.MainActivity", 80);
		InfinityActivity form = null;
		for (Activity activity : stack) {
			if (activity instanceof InfinityActivity && activity.getIntent().getStringExtra("viewIdDownload") != null
					&& activity.getIntent().getStringExtra("viewIdDownload").contains("viewid=datacapture")) {
				form = (InfinityActivity) activity;
			}
		}
		assertNotNull(form);
		View screen = form.getWindow().getDecorView();
		EditText name = (EditText) screen.findViewWithTag("dataCaptureName");
		EditText email = (EditText) screen.findViewWithTag("dataCaptureEmail");
		assertEquals("Your name", name.getHint().toString());

		// An e-mail address that is not one: the form says so and posts nothing
		int posted = ContentServer.posts().size();
		name.setText("Ann Reader");
		email.setText("ann at example");
		screen.findViewWithTag("dataCaptureSubmit").performClick();
		// The toast is checked straight after the click with no looper step, so the refusal must
		// happen during the click itself.
		assertEquals(form.getString(R.string.errors_dataCapture_incomplete), ShadowToast.getTextOfLatestToast());

		email.setText("ann@example.com");
		screen.findViewWithTag("dataCaptureSubmit").performClick();
		// Polls up to 100 times, sleeping 50 ms and advancing the looper 50 ms each time (about
		// five seconds), until the post finishes the form.
		for (int i = 0; i < 100 && !form.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(form.isFinishing());
		List<String> posts = ContentServer.posts();
		assertEquals(posted + 1, posts.size());
		String post = posts.get(posts.size() - 1);
		// Each recorded post reads as host, a space, then path and query.
		assertTrue(post, post.startsWith("content.infinity.example /API/form_post.aspx?appid=infinity&platformid="));
		// Fields are form-encoded: the space becomes a plus sign and the at sign becomes %40.
		assertTrue(post, post.contains("name=Ann+Reader") && post.contains("email=ann%40example.com"));
		// The appSettings flag showDataCapture must read true after the submit; false is the
		// default if it is missing.
		assertTrue(form.getSharedPreferences("appSettings", 0).getBoolean("showDataCapture", false));
	}
}
