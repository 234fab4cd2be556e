/*
 * Plain data holder for one edition entry of an editions feed. Every field keeps the feed's text
 * as given, and the fields are public with no checks.
 */
package com.sollario.readersdkv3.xml.editions;

/**
 * One edition of a publication, as listed by the editions feed.
 */
public class PS_Edition
{
	public String editionguid;
	public String pubguid;
	public String pubName;
	public String name;
	public String date;
	/**
	 * Page count, kept as the text the feed gave.
	 */
	public String pages;
	public String lastmodified;
	/**
	 * Cover image URL.
	 */
	public String url;

	public PS_Edition()
	{
	}
}
