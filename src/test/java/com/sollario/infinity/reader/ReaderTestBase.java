/*
 * Shared base for the reader tests, which keeps its own copy of the activity stack. start runs the
 * program and puts the main activity at index 0. Each step of run idles the main looper, advances
 * the clock and lets DeviceDownloads fetch queued downloads. It then builds any activity the
 * program started, sends intents meant for other apps to mOutside, and pops finished activities,
 * passing their results down. tap and click trigger the UI and then call run, and find and views
 * search the stack and the view tree.
 */
package com.sollario.infinity.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.readersdk.components.statics.ReaderManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.DeviceDownloads;
import stubs.ProgramRunner;

/**
 * Shared setup of the reader tests: the program's start (ProgramRunner) up to the root template,
 * then a run of the main looper that starts the activities the program starts and hands back the
 * results of finished ones, as the runner does.
 */
public abstract class ReaderTestBase {

	/**
	 * The edition id the reader tests expect at the end of the share link.
	 */
	protected static final String EDITION = "infinity-daily-2024-03-04";

	/**
	 * Activities in start order: index 0 is main, and the last element is the one on top.
	 */
	protected final List<Activity> stack = new ArrayList<Activity>();
	/**
	 * Kept index for index with stack. Index 0 holds null because ProgramRunner, not a controller
	 * made here, started main, and run never removes index 0, so the null is never destroyed.
	 */
	protected final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Set by start; tests tap the home template on it.
	 */
	protected Activity main;

	/**
	 * Starts the program; the served root config names the reader template, its reader component and
	 * the free pages (readerviewid, readerviewcomponentguid, freePages).
	 */
	protected InfinityApplication start() throws Exception {
		// The download manager is static: one left by an earlier test's application would take
		// this application's downloads, so this one makes its own, as a new process would
		ReaderManager.mDownloadManager = null;
		// init runs after the reset so that it builds a download manager bound to this test's
		// application.
		ReaderManager.init(RuntimeEnvironment.getApplication());
		List<Activity> started = ProgramRunner.run("infinity-reader", "com.sollario.infinity.activities.MainActivity", 60);
		main = started.get(0);
		// The null controller keeps the two lists aligned.
		stack.add(main);
		controllers.add(null);
		return InfinityApplication.getInstance();
	}

	/** Taps the home template's button and runs until the reader (or what opens instead) shows. */
	protected Activity tap(Activity activity, String text, int steps) throws Exception {
		// The text must be on a TextView in the activity's window, or findText returns null and
		// performClick throws NullPointerException.
		findText(activity.getWindow().getDecorView(), text).performClick();
		return run(steps);
	}

	/** Taps the reader menu's item and runs for steps tenths of a second. */
	protected Activity click(PopupMenu menu, String title, int steps) throws Exception {
		// The loop does not stop at a match, so every item with that title is clicked, by calling
		// the menu's listener directly.
		for (int i = 0; i < menu.getMenu().size(); i++) {
			MenuItem item = menu.getMenu().getItem(i);
			if (title.contentEquals(item.getTitle())) {
				shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
			}
		}
		return run(steps);
	}

	/** Runs the program for steps tenths of a second; returns the activity on top. */
	protected Activity run(int steps) throws Exception {
		// Each step takes about 100 ms of real time plus 100 ms of Robolectric time; run(20), for
		// example, gives about 2 s of each.
		for (int i = 0; i < steps; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

			downloads();

			// An intent with no component that was started from the application context was meant
			// for another app.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null && started.getComponent() == null) {
				mOutside.add(started);
			}
			// Explicit intents started by activities in the stack are taken in stack order; only
			// the last one found is built this step, and a later one replaces an application-level
			// intent.
			for (Activity activity : stack) {
				Intent next = shadowOf(activity).getNextStartedActivity();
				if (next != null && next.getComponent() != null) {
					started = next;
				} else if (next != null) {
					// for another program (dialler, browser, mail ...)
					mOutside.add(next);
				}
			}
			if (started != null && started.getComponent() != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
				// setup takes the new activity through create, start and resume so that it can be
				// tapped right away.
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, started).setup();
				stack.add(controller.get());
				controllers.add(controller);
			}

			// Walks from the top down and stops at index 1, so main is never popped and the null
			// controller is never touched.
			for (int a = stack.size() - 1; a > 0; a--) {
				Activity activity = stack.get(a);
				if (activity.isFinishing()) {
					ShadowActivity shadow = shadowOf(activity);
					stack.remove(a);
					// The controller is removed at the same index as the activity, keeping both
					// lists aligned, and is then taken through pause, stop and destroy.
					controllers.remove(a).pause().stop().destroy();
					try {
						// The finished activity's result code and result intent go to the activity
						// below it. Robolectric throws a RuntimeException when no matching
						// startActivityForResult was made, and the catch ignores that case.
						shadowOf(stack.get(a - 1)).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
					} catch (RuntimeException notForResult) {
						// it was not started for a result
					}
				}
			}
		}
		// The stack always keeps main, so there is always a top to return.
		return stack.get(stack.size() - 1);
	}

	/**
	 * The device's download service fetches the downloads the program has queued.
	 */
	protected void downloads() throws Exception {
		// Called once per run step, so queued downloads progress in step with the looper.
		DeviceDownloads.step(RuntimeEnvironment.getApplication());
	}

	/** The intents the program has started for other programs, the last at the end. */
	protected final List<Intent> mOutside = new ArrayList<Intent>();

	/**
	 * Searches from the top, so the most recently started instance wins; returns null when the
	 * stack has none.
	 */
	protected <T extends Activity> T find(Class<T> type) {
		for (int a = stack.size() - 1; a >= 0; a--) {
			if (type.isInstance(stack.get(a))) {
				return type.cast(stack.get(a));
			}
		}
		return null;
	}

	protected ReaderView readerView() {
		// Throws NullPointerException if no InfinityReaderActivity is on the stack.
		return find(InfinityReaderActivity.class).getReaderView();
	}

	/**
	 * Collects every view of the given type in the tree, including the root, checking each view
	 * before its children, so the index 0 used by the tests means the first one in that order.
	 */
	protected static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	/**
	 * Returns the first TextView, checking each view before its children, whose characters equal
	 * text, or null when there is none; tap relies on a match being found.
	 */
	protected static TextView findText(View view, String text) {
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
