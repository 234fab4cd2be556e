/*
 * Checks three parts of the reader: XML search-result parsing, parsing of the per-page objects,
 * and the edition table with its download state and progress. Each test feeds fixed input and
 * asserts on the resulting fields. The database test depends on its call order, because progress,
 * state and the finished flag build on one another before the delete.
 */
package com.sollario.readersdkv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.PS_XmlParser;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderV3Test {

	@Test
	public void parsesSearchResults() {
		// The summary of the first result comes from a child element and the summary of the second
		// from an attribute; pnum is read as an int.
		PS_SearchResults results = new PS_XmlParser().parseSearchResultsResponse(
				"<searchresults count=\"2\"><result eid=\"e1\" name=\"Monday\" pnum=\"3\"><summary>the harbour</summary></result>"
				+ "<result eid=\"e2\" name=\"Tuesday\" pnum=\"7\" summary=\"dry\"/></searchresults>");
		assertEquals(2, results.count);
		assertEquals("e1", results.results.get(0).eid);
		assertEquals(3, results.results.get(0).pnum);
		assertEquals("the harbour", results.results.get(0).summary);
		assertEquals("dry", results.results.get(1).summary);
		// Unparseable XML must give an empty result with count 0, not an exception.
		assertEquals(0, new PS_XmlParser().parseSearchResultsResponse("<broken").count);
	}

	@Test
	public void parsesAtexObjectsOfThePageOnly() {
		// The second object names page 5 and is dropped. The first has no pnum, so it takes the
		// handler's page 2 and its publication name "App".
		List<PS_AtexHandler.AtexObject> objects = new PS_AtexHandler("e1", "p1", "2", "App").parse(
				"<atex><object type=\"LINK\" xpos=\"10\" ypos=\"20.5\" width=\"30\" height=\"25\" target=\"tel:123\" border=\"true\"/>"
				+ "<object type=\"LINK\" pnum=\"5\" target=\"http://other\"/></atex>");
		assertEquals(1, objects.size());
		PS_AtexHandler.AtexObject link = objects.get(0);
		assertEquals("tel:123", link.target);
		assertEquals(20.5, link.ypos, 0.001);
		assertEquals(2, link.pnum);
		assertEquals("App", link.pubName);
		assertEquals(true, link.border);
		// toString and fromString must round-trip, keeping at least the target.
		assertEquals("tel:123", PS_AtexHandler.AtexObject.fromString(link.toString()).target);
	}

	@Test
	public void storesEditionsWithDownloadState() {
		PS_EditionDataSource dataSource = new PS_EditionDataSource(RuntimeEnvironment.getApplication());
		dataSource.createEdition("e1", "p1", 12, "Monday", "01/12/2026", "Daily");
		dataSource.createEdition("e2", "p1", 8, "Tuesday", "02/12/2026", "Daily");
		dataSource.setDownloadState("e1", PS_EditionModel.STATE_DOWNLOADING);
		// A progress of 140 is clamped, so the stored value reads back as 100.
		dataSource.setDownloadProgress("e1", 140);
		assertEquals(PS_EditionModel.STATE_DOWNLOADING, dataSource.getEdition("e1").download_state);
		assertEquals(100, dataSource.getEdition("e1").downloadProgress);
		// getEditions(true) lists only finished downloads; e1 is still downloading, so the list is
		// empty.
		assertEquals(0, dataSource.getEditions(true).size());

		// Marking e2 finished makes it the only entry in the finished list, while the unfiltered
		// list still holds both editions.
		dataSource.notifyDownloadFinished("e2");
		assertEquals("e2", dataSource.getEditions(true).getByIndex(0).guid);
		assertEquals(2, dataSource.getEditions().size());

		dataSource.deleteEdition("e1");
		assertNull(dataSource.getEdition("e1"));
		dataSource.close();
	}
}
