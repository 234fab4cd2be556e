/*
 * Serializable description of one reader page: its URLs, identifiers and page number, plus flags
 * for double-page hint, load state and advert, with a field-by-field copy and a debug string.
 */
package com.sollario.readersdk.components.objects;

import java.io.Serializable;

public class ReaderPage implements Serializable {

    private static final long serialVersionUID = -6411517284411118735L;
    public String pdfUrl, viewId, pageIdentifier, pageNum, thumbnailPageIdentifier, preview;
    public boolean suggestDpsMode = false;
    public boolean loadedSafely = false;
    public boolean isAdvert = false;

    /**
     * Copies field by field rather than through super.clone(). loadedSafely is not copied, so the
     * copy starts with it false.
     */
    @Override
    public ReaderPage clone() {
        ReaderPage copy = new ReaderPage();
        copy.pdfUrl = this.pdfUrl;
        copy.viewId = this.viewId;
        copy.pageIdentifier = this.pageIdentifier;
        copy.thumbnailPageIdentifier = this.thumbnailPageIdentifier;
        copy.preview = this.preview;
        copy.suggestDpsMode = this.suggestDpsMode;
        copy.pageNum = this.pageNum;
        copy.isAdvert = this.isAdvert;
        return copy;
    }

    @Override
    public String toString() {
        return "pdfUrl: " + pdfUrl + ", viewId: " + viewId + ", pageIdent: " + pageIdentifier + ", andPageIdent: " + thumbnailPageIdentifier + ", preview: " + preview + ", dpsHint: " + suggestDpsMode + ", loadedSafely: " + loadedSafely + ". isAdvert: " + isAdvert;
    }
}
