/*
 * Stores the application it is given and does nothing more; no method here reads it.
 */
package com.sollario.mustachetest.component.helper;

import com.sollario.mustachetest.MustacheApplication;

/**
 * Created when the build uses weather (buildFlag_usesWeather). The weather page itself comes from
 * the config (Weather.meta1, opened by MustacheApplication.loadWeather) and the header reading from
 * AccuWeatherHelper, so this only keeps the application for them.
 */
public class WeatherHelper {

    protected MustacheApplication mApplication;

    public WeatherHelper(MustacheApplication application) {
        mApplication = application;
    }
}
