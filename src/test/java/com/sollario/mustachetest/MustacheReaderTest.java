package com.sollario.mustachetest;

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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.mustachetest.activity.Activity_Mixed_FragmentHolderPro;
import com.sollario.mustachetest.activity.MixedMainActivity;
import com.sollario.mustachetest.activity.reader.Activity_Mixed_ReaderSavedEditionsPro;
import com.sollario.mustachetest.fragment.subscription.Fragment_SubscriptionsLogin_WithSubscribe;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.infinitypro.component.io.SavedContentIO;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.objects.SavedReaderPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import stubs.ProgramRunner;

/**
 * The page reader's jobs reached from the Mustache drawer (Today's Paper, Paper Archive, Search
 * Paper, Downloads) with the Mustache Daily publication served by the content server stand-in.
 * The config's SollaRio module locks the reader and nobody is logged in, so every way into the
 * reader (opening, downloading, a search hit) ends at the log-in screen and the reader never
 * starts: the runs begin behind the check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MustacheApplication.class, qualifiers = "w411dp-h731dp")
public class MustacheReaderTest {

	private MixedMainActivity mMain;

	@Before
	public void start() throws Exception {
		mMain = (MixedMainActivity) ProgramRunner.run("mustache-test", "com.sollario.mustachetest.activity.MixedMainActivity", 60).get(0);
	}

	/** Today's Paper loads the publication's editions and asks for a log-in before the reader (jobs 6 and 8). */
	@Test
	public void todaysPaperStopsAtTheLogin() throws Exception {
		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Today's Paper");
		Intent login = next(mMain, 30);
		assertLogin(login, "mustache-daily-2024-03-05");
		Activity screen = open(login);
		assertTrue(findText(screen.getWindow().getDecorView(), "Log in to continue").isShown());

		// Backing out of the log-in drops the waiting launch; the reader never opens
		screen.finish();
		shadowOf(mMain).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertNull(((MustacheApplication) mMain.getApplication()).mAfterLoginRunner);
		assertNull(next(mMain, 10));
	}

	/** The archive lists the served editions, the month picker another month's, and a picked edition goes to the log-in (job 10). */
	@Test
	public void archivePicksMonthAndEditionThenStopsAtTheLogin() throws Exception {
		Activity archive = openArchive();
		View screen = archive.getWindow().getDecorView();
		assertTrue(findText(screen, "Mustache Daily 5 March 2024\n05/03/2024").isShown());
		assertTrue(findText(screen, "Mustache Daily 4 March 2024\n04/03/2024").isShown());

		tap(screen, "Select month");
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		findPicker(picker.getWindow().getDecorView()).updateDate(2024, 1, 28);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next(archive, 20);
		assertTrue(findText(screen, "Mustache Daily 28 February 2024\n28/02/2024").isShown());
		assertNull(findText(screen, "Mustache Daily 5 March 2024\n05/03/2024"));

		tap(screen, "Mustache Daily 28 February 2024\n28/02/2024");
		assertLogin(next(archive, 20), "mustache-daily-2024-02-28");
	}

	/** Search finds pages in the publication's editions; the hit chosen goes to the log-in (job 9). */
	@Test
	public void searchFindsPagesThenStopsAtTheLogin() throws Exception {
		// The search starts from the publication's newest edition, known once its list is loaded
		openArchive().finish();
		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Search Paper");
		Activity search = open(next(mMain, 30));
		((TextView) search.findViewById(R.id.searchContainer_query)).setText("harbour bridge");
		search.findViewById(R.id.searchContainer_go).performClick();
		next(search, 30);

		ListView results = (ListView) search.findViewById(android.R.id.list);
		assertEquals(2, results.getCount());
		assertTrue(findText(results, "Harbour bridge reopens after repairs. The harbour bridge carries traffic again from Tuesday morning.").isShown());
		assertTrue(findText(results, "Council debates the harbour bridge repairs and the new library.").isShown());

		results.performItemClick(results.getChildAt(1), 1, 1);
		assertLogin(next(search, 20), "mustache-daily-2024-03-04");
	}

	/** Downloading an edition goes to the log-in first, so the saved editions stay empty (job 12). */
	@Test
	public void downloadStopsAtTheLoginAndNothingIsSaved() throws Exception {
		Activity archive = openArchive();
		View download = ((View) findText(archive.getWindow().getDecorView(), "Mustache Daily 5 March 2024\n05/03/2024").getParent()).findViewById(R.id.archiveEdition_download);
		download.performClick();
		assertLogin(next(archive, 20), "mustache-daily-2024-03-05");
		assertFalse(ReaderManager.isDownloadingEdition());
		archive.finish();

		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Downloads");
		Intent downloads = next(mMain, 30);
		assertEquals(Activity_Mixed_ReaderSavedEditionsPro.class.getName(), downloads.getComponent().getClassName());
		Activity saved = open(downloads);
		assertTrue(findText(saved.getWindow().getDecorView(), "No downloaded editions").isShown());
		assertTrue(ReaderManager.getDownloadedEditions().isEmpty());
	}

	/** A page bookmark kept on the device from an earlier reading opens only through the log-in (job 11). */
	@Test
	public void readerBookmarkStopsAtTheLogin() throws Exception {
		// The bookmark's edition is known once the publication's list is loaded
		openArchive().finish();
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
		SavedContentIO.saveToFile(mMain, saved, SavedContentIO.FILE_READER_BOOKMARKS);

		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Paper Bookmarks");
		Activity bookmarks = open(next(mMain, 30));
		tap(bookmarks.getWindow().getDecorView(), "Mustache Daily 5 March 2024, page 2");
		assertLogin(next(bookmarks, 20), "mustache-daily-2024-03-05");
	}

	private Activity openArchive() throws Exception {
		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Paper Archive");
		Activity archive = open(next(mMain, 30));
		next(archive, 20);
		return archive;
	}

	/** The log-in screen, asked for with the edition it should open afterwards. */
	private static void assertLogin(Intent intent, String editionGuid) {
		assertNotNull("nothing was opened", intent);
		assertEquals(Activity_Mixed_FragmentHolderPro.class.getName(), intent.getComponent().getClassName());
		assertEquals(Fragment_SubscriptionsLogin_WithSubscribe.class.getName(), intent.getStringExtra("loadThisFragment"));
		assertEquals(1008, intent.getIntExtra("requestCode", 0));
		assertEquals(editionGuid, ((EditionStub) intent.getParcelableExtra("singleedition")).mEditionGuid);
	}

	private static void tap(View root, String text) {
		View view = findText(root, text);
		assertNotNull("no view shows \"" + text + "\"", view);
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
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started == null) {
				started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			if (started != null && started.getComponent() != null) {
				return started;
			}
		}
		return null;
	}

	private static Activity open(Intent intent) throws Exception {
		assertNotNull("nothing was opened", intent);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		next(activity, 5);
		return activity;
	}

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

	private static TextView findText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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
}
