/*
 * Fields shared by every form field; mFieldType names the field's kind.
 */
package com.sollario.mustachetest.object.config.formfield;

/**
 * Base of every data capture form field; mFieldId is the name the value is posted under.
 */
public class AppConfig_FormField {
    public String mFieldId;
    public String mFieldType;
    public boolean mIsRequired;
    public int mBackgroundColour;
}
