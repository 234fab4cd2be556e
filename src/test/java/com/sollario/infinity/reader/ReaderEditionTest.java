/*
 * Robolectric tests that open the reader from the home screen's button and check what it shows and
 * what it refuses. They cover the page and thumbnail counts, the page-turn and one- or two-page
 * buttons, the limit of free pages, the reader menu, an edition with no popovers, an edition that
 * does not exist and the offline case. ReaderTestBase supplies start, tap, click, run, find,
 * views, findText, main, mOutside and EDITION. The content variant is shared state: one test
 * switches it, and the @After method switches it back for every test. openReader closes the
 * tutorial so that the reader is on top for each test that uses it.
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
import android.widget.PopupMenu;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.InfinityPagesActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.InfinityReaderHelpActivity;
import com.sollario.infinity.reader.fragments.ReaderFragment;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pdftron.PDF.PDFViewCtrl;
import stubs.ContentServer;

/**
 * Reading an edition: the home template's button launches the reader with the free pages of a
 * user who has bought nothing; the edition's pages JSON, page PDFs and thumbnails come from the
 * content server stand-in; template buttons and the reader menu drive the reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class, qualifiers = "w411dp-h731dp")
public class ReaderEditionTest extends ReaderTestBase {

	/**
	 * Pages through the edition with the template's own buttons and checks that the page number
	 * and the paging mode follow each tap.
	 */
	@Test
	public void readsEditionPagedByTemplateButtonsUpToTheFreePages() throws Exception {
		openReader();
		ReaderFragment reader = readerView().readerFragment;
		// This edition gives twelve page groups, and the thumbnail adapter holds the same number
		// of items.
		assertEquals(12, reader.pageGroups.size());
		// each page on the PDF view, and a strip of thumbnails drawn by get_image.aspx
		List<PDFViewCtrl> pages = views(reader.getView(), PDFViewCtrl.class);
		assertEquals(1, pages.get(0).getDoc().getPageCount());
		assertEquals(12, reader.thumbnailGroupAdapter.getItemCount());
		// A drawable on the first thumbnail shows that its image has already loaded.
		assertNotNull(views(reader.getView(), NetworkImageView.class).get(0).getDrawable());

		// horizontalPageNumber counts from zero, so Right moves to 1 and Left goes back to 0.
		tap(find(InfinityReaderActivity.class), "Right", 20);
		assertEquals(1, reader.horizontalPageNumber);
		tap(find(InfinityReaderActivity.class), "Left", 20);
		assertEquals(0, reader.horizontalPageNumber);
		// Two pages and One page set isDoublePaged on and off again, leaving single pages for the
		// next step.
		tap(find(InfinityReaderActivity.class), "Two pages", 20);
		assertTrue(reader.isDoublePaged);
		tap(find(InfinityReaderActivity.class), "One page", 20);
		assertFalse(reader.isDoublePaged);

		// Page 5 lies beyond the three free pages: the reader stays and the subscription pop-up opens
		Activity top = tap(find(InfinityReaderActivity.class), "Page 5", 40);
		// Still 0 because the jump to page 5 was refused; the activity on top is the pop-up, not a
		// moved reader.
		assertEquals(0, reader.horizontalPageNumber);
		assertTrue(top instanceof InfinityActivity);
		// The login text is how the test knows that the subscription pop-up opened.
		assertNotNull(findText(top.getWindow().getDecorView(), "Log in to Infinity Daily"));
	}

	@Test
	public void readerMenuShowsPagesSharesAndOpensView() throws Exception {
		openReader();
		tap(find(InfinityReaderActivity.class), "Menu", 20);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup menu holds seven items.
		assertEquals(7, menu.getMenu().size());

		Activity top = click(menu, "Pages", 30);
		assertTrue(top instanceof InfinityPagesActivity);
		// Closes the pages screen so the next tap on Menu reaches the reader again.
		top.finish();
		run(10);

		tap(find(InfinityReaderActivity.class), "Menu", 20);
		click(ShadowPopupMenu.getLatestPopupMenu(), "Share", 5);
		// mOutside collects the intents that leave the app; the share is the last one.
		Intent share = mOutside.get(mOutside.size() - 1);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text ends with the launch link for this edition's id.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("launch.aspx?eid=" + EDITION));

		tap(find(InfinityReaderActivity.class), "Menu", 20);
		top = click(ShadowPopupMenu.getLatestPopupMenu(), "About", 40);
		assertTrue(top instanceof InfinityActivity);
		assertNotNull(findText(top.getWindow().getDecorView(), "About this edition: the reader shows every page of the printed paper."));
	}

	@Test
	public void editionWithNoPopoversIsListedOnceItsPagesAreRead() throws Exception {
		// The edition's popover list names none
		ContentServer.serveVariant("infinity-empty-popovers");
		openReader();
		run(100);
		// The edition is stored in the edition data source even though its popover list is empty.
		assertNotNull(InfinityApplication.getInstance().getDownloadManager().getEditionDataSource().getEdition(EDITION));
	}

	/**
	 * Runs after every test, failed or not, so a variant set by one test does not reach the
	 * others.
	 */
	@After
	public void serveStoredContent() {
		ContentServer.serveVariant(null);
	}

	@Test
	public void missingEditionShowsNoPages() throws Exception {
		start();
		// The intent is built by hand with an edition id the server does not have, so the reader
		// opens but gets no pages.
		Intent intent = new Intent(main, InfinityReaderActivity.class);
		intent.putExtra("viewIdDownload", "reader");
		android.os.Bundle bundle = new android.os.Bundle();
		bundle.putString("EDITIONGUID", "infinity-daily-1999-01-01");
		bundle.putString("PUBLICATIONGUID", "infinity-daily");
		intent.putExtra("readerBundle", bundle);
		main.startActivity(intent);
		run(60);
		ReaderFragment reader = readerView().readerFragment;
		// pageGroups stays null, not empty, when the edition cannot be loaded.
		assertNull(reader.pageGroups);
	}

	@Test
	public void offlineReaderButtonSaysNotDownloaded() throws Exception {
		start();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see itself as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(main, "Open the reader", 20);
		// Offline, the reader is not started at all, and a toast shows the not-downloaded message.
		assertNull(find(InfinityReaderActivity.class));
		assertEquals(main.getString(com.sollario.infinity.R.string.errors_notDownloaded), ShadowToast.getTextOfLatestToast());
	}

	/** Opens the reader from the home button and closes the tutorial shown on the first opening. */
	protected void openReader() throws Exception {
		start();
		Activity top = tap(main, "Open the reader", 60);
		// The first opening shows the help screen on top of the reader; finishing it uncovers the
		// reader.
		assertTrue(top instanceof InfinityReaderHelpActivity);
		top.finish();
		run(10);
	}
}
