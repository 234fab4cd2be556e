/*
 * Shows a single saved page in the vertical PDF reader. The SavedReaderPage passed as the
 * editionPage argument supplies the PDF url, the print title and the edition and publication
 * guids. That argument is read in onActivityCreated before super runs, and the menu adds a tinted
 * print action that is handled here before falling back to the parent.
 */
package com.sollario.infinitypro.fragment.reader.subsections;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.fragment.reader.infinity.Fragment_VerticalPagePro;
import com.sollario.readersdk.components.objects.FauxMenuItem;
import com.sollario.readersdk.components.objects.SavedReaderPage;

import java.io.Serializable;

import pdftron.PDF.Print;

public class Fragment_DownloadedPage extends Fragment_VerticalPagePro {

    /**
     * Null until onActivityCreated finds a SavedReaderPage argument; the guid getters and the
     * print action dereference it.
     */
    SavedReaderPage mSavedReaderPage;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        try {
            Bundle extras = getArguments();
            if (extras != null && extras.containsKey("editionPage")) {
                Serializable s = extras.getSerializable("editionPage");
                if (s instanceof SavedReaderPage) {
                    mSavedReaderPage = (SavedReaderPage) s;
                    pdfUrl = mSavedReaderPage.pdfUrl;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Super is called last, so the parent's setup runs with pdfUrl already taken from the
        // saved page.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean processMenuClick(FauxMenuItem item) {
        boolean handled = false;
        try {
            // Only the print action is handled here, titled with the saved page name; if printing
            // throws, handled stays false and super gets the item.
            switch (item.getItemId()) {
                case R.id.action_print:
                    Print.startPrintJob(getActivity(), mSavedReaderPage.name, mDoc);
                    handled = true;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //If not handled here, then handle in super
        if (!handled) {
            handled = super.processMenuClick(item);
        }

        return handled;
    }
    @Override
    public void setupMenu(Menu menu) {
        super.setupMenu(menu);
        try {
            //Tint the print icon
            InfinityProApplication application = InfinityProApplication.getInstance();
            int tintColour = application.mStyleHandler.getTintColour();
            MenuItem printItem =  menu.findItem(R.id.action_print);
            // mutate gives this icon its own state, so the colour filter does not tint other users
            // of the same drawable; a missing print item throws and is only logged.
            Drawable printDrawable = printItem.getIcon().mutate();
            printDrawable.setColorFilter(tintColour, PorterDuff.Mode.SRC_ATOP);
            printItem.setIcon(printDrawable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getMenuLayout() {
        return R.menu.reader_downloaded;
    }


    @Override
    protected String getEditionGuid() {
        // Both guid getters throw NullPointerException if no saved page argument was found.
        return mSavedReaderPage.editionGuid;
    }
    @Override
    protected String getPublicationGuid() {
        return mSavedReaderPage.publicationGuid;
    }

}
