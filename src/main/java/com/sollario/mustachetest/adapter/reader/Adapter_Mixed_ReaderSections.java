/*
 * Adds no behaviour to the inherited reader sections adapter and only passes the application to
 * the parent constructor.
 */
package com.sollario.mustachetest.adapter.reader;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.adapter.reader.Adapter_ReaderSections;

public class Adapter_Mixed_ReaderSections extends Adapter_ReaderSections {

    public Adapter_Mixed_ReaderSections(InfinityProApplication _application) {
        super(_application);
    }
}
