/*
 * Pairs a frequency string with a design id as plain public fields, with no checks or behaviour.
 */
package com.sollario.mustachetest.object.config;

public class AppConfig_FlatPlan {
    public String mFrequency;
    public String mDesignId;
}
