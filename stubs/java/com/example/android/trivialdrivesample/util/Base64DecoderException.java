/*
 * Stand-in for the Google Play billing sample helper (com.example.android.trivialdrivesample.util,
 * not served by any registry): thrown by Base64.decode for text that is not Base64.
 */
package com.example.android.trivialdrivesample.util;

public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
