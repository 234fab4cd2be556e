/*
 * Adds nothing to ViewPager: both constructors pass straight through, and the two-argument one
 * lets it be inflated from XML.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the push inbox, one message per page (inflated from fragment_inbox).
 */
public class Inbox_ViewPager extends ViewPager {

    public Inbox_ViewPager(Context context) {
        super(context);
    }

    public Inbox_ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
