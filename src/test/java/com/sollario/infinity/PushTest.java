/*
 * Drives the push features on a large-tablet configuration. The first test runs the program,
 * answers the push dialog, waits until the device counts as registered and the ContentServer has
 * recorded the registration, then hands a rich-push payload to MainActivity. It follows the
 * payload through the inbox badge into InboxActivity and back. The second test runs a geofence
 * program and checks that nothing is started or saved once Play services are reported missing.
 * waitFor is public and is shared with other test classes for polling asynchronous work.
 */
package com.sollario.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.sollario.infinity.activities.InboxActivity;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.push.InfinityPushSDK;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.InboxImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.ContentServer;
import stubs.ProgramRunner;

/**
 * Push and geofence pushes on a 7-inch tablet, whose root config (platform 2) carries the app's
 * push-suite block and a root template with the inbox icon: the start asks for push, a yes
 * registers the device with the push-suite server, an opened rich push lands in the inbox (badge,
 * InboxActivity, image page); geofencing stops at the Play services check, which Robolectric's
 * device fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class, qualifiers = "w600dp-h960dp-large")
public class PushTest {

	@Test
	public void startAsksForPushRegistersAndOpensRichPushInInbox() throws Exception {
		InfinityApplication app = (InfinityApplication) RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID makes the device id in the expected registration entry known in
		// advance.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "tablet-7001");
		MainActivity main = (MainActivity) ProgramRunner.run("infinity-push", MainActivity.class.getName(), 80).get(0);

		// The push question, answered yes: the device is registered with the push-suite server
		AlertDialog question = (AlertDialog) dialogTitled(app.getString(R.string.str_push));
		// Clicking the dialog's positive button answers yes, which starts the registration that
		// waitFor polls for next.
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> InfinityPushSDK.isDeviceRegistered(app));
		// The expected entry joins, with single spaces, the program name given to ProgramRunner,
		// the ANDROID_ID set above, "google" and the package name.
		assertTrue(ContentServer.registrations().contains("infinity-push tablet-7001 google " + app.getPackageName()));

		// A rich push is opened: its content is fetched and the inbox badge counts it
		Bundle payload = new Bundle();
		payload.putString("id", "7");
		payload.putString("message", "Heavy rain is on its way");
		payload.putInt("richPush", 7);
		// Calls onNewIntent directly, the way a tapped notification delivers its payload to the
		// running main activity, under the extra "pushNotification".
		main.onNewIntent(new Intent(main, MainActivity.class).putExtra("pushNotification", payload));
		InboxImageView inbox = (InboxImageView) main.getWindow().getDecorView().findViewWithTag("pushInboxIcon");
		// The badge only changes once the push content has been fetched in the background, so it
		// is polled rather than checked once.
		waitFor(() -> inbox.mBadge.getVisibility() == View.VISIBLE);
		// trim allows for padding around the count: one opened push gives "1".
		assertEquals("1", inbox.mBadge.getText().toString().trim());

		// The inbox icon opens the inbox, which shows the push's image page and marks it read
		inbox.performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(InboxActivity.class.getName(), started.getComponent().getClassName());
		// The inbox intent is only recorded, not launched, so the test builds InboxActivity from
		// it; setup takes the activity through create, start and resume.
		ActivityController<InboxActivity> inboxController = Robolectric.buildActivity(InboxActivity.class, started).setup();
		InboxActivity inboxActivity = inboxController.get();
		assertEquals(View.GONE, inboxActivity.findViewById(R.id.infinity_inbox_empty).getVisibility());
		assertEquals("Storm warning", inboxActivity.getSupportActionBar().getTitle().toString());
		ImageView image = (ImageView) inboxActivity.findViewById(R.id.image_fragment_imageview);
		waitFor(() -> image.getDrawable() != null);
		// Tearing the inbox down must lead the badge to hide, which shows the push now counts as
		// read.
		inboxController.pause().stop().destroy();
		waitFor(() -> inbox.mBadge.getVisibility() != View.VISIBLE);
	}

	@Test
	public void geofencesStopAtThePlayServicesCheck() throws Exception {
		InfinityApplication app = (InfinityApplication) RuntimeEnvironment.getApplication();
		MainActivity main = (MainActivity) ProgramRunner.run("infinity-geofence", MainActivity.class.getName(), 80).get(0);

		// The push-suite config starts geofencing; the device has no Play services, so the check
		// says no: the listener service is not started and no fences are fetched or saved
		assertNotNull(InfinityApplication.getPushSuiteConfig());
		// Called directly to show that the check returns false on this device, which is why the
		// two assertions below expect nothing to have happened.
		assertFalse(StaticUtils.checkPlayServices(main));
		assertNull(shadowOf(app).getNextStartedService());
		// The file name is checked in the app's private files directory, where openFileOutput
		// writes.
		assertFalse(app.getFileStreamPath("fences.bodge").exists());
	}

	/**
	 * Returns the first shown AlertDialog whose title has the same characters as title, or throws
	 * AssertionError naming the title. The null check comes first because String.contentEquals
	 * throws NullPointerException when given null.
	 */
	private static Dialog dialogTitled(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getTitle() != null
					&& title.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
				return dialog;
			}
		}
		throw new AssertionError("No dialog titled " + title);
	}

	/** Runs the main looper and the clock until the condition holds (at most 10 s). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each step, so a condition that already holds costs
		// nothing. After 100 steps of 100 ms of sleep plus 100 ms of looper time, the loop gives
		// up at about 10 s of real time.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			// idle runs the tasks that are due on the main looper; the sleep lets background
			// threads such as network fetches make progress; idleFor then moves Robolectric's
			// clock 100 ms so delayed posts fire.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// The final check turns a timeout into an assertion failure rather than a silent return.
		assertTrue(condition.call());
	}
}
