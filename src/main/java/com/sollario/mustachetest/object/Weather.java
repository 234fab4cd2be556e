package com.sollario.mustachetest.object;

/**
 * Weather result handed to Listener_Weather; no downloader fills one yet, so it carries no data.
 */
public class Weather {
}
