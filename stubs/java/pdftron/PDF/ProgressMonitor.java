/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): the progress callback that
 * PDFDoc.save takes; the callers pass none.
 */
package pdftron.PDF;

public interface ProgressMonitor {
}
