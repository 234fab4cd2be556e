/*
 * Holds the adverts part of the config; its single field stays null unless it is set.
 */
package com.sollario.infinitypro.object.config;

/**
 * Adverts of the template config; mMpu is the box advert placed between section articles. Null
 * when the config has none.
 */
public class AppConfig_Adverts {
    public AppConfig_Advert mMpu;
}
