/*
 * Plain data holder for a feed location; public fields, no logic.
 */
package com.sollario.infinity.location.models;

/**
 * A location of the push feed: its id and title.
 */
public class PS_GeoFence {
    public String locationID;
    public String title;
}
