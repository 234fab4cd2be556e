/*
 * Plain zone data; mAllPublcations repeats the entries of the other two lists, so editing one list
 * alone leaves them disagreeing.
 */
package com.sollario.mustachetest.object.config;

import com.sollario.infinitypro.object.config.AppConfig_Publication;

import java.util.ArrayList;

/**
 * A reader zone (a region with its own publications and supplements). mPublicationGuid and
 * mPublicationName are those of its first publication; mAllPublcations holds the publications
 * followed by the supplements.
 */
public class AppConfig_Zone {
    public String mPublicationGuid;
    public String mPublicationName;
    public ArrayList<AppConfig_Publication> mPublications;
    public ArrayList<AppConfig_Publication> mSupplements;
    public ArrayList<AppConfig_Publication> mAllPublcations;
}
