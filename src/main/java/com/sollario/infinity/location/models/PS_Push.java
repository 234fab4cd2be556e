/*
 * Plain data holder for one push notification, with its content in PS_PushContent.
 */
package com.sollario.infinity.location.models;

/**
 * A push notification: id, title, message and optional content.
 */
public class PS_Push {
    public String notificationID;
    public String title;
    public String message;
    public PS_PushContent content;
}
