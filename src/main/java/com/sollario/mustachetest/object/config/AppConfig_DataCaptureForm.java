/*
 * Plain form settings: where the form is posted, its colours and texts, and the ordered fields,
 * any of which can be a subclass such as a text, button, drop-list or key line field.
 */
package com.sollario.mustachetest.object.config;

import com.sollario.mustachetest.object.config.formfield.AppConfig_FormField;

import java.util.ArrayList;

/**
 * Config-driven form posted to mUrl. With mShowUntilCompleted the form is offered on every launch
 * until it has been sent once.
 */
public class AppConfig_DataCaptureForm {
    public boolean mShowUntilCompleted;
    public String mUrl;
    public int mBackgroundColour;
    public int mForegroundColour;
    public String mDescriptionText;
    public String mThankYouText;
    public String mHeaderImageUrl;
    public ArrayList<AppConfig_FormField> mFormFields;
}
