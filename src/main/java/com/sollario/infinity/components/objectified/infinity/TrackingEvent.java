/*
 * Names a tracking event and its trigger, and holds string parameters by key.
 */
package com.sollario.infinity.components.objectified.infinity;

import java.util.HashMap;

public class TrackingEvent {
    public String name;
    public String trigger;
    public HashMap<String, String> params;
}
