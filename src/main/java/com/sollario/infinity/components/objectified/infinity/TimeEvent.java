/*
 * Pairs an Event and an identifier with a flag marking repetition.
 */
package com.sollario.infinity.components.objectified.infinity;

public class TimeEvent {
	public String identifier;
	public Event event;
	public boolean isRepeating;
}
