/*
 * Plain holder for one search hit. Its fields are public and unchecked, and whatever parses the
 * search response fills them.
 */
package com.sollario.readersdkv3.xml.searchresults;

/**
 * One search hit: the edition, its name, the page number (from 1) and a summary of the text
 * around the hit.
 */
public class PS_SearchResult
{
	public String eid;
	public String name;
	public int pnum;
	public String summary;

	public PS_SearchResult()
	{
	}
}
