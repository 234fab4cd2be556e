/*
 * Reuses the bookmarked list adapter but fills an unset tint colour (-1) from the headline font
 * colour once styles are loaded.
 */
package com.sollario.mustachetest.adapter;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.adapter.Adapter_Bookmarked;
import com.sollario.mustachetest.MustacheApplication;

public class Adapter_Mixed_Bookmarked extends Adapter_Bookmarked {

    public Adapter_Mixed_Bookmarked(InfinityProApplication _application) {
        super(_application);

        try {
            MustacheApplication application = MustacheApplication.getInstance();
            // The styles check reads the MustacheApplication singleton, while the colour comes
            // from the application passed in.
            if (application.mStyleHandler.mStyles != null && mTintColour == -1) {
                mTintColour = _application.mStyleHandler.mHeadlineFontColour;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
