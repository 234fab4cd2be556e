package com.sollario.mustachetest;

import static com.sollario.mustachetest.MustacheArticlesTest.findText;
import static com.sollario.mustachetest.MustacheArticlesTest.findTextOrNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.mustachetest.activity.Activity_Mixed_FragmentHolderPro;
import com.sollario.mustachetest.activity.MixedMainActivity;
import com.sollario.mustachetest.activity.Activity_Mixed_Reader;
import com.sollario.mustachetest.fragment.subscription.Fragment_SubscriptionsLogin_WithSubscribe;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.infinitypro.activity.Activity_Bookmarked;
import com.sollario.infinitypro.component.io.SavedContentIO;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.SavedReaderPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.DeviceDownloads;
import stubs.ProgramRunner;

/**
 * The page reader's jobs reached from the Mustache drawer (Today's Paper, Paper Archive, Search
 * Paper, Downloads, Paper Bookmarks) with the Mustache Daily publication served by the content
 * server stand-in. The config's SollaRio module locks the reader and nobody is logged in, so every
 * way into the reader first opens the log-in screen; there the user logs in with a stored account,
 * and the program goes on with what was asked for (the reader opens, the edition downloads).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MustacheApplication.class, qualifiers = "w411dp-h731dp")
public class MustacheReaderTest {

	/**
	 * The first activity of the run, cast to the main screen; every drawer tap starts from it, and
	 * its shadow receives the intents those taps start.
	 */
	private MixedMainActivity mMain;
	/**
	 * Controllers of every activity that open built, kept in the order they were opened so
	 * closeOpened can take each one down after the test.
	 */
	private final List<ActivityController<? extends Activity>> mOpened = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void start() throws Exception {
		// Called before ProgramRunner.run, so the run below starts on whatever state this helper
		// prepares.
		MustacheEditionReaderTest.newReaderProcess();
		// The 60 is the step budget handed to the runner; index 0 of the returned stack is cast to
		// the main screen, so setup fails outright if another activity sits first.
		mMain = (MixedMainActivity) ProgramRunner.run("mustache-test", "com.sollario.mustachetest.activity.MixedMainActivity", 60).get(0);
	}

	@After
	public void closeOpened() {
		for (ActivityController<? extends Activity> controller : mOpened) {
			// Every controller here went through setup, so pause, stop and destroy end it; screens
			// the test already finished still go through these steps.
			controller.pause().stop().destroy();
		}
	}

	/** Today's Paper loads the publication's editions and asks for a log-in before the reader. */
	@Test
	public void todaysPaperStopsAtTheLogin() throws Exception {
		// The drawer row's text may sit in a view without a listener; tap climbs to the first
		// clickable ancestor.
		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Today's Paper");
		// Up to 30 steps, each advancing about 100 ms of looper time, so the editions list has
		// about 3 s to load before the log-in intent must appear.
		Intent login = next(mMain, 30);
		assertLogin(login, "mustache-daily-2024-03-05");
		Activity screen = open(login);
		assertTrue(findText(screen.getWindow().getDecorView(), "Log in to continue").isShown());

		// Backing out of the log-in drops the waiting launch; the reader never opens
		screen.finish();
		// The cancelled result is handed to the main screen by hand through its shadow, with the
		// same intent, so its result handling sees which request ended.
		shadowOf(mMain).receiveResult(login, Activity.RESULT_CANCELED, null);
		// A null mAfterLoginRunner shows that the cancel dropped the launch waiting on the log-in.
		assertNull(((MustacheApplication) mMain.getApplication()).mAfterLoginRunner);
		// Ten further steps with no started intent show that nothing was launched after the
		// cancel.
		assertNull(next(mMain, 10));
	}

	/** The archive lists the served editions, the month picker another month's (none for an empty month, and those of a month picked again); the picked edition opens in the reader after the log-in. */
	@Test
	public void archivePicksMonthAndEditionThenOpensItAfterTheLogin() throws Exception {
		// openArchive has already waited 20 steps for the list, so the rows can be checked at
		// once.
		Activity archive = openArchive();
		View screen = archive.getWindow().getDecorView();
		// Archive rows hold a two-line text, title and date joined by a newline, so the full
		// string must match.
		assertTrue(findText(screen, "Mustache Daily 5 March 2024\n05/03/2024").isShown());
		assertTrue(findText(screen, "Mustache Daily 4 March 2024\n04/03/2024").isShown());

		// Month index 1 in the picker; only that month's editions should be listed afterwards.
		pickMonth(archive, 1);
		assertTrue(findText(screen, "Mustache Daily 28 February 2024\n28/02/2024").isShown());
		// findTextOrNull returns null when no view matches, so this shows the earlier rows were
		// replaced, not added to.
		assertNull(findTextOrNull(screen, "Mustache Daily 5 March 2024\n05/03/2024"));
		// a month without editions says so; February, picked again, is shown again
		pickMonth(archive, 0);
		// Month index 0 has no served editions, so the empty-results view must be shown in place
		// of rows.
		assertTrue(archive.findViewById(R.id.selector_noResultsTextView).isShown());
		// Picking a month that was shown before must load its rows again, not leave the
		// empty-results view.
		pickMonth(archive, 1);
		assertTrue(findText(screen, "Mustache Daily 28 February 2024\n28/02/2024").isShown());

		tap(screen, "Mustache Daily 28 February 2024\n28/02/2024");
		// Tapping the row first asks for the log-in, carrying the tapped edition; logIn checks
		// that and returns the result.
		logIn(archive, "mustache-daily-2024-02-28");
		// -1 is what assertReader expects when the reader opens without a page chosen by the
		// caller.
		assertReader(next(archive, 20), "mustache-daily-2024-02-28", -1);
	}

	/** Search, right after the start, finds the pages of the publication's editions; the hit chosen opens the reader at its page after the log-in. */
	@Test
	public void searchHitOpensTheReaderAtItsPageAfterTheLogin() throws Exception {
		// Search is opened straight from the start, without the archive having been opened first.
		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Search Paper");
		Activity search = open(next(mMain, 30));
		((TextView) search.findViewById(R.id.searchContainer_query)).setText("harbour bridge");
		// next's returned intent is ignored here; the 30 steps only give the search answer time to
		// arrive.
		search.findViewById(R.id.searchContainer_go).performClick();
		next(search, 30);

		ListView results = (ListView) search.findViewById(android.R.id.list);
		// Two rows: the query matches text on two pages.
		assertEquals(2, results.getCount());
		assertTrue(findText(results, "Harbour bridge reopens after repairs. The harbour bridge carries traffic again from Tuesday morning.").isShown());
		assertTrue(findText(results, "Council debates the harbour bridge repairs and the new library.").isShown());

		((TextView) search.findViewById(R.id.searchContainer_query)).setText("derby");
		search.findViewById(R.id.searchContainer_go).performClick();
		next(search, 30);
		// The same ListView is checked again; a new query replaces its rows, so only the one match
		// remains.
		assertEquals(1, results.getCount());
		assertTrue(findText(results, "Sport: City win the derby in front of a full stadium.").isShown());

		// Position 0 with id 0: the first hit, whose page the reader should then open.
		results.performItemClick(results.getChildAt(0), 0, 0);
		logIn(search, "mustache-daily-2024-03-05");
		// page 2 of the edition, counted from 0 in the reader
		assertReader(next(search, 20), "mustache-daily-2024-03-05", 1);
	}

	/** An edition downloaded from the archive (after the log-in) is listed under Downloads, opens from there with no network and is deleted there. */
	@Test
	public void downloadedEditionIsListedOpensOfflineAndIsDeleted() throws Exception {
		Activity archive = openArchive();
		// downloadButton climbs from the row's text to the list row and finds its download button
		// there.
		downloadButton(archive, "Mustache Daily 4 March 2024\n04/03/2024").performClick();
		// The download also waits for the log-in, which is checked to carry the edition being
		// downloaded.
		logIn(archive, "mustache-daily-2024-03-04");
		for (int i = 0; i < 100 && !ReaderManager.isDownloadedEdition("mustache-daily-2024-03-04"); i++) {
			next(archive, 1);
		}
		assertTrue(ReaderManager.isDownloadedEdition("mustache-daily-2024-03-04"));
		// Files land under the app's files directory in pdfs, then the publication, then the
		// edition; the same folder must be gone after the delete.
		File folder = new File(mMain.getFilesDir(), "pdfs/mustache-daily/mustache-daily-2024-03-04");
		assertTrue(new File(folder, "md030401.pdf").isFile());
		// The archive is finished so the Downloads tap below starts from the main screen alone.
		archive.finish();

		// Going offline before Downloads opens means the reader can only be opened from the stored
		// files.
		offline();
		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Downloads");
		Activity saved = open(next(mMain, 30));
		View screen = saved.getWindow().getDecorView();
		tap(screen, "Mustache Daily 4 March 2024");
		// -2: an edition opened from Downloads carries no editionPage extra at all.
		assertReader(next(saved, 20), "mustache-daily-2024-03-04", -2);

		// Deleting: a long press starts the editing, the edition is picked and deleted
		View row = rowOf(findText(screen, "Mustache Daily 4 March 2024"));
		// The long click starts the editing mode; the following click then selects this row in it.
		row.performLongClick();
		row.performClick();
		// "Delete" in the editing bar's menu
		Field mode = Activity_Bookmarked.class.getDeclaredField("mCurrentMode");
		mode.setAccessible(true);
		// performIdentifierAction returns true only when the menu item was found and handled.
		assertTrue(((ActionMode) mode.get(saved)).getMenu().performIdentifierAction(R.id.action_delete, 0));
		next(saved, 5);
		assertTrue(findText(screen, "No downloaded editions").isShown());
		assertFalse(ReaderManager.isDownloadedEdition("mustache-daily-2024-03-04"));
		// The delete removes the whole edition folder, not just the listing.
		assertFalse(folder.exists());
	}

	/** With no network an edition not downloaded is neither opened nor downloaded; the program says why. */
	@Test
	public void offlineAnEditionNotDownloadedIsNotOpenedNorDownloaded() throws Exception {
		Activity archive = openArchive();
		tap(archive.getWindow().getDecorView(), "Mustache Daily 5 March 2024\n05/03/2024");
		// Opening one edition online first shows the archive works, so the refusals after
		// offline() come from the network state.
		logIn(archive, "mustache-daily-2024-03-05");
		assertReader(next(archive, 20), "mustache-daily-2024-03-05", -1);

		offline();
		tap(archive.getWindow().getDecorView(), "Mustache Daily 4 March 2024\n04/03/2024");
		// No activity starts within 10 steps; the refusal is shown as a toast instead.
		assertNull(next(archive, 10));
		assertEquals("This content is not available offline", ShadowToast.getTextOfLatestToast());

		downloadButton(archive, "Mustache Daily 4 March 2024\n04/03/2024").performClick();
		assertNull(next(archive, 10));
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		// The refused download must not leave a download running.
		assertFalse(ReaderManager.isDownloadingEdition());
	}

	/** A page bookmark kept on the device from an earlier reading opens only through the log-in. */
	@Test
	public void readerBookmarkStopsAtTheLogin() throws Exception {
		// The bookmark's edition is known once the publication's list is loaded
		openArchive().finish();
		// Both the numeric pageNumber and the text pageNum are set, each to 2, as a bookmark
		// stored by the reader would have them.
		SavedReaderPage page = new SavedReaderPage();
		page.name = "Mustache Daily 5 March 2024, page 2";
		page.pageNumber = 2;
		page.pageNum = "2";
		page.pageIdentifier = "md0305p2.pdf";
		page.thumbnailPageIdentifier = "md0305p2";
		page.editionGuid = "mustache-daily-2024-03-05";
		page.editionName = "Mustache Daily 5 March 2024";
		page.publicationGuid = "mustache-daily";
		page.publicationName = "Mustache Daily";
		ArrayList<SavedReaderPage> saved = new ArrayList<SavedReaderPage>();
		saved.add(page);
		// Written before Paper Bookmarks is opened, so the list it shows holds this page.
		SavedContentIO.saveToFile(mMain, saved, SavedContentIO.FILE_READER_BOOKMARKS);

		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Paper Bookmarks");
		Activity bookmarks = open(next(mMain, 30));
		tap(bookmarks.getWindow().getDecorView(), "Mustache Daily 5 March 2024, page 2");
		// Only the log-in is checked: a bookmark alone never reaches the reader while nobody is
		// logged in.
		assertLogin(next(bookmarks, 20), "mustache-daily-2024-03-05");
	}

	private Activity openArchive() throws Exception {
		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Paper Archive");
		Activity archive = open(next(mMain, 30));
		// 20 more steps let the archive fetch and show its list before the caller looks at it.
		next(archive, 20);
		return archive;
	}

	/** The log-in screen the program opened from the screen is filled with a stored account; its result goes back to the screen. */
	private void logIn(Activity from, String editionGuid) throws Exception {
		// The log-in intent must be started within 20 steps of the tap that asked for it.
		Intent intent = next(from, 20);
		assertLogin(intent, editionGuid);
		Activity login = open(intent);
		((EditText) login.findViewById(R.id.subscriptionsLogin_username)).setText("ann.reader@example.com");
		((EditText) login.findViewById(R.id.subscriptionsLogin_password)).setText("harbour-lights");
		login.findViewById(R.id.subscriptionsLogin_loginButton).performClick();
		// Waits at most 100 steps (about 10 s) for the log-in answer, ending as soon as the screen
		// finishes.
		for (int i = 0; i < 100 && !login.isFinishing(); i++) {
			next(login, 1);
		}
		assertTrue("the log-in did not end", login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The result is delivered to the calling screen with the original intent, which is what
		// makes it go on to the reader or the download.
		shadowOf(from).receiveResult(intent, Activity.RESULT_OK, null);
	}

	/** The reader, opened on the edition at the page (counted from 0; -1 at the reader's own choice; -2 with no page given). */
	private static void assertReader(Intent intent, String editionGuid, int page) {
		assertNotNull("nothing was opened", intent);
		assertEquals(Activity_Mixed_Reader.class.getName(), intent.getComponent().getClassName());
		assertEquals(editionGuid, ((EditionStub) intent.getParcelableExtra("edition")).mEditionGuid);
		// -2 checks that the extra is absent; any other value is compared with getIntExtra's
		// default -9, so a missing extra fails every check except one for -9.
		if (page == -2) {
			assertFalse(intent.hasExtra("editionPage"));
		} else {
			assertEquals(page, intent.getIntExtra("editionPage", -9));
		}
	}

	private void offline() {
		// With no active network info the program's connectivity checks see no connection.
		shadowOf((ConnectivityManager) mMain.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static View downloadButton(Activity archive, String edition) {
		return rowOf(findText(archive.getWindow().getDecorView(), edition)).findViewById(R.id.archiveEdition_download);
	}

	/** The list row that holds the view. */
	private static View rowOf(View view) {
		// The view must sit inside a RecyclerView; otherwise the walk reaches the view root, whose
		// parent is not a View, and the cast fails.
		while (!(view.getParent() instanceof RecyclerView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** The log-in screen, asked for with the edition it should open afterwards. */
	private static void assertLogin(Intent intent, String editionGuid) {
		assertNotNull("nothing was opened", intent);
		// The log-in is the fragment holder screen, told by loadThisFragment which fragment to
		// show.
		assertEquals(Activity_Mixed_FragmentHolderPro.class.getName(), intent.getComponent().getClassName());
		assertEquals(Fragment_SubscriptionsLogin_WithSubscribe.class.getName(), intent.getStringExtra("loadThisFragment"));
		// The request code travels as an extra; the test only requires it to be 1008.
		assertEquals(1008, intent.getIntExtra("requestCode", 0));
		// The edition to open after the log-in travels under singleedition, not under edition as
		// it does for the reader.
		assertEquals(editionGuid, ((EditionStub) intent.getParcelableExtra("singleedition")).mEditionGuid);
	}

	/**
	 * Package-private and static so other tests in the package can tap by text the same way.
	 */
	static void tap(View root, String text) {
		View view = findText(root, text);
		// The matched view is often a plain TextView inside a clickable row, so the walk climbs to
		// the first ancestor with a click listener and stops at the root.
		while (view != null && !view.hasOnClickListeners()) {
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		assertNotNull("nothing to tap at \"" + text + "\"", view);
		view.performClick();
	}

	/** Runs the program a while (a tenth of a second a step); returns the first activity started meanwhile. */
	private static Intent next(Activity activity, int steps) throws Exception {
		for (int i = 0; i < steps; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The real sleep lets background threads deliver their answers; the following idleFor
			// then runs what they posted along with delayed tasks.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			DeviceDownloads.step(RuntimeEnvironment.getApplication());
			// getNextStartedActivity removes the intent it returns, so each started intent is seen
			// once; the activity's shadow is checked first, then the application's.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started == null) {
				started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			// Intents without a component are dropped and polling goes on, so only starts of a
			// named activity end the wait.
			if (started != null && started.getComponent() != null) {
				return started;
			}
		}
		return null;
	}

	private Activity open(Intent intent) throws Exception {
		assertNotNull("nothing was opened", intent);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume and makes it visible.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		mOpened.add(controller);
		Activity activity = controller.get();
		// Five steps let the new screen run its first loading before the test looks at it.
		next(activity, 5);
		return activity;
	}

	/** Picks a month of 2024 (0 is January) in the archive's month selector. */
	private static void pickMonth(Activity archive, int month) throws Exception {
		tap(archive.getWindow().getDecorView(), "Select month");
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// Day 28 exists in every month, so only the month changes; the year is fixed.
		findPicker(picker.getWindow().getDecorView()).updateDate(2024, month, 28);
		// The positive button applies the picked month; 20 steps then let the archive load that
		// month's editions.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next(archive, 20);
	}

	/**
	 * Depth-first search through the dialog's views for its DatePicker; null when none is found.
	 */
	private static DatePicker findPicker(View view) {
		if (view instanceof DatePicker) {
			return (DatePicker) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				DatePicker found = findPicker(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
