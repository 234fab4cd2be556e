/*
 * Supplies the horizontal reader pager with this app's own DPS and page fragments. The parent asks
 * for a fragment through the two factory methods, and each new fragment gets the reader tools
 * listener that this adapter holds at that moment.
 */
package com.sollario.mustachetest.adapter.reader;

import android.support.v4.app.FragmentManager;

import com.sollario.infinitypro.adapter.reader.Adapter_HorizontalPro;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.fragment.reader.infinity.Fragment_Mixed_DPS;
import com.sollario.mustachetest.fragment.reader.infinity.Fragment_Mixed_HorizontalPagePro;
import com.sollario.readersdk.fragments.Fragment_Basic;

public class Adapter_Mixed_HorizontalPro extends Adapter_HorizontalPro {
    /**
     * Copied into each fragment when it is created, so it must be set before the pager asks for
     * pages; fragments made earlier keep the old value.
     */
    public Listeners.Listener_ReaderTools mReaderToolsListener;

    public Adapter_Mixed_HorizontalPro(FragmentManager fm) {super(fm); }

    @Override
    protected Fragment_Basic getDPSFragment(){
        // A new fragment is built on every call, and the listener is passed by reference.
        Fragment_Mixed_DPS frag = new Fragment_Mixed_DPS();
        frag.mReaderToolsListener = mReaderToolsListener;
        return frag;
    }

    @Override
    protected Fragment_Basic getHorizontalFragment(){
        Fragment_Mixed_HorizontalPagePro frag = new Fragment_Mixed_HorizontalPagePro();
        frag.mReaderToolsListener = mReaderToolsListener;
        return frag;
    }
}
