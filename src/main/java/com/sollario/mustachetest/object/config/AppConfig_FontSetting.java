/*
 * Plain record; for example, an original size of 10 after two steps is 10 x 1.2 x 1.2 = 14.4.
 */
package com.sollario.mustachetest.object.config;

/**
 * A font size bound to a template placeholder. mSize is the size in use, mOriginalSize the size
 * from the config and mStep how many text-size steps (x1.2 each) have been applied.
 */
public class AppConfig_FontSetting {
    public String mPlaceholder;
    public int mSize;
    public int mOriginalSize;
    public int mStep;
}
