/*
 * Plain holder for one popover's fields, filled by PopoverParser from JSON.
 */
package com.sollario.infinity.reader.objectified;

public class Popover {

	public String headline;
	public String author;
	public String shareLink;
	public int parentPage;
	public String body;
}
