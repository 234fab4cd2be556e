/*
 * Plain page record; clone makes a field-by-field copy, so the copy's fields can be reassigned
 * without touching the original.
 */
package com.sollario.infinity.reader.objectified;

public class ReaderPage {
	
	public String pdfUrl;
    public String viewId;
    public String pageIdentifier;
    public String preview;
    public boolean suggestDpsMode = false;
    public String pageNum;
    
    public ReaderPage clone(){
    	ReaderPage b = new ReaderPage();
    	b.pdfUrl = this.pdfUrl;
    	b.viewId = this.viewId;
    	b.pageIdentifier = this.pageIdentifier;
    	b.preview = this.preview;
    	b.suggestDpsMode = this.suggestDpsMode;
    	b.pageNum = this.pageNum;
    	return b;
    }
    
    public String toString(){
    	// pageNum is left out of this text, so two pages differing only in number print alike.
    	return "pdfUrl: "+pdfUrl+", viewId: "+viewId+", pageIdent: "+pageIdentifier+", preview: "+preview+", dpsHint: "+suggestDpsMode;
    }
}
