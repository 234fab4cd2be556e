/*
 * Adds an advert field to ReaderPage and sets the inherited isAdvert flag in its constructor.
 */
package com.sollario.readersdk.components.objects;

/**
 * Page that stands in the page groups for an advert; it carries the advert instead of a PDF.
 */
public class AdvertReaderPage extends ReaderPage {
    private static final long serialVersionUID = -2650718339415620371L;

    public ReaderAdvert readerAdvert;

    public AdvertReaderPage() {
        isAdvert = true;
    }
}
