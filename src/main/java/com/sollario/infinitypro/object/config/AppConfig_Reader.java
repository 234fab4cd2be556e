/*
 * Plain holder whose list order decides where each item is placed, so reordering the list moves
 * items.
 */
package com.sollario.infinitypro.object.config;

import java.util.ArrayList;

/**
 * Reader settings of the template config: the items of the reader's top navigation (on tablets the
 * first goes left, the second right, the third left again). Null when none are configured.
 */
public class AppConfig_Reader {
    public ArrayList<AppConfig_Readeritems> topNavLeftItems;
}
