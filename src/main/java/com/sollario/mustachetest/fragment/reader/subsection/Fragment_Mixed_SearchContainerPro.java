/*
 * Adapts the search container to this application. applyColours takes the reader header colours
 * and the typeface from the application's style handlers. getReaderSearchFragment creates the
 * mixed search fragment and hands it that typeface. getTranslatedString looks text up in the
 * application's translations before falling back to the superclass.
 */
package com.sollario.mustachetest.fragment.reader.subsection;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.fragment.reader.subsections.Fragment_SearchContainerPro;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.readersdk.fragments.subsections.search.Fragment_ReaderV3Search;

public class Fragment_Mixed_SearchContainerPro extends Fragment_SearchContainerPro {
    @Override
    protected void applyColours(InfinityProApplication app) {
        try {
            // The cast requires the running application to be a MustacheApplication. Any other
            // type throws and is caught, leaving the colour fields as they were.
            MustacheApplication mMustacheApplication = (MustacheApplication) app;
            // The text colour comes from the reader header's background colour, and the navigation
            // tint comes from its foreground colour.
            mTextColour = mMustacheApplication.getMixedStyleHandler().getHeaderBackgroundColour("reader");
            mNavTint = mMustacheApplication.getMixedStyleHandler().getHeaderForegroundColour("reader");
            if (mMustacheApplication.mStyleHandler.mStyles != null) {
                mTypeface = mMustacheApplication.mStyleHandler.mAppTypeface;
            } else {
                mTypeface = mMustacheApplication.mStyleHandler.mAppTypeface;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected Fragment_ReaderV3Search getReaderSearchFragment() {
        Fragment_Mixed_ReaderSearchPro fragment = new Fragment_Mixed_ReaderSearchPro();
        // Copies whatever mTypeface holds at this moment, so the new fragment gets the application
        // typeface only if applyColours has already run.
        fragment.mTypeface = mTypeface;
        return fragment;
    }

    @Override
    protected String getTranslatedString(int ResourceId) {
        try {
            MustacheApplication application = MustacheApplication.getInstance();
            // The helper's answer is returned as is. The superclass lookup is used only when
            // getting the application or the translation throws.
            return application.mTranslationsHelper.getTranslation(ResourceId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.getTranslatedString(ResourceId);
    }
}
