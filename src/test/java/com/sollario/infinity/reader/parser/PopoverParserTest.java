/*
 * Checks PopoverParser against JSON strings. A popover's fields are read, with a missing author
 * coming back empty and text that is not JSON giving null. The assets list keeps only urls that
 * are not empty.
 */
package com.sollario.infinity.reader.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sollario.infinity.reader.objectified.Popover;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PopoverParserTest {

	@Test
	public void parsesPopoverAndAssets() {
		Popover popover = PopoverParser.parsePopover("{\"headline\":\"Storm\",\"sharelink\":\"http://s/1\",\"parentpage\":4}");
		assertEquals("Storm", popover.headline);
		assertEquals("http://s/1", popover.shareLink);
		assertEquals(4, popover.parentPage);
		assertEquals("", popover.author);
		assertNull(PopoverParser.parsePopover("not json"));

		ArrayList<String> assets = PopoverParser.parseAssetsList("{\"assets\":[{\"url\":\"a.png\"},{\"url\":\"\"},{\"url\":\"b.css\"}]}");
		// Three entries go in and two come out: the one whose url is empty is dropped and the
		// order is kept, while an empty array gives null rather than an empty list.
		assertEquals(Arrays.asList("a.png", "b.css"), assets);
		assertNull(PopoverParser.parseAssetsList("{\"assets\":[]}"));
	}
}
