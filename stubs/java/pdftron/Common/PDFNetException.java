/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): the checked exception that the
 * PDF calls throw.
 */
package pdftron.Common;

public class PDFNetException extends Exception {

    public PDFNetException(String message) {
        super(message);
    }

    public PDFNetException(String message, Throwable cause) {
        super(message, cause);
    }
}
