/*
 * Plain holder of one key and its replacement text, as read from the config.
 */
package com.sollario.infinitypro.object.config;

/**
 * A text the config overrides: wherever the app would show mKey (its own text in the default
 * language), it shows mText instead.
 */
public class AppConfig_TextView {
    public String mKey;
    public String mText;
}
