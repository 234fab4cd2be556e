package com.sollario.infinitypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sollario.infinitypro.activity.Activity_FragmentHolderPro;
import com.sollario.infinitypro.activity.Activity_Sections;
import com.sollario.infinitypro.activity.Activity_Settings;
import com.sollario.infinitypro.activity.Activity_ReaderSavedEditionsPro;
import com.sollario.infinitypro.activity.MainActivity;
import com.sollario.infinitypro.fragment.reader.subsections.Fragment_SearchContainerPro;
import com.sollario.readersdk.components.objects.SavedReaderPage;
import com.sollario.infinitypro.activity.Activity_Splashscreen;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.sollario.infinitypro.activity.Activity_ReaderBookmarked;
import com.sollario.infinitypro.component.io.SavedContentIO;
import com.sollario.infinitypro.fragment.reader.Fragment_ReaderProContainer;
import com.sollario.readersdk.components.objects.FauxMenuItem;
import com.sollario.readersdk.components.statics.ReaderManager;
import android.support.v4.app.Fragment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import com.sollario.infinitypro.activity.Activity_Settings_BackgroundRefresh;
import com.sollario.infinitypro.activity.Activity_Settings_ReorderSections;
import com.sollario.infinitypro.adapter.Adapter_Settings_ReorderSections;
import com.sollario.infinitypro.component.helper.SectionsHandler;
import com.sollario.infinitypro.activity.Activity_Reader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import stubs.ContentServer;
import stubs.ProgramRunner;

/**
 * The InfinityPro screens past the start: each test starts the program from its splash
 * screen with the content server stand-in, then does what a user does on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityProApplication.class, qualifiers = "w411dp-h731dp")
public class ProJobsTest {

	/** The bottom toolbar of the main screen opens downloads and settings; it offers subscriptions, as the config sells them. */
	@Test
	public void bottomToolBarOpensDownloadsAndSettings() throws Exception {
		MainActivity main = start();
		// The subscriptions entry must be visible before any tap.
		assertEquals(View.VISIBLE, main.findViewById(R.id.bottomToolbar_subscriptionsContainer).getVisibility());
		main.findViewById(R.id.bottomToolbar_downloadsContainer).performClick();
		// next runs the looper and then takes one started intent, so each check sees only the
		// intent from its own click.
		assertEquals(Activity_ReaderSavedEditionsPro.class.getName(), next(main).getComponent().getClassName());
		main.findViewById(R.id.bottomToolbar_settingsContainer).performClick();
		assertEquals(Activity_Settings.class.getName(), next(main).getComponent().getClassName());
	}

	/** A section opened from the main list shows its articles; one opens, one is shared, one is bookmarked. */
	@Test
	public void sectionArticlesOpenShareAndBookmark() throws Exception {
		MainActivity main = start();
		RecyclerView sectionList = main.findViewById(R.id.sectionList_recyclerView);
		// The first row of the section list stands for the first section; its click starts the
		// sections screen, which is then built from that intent.
		sectionList.getChildAt(0).performClick();
		Intent opened = next(main);
		assertEquals(Activity_Sections.class.getName(), opened.getComponent().getClassName());
		Activity_Sections sections = Robolectric.buildActivity(Activity_Sections.class, opened).setup().get();
		// The articles are filled in after setup, so the looper must run before the list has cards
		// to read.
		idle();
		RecyclerView list = sections.findViewById(R.id.sectionsActivity_recyclerView);
		View card = list.getChildAt(0);
		assertEquals("Harbour bridge reopens", ((TextView) card.findViewById(R.id.article_headline)).getText().toString());

		card.performClick();
		Intent article = next(sections);
		assertEquals(Activity_FragmentHolderPro.class.getName(), article.getComponent().getClassName());
		Activity articleScreen = Robolectric.buildActivity(Activity_FragmentHolderPro.class, article).setup().get();
		idle();
		assertTrue(findText(articleScreen.getWindow().getDecorView(), "Harbour bridge reopens").isShown());

		// Sharing wraps the text intent in a chooser, and the headline must open its EXTRA_TEXT.
		card.findViewById(R.id.article_shareButton).performClick();
		Intent share = next(sections);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("Harbour bridge reopens"));

		card.findViewById(R.id.article_bookmarkButton).performClick();
		// saved: the next launch reads it back
		start();
		assertEquals("Harbour bridge reopens", InfinityProApplication.getInstance().mBookmarkHandler.mBookmarked.get(0).Headline);
	}

	/**
	 * With an edition template (Archive_A, a served config variant) the main screen's edition
	 * handler lists the publication's served editions; the drawer's publication item opens the
	 * selector, and the publication picked there becomes the one the archive shows. An edition
	 * the user has not bought is not opened: the subscription is offered instead.
	 */
	@Test
	public void editionTemplateListsEditionsAndSelectsPublication() throws Exception {
		MainActivity main = startWithConfig("pro-archive");
		View screen = main.getWindow().getDecorView();
		// Before a publication is picked none of its editions may show, so find, which returns
		// null instead of failing, is used here.
		assertNull(find(screen, "Mar 05, 2024"));

		pickPublication(main, "Pro Daily");
		// The pick sets the publication guid the app uses from then on, and the archive then lists
		// that publication's editions.
		assertEquals("pro-daily", InfinityProApplication.getInstance().getPublicationGuid());
		assertTrue(findText(screen, "Mar 05, 2024").isShown());
		assertTrue(findText(screen, "Mar 04, 2024").isShown());

		// not bought: the reader does not open
		tap(findText(screen, "Mar 04, 2024"));
		Intent opened = next(main);
		// Passes when nothing was started or what was started is not the reader; the component is
		// checked for null since an intent may carry only an action.
		assertTrue(opened == null || !Activity_Reader.class.getName().equals(opened.getComponent() == null ? null : opened.getComponent().getClassName()));
	}

	/**
	 * The Luna template with single editions for sale, on a device not made by Amazon: the tapped
	 * cover of an edition the user has not bought starts its purchase at the Play store, whose
	 * stand-in answers unpaid, so the edition stays closed; a tap on its Download button is refused
	 * the same way and leaves the button as it was.
	 */
	@Test
	public void unboughtCoverTapAsksTheStoreAndStaysClosed() throws Exception {
		MainActivity main = startWithConfig("pro-luna");
		// Clearing the log first makes storeRefusals count only the refusals caused by this test's
		// taps.
		ShadowLog.clear();
		// tap climbs from the cover to the first view around it with a click listener.
		tap(main.findViewById(R.id.editionItem_cover));
		assertNull(next(main));
		// One refusal is logged per purchase attempt, so the count goes from 1 to 2 after the
		// Download tap.
		assertEquals(1, storeRefusals());

		TextView download = main.findViewById(R.id.editionItem_download);
		download.performClick();
		idle();
		assertEquals(2, storeRefusals());
		// The button keeps its text, so no download started.
		assertEquals("Download", download.getText().toString());
	}

	/**
	 * The Vulcan template shows the main publication's newest edition on top, a card for each other
	 * publication of the config whose list the server holds (one it lacks answers 404, mostly before
	 * Pro Daily's list), and the config's MPU: asked of the ads stand-in for its unit, it gets no
	 * fill and stays hidden.
	 */
	@Test
	public void vulcanTemplateShowsEachPublicationsNewestEditionAndTheMpu() throws Exception {
		MainActivity main = startWithConfig("pro-vulcan");
		idle();
		// This extra idle lets the template's edition requests finish before the primary edition's
		// name is read.
		assertEquals("Infinity Daily 4 March 2024", ((TextView) main.findViewById(R.id.editionContent_primaryEdition_name)).getText().toString());
		assertTrue(findText(main.findViewById(R.id.editionContent_recyclerView), "Pro Daily").isShown());
		ViewGroup mpu = main.findViewById(R.id.editionContent_advert);
		// The ad view is taken as the last child of the advert container.
		PublisherAdView dfp = (PublisherAdView) mpu.getChildAt(mpu.getChildCount() - 1);
		assertEquals("/1234/pro_mpu", dfp.getAdUnitId());
		assertEquals(Boolean.TRUE, dfp.getTag());
		assertEquals(View.GONE, dfp.getVisibility());
	}

	/** The page browser of a bought edition whose pages are named by one character (1.pdf to 9.pdf) lists them. */
	@Test
	public void pagesBrowserListsPagesNamedByOneCharacter() throws Exception {
		ContentServer.recordSinglePurchase("GOOGLE_PLAY_DEFAULT_USER", 0, "com.sollario.mustachetest", "infinity-daily-2024-03-04");
		MainActivity main = startWithConfig("pro-vulcan");
		idle();
		main.findViewById(R.id.editionContent_primaryEdition_tapToRead).performClick();
		Activity_Reader reader = Robolectric.buildActivity(Activity_Reader.class, next(main)).setup().get();
		idle();
		// container finds the reader's container fragment, and the pages browser it opens labels
		// each page by its name.
		container(reader).openPagesBrowser();
		idle();
		assertTrue(findText(reader.getWindow().getDecorView(), "2").isShown());
	}

	/** Settings: background refresh is switched off and stays off; a section dragged down is saved and the main list follows. */
	@Test
	public void settingsSwitchRefreshAndReorderSections() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.bottomToolbar_settingsContainer).performClick();
		Activity settings = Robolectric.buildActivity(Activity_Settings.class, next(main)).setup().get();

		// The refresh screen is built from the intent the settings button started, and its switch
		// is turned off directly.
		settings.findViewById(R.id.settings_backgroundRefreshButton).performClick();
		Activity refresh = Robolectric.buildActivity(Activity_Settings_BackgroundRefresh.class, next(settings)).setup().get();
		((CompoundButton) refresh.findViewById(R.id.backgroundRefresh_switch)).setChecked(false);
		// The switch must write updateEnabled at once; the default true makes a missing key fail
		// the check as well.
		assertFalse(main.getSharedPreferences("prefsFile", 0).getBoolean("updateEnabled", true));

		settings.findViewById(R.id.settings_sectionsReorderButton).performClick();
		Activity reorder = Robolectric.buildActivity(Activity_Settings_ReorderSections.class, next(settings)).setup().get();
		RecyclerView rows = reorder.findViewById(R.id.settingsActivity_recyclerView);
		((Adapter_Settings_ReorderSections) rows.getAdapter()).onItemMove(0, 1);
		idle();
		InfinityProApplication app = InfinityProApplication.getInstance();
		assertEquals("Sport", app.mSectionsHandler.mAvailableSections.get(0).name);
		// The section now at index 1 must be stored with index 1 under its own key; the default -1
		// makes a missing key fail.
		assertEquals(1, main.getSharedPreferences(SectionsHandler.PREFS_SECTIONS, 0).getInt("index_" + app.mSectionsHandler.mAvailableSections.get(1).sectionId, -1));
		RecyclerView sectionList = main.findViewById(R.id.sectionList_recyclerView);
		// The main screen's list, still alive behind settings, must already show the new first
		// section.
		assertEquals("Sport", ((TextView) sectionList.getChildAt(0).findViewById(R.id.sectionList_name)).getText().toString());
	}

	/**
	 * The reader on an edition the user has bought (the test records it with the purchases stand-in
	 * for the device's store user), opened from the archive template: its pages and their thumbnails, a
	 * page bookmarked and listed on the reader's bookmarks screen, the edition's sections and
	 * archive, and its search (the archive template's, which offers no choice of scope).
	 */
	@Test
	public void readerShowsEditionBookmarksSectionsSearchAndArchive() throws Exception {
		// Recorded for the store user before launch, so the tapped edition below opens the reader
		// instead of offering a subscription.
		ContentServer.recordSinglePurchase("GOOGLE_PLAY_DEFAULT_USER", 0, "com.sollario.mustachetest", "pro-daily-2024-03-05");
		MainActivity main = startWithConfig("pro-archive");
		pickPublication(main, "Pro Daily");
		tap(findText(main.getWindow().getDecorView(), "Mar 05, 2024"));
		Intent opened = next(main);
		assertEquals(Activity_Reader.class.getName(), opened.getComponent().getClassName());
		Activity_Reader reader = Robolectric.buildActivity(Activity_Reader.class, opened).setup().get();
		idle();
		Fragment_ReaderProContainer container = container(reader);
		// The reader fragment's edition guid ties the opened reader to the purchased edition.
		assertEquals("pro-daily-2024-03-05", container.readerFragment.mEdition.mEditionGuid);
		View screen = reader.getWindow().getDecorView();
		// Page one of an edition with two pages.
		assertTrue(findText(screen, "1 / 2").isShown());

		// the page thumbnails, one per page
		container.openPagesBrowser();
		idle();
		assertTrue(findText(screen, "2").isShown());

		// the page bookmarked is saved, listed for this edition, and opens that page again
		container.processMenuClick(new FauxMenuItem(new RoboMenuItem(R.id.action_bookmark)));
		idle();
		// Read back from storage, so the bookmark is checked as saved and not only as shown.
		assertEquals("pro-daily-2024-03-05", SavedContentIO.loadReaderBookmarks(reader).get(0).editionGuid);
		container.processMenuClick(new FauxMenuItem(new RoboMenuItem(R.id.action_viewBookmarks)));
		Activity bookmarks = Robolectric.buildActivity(Activity_ReaderBookmarked.class, next(reader)).setup().get();
		idle();
		// The row text joins the edition's date and the page number.
		tap(findText(bookmarks.getWindow().getDecorView(), "05/03/2024 Page 1"));
		assertTrue(bookmarks.isFinishing());
		// Tapping a row finishes the bookmarks screen with the page as a serializable editionPage
		// extra; page 1 is the one bookmarked.
		assertEquals(1, ((SavedReaderPage) shadowOf(bookmarks).getResultIntent().getSerializableExtra("editionPage")).pageNumber);

		// the edition's sections from its contents feed; the one picked takes the reader to its page
		container.openSections();
		Intent sectionsIntent = next(reader);
		Activity sections = Robolectric.buildActivity(Activity_FragmentHolderPro.class, sectionsIntent).setup().get();
		idle();
		tap(findText(sections.getWindow().getDecorView(), "Business"));
		assertTrue(sections.isFinishing());
		// The sections screen's result is handed to the reader by hand, since Robolectric delivers
		// no results between activities built apart; the reader then shows page 2 of 2.
		shadowOf(reader).receiveResult(sectionsIntent, shadowOf(sections).getResultCode(), shadowOf(sections).getResultIntent());
		idle();
		assertTrue(findText(screen, "2 / 2").isShown());

		// the publication's archive
		container.openEditionArchive();
		Activity archive = Robolectric.buildActivity(Activity_FragmentHolderPro.class, next(reader)).setup().get();
		idle();
		// The archive must list the publication's other served edition by its date.
		assertTrue(findText(archive.getWindow().getDecorView(), "04/03/2024").isShown());

		// search inside the edition
		container.openEditionSearch();
		Intent search = next(reader);
		// The search screen is the generic fragment holder, told by class name which fragment to
		// load.
		assertEquals(Fragment_SearchContainerPro.class.getName(), search.getStringExtra("loadThisFragment"));
		Activity searchScreen = Robolectric.buildActivity(Activity_FragmentHolderPro.class, search).setup().get();
		idle();
		// the archive template offers no choice of scope
		assertEquals(View.GONE, searchScreen.findViewById(R.id.search_rg).getVisibility());
	}

	/** Opening a section is tracked under the name the served tracking config gives it. */
	@Test
	public void openingASectionIsTracked() throws Exception {
		MainActivity main = start();
		RecyclerView sectionList = main.findViewById(R.id.sectionList_recyclerView);
		sectionList.getChildAt(0).performClick();
		Robolectric.buildActivity(Activity_Sections.class, next(main)).setup();
		// The tracker for the served id keeps its last hit, and &cd is the screen name field of
		// the Google Analytics hit.
		assertEquals("Section: News", InfinityProApplication.getInstance().getDefaultTrack("UA-00000-1").getLastHit().get("&cd"));
	}

	/**
	 * The splash screen's login check: the provider stand-in refuses a stored login whose
	 * subscription has lapsed, so its expiry is dropped (the launch goes on, as the code does);
	 * the next launch, offline, then finds no stored expiry and the app closes from its message.
	 */
	@Test
	public void lapsedLoginIsRefusedAndOfflineLaunchCloses() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefsFile", 0);
		// The stored login is written to the same preferences file the app reads and committed
		// before the launch.
		prefs.edit().putString("loginEmail", "lapsed.reader@example.com").putString("loginPassword", "old-tide").putString("loginExpiry", "2025-03-31T23:59:59").commit();
		start();
		// The refused check removes only the expiry; the email stays stored.
		assertFalse(prefs.contains("loginExpiry"));
		assertEquals("lapsed.reader@example.com", prefs.getString("loginEmail", null));

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, so the next launch is offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Activity splash = Robolectric.buildActivity(Activity_Splashscreen.class).setup().get();
		// Two idle calls give twenty 100 ms looper steps, two seconds of looper time, for the
		// splash check to run and show its dialog.
		idle();
		idle();
		AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(message.isShowing());
		assertEquals("You need to be online to log in", shadowOf(message).getMessage().toString());
		// Clicking the neutral button must finish the splash screen and start no other screen.
		message.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(splash.isFinishing());
		assertNull(next(splash));
	}

	// ---- setup shared by the tests ----

	private static MainActivity start() throws Exception {
		// Called on every launch, including a second launch inside one test.
		ContentServer.start();
		// a new process: the reader follows no download that an earlier test's program left going
		ReaderManager.mDownloadManager = null;
		ReaderManager.init(RuntimeEnvironment.getApplication());
		// The downloading map is a private static field, read with null as its owner, so it keeps
		// entries across tests in the same JVM and is emptied here by reflection.
		java.lang.reflect.Field downloading = ReaderManager.class.getDeclaredField("mDownloadingEditions");
		downloading.setAccessible(true);
		((java.util.Map<?, ?>) downloading.get(null)).clear();
		List<Activity> stack = ProgramRunner.run("pro-jobs", "com.sollario.infinitypro.activity.Activity_Splashscreen", 60);
		// The splash screen hands over to the main screen, so the last activity on the stack is
		// cast; a run that ends elsewhere throws ClassCastException.
		return (MainActivity) stack.get(stack.size() - 1);
	}

	/** The program started with a config variant served (stubs/content/variants/<variant>). */
	private static MainActivity startWithConfig(String variant) throws Exception {
		// The variant is chosen before start, so it is served from the first request of the launch
		// on.
		ContentServer.serveVariant(variant);
		return start();
	}

	@After
	public void serveStoredConfig() {
		// Runs after every test, failed ones too, so the next test starts with the stored config
		// and no recorded purchases.
		ContentServer.serveVariant(null);
		ContentServer.clearSinglePurchases();
	}

	/** Picks the publication in the selector that the drawer's publication item opens. */
	private static void pickPublication(MainActivity main, String name) {
		// The drawer item starts the selector, a fragment holder built here from that intent.
		main.findViewById(R.id.navigation_publications).performClick();
		Intent selector = next(main);
		Activity holder = Robolectric.buildActivity(Activity_FragmentHolderPro.class, selector).setup().get();
		idle();
		tap(findText(holder.getWindow().getDecorView(), name));
		// Tapping the name finishes the selector, but its result does not go back by itself, so
		// RESULT_OK without data is delivered to the main screen to make it reload.
		assertTrue(holder.isFinishing());
		shadowOf(main).receiveResult(selector, Activity.RESULT_OK, null);
		idle();
	}

	private static Fragment_ReaderProContainer container(Activity_Reader reader) {
		// Keeps the last matching fragment and returns null when the reader has none, in which
		// case the caller fails on first use.
		Fragment_ReaderProContainer container = null;
		for (Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof Fragment_ReaderProContainer) {
				container = (Fragment_ReaderProContainer) fragment;
			}
		}
		return container;
	}

	/** How many single purchases the store refused, as its helper logs them. */
	private static int storeRefusals() {
		int refusals = 0;
		// Only log lines of that tag starting with the refusal text are counted, one per refused
		// attempt.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PS_IAPSubManager")) {
			refusals += item.msg.startsWith("Single purchase not made") ? 1 : 0;
		}
		return refusals;
	}

	private static Intent next(Activity activity) {
		// The looper runs first so a click's startActivity has happened; null means nothing was
		// started.
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void idle() {
		// Ten rounds of a 100 ms looper step and a 50 ms sleep: one second of looper time and
		// about half a second of real time for background threads; an interrupt is ignored and the
		// loop goes on.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(50);
			} catch (InterruptedException ignored) {
			}
		}
	}

	/** Taps the view, or the nearest view around it that takes taps. */
	private static void tap(View view) {
		// Climbs the parents until one has a click listener; if no ancestor up to the root has
		// one, the loop ends in an exception.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private static TextView findText(View view, String text) {
		// Unlike find, fails the test and names the text when no view shows it.
		TextView found = find(view, text);
		assertNotNull("no view shows \"" + text + "\"", found);
		return found;
	}

	private static TextView find(View view, String text) {
		// Unlike the search in the templates tests, this one also returns gone or invisible views,
		// so callers check isShown where that matters.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
