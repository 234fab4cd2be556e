/*
 * Key line field; it reuses the base colour and adds only a thickness.
 */
package com.sollario.mustachetest.object.config.formfield;

/**
 * A horizontal rule between fields; mWidth is its thickness in dp and mBackgroundColour its colour.
 */
public class AppConfig_FormField_KeyLine extends AppConfig_FormField {
    public int mWidth;
}
