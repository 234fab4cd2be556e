/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): a 2D transformation matrix.
 * The callers only build it with the no-argument constructor, so it is always the identity matrix.
 */
package pdftron.Common;

public class Matrix2D {

    /**
     * Stores no coefficients, unlike the library's.
     */
    public Matrix2D() {
    }
}
