/*
 * Drives the edition download flow under Robolectric, advancing the main looper, the real clock
 * and the device's download service together in runUntil until each expected state holds. start
 * resets the reader's download manager and runs the program. download logs in once through
 * InfinityAccountTest.logIn and presses the home download button. The tests then check the edition
 * database through dataSource, the files under pdfs and the downloads list, whose views are found
 * by their visible text. The After method restores the default served content, so a variant set by
 * one test does not reach the next.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.ContentServer;
import stubs.DeviceDownloads;
import stubs.ProgramRunner;

/**
 * Offline editions. The served user has bought nothing, so the home screen's
 * download button meets the access check and opens the log-in pop-up; once the stored subscriber
 * has logged in from the start's pop-up, the same button downloads: pages JSON, page thumbnails,
 * the edition zip through the device's download service, unzip, reader menu, with the
 * DownloadMinion's states and progress. Then the downloads list, deleting, pruning by the cache
 * interval at the next launch and clearing the cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class, qualifiers = "w411dp-h731dp")
public class InfinityDownloadsTest {

	/**
	 * The edition and publication ids together make the folder pdfs/<publication>/<edition> that
	 * download returns.
	 */
	private static final String EDITION = "infinity-daily-2024-03-04";
	private static final String PUBLICATION = "infinity-daily";

	private MainActivity mMain;
	private Activity mPopup;
	private InfinityApplication mApplication;
	/**
	 * The main screen's template ViewMaker, whose downloadMinion holds each edition's download
	 * state and progress.
	 */
	private ViewMaker mViewMaker;

	@Test
	public void downloadEditionListItAndDeleteIt() throws Exception {
		start();
		// This user has no access: the download button opens the log-in pop-up for the edition
		mMain.getWindow().getDecorView().findViewWithTag("homeDownloadButton").performClick();
		// The pop-up is read from the main screen's queue of started intents; it is never built
		// here.
		Intent popup = shadowOf(mMain).getNextStartedActivity();
		assertNotNull(popup);
		assertTrue(popup.getStringExtra("viewIdDownload").contains("viewid=login"));
		// The pop-up's URL carries the edition guid, so the log-in is tied to the edition the
		// button asked for.
		assertTrue(popup.getStringExtra("viewIdDownload").contains("&editionguid=" + EDITION));
		// No database row exists for the edition until a download is permitted.
		assertNull(dataSource().getEdition(EDITION));

		File folder = download();
		// Progress reaches 100 once the edition is done.
		assertEquals(100, mViewMaker.downloadMinion.getDownloadProgress(EDITION));
		assertTrue(mViewMaker.downloadMinion.isDownloadedTarget(EDITION));
		assertTrue(new File(folder, "1.pdf").isFile());
		assertTrue(new File(folder, "2.pdf").isFile());
		// The zip under zips/<publication>/ is gone after unzipping, while the PDFs remain.
		assertFalse(new File(mApplication.getFilesDir(), "zips/" + PUBLICATION + "/" + EDITION + ".zip").exists());
		// The downloads list (a template list whose data URL is %DOWNLOADS%) shows it; its Delete
		// button, confirmed, deletes it
		Activity downloads = openDownloads();
		// The list fills in later, so the test waits for the edition's title to be shown before
		// pressing Delete.
		runUntil(() -> findText(downloads.getWindow().getDecorView(), "Infinity Daily 4 March 2024") != null);
		findText(downloads.getWindow().getDecorView(), "Delete").performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One idle lets the confirmed deletion run; the database row is gone after it, while the
		// folder is waited for.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dataSource().getEdition(EDITION));
		runUntil(() -> !folder.exists());
		assertEquals(0, dataSource().getEditions(true).size());
	}

	@Test
	public void cacheIntervalPrunesOldEditionsAndClearCacheEmptiesAll() throws Exception {
		start();
		File folder = download();

		// The user keeps editions of the last 7 days; the served edition is older, so it goes
		AlertDialog settings = openCacheSettings(openDownloads());
		// Position 1 of the interval list is chosen; the same position must read back as checked
		// when the dialog opens again.
		settings.getListView().performItemClick(null, 1, 1);
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// opened again on a new screen, the dialog shows the choice, and OK keeps it
		settings = openCacheSettings(openDownloads());
		assertEquals(1, settings.getListView().getCheckedItemPosition());
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the next launch prunes
		ProgramRunner.run("infinity-downloads", "com.sollario.infinity.activities.MainActivity", 40);
		// Both the database row and the folder must be gone.
		runUntil(() -> dataSource().getEdition(EDITION) == null && !folder.exists());

		// Clear cache: downloaded editions and cached feeds go
		download();
		assertTrue(new File(mApplication.getFilesDir(), "feeds").list().length > 0);
		findText(openDownloads().getWindow().getDecorView(), "Clear cache").performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(mApplication.getFilesDir(), "feeds").exists());
		assertFalse(new File(mApplication.getFilesDir(), "pdfs").exists());
		assertNull(dataSource().getEdition(EDITION));
	}

	@Test
	public void downloadErrorsBehaveAsTheCodeSays() throws Exception {
		// A latest edition whose zip the server lacks, downloaded by a subscriber: the download
		// stops, is kept as failed, and the user is told
		ContentServer.serveVariant("infinity-missing-zip");
		start();
		// download is not used because it waits for EDITION to be downloaded; here the button
		// fetches a different edition.
		InfinityAccountTest.logIn(mPopup, "subscriber@example.com", "daily-reader");
		mMain.getWindow().getDecorView().findViewWithTag("homeDownloadButton").performClick();
		// The edition's download state must become STATE_FAILED; runUntil fails the test if it
		// never does.
		runUntil(() -> dataSource().getEdition("infinity-daily-2024-02-26").download_state == PS_EditionModel.STATE_FAILED);
		assertEquals(mApplication.getString(R.string.errors_editionZipDownloadFailed), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(mApplication.getFilesDir(), "pdfs/" + PUBLICATION + "/infinity-daily-2024-02-26/1.pdf").exists());

		// No network: the download button only says so
		shadowOf((ConnectivityManager) mApplication.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		mMain.getWindow().getDecorView().findViewWithTag("homeDownloadButton").performClick();
		assertEquals(mApplication.getString(R.string.errors_notAvailableOffline), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mMain).getNextStartedActivity());
	}

	@After
	public void serveStoredContent() {
		// Null restores the default content for the next test.
		ContentServer.serveVariant(null);
	}

	private void start() throws Exception {
		// a fresh device: the reader's download service belongs to this run's application
		ReaderManager.mDownloadManager = null;
		ReaderManager.init(RuntimeEnvironment.getApplication());
		List<Activity> stack = ProgramRunner.run("infinity-downloads", "com.sollario.infinity.activities.MainActivity", 80);
		mMain = (MainActivity) stack.get(0);
		mPopup = stack.get(stack.size() - 1);
		mApplication = (InfinityApplication) mMain.getApplication();
		mViewMaker = mMain.templateFragment.viewMaker;
		// Drains the intents queued during the start, so that later getNextStartedActivity calls
		// see only what the test's own presses start; the loop does all its work in its condition.
		while (shadowOf(mMain).getNextStartedActivity() != null) {
			// the activities of the start are already running
		}
	}

	/** Opens the downloads list with the home screen's Downloads button. */
	private Activity openDownloads() throws Exception {
		mMain.getWindow().getDecorView().findViewWithTag("homeDownloads").performClick();
		Activity downloads = Robolectric.buildActivity(InfinityActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
		// The Clear cache text marks the downloads list as built.
		runUntil(() -> findText(downloads.getWindow().getDecorView(), "Clear cache") != null);
		return downloads;
	}

	/** Taps the downloads list's "Keep editions for…": the cache interval dialog. */
	private AlertDialog openCacheSettings(Activity downloads) {
		// The text must match exactly, including the ellipsis character.
		findText(downloads.getWindow().getDecorView(), "Keep editions for…").performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Logs in as the stored subscriber from the start's pop-up (once), taps the home screen's download button and waits for the edition. */
	private File download() throws Exception {
		// The pop-up finishes once the user has logged in, so a second call skips the log-in.
		if (!mPopup.isFinishing()) {
			InfinityAccountTest.logIn(mPopup, "subscriber@example.com", "daily-reader");
		}
		mMain.getWindow().getDecorView().findViewWithTag("homeDownloadButton").performClick();
		runUntil(() -> {
			PS_EditionModel model = dataSource().getEdition(EDITION);
			return model != null && model.download_state == PS_EditionModel.STATE_DOWNLOADED;
		});
		return new File(mApplication.getFilesDir(), "pdfs/" + PUBLICATION + "/" + EDITION);
	}

	private static TextView findText(View view, String text) {
		// Only shown TextViews whose text is exactly equal match, so hidden copies are passed
		// over; the search is depth-first and the first match wins.
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private PS_EditionDataSource dataSource() {
		return mApplication.getDownloadManager().getEditionDataSource();
	}

	/** Runs the device (main looper, clock, download service) until the condition holds. */
	private void runUntil(Callable<Boolean> condition) throws Exception {
		// At most 200 rounds, each with 100 ms of sleep, 100 ms of looper time and one
		// download-service step (about 20 seconds of real time), before the final assertion fails.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			DeviceDownloads.step(mApplication);
		}
		assertTrue(condition.call());
	}
}
