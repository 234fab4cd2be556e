/*
 * Builds the pager adapter for this reader fragment. It creates an Adapter_Mixed_VerticalPro and
 * gives it the screen density scale, the inherited scaleChangeListener and this fragment's
 * mReaderToolsListener. The listener reference is copied when the adapter is built, so
 * mReaderToolsListener must be set before getPagerAdapter runs.
 */
package com.sollario.mustachetest.fragment.reader.infinity;

import com.sollario.infinitypro.fragment.reader.infinity.Fragment_DPSPro;
import com.sollario.mustachetest.adapter.reader.Adapter_Mixed_VerticalPro;
import com.sollario.readersdk.adapters.InfinityVerticalAdapter;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.utils.StaticUtils;

public class Fragment_Mixed_DPS extends Fragment_DPSPro {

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
            // An exception after the adapter was created also ends here, so the caller gets either
            // a fully wired adapter or null, never a partly set one.
            result = null;
        }

        return result;
    }

}
