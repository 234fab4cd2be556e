/*
 * Plain holder for one analytics entry; both flags are false unless set, so a new entry is neither
 * enabled nor an event.
 */
package com.sollario.infinitypro.object.googleanalytics;

/**
 * One entry of the Google Analytics config's event list. mIsEvent entries are sent as events with
 * category, action and label; the others as screen views named by mLabel. Only mEnabled entries
 * are sent.
 */
public class GAnalyticsEvents {
    public boolean mEnabled;
    public boolean mIsEvent;
    public String mCategory;
    public String mAction;
    public String mLabel;
}
