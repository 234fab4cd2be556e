/*
 * Button field; it inherits the label, colours, font and border of the text field.
 */
package com.sollario.mustachetest.object.config.formfield;

/**
 * A button of the form; mFieldAction says what it does (for example submit or close).
 */
public class AppConfig_FormField_Button extends AppConfig_FormField_Text {
    public String mFieldAction;
}
