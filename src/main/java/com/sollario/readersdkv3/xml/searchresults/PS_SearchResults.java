/*
 * Holder for a parsed search response. The results list starts empty rather than null, and count
 * is set apart from the list's size.
 */
package com.sollario.readersdkv3.xml.searchresults;

import java.util.ArrayList;

/**
 * A parsed search response: the number of hits and the hits themselves.
 */
public class PS_SearchResults
{
	public int count;
	public ArrayList<PS_SearchResult> results;

	public PS_SearchResults()
	{
		results = new ArrayList<PS_SearchResult>();
	}
}
