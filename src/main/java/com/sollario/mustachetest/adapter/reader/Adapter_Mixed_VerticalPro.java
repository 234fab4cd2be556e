/*
 * Supplies the vertical reader pager with this app's page fragment. Each time the parent asks for
 * a vertical page, a new fragment is made and the adapter's reader tools listener is assigned
 * through the fragment class.
 */
package com.sollario.mustachetest.adapter.reader;

import android.support.v4.app.FragmentManager;

import com.sollario.infinitypro.adapter.reader.Adapter_VerticalPro;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.fragment.reader.infinity.Fragment_Mixed_VerticalPagePro;
import com.sollario.readersdk.fragments.infinity.Fragment_InfinityVerticalPage;

public class Adapter_Mixed_VerticalPro extends Adapter_VerticalPro {
    public Listeners.Listener_ReaderTools mReaderToolsListener;

    public Adapter_Mixed_VerticalPro(FragmentManager fm) {super(fm); }

    @Override
    protected Fragment_InfinityVerticalPage getVerticalFragment(){
        Fragment_Mixed_VerticalPagePro frag = new Fragment_Mixed_VerticalPagePro();
        // The assignment goes through the class, not the new instance, so all vertical page
        // fragments share whichever listener was assigned last.
        Fragment_Mixed_VerticalPagePro.mReaderToolsListener = mReaderToolsListener;
        return frag;
    }
}
