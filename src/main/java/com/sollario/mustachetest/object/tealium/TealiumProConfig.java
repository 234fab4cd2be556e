package com.sollario.mustachetest.object.tealium;

/**
 * Tealium settings handed to Listener_Tealium; no downloader fills one yet, so it carries no data.
 */
public class TealiumProConfig {
}
