/*
 * Colours the reader sections list from the application's "App" colour scheme. onActivityCreated
 * tints the no-sections message, and getAdapter creates the mixed sections adapter and sets its
 * normal text colour. Both take the scheme's foreground colour and fall back to the style
 * handler's headline font colour when it is -1. Both also catch and print any exception, so the
 * default colours stay in place.
 */
package com.sollario.mustachetest.fragment.reader.subsection;

import android.os.Bundle;

import com.sollario.infinitypro.adapter.reader.Adapter_ReaderSections;
import com.sollario.infinitypro.fragment.reader.subsections.Fragment_ReaderSections;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.adapter.reader.Adapter_Mixed_ReaderSections;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;

public class Fragment_Mixed_ReaderSections extends Fragment_ReaderSections {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Without the no-sections view there is nothing to tint, so the scheme is not read at
            // all.
            if (mNoSections != null) {
                MustacheApplication application = MustacheApplication.getInstance();

                if (application.mAppConfigRoot != null && application.mAppConfigRoot.mColourScheme != null) {
                    //Has a new colour scheme - can use this if exists
                    AppConfig_ColourScheme colScheme = application.mAppConfigRoot.mColourScheme.get("App");
                    if (colScheme != null) {
                        int textCol = colScheme.mForegroundColour;
                        if (textCol == -1) {
                            // This reads the inherited application field, not the local variable
                            // declared above, which shadows it inside this block.
                            textCol = Fragment_Mixed_ReaderSections.this.application.mStyleHandler.mHeadlineFontColour;
                        }
                        mNoSections.setTextColor(textCol);
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected Adapter_ReaderSections getAdapter() {
        // The adapter is built from the inherited application field before the try, so a failed
        // colour lookup still returns a usable adapter with its default colour.
        Adapter_Mixed_ReaderSections adapter = new Adapter_Mixed_ReaderSections(application);

        try {
            // This local shadows the inherited application field, which is still reached through
            // the qualified name below.
            MustacheApplication application = MustacheApplication.getInstance();

            if (application.mAppConfigRoot != null && application.mAppConfigRoot.mColourScheme != null) {
                //Has a new colour scheme - can use this if exists
                AppConfig_ColourScheme colScheme = application.mAppConfigRoot.mColourScheme.get("App");
                if (colScheme != null) {
                    int textCol = colScheme.mForegroundColour;
                    if (textCol == -1) {
                        textCol = Fragment_Mixed_ReaderSections.this.application.mStyleHandler.mHeadlineFontColour;
                    }

                    adapter.normalCol = textCol;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return adapter;
    }
}
