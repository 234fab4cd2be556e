/*
 * Serializable part of InfinityGeoPush, filled from the richContent object by GeoFenceParser.
 */
package com.sollario.infinity.location.models;

import java.io.Serializable;

/**
 * The rich content a push opens in the inbox. mContentType is one of "Image", "View", "web",
 * "URL" or "video"; mContentUrl is what the inbox page loads, mMailText its caption and
 * mShareLink an optional link opened from it.
 */
public class RichContent implements Serializable {

    /**
     * Fixed at 1 so saved pushes keep deserialising while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public String mContentType;
    public String mContentUrl;
    public String mMailText;
    public String mShareLink;
}
