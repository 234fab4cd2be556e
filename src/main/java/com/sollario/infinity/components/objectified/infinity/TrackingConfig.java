package com.sollario.infinity.components.objectified.infinity;

import java.util.HashMap;

/**
 * Configuration of a tracking provider and the events it reports
 * */
public class TrackingConfig {
    
    public String name;
    public HashMap<String, TrackingEvent> events;
    public String providerId_1;
    public String providerId_2;
    public String provider;
    
}
