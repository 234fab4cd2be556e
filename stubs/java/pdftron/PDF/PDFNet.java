/*
 * Stand-in for the PDFTron PDFNet SDK (not served by any registry): the library's static set-up.
 * The stand-in has no native library, resources or licence to load.
 */
package pdftron.PDF;

import android.content.Context;

import pdftron.Common.PDFNetException;

public class PDFNet {

    // The version of this stand-in, not of the SDK.
    private static final double VERSION = 1.0;

    /**
     * Nothing to load: the stand-in needs neither the resource file nor a licence key.
     */
    public static void initialize(Context context, int resourceId, String licenseKey) throws PDFNetException {
    }

    /**
     * Nothing to configure: the stand-in keeps no rendered-page cache.
     */
    public static void setViewerCache(int maxCacheSize, boolean onDisk) {
    }

    public static double getVersion() {
        return VERSION;
    }
}
