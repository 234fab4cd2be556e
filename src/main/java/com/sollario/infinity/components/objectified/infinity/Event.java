/*
 * Plain data holder whose clone makes new collections for params and rules but shares their
 * strings, which are immutable.
 */
package com.sollario.infinity.components.objectified.infinity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One template event: the action to run, its string params and the rules that decide whether it
 * fires. Serializable, because lists of events travel back to the caller inside an Intent.
 */
public class Event implements Serializable {

	private static final long serialVersionUID = 1L;

	public String actionType;
	public HashMap<String, String> params;
	public ArrayList<String> rules;

	/**
	 * Copies the params and rules into new collections, so a clone can have its params replaced
	 * or edited without touching the template's own event.
	 */
	@Override
	public Event clone() {
		// Builds a fresh Event rather than calling super.clone; Event is not Cloneable.
		Event event = new Event();
		try {
			event.actionType = actionType;
			// A null params or rules list stays null in the clone.
			if (params != null) {
				event.params = new HashMap<String, String>(params);
			}
			if (rules != null) {
				event.rules = new ArrayList<String>(rules);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return event;
	}
}
