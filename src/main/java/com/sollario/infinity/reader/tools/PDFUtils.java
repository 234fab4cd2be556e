package com.sollario.infinity.reader.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Builds the double-page spreads of the reader's DPS mode.
 */
public class PDFUtils {

    /**
     * Rendering scale of the page images placed in the spread: 2 gives 144 dpi.
     */
    protected static final int RENDER_SCALE = 2;

    /**
     * Writes a one-page PDF at outputPdfPath holding the first page of leftPdfPath on the left and
     * the first page of rightPdfPath on the right. An empty right path leaves the right half
     * blank, as wide as the left page. Pages are placed as images (rendered at 144 dpi); a page
     * that cannot be read leaves the output untouched.
     */
    public static void makeDoublePage(String rightPdfPath, String leftPdfPath, String outputPdfPath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Bitmap left = null;
        Bitmap right = null;
        PdfDocument document = null;
        try {
            left = renderFirstPage(leftPdfPath);
            if (left == null) {
                return;
            }
            if (!TextUtils.isEmpty(rightPdfPath)) {
                right = renderFirstPage(rightPdfPath);
                if (right == null) {
                    return;
                }
            }

            // Sizes in points
            int leftWidth = left.getWidth() / RENDER_SCALE;
            int leftHeight = left.getHeight() / RENDER_SCALE;
            int rightWidth = right != null ? right.getWidth() / RENDER_SCALE : leftWidth;
            int rightHeight = right != null ? right.getHeight() / RENDER_SCALE : leftHeight;
            int width = leftWidth + rightWidth;
            int height = Math.max(leftHeight, rightHeight);

            document = new PdfDocument();
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, 1).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            Canvas canvas = page.getCanvas();
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(left, null, new RectF(0, 0, leftWidth, leftHeight), paint);
            if (right != null) {
                canvas.drawBitmap(right, null, new RectF(leftWidth, 0, leftWidth + rightWidth, rightHeight), paint);
            }
            document.finishPage(page);

            File output = new File(outputPdfPath);
            File parent = output.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(output);
            try {
                document.writeTo(fos);
            } finally {
                fos.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (document != null) {
                document.close();
            }
            if (left != null) {
                left.recycle();
            }
            if (right != null) {
                right.recycle();
            }
        }
    }

    /**
     * The first page of the PDF as a white-backed bitmap at RENDER_SCALE, or null.
     */
    protected static Bitmap renderFirstPage(String pdfPath) {
        ParcelFileDescriptor descriptor = null;
        PdfRenderer renderer = null;
        try {
            File file = new File(pdfPath);
            if (!file.exists()) {
                return null;
            }
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            if (renderer.getPageCount() < 1) {
                return null;
            }
            PdfRenderer.Page page = renderer.openPage(0);
            try {
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * RENDER_SCALE, page.getHeight() * RENDER_SCALE, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            } finally {
                page.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (renderer != null) {
                    renderer.close();
                }
                if (descriptor != null) {
                    descriptor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
}
