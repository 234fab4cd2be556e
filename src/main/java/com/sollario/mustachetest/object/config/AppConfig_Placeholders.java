/*
 * Plain holder; HeaderView's logo items load mHeaderImageUrl when it is not empty.
 */
package com.sollario.mustachetest.object.config;

import java.util.HashMap;

/**
 * Image placeholders for this device type (Phone or Tablet), keyed by placeholder name such as
 * "Splash".
 */
public class AppConfig_Placeholders {
    public String mHeaderImageUrl;
    public HashMap<String, AppConfig_Placeholder> mImages;
}
