/*
 * Plain weather entry; mType decides how mMeta is used.
 */
package com.sollario.mustachetest.object.config;

/**
 * Weather entry; with type "webview" mMeta is the page opened by the weather header item.
 */
public class AppConfig_Weather {
    public String mMeta;
    public String mTitle;
    public String mType;
}
