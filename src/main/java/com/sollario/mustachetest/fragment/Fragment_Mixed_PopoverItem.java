/*
 * Makes the reader SDK's popover item use the app's translations and request phone HTML5,
 * SDK-based content.
 */
package com.sollario.mustachetest.fragment;

import android.text.TextUtils;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.readersdk.fragments.subsections.popovers.Fragment_PopoverItem;

public class Fragment_Mixed_PopoverItem extends Fragment_PopoverItem {
    protected MustacheApplication mustacheApplication = MustacheApplication.getInstance();
    @Override
    protected String getTranslatedString(int resourceId) {
        String sentence = "";
        try {
            sentence = mustacheApplication.mTranslationsHelper.getTranslation(resourceId);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            sentence = super.getTranslatedString(resourceId);
        }

        return sentence;
    }

    @Override
    protected void downloadPopover() {
        try
        {
            if (!TextUtils.isEmpty(mDownloadUrl))
            {
                // Each parameter is appended only if it is absent, so repeated downloads never
                // duplicate it.
                if(!mDownloadUrl.contains("&html5=phone"))
                    mDownloadUrl += "&html5=phone";
                if(!mDownloadUrl.contains("&sdk_based=true"))
                    mDownloadUrl += "&sdk_based=true";
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        super.downloadPopover();
    }
}
