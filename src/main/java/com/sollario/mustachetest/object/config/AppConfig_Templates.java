/*
 * Plain pair of template names, one per device type.
 */
package com.sollario.mustachetest.object.config;

/**
 * Edition template names for phones and tablets (for example "Archive_A", "Saturn", "Sirius").
 */
public class AppConfig_Templates {
    public String mPhone;
    public String mTablet;
}
