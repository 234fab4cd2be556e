/*
 * Tests the reader's search screen. query types text into the search field, submits it and returns
 * the result list after 20 steps. Clicking a result either moves the open reader to a page or
 * loads another edition into the same ReaderFragment. The test then checks that edition in the
 * download manager, its share text and a full download from the reader menu. Offline, the search
 * screen is not opened and a toast is shown.
 */
package com.sollario.infinity.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.InfinityReaderHelpActivity;
import com.sollario.infinity.activities.InfinityReaderSearchActivity;
import com.sollario.infinity.reader.fragments.ReaderFragment;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Searching an edition from the reader's search button: the stand-in's android.aspx searches the
 * stored page text; a result in the open edition turns to its page, a result in another edition
 * of the publication opens that edition.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class, qualifiers = "w411dp-h731dp")
public class ReaderSearchTest extends ReaderTestBase {

	@Test
	public void searchResultsOpenTheirPageOrEdition() throws Exception {
		// This openReader returns the ReaderFragment, so later assertions read the same fragment
		// that the search results change.
		ReaderFragment reader = openReader();

		// In this edition: the tram story is on page 2
		Activity search = tap(find(InfinityReaderActivity.class), "Search", 10);
		assertTrue(search instanceof InfinityReaderSearchActivity);
		ListView results = query(search, "tram line");
		assertEquals(1, results.getAdapter().getCount());
		// With a null view and id 0, the list's item-click listener is invoked for position 0.
		results.performItemClick(null, 0, 0);
		run(20);
		// Page numbers start at 0, so 1 is the second page.
		assertEquals(1, reader.horizontalPageNumber);

		// In the publication's archive: the ferry story is on page 1 of the edition before
		search = tap(find(InfinityReaderActivity.class), "Search", 10);
		results = query(search, "ferry timetable");
		((RadioButton) search.findViewById(R.id.archive_rb)).setChecked(true);
		// The archive option is chosen after the query, so the run gives the list time to reflect
		// the wider scope before the results are counted.
		run(20);
		assertEquals(1, results.getAdapter().getCount());
		results.performItemClick(null, 0, 0);
		run(40);
		// The first item of the first page of the first group must point its PDF at the other
		// edition, showing that edition replaced the open one.
		assertTrue(reader.pageGroups.get(0).get(0).get(0).pdfUrl.contains("/infinity-daily-2024-03-03/"));
		// That edition is expected to load as four page groups.
		assertEquals(4, reader.pageGroups.size());
		// its pages downloaded as they were read, the edition is listed as downloaded
		assertNotNull(InfinityApplication.getInstance().getDownloadManager().getEditionDataSource().getEdition("infinity-daily-2024-03-03"));

		// The reader menu shares and downloads the edition shown
		tap(find(InfinityReaderActivity.class), "Menu", 20);
		click(ShadowPopupMenu.getLatestPopupMenu(), "Share", 5);
		String shared = mOutside.get(mOutside.size() - 1).getStringExtra(Intent.EXTRA_TEXT);
		// The shared text is passed as the assertion message, so a failure shows what was actually
		// shared.
		assertTrue(shared, shared.contains("Infinity Daily 3 March 2024 - ") && shared.endsWith("eid=infinity-daily-2024-03-03"));
		tap(find(InfinityReaderActivity.class), "Menu", 20);
		// 100 steps, about 10 s of looper time, leave room for the whole edition to download.
		click(ShadowPopupMenu.getLatestPopupMenu(), "Download edition", 100);
		PS_EditionModel downloaded = InfinityApplication.getInstance().getDownloadManager().getEditionDataSource().getEdition("infinity-daily-2024-03-03");
		// The stored record must have reached the downloaded state, not just be present.
		assertEquals(PS_EditionModel.STATE_DOWNLOADED, downloaded.download_state);
	}

	@Test
	public void searchWithoutHitsSaysSo() throws Exception {
		openReader();
		Activity search = tap(find(InfinityReaderActivity.class), "Search", 10);
		// The first query is expected to find one hit, so the hidden list after the second query
		// is due to "zeppelin" finding nothing.
		assertEquals(1, query(search, "tram line").getAdapter().getCount());
		assertFalse(query(search, "zeppelin").isShown());
		assertTrue(search.findViewById(R.id.noresults).isShown());
	}

	@Test
	public void searchOfflineIsNotAvailable() throws Exception {
		openReader();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app treats the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(find(InfinityReaderActivity.class), "Search", 10);
		assertNull(find(InfinityReaderSearchActivity.class));
		assertEquals(main.getString(R.string.errors_notAvailableOffline), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Same steps as ReaderEditionTest.openReader, but returns the reader's fragment for the
	 * assertions.
	 */
	protected ReaderFragment openReader() throws Exception {
		start();
		Activity top = tap(main, "Open the reader", 60);
		assertTrue(top instanceof InfinityReaderHelpActivity);
		top.finish();
		run(10);
		return readerView().readerFragment;
	}

	/**
	 * Sets the query, submits it and runs 20 steps, then returns the list that the results fill.
	 */
	protected ListView query(Activity search, String text) throws Exception {
		((EditText) search.findViewById(R.id.fragment_search_queryText)).setText(text);
		search.findViewById(R.id.fragment_search_submitButton).performClick();
		run(20);
		return (ListView) search.findViewById(android.R.id.list);
	}
}
