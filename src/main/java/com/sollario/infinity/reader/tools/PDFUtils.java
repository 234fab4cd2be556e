/*
 * The one public method builds the spread. A private helper then closes every document it opened,
 * in the finally block, whichever step failed.
 */
package com.sollario.infinity.reader.tools;

import android.text.TextUtils;

import pdftron.PDF.PDFDoc;

/**
 * Builds the double-page spreads of the reader's DPS mode with the reader's PDF library.
 */
public class PDFUtils {

    /**
     * Writes a PDF at outputPdfPath holding the first page of leftPdfPath and then the first page
     * of rightPdfPath, which the reader shows side by side (facing pages). An empty right path
     * gives the left page alone (the cover); a page that cannot be read leaves the output
     * untouched.
     */
    public static void makeDoublePage(String rightPdfPath, String leftPdfPath, String outputPdfPath) {
        PDFDoc spread = null, left = null, right = null;
        try {
            spread = new PDFDoc();
            left = new PDFDoc(leftPdfPath);
            // getPage(1) is the first page, and any later pages of the source are not copied.
            spread.pagePushBack(left.getPage(1));
            if (!TextUtils.isEmpty(rightPdfPath)) {
                right = new PDFDoc(rightPdfPath);
                spread.pagePushBack(right.getPage(1));
            }
            // Written only after both pages are added, so an exception above leaves any file
            // already at the output path as it was.
            spread.save(outputPdfPath, 0, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Each document is closed on its own so that one failing close still lets the others
            // close; right stays null without a right path, and closeQuietly skips null.
            closeQuietly(spread);
            closeQuietly(left);
            closeQuietly(right);
        }
    }

    private static void closeQuietly(PDFDoc doc) {
        if (doc == null) {
            return;
        }
        try {
            doc.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
