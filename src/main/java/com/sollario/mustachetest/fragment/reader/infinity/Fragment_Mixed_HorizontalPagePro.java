/*
 * Builds the horizontal reader's pager adapter in the same way as the DPS fragment. It creates an
 * Adapter_Mixed_VerticalPro and copies in the density scale, the inherited scale-change listener
 * and the reader tools listener. Later changes to mReaderToolsListener do not reach an adapter
 * that has already been built.
 */
package com.sollario.mustachetest.fragment.reader.infinity;

import com.sollario.infinitypro.fragment.reader.infinity.Fragment_HorizontalPagePro;
import com.sollario.mustachetest.adapter.reader.Adapter_Mixed_VerticalPro;
import com.sollario.readersdk.adapters.InfinityVerticalAdapter;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.utils.StaticUtils;

public class Fragment_Mixed_HorizontalPagePro extends Fragment_HorizontalPagePro {

    public Listeners.ScaleChangeListener mClickedZoomChecker;
    public com.sollario.mustachetest.component.Listeners.Listener_ReaderTools mReaderToolsListener;


    @Override
    protected InfinityVerticalAdapter getPagerAdapter(){

        InfinityVerticalAdapter result = null;

        try{
            result = new Adapter_Mixed_VerticalPro(getChildFragmentManager());
            ((Adapter_Mixed_VerticalPro)result).screenDensity = StaticUtils.getScreenDensityScale(getActivity());
            ((Adapter_Mixed_VerticalPro)result).scaleChangeListener = this.scaleChangeListener;

            //Add reader tools listener for pdf click
            ((Adapter_Mixed_VerticalPro)result).mReaderToolsListener = mReaderToolsListener;

        }catch(Exception ex){
            ex.printStackTrace();
            // The result is reset to null even if the constructor succeeded and a later assignment
            // failed, so callers must handle a null adapter.
            result = null;
        }

        return result;
    }

}
