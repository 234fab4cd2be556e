/*
 * Plain option pair: the text shown and the value posted.
 */
package com.sollario.mustachetest.object.config.formfield;

/**
 * One option of a drop-down list: the text shown and the value posted.
 */
public class AppConfig_FormField_DropListOption {
    public String mOptionText;
    public String mOptionValue;
}
