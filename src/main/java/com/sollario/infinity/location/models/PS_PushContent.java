/*
 * Plain data holder for a push's attached content, with no logic or validation.
 */
package com.sollario.infinity.location.models;

/**
 * The content attached to a push: its type, the value (usually a URL) and a caption.
 */
public class PS_PushContent {
    public String type;
    public String value;
    public String caption;
}
