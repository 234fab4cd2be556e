/*
 * Declares callback interfaces that reader components implement to receive events. The events are
 * page link lists, popover loads and text-size changes, and edition parse success or failure. They
 * also cover tutorial toggles, rendering completion, thumbnail clicks, URI clicks, and PDF move,
 * scale and tap notifications. None of the interfaces holds state.
 */
package com.sollario.infinity.reader;

import com.sollario.infinity.reader.objectified.Popover;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.util.ArrayList;

public class Listeners {

    public interface GetPageLinksListener {
        public void gotLinkObjects(ArrayList<PS_Link> links);
    }

    public interface PopoverLoadedListener {
        public void loaded(Popover popover, int position);
        public void textSizeChanged(int size);
    }

    public interface EditionParserListener {
        void editionParsed(Object[] params);

        void failed();
    }

    public interface TutorialClickListener {
        void toggleVisibility(boolean tutorial);
    }

    public interface RenderingFinishedListener {
        public void renderingFinished();
    }

    public interface ThumbClickListener {
        /**
         * page is the thumbnail's position in its list and pageGroup the position of its row, as
         * ThumbnailAdapter passes them.
         */
        public void pageClicked(int page, int pageGroup);
    }

    public interface UriClickHandler {
        public void handleUri(String uri);
    }

    public interface PDFChangeListener {
        public void moved();

        public void scaleChange();

        public void tapped();
    }
}
