/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): a PDF document opened from a
 * file, or a new one. It reads the file's bytes for the page count (the "/Type /Page" objects that
 * are not "/Pages", at least 1) and each page's MediaBox size; it renders and parses nothing else.
 * A new document takes copies of other documents' pages (pagePushBack), and save writes it as a
 * PDF of those pages with their sizes (the stand-in keeps no page content to copy).
 */
package pdftron.PDF;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pdftron.Common.PDFNetException;

public class PDFDoc {

    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9])");
    private static final Pattern PAGE_TREE = Pattern.compile("/Type\\s*/Pages(?![A-Za-z0-9])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-+0-9.]+)\\s+([-+0-9.]+)\\s+([-+0-9.]+)\\s+([-+0-9.]+)\\s*\\]");
    // US Letter in points, for a file that states no page size in plain text
    private static final double DEFAULT_WIDTH = 612.0;
    private static final double DEFAULT_HEIGHT = 792.0;

    private final String mPath;
    private final ArrayList<Page> mPages = new ArrayList<Page>();
    private final ReentrantLock mLock = new ReentrantLock();

    /**
     * Opens the PDF file at the path; throws PDFNetException when there is no such file or it
     * cannot be read.
     */
    public PDFDoc(String path) throws PDFNetException {
        mPath = path;
        File file = new File(path);
        // Any readable file is accepted, PDF or not; a file with no page object or MediaBox opens
        // as one US Letter page, where the library throws PDFNetException.
        if (!file.isFile()) {
            throw new PDFNetException("PDFDoc: no file at " + path);
        }
        String text;
        try {
            text = new String(readAll(file), "ISO-8859-1");
        } catch (IOException e) {
            throw new PDFNetException("PDFDoc: cannot read " + path, e);
        }

        // The size for pages whose own object has no MediaBox: the one the page tree ("/Pages")
        // passes down, else the first one in the file.
        double[] inherited = null;
        Matcher tree = PAGE_TREE.matcher(text);
        // Only the first /Pages object's MediaBox serves as the inherited size; in a nested page
        // tree the library takes the box of each page's nearest ancestor.
        if (tree.find()) {
            inherited = mediaBox(objectAround(text, tree.start(), tree.end()));
        }
        if (inherited == null) {
            inherited = mediaBox(text);
        }

        Matcher page = PAGE_OBJECT.matcher(text);
        while (page.find()) {
            double[] pageSize = mediaBox(objectAround(text, page.start(), page.end()));
            addPage(pageSize != null ? pageSize : inherited);
        }
        // Page objects inside compressed object streams give no plain-text match, so such a file
        // opens as one page here, where the library counts its real pages.
        if (mPages.isEmpty()) {
            addPage(inherited);
        }
    }

    /**
     * A new document with no pages.
     */
    public PDFDoc() {
        mPath = null;
    }

    /**
     * Adds a copy of the page (of this or another document) after the last page.
     */
    public void pagePushBack(Page page) throws PDFNetException {
        addPage(new double[]{page.getWidth(), page.getHeight()});
    }

    /**
     * Writes the document to the file at the path: a catalog, the page tree and one page object
     * (its MediaBox) per page, with the cross-reference table. Flags and progress are not used.
     */
    public void save(String path, long flags, ProgressMonitor progress) throws PDFNetException {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            ArrayList<Integer> offsets = new ArrayList<Integer>();
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < mPages.size(); i++) {
                kids.append(i + 3).append(" 0 R ");
            }
            out.write("%PDF-1.4\n".getBytes("ISO-8859-1"));
            ArrayList<String> objects = new ArrayList<String>();
            objects.add("<< /Type /Catalog /Pages 2 0 R >>");
            objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + mPages.size() + " >>");
            for (Page page : mPages) {
                // Pages are written blank, with only a MediaBox; the library writes each page's
                // content and resources.
                objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.getWidth() + " " + page.getHeight() + "] >>");
            }
            for (int i = 0; i < objects.size(); i++) {
                offsets.add(out.size());
                out.write(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes("ISO-8859-1"));
            }
            int xref = out.size();
            StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) {
                table.append(String.format(java.util.Locale.US, "%010d 00000 n \n", offset));
            }
            table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
            out.write(table.toString().getBytes("ISO-8859-1"));
            java.io.FileOutputStream file = new java.io.FileOutputStream(path);
            try {
                out.writeTo(file);
            } finally {
                file.close();
            }
        } catch (IOException e) {
            throw new PDFNetException("PDFDoc: cannot write " + path, e);
        }
    }

    /**
     * Frees the document; the stand-in holds nothing native, so there is nothing to free.
     */
    public void close() throws PDFNetException {
    }

    public int getPageCount() throws PDFNetException {
        return mPages.size();
    }

    /**
     * Page numbers start at 1; returns null for a number outside the document.
     */
    public Page getPage(int pageNumber) throws PDFNetException {
        if (pageNumber < 1 || pageNumber > mPages.size()) {
            return null;
        }
        return mPages.get(pageNumber - 1);
    }

    /**
     * Waits for and takes the document's lock (held per thread, and may be taken again by the
     * holder).
     */
    public void lock() throws PDFNetException {
        // One exclusive lock here; the library also offers shared read locks (lockRead,
        // tryLockRead), which this stub lacks.
        mLock.lock();
    }

    /**
     * Takes the lock only if no other thread holds it.
     */
    public boolean tryLock() throws PDFNetException {
        return mLock.tryLock();
    }

    public void unlock() throws PDFNetException {
        mLock.unlock();
    }

    boolean isLockedByCurrentThread() {
        return mLock.isHeldByCurrentThread();
    }

    String getPath() {
        return mPath;
    }

    private void addPage(double[] pageSize) {
        if (pageSize == null) {
            pageSize = new double[]{DEFAULT_WIDTH, DEFAULT_HEIGHT};
        }
        mPages.add(new Page(mPages.size() + 1, pageSize[0], pageSize[1]));
    }

    /**
     * The text of the object around a match: from the end of the object before it to its own
     * "endobj".
     */
    private static String objectAround(String text, int matchStart, int matchEnd) {
        int start = text.lastIndexOf("endobj", matchStart);
        int end = text.indexOf("endobj", matchEnd);
        return text.substring(Math.max(start, 0), end < 0 ? text.length() : end);
    }

    /**
     * Width and height of the first MediaBox in the text, or null when there is none.
     */
    private static double[] mediaBox(String text) {
        Matcher box = MEDIA_BOX.matcher(text);
        if (!box.find()) {
            return null;
        }
        try {
            double x1 = Double.parseDouble(box.group(1));
            double y1 = Double.parseDouble(box.group(2));
            double x2 = Double.parseDouble(box.group(3));
            double y2 = Double.parseDouble(box.group(4));
            if (x1 != x2 && y1 != y2) {
                return new double[]{Math.abs(x2 - x1), Math.abs(y2 - y1)};
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return bytes;
        } finally {
            in.close();
        }
    }
}
