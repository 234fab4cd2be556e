/*
 * Turns an action string into a menu resource id by lowercasing it and matching it against a fixed
 * set of names. "supplementview" and "supplements" both map to the same id. Any other string
 * leaves itemId as the FauxMenuItem constructor left it. A second constructor simply wraps an
 * existing MenuItem.
 */
package com.sollario.infinitypro.object;

import android.view.MenuItem;

import com.sollario.infinitypro.R;
import com.sollario.readersdk.components.objects.FauxMenuItem;

public class ES_FauxMenuItem extends FauxMenuItem {

    public ES_FauxMenuItem(String actionStr) {
        super(actionStr);

        // Lowercasing makes the match case-insensitive, so "ShareEdition" gives
        // action_shareEdtion. A null actionStr throws NullPointerException at this point.
        switch (actionStr.toLowerCase()) {
            case "print": {
                this.itemId = R.id.action_print;
                break;
            }
            case "bookmarkpage": {
                this.itemId = R.id.action_bookmark;
                break;
            }
            case "bookmarks": {
                this.itemId = R.id.action_viewBookmarks;
                break;
            }
            case "help": {
                this.itemId = R.id.action_showHelp;
                break;
            }
            case "opensupp": {
                this.itemId = R.id.action_openSupplements;
                break;
            }
            case "supplementview":
            case "supplements": {
                this.itemId = R.id.action_openSupplementsView;
                break;
            }
            case "shareedition": {
                this.itemId = R.id.action_shareEdtion;
                break;
            }
            case "sharepage": {
                this.itemId = R.id.action_sharePage;
                break;
            }
            case "contactus": {
                this.itemId = R.id.action_contactUs;
                break;
            }
            // Unmatched actions fall through with no id assigned here.
            default:
                break;
        }
    }

    public ES_FauxMenuItem(MenuItem menuItem) {
        super(menuItem);
    }
}
