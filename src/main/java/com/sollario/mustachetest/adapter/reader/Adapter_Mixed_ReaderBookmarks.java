/*
 * Adds no behaviour to the inherited reader bookmarks adapter and only passes the application to
 * the parent constructor.
 */
package com.sollario.mustachetest.adapter.reader;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.adapter.reader.Adapter_ReaderBookmarks;

public class Adapter_Mixed_ReaderBookmarks extends Adapter_ReaderBookmarks {

    public Adapter_Mixed_ReaderBookmarks(InfinityProApplication _application) {
        super(_application);
    }
}
