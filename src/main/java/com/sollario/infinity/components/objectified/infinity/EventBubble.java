/*
 * Bundles an Event with its target, identifier, trigger, View, ViewConfiguration and FeedContent
 * item.
 */
package com.sollario.infinity.components.objectified.infinity;

import android.view.View;

public class EventBubble {
	public String target;
	public String identifier;
	public String trigger;
	public View view;	
	public ViewConfiguration viewConfiguration;
	public FeedContent itemData;
	public Event event;
}
