/*
 * Turns a search response string into a PS_SearchResults by walking pull-parser events once. It
 * builds a result on each result start tag and fills its summary from a nested element if one is
 * present. The result is added to the list only when its end tag arrives.
 */
package com.sollario.readersdkv3.xml;

import android.text.TextUtils;
import android.util.Xml;

import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResults;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Parses the XML responses of the reader services.
 *
 * Search response:
 * <pre>
 * &lt;searchresults count="2"&gt;
 *     &lt;result eid="EDITION-GUID" name="Edition name" pnum="3"&gt;
 *         &lt;summary&gt;text around the &amp;lt;b&amp;gt;hit&amp;lt;/b&amp;gt;&lt;/summary&gt;
 *     &lt;/result&gt;
 * &lt;/searchresults&gt;
 * </pre>
 * The summary may also be given as a "summary" attribute of the result. Without a count
 * attribute the count is the number of results read.
 */
public class PS_XmlParser
{
	public PS_XmlParser()
	{
	}

	/**
	 * Parses a search response into {@link PS_SearchResults}. A response that cannot be read
	 * gives an empty result set with count 0.
	 * @param xml
	 * @return
	 */
	public PS_SearchResults parseSearchResultsResponse(String xml)
	{
		PS_SearchResults searchResults = new PS_SearchResults();
		try
		{
			// -1 marks that no count attribute was read.
			int count = -1;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));

			PS_SearchResult current = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					String tag = parser.getName();
					if ("searchresults".equalsIgnoreCase(tag))
					{
						String countValue = parser.getAttributeValue(null, "count");
						if (!TextUtils.isEmpty(countValue))
						{
							// A non-numeric count throws and ends parsing through the catch below.
							count = Integer.parseInt(countValue.trim());
						}
					}
					else if ("result".equalsIgnoreCase(tag))
					{
						current = new PS_SearchResult();
						current.eid = parser.getAttributeValue(null, "eid");
						current.name = parser.getAttributeValue(null, "name");
						current.summary = parser.getAttributeValue(null, "summary");
						String pnum = parser.getAttributeValue(null, "pnum");
						if (!TextUtils.isEmpty(pnum))
						{
							current.pnum = Integer.parseInt(pnum.trim());
						}
					}
					else if ("summary".equalsIgnoreCase(tag) && current != null)
					{
						// nextText leaves the parser on the summary end tag, and the element text
						// replaces any summary attribute.
						current.summary = parser.nextText();
					}
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					if ("result".equalsIgnoreCase(parser.getName()) && current != null)
					{
						searchResults.results.add(current);
						current = null;
					}
				}
				eventType = parser.next();
			}

			// E.g. count="25" with 10 result elements gives 25, the attribute winning over the
			// list size; no count with 3 results gives 3.
			searchResults.count = (count >= 0) ? count : searchResults.results.size();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Counts only the results closed before the failure, e.g. a bad pnum in the third
			// result leaves 2.
			searchResults.count = searchResults.results.size();
		}
		return searchResults;
	}
}
