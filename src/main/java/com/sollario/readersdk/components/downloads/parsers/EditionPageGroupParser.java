/*
 * Parses an edition's page feed on a background thread and reports the result to the listener on
 * the main thread. doInBackground walks the groups in order and builds one column per group that
 * has pages, calling parsePage once for each page. It packs the columns into pager positions,
 * either one column each or paired into spreads. parsePage increments mPageCount as it goes, and
 * that count also supplies the fallback page number. onPostExecute then reports either the
 * positions with the final mPageCount or a failure.
 */
package com.sollario.readersdk.components.downloads.parsers;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.ReaderPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns an edition's pages JSON into the reader's page groups, off the main thread:
 * {"pageGroups":[{"pages":[{"pdf":..,"view":..,"preview":..,"image":..,"pageNum":..}]}]}.
 * Each pager position is a list of columns and each column a list of pages. With isDoublePaged
 * the first group stands alone and the rest are paired into spreads: [0], [1,2], [3,4] ...
 * Set isDoublePaged and listener before execute(json).
 */
public class EditionPageGroupParser extends AsyncTask<String, Void, ArrayList<ArrayList<ArrayList<ReaderPage>>>> {

    /**
     * Called on the main thread from onPostExecute; when it is null the parsed result is dropped
     * without notice.
     */
    public Listeners.EditionParserListener listener;
    /**
     * Read once per non-empty group inside doInBackground; when false, every pager position holds
     * exactly one column.
     */
    public boolean isDoublePaged = false;

    /**
     * Number of pages parsed, counting every page of every group.
     */
    protected int mPageCount = 0;

    /**
     * Works on args[0] only. Any JSON error fails the whole feed, including a group or page entry
     * that is not an object (getJSONObject throws), and the method then returns null.
     */
    @Override
    protected ArrayList<ArrayList<ArrayList<ReaderPage>>> doInBackground(String... args) {
        ArrayList<ArrayList<ArrayList<ReaderPage>>> editionPages = null;
        try {
            // Names the worker thread after the class, so it can be told apart in thread dumps.
            Thread.currentThread().setName(this.getClass().getSimpleName());

            JSONObject json = new JSONObject(args[0]);
            editionPages = new ArrayList<ArrayList<ArrayList<ReaderPage>>>();
            // Reset here so the count covers this feed only; parsePage increments it.
            mPageCount = 0;

            // A feed without "pageGroups" is not a failure: the listener receives an empty list
            // and a count of 0.
            JSONArray pageGroups = json.optJSONArray("pageGroups");
            if (pageGroups != null) {
                int groupCount = pageGroups.length();
                // The pager position being built; an open spread waits here for its second column.
                ArrayList<ArrayList<ReaderPage>> spread = new ArrayList<ArrayList<ReaderPage>>();
                // Counts only the groups that held pages, so empty groups do not shift the pairing.
                int column = 0;

                for (int i = 0; i < groupCount; i++) {
                    JSONObject group = pageGroups.getJSONObject(i);
                    JSONArray pagesArray = group.optJSONArray("pages");
                    if (pagesArray == null || pagesArray.length() == 0) {
                        continue;
                    }

                    ArrayList<ReaderPage> pages = new ArrayList<ReaderPage>();
                    for (int j = 0; j < pagesArray.length(); j++) {
                        // A null from parsePage drops that page, but the column is still added
                        // even when every one of its pages was dropped.
                        ReaderPage page = parsePage(pagesArray.getJSONObject(j));
                        if (page != null) {
                            pages.add(page);
                        }
                    }
                    pages.trimToSize();
                    spread.add(pages);

                    // Single paging closes every group at once; spreads close after the first
                    // column and then after every second one.
                    if (!isDoublePaged || column % 2 == 0) {
                        spread.trimToSize();
                        editionPages.add(spread);
                        spread = new ArrayList<ArrayList<ReaderPage>>();
                    }
                    // With isDoublePaged and four non-empty groups: column 0 closes [g0], column 1
                    // waits, column 2 closes [g1, g2], and column 3 waits and is closed below as
                    // [g3].
                    column++;
                }

                // A last page without a partner stays on its own.
                if (spread.size() > 0) {
                    spread.trimToSize();
                    editionPages.add(spread);
                }
            }
            editionPages.trimToSize();
        } catch (Exception ex) {
            // Covers errors thrown anywhere above, including in a subclass's parsePage.
            ex.printStackTrace();
            // A malformed feed gives no edition at all rather than part of one.
            editionPages = null;
        }
        return editionPages;
    }

    /**
     * Builds one page from its JSON object; subclasses may read further keys. Pages without a
     * "pageNum" are numbered in order, starting at 1.
     */
    protected ReaderPage parsePage(JSONObject pageObject) {
        // The page is created before the try block, so the method never returns null.
        ReaderPage page = new ReaderPage();
        try {
            // Counted before any key is read, so a page's fallback number is its 1-based position
            // among all pages parsed so far. For example, the third page gets "3" even when the
            // first two carried pageNums of their own.
            mPageCount++;

            // optString gives "" for a missing key, and any value isValidUrl rejects also becomes
            // "", so pdfUrl is never null after this step.
            page.pdfUrl = pageObject.optString("pdf");
            if (!URLUtil.isValidUrl(page.pdfUrl)) {
                page.pdfUrl = "";
            }
            // Unlike the other strings, viewId stays null when the key is missing.
            page.viewId = pageObject.optString("view", null);

            // The identifier is the file name of the PDF; a generic "page.pdf" takes the name of
            // its folder instead, e.g. ".../a1b2/page.pdf" gives "a1b2.pdf".
            page.pageIdentifier = page.pdfUrl.substring(page.pdfUrl.lastIndexOf("/") + 1);
            if (page.pageIdentifier.equals("page.pdf")) {
                String[] urlParts = page.pdfUrl.split("/");
                page.pageIdentifier = urlParts[urlParts.length - 2] + ".pdf";
            }
            // Strips a trailing ".pdf": "a1b2.pdf" gives "a1b2". An identifier without that ending
            // is used as it is, so an empty pdfUrl gives "" for both identifiers.
            page.thumbnailPageIdentifier = page.pageIdentifier.endsWith(".pdf") ? page.pageIdentifier.substring(0, page.pageIdentifier.length() - 4) : page.pageIdentifier;

            // "image" is read only when "preview" is missing or empty.
            page.preview = pageObject.optString("preview");
            if (TextUtils.isEmpty(page.preview)) {
                page.preview = pageObject.optString("image");
            }

            page.pageNum = pageObject.optString("pageNum");
            if (TextUtils.isEmpty(page.pageNum)) {
                page.pageNum = Integer.toString(mPageCount);
            }
        } catch (Exception ex) {
            // On a failure the partly filled page is returned as it is, with whatever fields were
            // set before the exception.
            ex.printStackTrace();
        }
        return page;
    }

    @Override
    protected void onPostExecute(ArrayList<ArrayList<ArrayList<ReaderPage>>> pages) {
        // A null result means the feed could not be parsed; an empty list still counts as parsed.
        // Exceptions thrown by the listener are printed, not rethrown.
        try {
            if (listener != null) {
                if (pages != null) {
                    listener.editionParsed(pages, mPageCount);
                } else {
                    listener.editionParseFailed();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
