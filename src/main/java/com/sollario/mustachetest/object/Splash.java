/*
 * Single-field model; the date text is whatever the caller formats.
 */
package com.sollario.mustachetest.object;

/**
 * Model handed to the Splash template; the public field names are the template's {{keys}}.
 */
public class Splash {
    public String TodayDate;
}
