/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): a colour point, here the three
 * RGB components from 0 to 1.
 */
package pdftron.PDF;

public class ColorPt {

    /**
     * No getter and no fourth component here, unlike the library.
     */
    private final double mRed;
    private final double mGreen;
    private final double mBlue;

    public ColorPt(double red, double green, double blue) {
        mRed = red;
        mGreen = green;
        mBlue = blue;
    }
}
