/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): printing a document. It hands
 * the document's PDF file as it is to the Android print framework.
 */
package pdftron.PDF;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import pdftron.Common.PDFNetException;

/**
 * Starts an Android print job: the layout step reports the document's page count, and the write
 * step copies the document's PDF file to the print destination byte for byte, ignoring the
 * requested page ranges and reporting all pages once the copy succeeds.
 */
public class Print {

    /**
     * Starts a print job named jobName for the document; the context must be an Activity.
     */
    public static void startPrintJob(Context context, final String jobName, final PDFDoc doc) throws PDFNetException {
        if (doc == null) {
            throw new PDFNetException("Print: no document");
        }
        final int pageCount = doc.getPageCount();
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        printManager.print(jobName, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName + ".pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pageCount)
                        .build();
                callback.onLayoutFinished(info, true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                try {
                    InputStream in = new FileInputStream(doc.getPath());
                    OutputStream out = new FileOutputStream(destination.getFileDescriptor());
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            if (cancellationSignal.isCanceled()) {
                                callback.onWriteCancelled();
                                return;
                            }
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callback.onWriteFailed(ex.getMessage());
                }
            }
        }, null);
    }
}
