/*
 * Public fields with no defaults, so a new item has all three null.
 */
package com.sollario.infinity.reader.objectified;

/**
 * One entry of the reader's custom menu: its action name, title and icon URL.
 */
public class CustomMenuItem {
	public CustomMenuItem(){
		
	}
	public String action;
	public String title;
	public String iconUrl;
}
