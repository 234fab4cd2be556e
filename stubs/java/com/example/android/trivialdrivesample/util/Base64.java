/*
 * Stand-in for the Base64 class of the Google Play billing sample helper
 * (com.example.android.trivialdrivesample.util, not served by any registry): a Base64 codec that
 * hands on to android.util.Base64.
 */
package com.example.android.trivialdrivesample.util;

public class Base64 {

    /**
     * Standard Base64 with padding, on one line.
     */
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
