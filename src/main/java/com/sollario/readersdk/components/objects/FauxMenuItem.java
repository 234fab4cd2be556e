/*
 * Stands in for an Android MenuItem by exposing an item id, taken either from a real MenuItem or
 * mapped from a button-action name to an R.id action id.
 */
package com.sollario.readersdk.components.objects;

import android.view.MenuItem;

import com.sollario.readersdk.R;

public class FauxMenuItem {

    protected int itemId;
    public String text, meta1, meta2, url, type, action;

    /**
     * Only the id is copied; text and the other public fields stay null.
     */
    public FauxMenuItem(MenuItem menuItem) {
        this.itemId = menuItem.getItemId();
    }

    /**
     * Matching ignores case, so "Search" and "SEARCH" both give R.id.action_search, while text
     * keeps the original casing. An unrecognised name leaves itemId at 0, and a null name throws
     * NullPointerException at toLowerCase.
     */
    public FauxMenuItem(String buttonAction) {
        text = buttonAction;
        switch (buttonAction.toLowerCase()) {
            case "readersections":
                itemId = R.id.action_readersections;
                break;
            case "archive":
                itemId = R.id.action_readerarchive;
                break;
            case "downloads":
                itemId = R.id.action_mySavedEditions;
                break;
            case "downloadedition":
                itemId = R.id.action_dledition;
                break;
            case "downloadpage":
                itemId = R.id.action_dlpage;
                break;
            case "pagebrowser":
                itemId = R.id.action_pages;
                break;
            case "search":
                itemId = R.id.action_search;
                break;
        }
    }

    public int getItemId() {
        return itemId;
    }
}
