/*
 * Stands in for the device: starts a program under Robolectric the way a launcher does. It starts
 * the content server stand-in, launches the program's launcher activity with an ACTION_MAIN /
 * CATEGORY_LAUNCHER intent, runs the main looper while background work goes on, launches each
 * activity the program starts (Robolectric does not) and hands the results of finished ones back to
 * the activity that asked for them. The device has one Google account, and its user allows each
 * permission the program asks for, taps OK on a message that offers nothing else (a dialog
 * offering a choice is left open) and, on the zone picker, picks the zone at position runner.zone
 * (the first by default). Its download service is DeviceDownloads. The device holds only the
 * program started: the launchers of the other two are disabled, so that the package's launch
 * intent (a restart) is the program's own launcher. Then it prints the views on the
 * screen (class, id, text) and writes a screenshot to target/<program>.png. Not a test: CI's test
 * run leaves it out; README gives the command for each program.
 */
package stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device here moves only in steps of STEP_MS, with the main looper idled and its clock
 * advanced between them, whereas a real device runs without pause.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramRunner {

	/** How long the program runs before the screen is read, in steps of STEP_MS. */
	private static final int STEPS = Integer.getInteger("runner.steps", 150);
	private static final int STEP_MS = 100;

	/** The launchers of the three programs, which the one manifest declares. */
	private static final String[] LAUNCHERS = {"com.sollario.infinity.activities.MainActivity",
			"com.sollario.infinitypro.activity.Activity_Splashscreen", "com.sollario.mustachetest.activity.MixedMainActivity"};

	@Test
	@Config(application = com.sollario.infinity.InfinityApplication.class, qualifiers = "w411dp-h731dp")
	public void infinity() throws Exception {
		run("infinity", "com.sollario.infinity.activities.MainActivity");
	}

	@Test
	@Config(application = com.sollario.infinitypro.InfinityProApplication.class, qualifiers = "w411dp-h731dp")
	public void pro() throws Exception {
		run("pro", "com.sollario.infinitypro.activity.Activity_Splashscreen");
	}

	@Test
	@Config(application = com.sollario.mustachetest.MustacheApplication.class, qualifiers = "w411dp-h731dp")
	public void mustache() throws Exception {
		run("mustache", "com.sollario.mustachetest.activity.MixedMainActivity");
	}

	/**
	 * Launches the activity and runs the program; returns the activities started, the last on top.
	 */
	public static List<Activity> run(String program, String launcher) throws Exception {
		return run(program, launcher, STEPS);
	}

	/**
	 * As run(program, launcher), for the given number of steps.
	 */
	public static List<Activity> run(String program, String launcher, int steps) throws Exception {
		return run(program, launcher, steps, null);
	}

	/**
	 * As run(program, launcher, steps), the launcher intent carrying these extras (as a
	 * notification's does) when given.
	 */
	public static List<Activity> run(String program, String launcher, int steps, android.os.Bundle extras) throws Exception {
		ShadowLog.stream = System.out;
		ContentServer.start();
		// A start is a new process: the app's one download queue is made afresh (an image batch
		// left pending by an earlier run's main looper would hold every later image back)
		java.lang.reflect.Field queue = com.sollario.readersdk.components.downloads.RequestQueueSingleton.class.getDeclaredField("mInstance");
		queue.setAccessible(true);
		queue.set(null, null);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("reader@example.com", "com.google"));
		// the device holds only this program: the other programs' launchers are not there
		for (String other : LAUNCHERS) {
			if (!other.equals(launcher)) {
				RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(new ComponentName(RuntimeEnvironment.getApplication(), other),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		}
		Intent main = new Intent(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		main.setClassName(RuntimeEnvironment.getApplication(), launcher);
		if (extras != null) {
			main.putExtras(extras);
		}

		List<Activity> stack = new ArrayList<Activity>();
		List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
		launch(main, stack, controllers);

		List<ShadowActivity.PermissionsRequest> answered = new ArrayList<ShadowActivity.PermissionsRequest>();
		for (int i = 0; i < steps; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(STEP_MS);
			// the device's clock goes on as well, so delayed posts come due
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			// and its download service fetches what was asked of it
			DeviceDownloads.step(RuntimeEnvironment.getApplication());

			// The user allows the permissions asked for
			for (Activity activity : new ArrayList<Activity>(stack)) {
				ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
				if (request != null && !answered.contains(request)) {
					answered.add(request);
					System.out.println("[runner] allowed " + Arrays.toString(request.requestedPermissions));
					shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
					// the request is over, as when the system hands its result back
					java.lang.reflect.Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
					pending.setAccessible(true);
					pending.setBoolean(activity, false);
					// The result arrives while the activity stays resumed; with the system, the
					// permission dialog pauses the activity first and it resumes after the result.
					activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]); // all PERMISSION_GRANTED (0)
				}
			}

			// A message that offers only OK (such as the reason given before a permission is asked
			// for) is read and OK tapped; a dialog offering a choice is left open
			tapLoneOk();
			// On the zone picker the user picks the zone shown at position runner.zone (the first)
			pickZone(stack.get(stack.size() - 1));

			// At most one activity is launched per step, whereas the system starts each one it is
			// asked for.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			for (Activity activity : stack) {
				Intent next = shadowOf(activity).getNextStartedActivity();
				// the permission request is recorded as a started activity with no component
				if (next != null && next.getComponent() != null) {
					started = next;
				}
			}
			if (started != null && started.getComponent() != null) {
				System.out.println("[runner] started " + started.getComponent().getClassName());
				launch(started, stack, controllers);
			}

			// A finished activity leaves the stack; its result goes back to the one below it
			for (int a = stack.size() - 1; a >= 0; a--) {
				Activity activity = stack.get(a);
				// The bottom activity stays even when it is finishing, whereas the system would
				// destroy it. The result goes to the activity just below, not necessarily the one
				// that asked for it, and arrives while that one is still stopped, before restart
				// and resume; the system calls onActivityResult after onStart.
				if (activity.isFinishing() && stack.size() > 1) {
					ShadowActivity shadow = shadowOf(activity);
					System.out.println("[runner] finished " + activity.getClass().getName() + " result " + shadow.getResultCode());
					stack.remove(a);
					ActivityController<? extends Activity> controller = controllers.remove(a);
					controller.pause().stop().destroy();
					if (a > 0) {
						try {
							shadowOf(stack.get(a - 1)).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
						} catch (RuntimeException notForResult) {
							// it was not started for a result
						}
					}
					if (a > 0 && a == stack.size()) {
						controllers.get(a - 1).restart().resume();
					}
				}
			}
		}

		Activity top = stack.get(stack.size() - 1);
		System.out.println("[runner] screen of " + top.getClass().getName() + ":");
		View root = top.getWindow().getDecorView();
		print(root, "  ");
		screenshot(root, new File("target/" + program + ".png"));
		return stack;
	}

	private static void tapLoneOk() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return;
		}
		Button[] buttons = new Button[3];
		int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
		for (int b = 0; b < 3; b++) {
			if (dialog instanceof android.app.AlertDialog) {
				buttons[b] = ((android.app.AlertDialog) dialog).getButton(which[b]);
			} else if (dialog instanceof android.support.v7.app.AlertDialog) {
				buttons[b] = ((android.support.v7.app.AlertDialog) dialog).getButton(which[b]);
			}
		}
		if (shown(buttons[0]) && !shown(buttons[1]) && !shown(buttons[2])) {
			System.out.println("[runner] tapped \"" + buttons[0].getText() + "\" on a dialog");
			buttons[0].performClick();
		}
	}

	private static boolean shown(Button button) {
		return button != null && button.getVisibility() == View.VISIBLE;
	}

	private static void pickZone(Activity activity) {
		int listId = activity.getResources().getIdentifier("infinity_zones_list", "id", activity.getPackageName());
		View list = listId == 0 ? null : activity.findViewById(listId);
		int zone = Integer.getInteger("runner.zone", 0);
		if (list instanceof ViewGroup && !activity.isFinishing() && ((ViewGroup) list).getChildCount() > zone) {
			View card = ((ViewGroup) list).getChildAt(zone);
			System.out.println("[runner] picked zone " + card.getTag());
			card.performClick();
		}
	}

	/**
	 * Every intent builds a new activity on top, whatever its flags or launch mode, whereas the
	 * system honors singleTop, FLAG_ACTIVITY_CLEAR_TOP and the like. The activity below is paused
	 * only after the new one is set up, while the system pauses it before creating the new one.
	 */
	private static void launch(Intent intent, List<Activity> stack, List<ActivityController<? extends Activity>> controllers) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
		if (!stack.isEmpty()) {
			controllers.get(controllers.size() - 1).pause().stop();
		}
		stack.add(controller.get());
		controllers.add(controller);
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (Exception ex) {
				line.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		// A WebView draws nothing here: its page's text, from the HTML it was given, stands in
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
			line.append(" html: \"").append(html.replaceAll("(?s)<[^>]*>", " ").replaceAll("\\s+", " ").trim()).append('"');
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}

	private static void screenshot(View root, File file) throws Exception {
		int width = Math.max(root.getWidth(), 1);
		int height = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("[runner] screenshot " + file.getAbsolutePath() + " (" + width + "x" + height + ")");
	}
}
