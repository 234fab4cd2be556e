/*
 * Extends ReaderPage with a save name, a numeric page number and edition and publication names and
 * GUIDs, and overrides clone to return this subclass.
 */
package com.sollario.readersdk.components.objects;

public class SavedReaderPage extends ReaderPage {
    private static final long serialVersionUID = 6395529458969185945L;

    public int pageNumber;
    public String name, editionName, editionGuid, publicationGuid, publicationName;

    @Override
    public SavedReaderPage clone() {
        // ReaderPage.clone() always creates a plain ReaderPage, so the base fields are copied here
        SavedReaderPage copy = new SavedReaderPage();
        copy.pdfUrl = this.pdfUrl;
        copy.viewId = this.viewId;
        copy.pageIdentifier = this.pageIdentifier;
        copy.thumbnailPageIdentifier = this.thumbnailPageIdentifier;
        copy.preview = this.preview;
        copy.suggestDpsMode = this.suggestDpsMode;
        copy.pageNum = this.pageNum;
        copy.isAdvert = this.isAdvert;
        // Subclass fields follow the base ones; as in ReaderPage.clone, loadedSafely is not copied
        // and starts false.
        copy.name = this.name;
        copy.editionName = this.editionName;
        copy.editionGuid = this.editionGuid;
        copy.publicationGuid = this.publicationGuid;
        copy.publicationName = this.publicationName;
        copy.pageNumber = this.pageNumber;
        return copy;
    }
}
