/*
 * Drop-down field with the text field's styling plus a list of options.
 */
package com.sollario.mustachetest.object.config.formfield;

import java.util.ArrayList;

/**
 * A drop-down list field; mDropOptions keeps the config order.
 */
public class AppConfig_FormField_DropList extends AppConfig_FormField_Text {
    public ArrayList<AppConfig_FormField_DropListOption> mDropOptions;
}
