/*
 * A plain holder; the no-argument constructor leaves all six fields, inherited ones included, null
 * until they are set.
 */
package com.sollario.infinity.reader.objectified;

/**
 * A custom menu entry that opens a template view: the view id, how it is presented
 * ("lightBox", "transparent" or full screen) and the transition.
 */
public class CustomLoadViewMenuItem extends CustomMenuItem {
	public CustomLoadViewMenuItem(){
		
	}
	public String viewId;
	public String presentationStyle;
	public String transition;
}
