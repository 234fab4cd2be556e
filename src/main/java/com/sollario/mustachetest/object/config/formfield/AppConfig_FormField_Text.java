/*
 * Styled field: mFieldLabel and mFieldDescription are its texts, and mFont and mBorder are null
 * when the config gives none.
 */
package com.sollario.mustachetest.object.config.formfield;

import com.sollario.mustachetest.object.config.AppConfig_Border;
import com.sollario.mustachetest.object.config.AppConfig_Font;

/**
 * A text entry or label field, with its own colours, font and optional border.
 */
public class AppConfig_FormField_Text extends AppConfig_FormField {
    public int mForegroundColour;
    public String mFieldDescription;
    public String mFieldLabel;
    public AppConfig_Font mFont;
    public AppConfig_Border mBorder;
}
