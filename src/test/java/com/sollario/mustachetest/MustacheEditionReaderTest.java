/*
 * Drives the page reader under Robolectric, from the main screen's drawer through the log-in
 * screen into the reader, then through page turning, edition download, double pages, print, help,
 * article pop-ups, sections, thumbnails, bookmarks and offline opening. Most tests begin with
 * logInForTodaysPaper, whose reader intent goes to openReader. The helper next is every test's
 * clock: it runs the main looper, steps the download service and returns the first activity intent
 * started meanwhile, which tests open or answer with receiveResult. openReader sets mReader,
 * mReaderController and mContainer, which the page helpers read, so a reader must be opened first.
 */
package com.sollario.mustachetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.sollario.mustachetest.MustacheArticlesTest.findText;
import static com.sollario.mustachetest.MustacheReaderTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sollario.infinitypro.component.io.SavedContentIO;
import com.sollario.mustachetest.activity.Activity_Mixed_FragmentHolderPro;
import com.sollario.mustachetest.activity.Activity_Mixed_Reader;
import com.sollario.mustachetest.activity.MixedMainActivity;
import com.sollario.mustachetest.activity.reader.Activity_Mixed_ReaderArticlePopups;
import com.sollario.mustachetest.activity.reader.Activity_Mixed_ReaderBookmarked;
import com.sollario.mustachetest.activity.reader.Activity_Mixed_ReaderHelpScreen;
import com.sollario.mustachetest.fragment.reader.Fragment_Mixed_ReaderProContainer;
import com.sollario.mustachetest.fragment.reader.subsection.Fragment_Mixed_ReaderPopover;
import com.sollario.mustachetest.fragment.reader.subsection.Fragment_ReaderSectionsThumbnails;
import com.sollario.mustachetest.fragment.subscription.Fragment_SubscriptionsLogin_WithSubscribe;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;
import com.sollario.readersdk.fragments.subsections.popovers.Fragment_PopoverItem;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pdftron.PDF.PDFViewCtrl;
import stubs.DeviceDownloads;
import stubs.ProgramRunner;

/**
 * The page reader's jobs from the Mustache start with the Mustache Daily edition of 5 March 2024
 * served by the content server stand-in (pages.json, the page PDFs, the ATEX links, the article
 * pop-ups, the sections feed, the page thumbnails). The config's SollaRio module locks the
 * reader, so "Today's Paper" first asks for a log-in; the reader opens once the stored account
 * ann.reader@example.com has logged in on that screen, as the program hands the waiting launch on
 * (MustacheApplication.mAfterLoginRunner, request 1008).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MustacheApplication.class, qualifiers = "w411dp-h731dp")
public class MustacheEditionReaderTest {

	/**
	 * Edition GUID checked against the intents' edition extras, the bookmark store and the
	 * download check; it also names the folder the reader keeps this edition's page files in.
	 */
	private static final String EDITION = "mustache-daily-2024-03-05";

	/**
	 * Main screen of the launched program; every drawer tap starts from it, and it receives the
	 * log-in result that makes it start the reader.
	 */
	private MixedMainActivity mMain;
	/**
	 * Controller of the current reader, kept out of mOpened, so a test that opens the reader a
	 * second time destroys the earlier one itself first.
	 */
	private ActivityController<Activity_Mixed_Reader> mReaderController;
	private Activity_Mixed_Reader mReader;
	/**
	 * Container fragment found by openReader; the sections and pages-browser steps call it
	 * directly instead of going through the reader's buttons.
	 */
	private Fragment_Mixed_ReaderProContainer mContainer;
	/**
	 * Controllers built by open, paused, stopped and destroyed after each test in the order they
	 * were opened.
	 */
	private final List<ActivityController<? extends Activity>> mOpened = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void start() throws Exception {
		// Reset before the program starts, so the run below begins with no download manager,
		// edition stubs or page timestamps from an earlier test.
		newReaderProcess();
		// The main screen is the first of the activities ProgramRunner reports for the launch.
		mMain = (MixedMainActivity) ProgramRunner.run("mustache-test", "com.sollario.mustachetest.activity.MixedMainActivity", 60).get(0);
	}

	@After
	public void closeOpened() {
		for (ActivityController<? extends Activity> controller : mOpened) {
			// Each opened activity goes through the rest of its life cycle, so its work stops
			// before the next test launches its program.
			controller.pause().stop().destroy();
		}
	}

	/** Job 6: pages on the PDF stand-in, page navigation, double pages, the whole edition downloaded, print, help. */
	@Test
	public void readsEditionPagesDoublePagesDownloadPrintAndHelp() throws Exception {
		// openReader waits until the page count reads out of 4 and every page view has a document,
		// so the checks below see a loaded edition.
		openReader(logInForTodaysPaper());
		assertEquals("Mustache Daily 5 March 2024", ((TextView) mReader.findViewById(R.id.toolbar_title)).getText().toString());
		assertEquals("1 / 4", pageNumber());
		// Every page view in the reader's window, on screen or not, must hold a document.
		for (PDFViewCtrl page : views(mReader.getWindow().getDecorView(), PDFViewCtrl.class)) {
			assertNotNull("a page has no document", page.getDoc());
		}
		// Turned to page 2, the reader fetches the pages ahead: page 4, which no page view shows yet
		navigation(R.id.pageNavigation_right);
		// The expected file is the files directory, then pdfs, the publication folder and the
		// edition GUID, then ReaderManager.hash of page 4's PDF address, so this check relies on
		// the reader naming its page files with that same hash.
		File ahead = new File(mReader.getFilesDir(), "pdfs/mustache-daily/" + EDITION + "/" + ReaderManager.hash("http://content.infinity.example/editions/" + EDITION + "/pdfs/md0305p4.pdf"));
		// Up to 50 steps of about a tenth of a second each, so the fetch gets about five seconds
		// before the assertion below fails.
		for (int i = 0; i < 50 && !ahead.isFile(); i++) {
			next(mReader, 1);
		}
		assertTrue(ahead.isFile());

		// The reader offers the whole edition, which the device's download service fetches
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Download", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Up to 60 steps, about six seconds, for the download service that next steps each time to
		// finish the whole edition.
		for (int i = 0; i < 60 && !ReaderManager.isDownloadedEdition(EDITION); i++) {
			next(mReader, 1);
		}
		assertTrue(ReaderManager.isDownloadedEdition(EDITION));

		// Page navigation, then double pages when the device is turned
		navigation(R.id.pageNavigation_end);
		assertEquals("4 / 4", pageNumber());
		navigation(R.id.pageNavigation_left);
		assertEquals("3 / 4", pageNumber());
		// The qualifier turns the device to landscape and configurationChange hands the new
		// configuration to the reader; with page 3 current, the spread shown is pages 2 and 3.
		turn("+land");
		assertEquals("2 - 3 / 4", pageNumber());
		// both pages of the spread are drawn, page 3 beside page 2
		PDFViewCtrl spread = shownPage();
		// The origin of each page is converted to screen coordinates; a larger x for the view's
		// page 2 than for its page 1 means page 2 is drawn to the right.
		assertTrue(spread.convPagePtToScreenPt(0, 0, 2)[0] > spread.convPagePtToScreenPt(0, 0, 1)[0]);
		// Back in portrait a single page is shown, the left page of the spread.
		turn("+port");
		assertEquals("2 / 4", pageNumber());

		// Print the page (the page's document goes to the print framework, which this device
		// lacks), then the help screen, from the reader's menu
		menu("Print page");
		// Only the first log entry under the PrintManager tag is read, so an earlier entry under
		// that tag would fail this check.
		assertEquals("Feature android.software.print not available", ShadowLog.getLogsForTag("PrintManager").get(0).msg);
		menu("Help");
		// Ten steps for the help screen's intent, which open then builds into a full activity.
		Activity help = open(next(mReader, 10));
		assertTrue(help instanceof Activity_Mixed_ReaderHelpScreen);
		assertTrue(findText(help.getWindow().getDecorView(), "Swipe left and right to turn the pages, pinch to zoom").isShown());
		assertTrue(findText(help.getWindow().getDecorView(), "Download: keep the whole edition to read offline").isShown());

		// The downloaded edition opens offline from its stored pages
		mReaderController.pause().stop().destroy();
		offline();
		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Today's Paper");
		// next returns the reader intent the drawer tap started, which openReader builds with no
		// log-in this time.
		openReader(next(mMain, 10));
		// at the page last read
		assertEquals("2 / 4", pageNumber());
		for (PDFViewCtrl page : views(mReader.getWindow().getDecorView(), PDFViewCtrl.class)) {
			assertNotNull("a page has no document", page.getDoc());
		}
	}

	/** Job 7: a story's link on the page opens its text; swipe to the next, share it, larger text, back to its page. */
	@Test
	public void pageStoryOpensArticlePopupsToSwipeShareAndResize() throws Exception {
		openReader(logInForTodaysPaper());
		// Ten more steps run before the tap; tapPage(50, 60) lands at half the page's width and 60
		// percent of its height from the top.
		next(mReader, 10);
		tapPage(50, 60);
		// The story's link starts the pop-ups activity, whose intent names the first article to
		// show by its id.
		Intent intent = next(mReader, 10);
		assertEquals(Activity_Mixed_ReaderArticlePopups.class.getName(), intent.getComponent().getClassName());
		assertEquals("md0305a2", intent.getStringExtra("startingId"));
		Activity popups = open(intent);
		next(popups, 20);
		// The tapped story is shown as the second of the pop-ups' three articles.
		assertEquals("2 of 3", ((TextView) popups.findViewById(R.id.readerPopover_count)).getText().toString());
		assertTrue(shownArticle(popups).contains("Ferry timetable changes"));

		// The next button moves the pop-ups one article on, to the last of the three.
		popups.findViewById(R.id.readerPopover_next).performClick();
		next(popups, 20);
		assertEquals("3 of 3", ((TextView) popups.findViewById(R.id.readerPopover_count)).getText().toString());
		assertTrue(shownArticle(popups).contains("City win the derby"));

		popups.findViewById(R.id.toolbar_share).performClick();
		// Share starts a chooser; the wrapped send intent is read from its EXTRA_INTENT.
		Intent share = (Intent) next(popups, 5).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("City win the derby", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared text is the title, a space, then the reader's launch address for this edition
		// at page 2, the story's page.
		assertEquals("City win the derby http://edition.reader.example/launch.aspx?eid=mustache-daily-2024-03-05&pnum=2", share.getStringExtra(Intent.EXTRA_TEXT));

		// One tap of the larger-text button leaves the current article's web view at a text zoom
		// of 110.
		popups.findViewById(R.id.toolbar_textsize_up).performClick();
		assertEquals(110, currentArticleView(popups).getSettings().getTextZoom());

		// Leaving the story takes the reader to the story's page
		popups.onBackPressed();
		assertTrue(popups.isFinishing());
		// Robolectric does not deliver a finished activity's result by itself; receiveResult hands
		// the pop-ups' result code and intent to the reader against the intent that started them.
		shadowOf(mReader).receiveResult(intent, shadowOf(popups).getResultCode(), shadowOf(popups).getResultIntent());
		next(mReader, 10);
		assertEquals("2 / 4", pageNumber());
	}

	/** Job 8: the edition's sections from its contents feed, and the page thumbnails, each take the reader to a page. */
	@Test
	public void sectionsAndPageThumbnailsGoToTheirPages() throws Exception {
		openReader(logInForTodaysPaper());
		// The reader then starts a fragment-holder activity, which the loadThisFragment extra
		// tells which fragment to show.
		mContainer.openSections();
		Intent intent = next(mReader, 10);
		assertEquals(Activity_Mixed_FragmentHolderPro.class.getName(), intent.getComponent().getClassName());
		assertEquals(Fragment_ReaderSectionsThumbnails.class.getName(), intent.getStringExtra("loadThisFragment"));
		Activity sections = open(intent);
		next(sections, 20);
		ViewGroup list = (ViewGroup) sections.findViewById(R.id.readerSections_recyclerView);
		// One row per section of the edition's contents feed, two here.
		assertEquals(2, list.getChildCount());
		// each section shows its first page: the page's own thumbnail, or the page image by number
		String thumbnail = (String) list.getChildAt(1).findViewById(R.id.card_reader_section_image).getTag();
		// The tag holds the image address; either the page's own thumbnail path or a page-image
		// address with this edition and pnum=2 is accepted, and the failure message shows the tag.
		assertTrue(thumbnail, thumbnail.endsWith("/thumbnails/m/d/md0305p2.jpg") || thumbnail.contains("eid=mustache-daily-2024-03-05&pnum=2&"));
		// the second section, "Sport", begins on page 2
		list.getChildAt(1).performClick();
		// Picking a section finishes the sections screen with its page as the result, which the
		// reader receives below.
		assertTrue(sections.isFinishing());
		shadowOf(mReader).receiveResult(intent, shadowOf(sections).getResultCode(), shadowOf(sections).getResultIntent());
		next(mReader, 10);
		assertEquals("2 / 4", pageNumber());

		// The pages browser shows inside the reader, so no intent is expected; the steps only let
		// it appear.
		mContainer.openPagesBrowser();
		next(mReader, 10);
		View thumbnails = mReader.findViewById(R.id.readerFragment_thumbnails);
		assertTrue(thumbnails.isShown());
		// The thumbnail is found and tapped by its label, the page number 3.
		tap(thumbnails, "3");
		next(mReader, 10);
		assertEquals("3 / 4", pageNumber());
	}

	/** Job 11: a page bookmarked in the reader is listed under "Paper Bookmarks" and opens the reader at that page. */
	@Test
	public void pageBookmarkedInReaderReopensFromPaperBookmarks() throws Exception {
		openReader(logInForTodaysPaper());
		navigation(R.id.pageNavigation_right);
		assertEquals("2 / 4", pageNumber());
		// The bookmark is written to the saved content store, read back here with this edition
		// GUID and page 2.
		menu("Bookmark page");
		assertEquals(EDITION, SavedContentIO.loadReaderBookmarks(mReader).get(0).editionGuid);
		assertEquals(2, SavedContentIO.loadReaderBookmarks(mReader).get(0).pageNumber);
		// Closed so the reader opened from the bookmark below is the only one running.
		mReaderController.pause().stop().destroy();

		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Paper Bookmarks");
		// Up to 30 steps for the bookmarks screen's intent.
		Intent intent = next(mMain, 30);
		assertEquals(Activity_Mixed_ReaderBookmarked.class.getName(), intent.getComponent().getClassName());
		Activity bookmarks = open(intent);
		// A bookmark row reads the edition's title, then "Page" and its page number.
		tap(bookmarks.getWindow().getDecorView(), "Mustache Daily 5 March 2024 Page 2");
		openReader(next(bookmarks, 10));
		// The reopened reader holds this edition, not only the right page number.
		assertEquals(EDITION, mContainer.readerFragment.mEdition.mEditionGuid);
		assertEquals("2 / 4", pageNumber());
	}

	/** Offline, an edition not downloaded does not open (after the log-in, so only the network stops it). */
	@Test
	public void offlineEditionNotDownloadedDoesNotOpen() throws Exception {
		// The reader intent the log-in returns is dropped; this test needs only the account logged
		// in.
		logInForTodaysPaper();
		offline();
		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Today's Paper");
		// No intent is expected; the steps let the refusal's toast appear.
		next(mMain, 10);
		assertEquals("This content is not available offline", ShadowToast.getTextOfLatestToast());
	}

	/** "Today's Paper" asks for a log-in; the stored account logs in and the program goes on to the reader. */
	private Intent logInForTodaysPaper() throws Exception {
		tap(mMain.findViewById(R.id.mainActivity_drawerContentLeft), "Today's Paper");
		Intent loginIntent = next(mMain, 30);
		// The locked reader makes the drawer item start the log-in fragment instead of the reader.
		assertEquals(Fragment_SubscriptionsLogin_WithSubscribe.class.getName(), loginIntent.getStringExtra("loadThisFragment"));
		// The log-in intent carries the edition it guards, so the program can open it once the
		// log-in succeeds.
		assertEquals(EDITION, ((EditionStub) loginIntent.getParcelableExtra("singleedition")).mEditionGuid);
		Activity login = open(loginIntent);
		((EditText) login.findViewById(R.id.subscriptionsLogin_username)).setText("ann.reader@example.com");
		((EditText) login.findViewById(R.id.subscriptionsLogin_password)).setText("harbour-lights");
		login.findViewById(R.id.subscriptionsLogin_loginButton).performClick();
		// Up to 100 steps, about ten seconds, for the log-in screen to finish itself after the
		// click.
		for (int i = 0; i < 100 && !login.isFinishing(); i++) {
			next(login, 1);
		}
		// The log-in screen must end with RESULT_OK for the main screen to go on to the reader.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The main screen receives the log-in result against the log-in intent by hand, then
		// starts the reader within the next 30 steps.
		shadowOf(mMain).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Intent readerIntent = next(mMain, 30);
		assertEquals(Activity_Mixed_Reader.class.getName(), readerIntent.getComponent().getClassName());
		assertEquals(EDITION, ((EditionStub) readerIntent.getParcelableExtra("edition")).mEditionGuid);
		return readerIntent;
	}

	/**
	 * The reader's download manager, edition lists and last-read pages are static: those left by an
	 * earlier test's application would take this one's, so they begin afresh, as in a new process.
	 */
	static void newReaderProcess() {
		// Download manager and page timestamps go back to null and the stubs are emptied before
		// init binds the statics to this test's application.
		ReaderManager.mDownloadManager = null;
		ReaderManager.mEditionStubs.clear();
		ReaderManager.mEditionPageTimeStamp = null;
		ReaderManager.init(RuntimeEnvironment.getApplication());
	}

	private void openReader(Intent readerIntent) throws Exception {
		// setup takes the reader through create, start and resume, so its fragments exist when
		// searched below.
		mReaderController = Robolectric.buildActivity(Activity_Mixed_Reader.class, readerIntent).setup();
		mReader = mReaderController.get();
		// The container is taken from the reader's support fragment manager; with more than one
		// container the last in the list wins.
		for (Fragment fragment : mReader.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof Fragment_Mixed_ReaderProContainer) {
				mContainer = (Fragment_Mixed_ReaderProContainer) fragment;
			}
		}
		// until the edition's pages are shown and their documents loaded
		next(mReader, 20);
		// Up to 100 more steps, about ten seconds, until the page number ends in " / 4" and
		// pagesLoaded holds.
		for (int i = 0; i < 100 && !(pageNumber().endsWith(" / 4") && pagesLoaded()); i++) {
			next(mReader, 1);
		}
	}

	/**
	 * A reader with no page views counts as not loaded, so the wait in openReader cannot end
	 * before the pages are laid out.
	 */
	private boolean pagesLoaded() {
		List<PDFViewCtrl> pages = views(mReader.getWindow().getDecorView(), PDFViewCtrl.class);
		for (PDFViewCtrl page : pages) {
			if (page.getDoc() == null) {
				return false;
			}
		}
		return !pages.isEmpty();
	}

	private String pageNumber() {
		// Looked up inside the navigation bar, so the reader's other views with the same id are
		// not read.
		return ((TextView) mReader.findViewById(R.id.reader_pageNavigation).findViewById(R.id.pageNavigation_pageNumber)).getText().toString();
	}

	private void navigation(int button) throws Exception {
		// Buttons are found inside the page navigation bar by id, then ten steps let the reader
		// change page.
		mReader.findViewById(R.id.reader_pageNavigation).findViewById(button).performClick();
		next(mReader, 10);
	}

	private void turn(String orientation) throws Exception {
		// A qualifier with a leading plus changes only the orientation, keeping the width and
		// height set in @Config.
		RuntimeEnvironment.setQualifiers(orientation);
		mReaderController.configurationChange(mReader.getResources().getConfiguration());
		next(mReader, 10);
	}

	/** Opens the reader's menu (the overflow button) and taps an item. */
	private void menu(String item) throws Exception {
		// The overflow button opens the reader's own menu dialog; idling the main looper lets it
		// show before it is read as the newest dialog.
		mReader.findViewById(R.id.fakeOverflow).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		tap(menu.getWindow().getDecorView(), item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the page shown at a point given in percent of its width and height from the top left. */
	private void tapPage(double x, double y) throws Exception {
		PDFViewCtrl page = shownPage();
		// Page coordinates count up from the bottom, so y percent from the top becomes 100 - y;
		// tapPage(50, 60) gives page point (306, 316.8) on page 1, which is then mapped to the
		// screen.
		double[] point = page.convPagePtToScreenPt(612 * x / 100, 792 * (100 - y) / 100, 1);
		long time = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap, not a drag.
		page.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, (float) point[0], (float) point[1], 0));
		page.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, (float) point[0], (float) point[1], 0));
	}

	/** The page view on screen that shows a document. */
	private PDFViewCtrl shownPage() {
		for (PDFViewCtrl page : views(mReader.getWindow().getDecorView(), PDFViewCtrl.class)) {
			// Only a view with part of itself on screen and a loaded document counts; the first in
			// tree order wins.
			if (page.getGlobalVisibleRect(new android.graphics.Rect()) && page.getDoc() != null) {
				return page;
			}
		}
		throw new AssertionError("no page is shown");
	}

	/** The web view of the article the pop-ups show now. */
	private static WebView currentArticleView(Activity popups) {
		for (Fragment fragment : ((android.support.v4.app.FragmentActivity) popups).getSupportFragmentManager().getFragments()) {
			if (fragment instanceof Fragment_Mixed_ReaderPopover) {
				// The popover's current position is matched against each child item's pageNumber
				// to pick the item shown now.
				int current = ((Fragment_Mixed_ReaderPopover) fragment).getCurrentPosition();
				for (Fragment item : fragment.getChildFragmentManager().getFragments()) {
					if (item instanceof Fragment_PopoverItem && ((Fragment_PopoverItem) item).pageNumber == current) {
						return views(item.getView(), WebView.class).get(0);
					}
				}
			}
		}
		// Null when no popover fragment or no item matches.
		return null;
	}

	private static String shownArticle(Activity popups) {
		// Reads the HTML the current article's web view was last given through
		// loadDataWithBaseURL.
		return shadowOf(currentArticleView(popups)).getLastLoadDataWithBaseURL().data;
	}

	private static void offline() {
		// The shadow connectivity manager is made to report a disconnected Wi-Fi network as the
		// active one.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED));
	}

	/** Runs the program a while (a tenth of a second a step); returns the first activity started meanwhile. */
	private static Intent next(Activity activity, int steps) throws Exception {
		// Each step drains the main looper, lets the download service take one step, sleeps 100 ms
		// of real time for other threads, then moves the looper clock 100 ms and runs what fell
		// due; so 10 steps is about one second.
		for (int i = 0; i < steps; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			DeviceDownloads.step(RuntimeEnvironment.getApplication());
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// getNextStartedActivity takes the intent off the queue, so each start is reported
			// once; the activity's starts are checked before the application's.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started == null) {
				started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			if (started != null) {
				return started;
			}
		}
		// Null when all the steps pass without a start.
		return null;
	}

	private Activity open(Intent intent) throws Exception {
		assertNotNull("nothing was opened", intent);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup builds the activity through resume; its controller joins mOpened to be closed
		// after the test.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		mOpened.add(controller);
		// Five steps let the new activity load before it is handed back.
		next(controller.get(), 5);
		return controller.get();
	}

	private static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(view, type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		// Depth-first from the given view, the view itself included, in tree order.
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}
}
