/*
 * Parses an edition's JSON off the main thread into spreads, where each spread holds one or more
 * page groups and each group holds its pages, then reports to the listener on the main thread. The
 * caller sets the listener and isDoublePaged before execute. doInBackground also fills
 * isRightToLeft and sections, which onPostExecute then packs with the spreads. Any exception
 * during parsing yields null, which the listener receives as failed().
 */
package com.sollario.infinity.reader.concurrent;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The result is nested three deep: the outer list holds spreads, each spread holds page groups,
 * and each group holds ReaderPage items.
 */
public class EditionParser extends AsyncTask<String, Void, ArrayList<ArrayList<ArrayList<ReaderPage>>>> {

    public Listeners.EditionParserListener listener;
    public boolean isDoublePaged = false;
    public boolean isRightToLeft = false;
    public String sections;

    @Override
    protected ArrayList<ArrayList<ArrayList<ReaderPage>>> doInBackground(String... args) {
        ArrayList<ArrayList<ArrayList<ReaderPage>>> editionPages = null;

        try {
            Thread.currentThread().setName(this.getClass().getSimpleName());

            String dataString = args[0];

            JSONObject json = new JSONObject(dataString);

            ArrayList<ReaderPage> pages;
            ArrayList<ArrayList<ReaderPage>> bookPages;

            editionPages = new ArrayList<ArrayList<ArrayList<ReaderPage>>>();

            //Parse Data
            isRightToLeft = json.optBoolean("rightToLeftMode", false);
            // With this fallback, a missing key leaves sections null rather than an empty string.
            sections = json.optString("sectionPages", null);

            JSONArray pageGroups = json.optJSONArray("pageGroups");
            if (pageGroups != null) {
                int pageGroupLength = pageGroups.length();
                JSONArray pagesArray;
                JSONObject pageGroup;
                JSONObject pageObj;
                ReaderPage page;


                //Array of pages for Book
                bookPages = new ArrayList<ArrayList<ReaderPage>>();

                for (int i = 0; i < pageGroupLength; i++) {
                    pageGroup = pageGroups.getJSONObject(i);
                    pagesArray = pageGroup.optJSONArray("pages");
                    if (pagesArray != null) {
                        int pagesArrayLength = pagesArray.length();
                        if (pagesArrayLength>0){
                            pages = new ArrayList<ReaderPage>();

                            for (int j = 0; j < pagesArrayLength; j++) {
                                pageObj = pagesArray.getJSONObject(j);

                                page = new ReaderPage();
                                page.pdfUrl = pageObj.optString("pdf");
                                // An invalid URL becomes empty. lastIndexOf then returns -1, so
                                // pageIdentifier becomes the empty string instead of throwing.
                                if(!URLUtil.isValidUrl(page.pdfUrl))
                                    page.pdfUrl = "";
                                page.viewId = pageObj.optString("view", null);
                                page.pageIdentifier = page.pdfUrl.substring(page.pdfUrl.lastIndexOf("/") + 1);
                                if(page.pageIdentifier.equals("page.pdf")){
                                    //Generic file name, use the parent folder's name instead
                                    String[] urlParts = page.pdfUrl.split("/");
                                    // For example, .../issue7/page.pdf becomes issue7.pdf. This
                                    // needs at least two path segments.
                                    page.pageIdentifier = urlParts[urlParts.length - 2] + ".pdf";
                                }
                                page.preview = pageObj.optString("preview");
                                // optString returns an empty string for a missing key, so the
                                // image value is used when preview is absent or blank.
                                if(page.preview.equals(""))
                                    page.preview = pageObj.optString("image");
                                page.pageNum = pageObj.optString("pageNum");

                                pages.add(page);
                            }
                            pages.trimToSize();
                            bookPages.add(pages);
                            bookPages.trimToSize();

                            // Parity comes from the JSON index i, so skipped empty groups still
                            // count. With four groups, this gives [g0], [g1,g2] and [g3]. Group 0
                            // stands alone, each odd group waits to join the next even one, and
                            // the last group always closes its spread.
                            if(isDoublePaged){
                                if(i < pageGroupLength - 1){
                                    if(i % 2 == 0){
                                        //even
                                        editionPages.add(bookPages);
                                        bookPages = new ArrayList<ArrayList<ReaderPage>>();
                                    }
                                }else{
                                    editionPages.add(bookPages);
                                    bookPages = new ArrayList<ArrayList<ReaderPage>>();
                                }
                            }else {
                                editionPages.add(bookPages);
                                bookPages = new ArrayList<ArrayList<ReaderPage>>();
                            }
                        }
                    }
                }
                // Flushes a held odd group when every later group was missing or empty.
                if(!bookPages.isEmpty())
                    editionPages.add(bookPages);

            }
            editionPages.trimToSize();
        } catch (Exception e) {
            e.printStackTrace();
            editionPages = null;
        }
        return editionPages;
    }

    @Override
    protected void onPostExecute(ArrayList<ArrayList<ArrayList<ReaderPage>>> pages) {
        try {
            super.onPostExecute(pages);

            if (listener != null) {
                if(pages != null){
                    // The listener receives the spreads at index 0, the Boolean reading direction
                    // at index 1, and the sections string or null at index 2.
                    Object[] packet = new Object[] { pages, isRightToLeft, null };
                    if(!TextUtils.isEmpty(sections))
                        packet[2] = sections;
                    listener.editionParsed(packet);
                }
                else
                    listener.failed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
