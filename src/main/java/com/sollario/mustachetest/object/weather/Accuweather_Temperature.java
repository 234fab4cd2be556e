/*
 * Plain JSON model; the reading is reached as Temperature.Imperial.Value, and either nested object
 * is null when the reply lacks it.
 */
package com.sollario.mustachetest.object.weather;

/**
 * Current conditions as answered by the AccuWeather current-conditions call; field names follow
 * the JSON keys. WeatherIcon is -1 when no icon came back.
 */
public class Accuweather_Temperature {

    public int WeatherIcon = -1;
    public Temperatures Temperature;
    public String MobileLink;

    /**
     * The temperature readings; the header shows the imperial one.
     */
    public static class Temperatures {
        public Measurement Imperial;
    }

    /**
     * One temperature reading, for example 64.0 and "F".
     */
    public static class Measurement {
        public double Value;
        public String Unit;
    }
}
