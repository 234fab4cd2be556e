/*
 * Tests the edition page-group parser and the download database helper. The parser reports through
 * a listener, which parse() installs; parse() then waits by pumping the main looper until the
 * listener has written mPageCount. One test checks the single-paged layout, the double-paged
 * layout and malformed input in turn, each time reusing the shared mPages and mPageCount fields.
 * The other test writes, overwrites and deletes download rows through the helper, then queries the
 * table directly.
 */
package com.sollario.readersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.downloads.db.DownloadDbHelper;
import com.sollario.readersdk.components.downloads.parsers.EditionPageGroupParser;
import com.sollario.readersdk.components.objects.ReaderPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReaderSdkTest {

	/**
	 * Five page groups with the third empty; the asserts expect the empty group to be dropped, so
	 * single-paged parsing gives four groups and page 3 lands at index 2.
	 */
	private static final String PAGES = "{\"pageGroups\":[" + group(1) + "," + group(2) + ",{\"pages\":[]}," + group(3) + "," + group(4) + "]}";

	private static String group(int page) {
		return "{\"pages\":[{\"pdf\":\"http://edition.example/e1/p" + page + ".pdf\",\"preview\":\"http://edition.example/e1/p" + page + ".jpg\"}]}";
	}

	private ArrayList<ArrayList<ArrayList<ReaderPage>>> mPages;
	/**
	 * Set to -1 while a parse is pending. The failure callback sets it to 0 and success sets the
	 * real count, so any value of zero or more ends the wait.
	 */
	private int mPageCount;

	private void parse(String json, boolean doublePaged) {
		// Reset first so results from the previous call cannot satisfy the wait loop or the
		// asserts.
		mPages = null;
		mPageCount = -1;
		EditionPageGroupParser parser = new EditionPageGroupParser();
		parser.isDoublePaged = doublePaged;
		parser.listener = new Listeners.EditionParserListener() {
			public void editionParsed(ArrayList<ArrayList<ArrayList<ReaderPage>>> pages, int pageCount) { mPages = pages; mPageCount = pageCount; }
			public void editionParseFailed() { mPageCount = 0; }
		};
		parser.execute(json);
		// Waits at most 200 rounds of idle plus a 10 ms sleep, about two seconds. Idling runs
		// callbacks posted to the main looper; if time runs out, the fields stay null and -1 and
		// the asserts fail.
		for (int i = 0; i < 200 && mPageCount < 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { return; }
		}
	}

	@Test
	public void groupsPagesSingleAndDouble() {
		parse(PAGES, false);
		assertEquals(4, mPageCount);
		assertEquals(4, mPages.size());
		// The identifier is the last segment of the pdf URL, and pageNum counts only non-empty
		// groups, so the page at index 2 is numbered "3".
		assertEquals("p3.pdf", mPages.get(2).get(0).get(0).pageIdentifier);
		assertEquals("3", mPages.get(2).get(0).get(0).pageNum);

		// Double-paged: page 1 stands alone, pages 2 and 3 form one spread of two entries, and
		// page 4 stands alone, giving three groups.
		parse(PAGES, true);
		assertEquals(3, mPages.size());
		assertEquals(1, mPages.get(0).size());
		assertEquals("p2.pdf", mPages.get(1).get(0).get(0).pageIdentifier);
		assertEquals("p3.pdf", mPages.get(1).get(1).get(0).pageIdentifier);
		assertEquals(1, mPages.get(2).size());

		// Malformed JSON must take the failure path: the count becomes 0 and mPages stays null.
		parse("{\"pageGroups\":[{]", false);
		assertEquals(0, mPageCount);
		assertTrue(mPages == null);
	}

	@Test
	public void recordsDownloadEntries() {
		DownloadDbHelper helper = new DownloadDbHelper(RuntimeEnvironment.getApplication());
		helper.savedDownloadEntry(7, "http://edition.example/e1.zip", "e1.zip", "Monday", 1, "zip");
		// A second save with id 7 replaces the status 1 with 8 instead of adding a row. Deleting
		// id 9 then leaves exactly one row.
		helper.savedDownloadEntry(7, "http://edition.example/e1.zip", "e1.zip", "Monday", 8, "zip");
		helper.savedDownloadEntry(9, "http://edition.example/e2.zip", "e2.zip", "Tuesday", 1, "zip");
		helper.deleteDownloadEntry(9);
		Cursor cursor = helper.getReadableDatabase().query(DownloadDbHelper.TABLE_ENTRY, new String[]{DownloadDbHelper.COLUMN_ID, DownloadDbHelper.COLUMN_STATUS}, null, null, null, null, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(7, cursor.getLong(0));
		assertEquals(8, cursor.getInt(1));
		cursor.close();
		helper.close();
	}
}
