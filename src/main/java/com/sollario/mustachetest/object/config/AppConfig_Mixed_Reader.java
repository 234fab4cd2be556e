/*
 * Configures a reader with image URLs, colours, fonts, an archive limit, an auto-download flag,
 * menu items, publications, zones and supplements, all as public fields. Field names mix the
 * m-prefixed and unprefixed styles, so each one must be referred to exactly as written.
 */
package com.sollario.mustachetest.object.config;

import com.sollario.infinitypro.object.ES_FauxMenuItem;
import com.sollario.infinitypro.object.config.AppConfig_Publication;

import java.util.ArrayList;

public class AppConfig_Mixed_Reader {
    public String frontPageBackgroundImageLandscapeURL;
    public String frontPageBackgroundImagePortraitURL;
    public int headerColor;
    public String headerFont;
    public String headerImageURL;
    public int mArchiveLimit;
    public boolean mAutoDownload;
    /**
     * Null until set, so readers need a fallback choice among the three prompt values.
     */
    public ReaderDownloadPrompt mDownloadPromptFrequency;
    public ArrayList<ES_FauxMenuItem> mMenuItems;
    public ArrayList<AppConfig_Publication> mPublications;
    public ArrayList<AppConfig_Zone> mZones;
    public int menuColor;
    public String menuFont;
    public int menuTextColor;
    public int splashTextColor;
    public ArrayList<String> supplements;

    /**
     * The three choices for how often the download prompt appears.
     */
    public enum ReaderDownloadPrompt {
        NEVER,
        ONCE,
        ALWAYS
    }
}
