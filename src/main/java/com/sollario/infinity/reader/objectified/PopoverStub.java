/*
 * Pairs a popover URL with its parent page, from PopoverListParser.
 */
package com.sollario.infinity.reader.objectified;

public class PopoverStub {
	
	public int parentPageNumber;
	public String url;
}
