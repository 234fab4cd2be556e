/*
 * Narrows and reorders the feed's sections after the base handler has worked out its available
 * list, then rebuilds the template model from the result. A download goes through
 * downloadSections, which forces a full parse while mSectionsChanged is set. The parse ends in
 * sectionsParsed, which clears the flag, and updateAvailableSections then replaces
 * mAvailableSections with the zone order and calls mapSections. mMappedSections and mArticles are
 * always replaced by new objects rather than edited, so anyone holding the old map or list keeps
 * the old contents.
 */
package com.sollario.mustachetest.component.helper;

import com.sollario.infinitypro.component.helper.SectionsHandler;
import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.Section;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.object.config.AppConfig_SectionConfig;
import com.sollario.mustachetest.object.config.AppConfig_SectionZone;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sections of the mustache app. The sections shown, and their order, follow the config's
 * SectionsZones (zone by zone, each zone's Available list in the user's order, only the entries
 * switched on); without zone sections every active section of the feed is shown. For the
 * templates it keeps the shown sections by name (mMappedSections, the model of the section and
 * home templates) and all their articles in order (mArticles, the article pager).
 */
public class MixedSectionsHandler extends SectionsHandler {

    /**
     * Keyed by Section.name. Two sections with the same name leave only the later one here, though
     * the articles of both stay in mArticles.
     */
    public HashMap<String, Object> mMappedSections;
    public ArrayList<Article> mArticles;
    /**
     * Set when the user changed the zones' sections; the next refresh then downloads in full.
     */
    public boolean mSectionsChanged = false;

    protected MustacheApplication mMustacheApplication;

    public MixedSectionsHandler(MustacheApplication application) {
        super(application);
        mMustacheApplication = application;
        mMappedSections = new HashMap<String, Object>();
        mArticles = new ArrayList<Article>();
    }

    /**
     * Changed zone sections are applied by parsing the feed again, even when it is the same.
     */
    @Override
    public void downloadSections(boolean isForced) {
        super.downloadSections(isForced || mSectionsChanged);
    }

    /**
     * The flag is cleared before the base handling runs, so a change flagged while that handling
     * runs stays set for the next download.
     */
    @Override
    protected void sectionsParsed(ArrayList<Section> sections, boolean fromCache) {
        mSectionsChanged = false;
        super.sectionsParsed(sections, fromCache);
    }

    @Override
    protected void updateAvailableSections() {
        // The base fills mAvailableSections first, and that list stands when the config lists no
        // zone sections.
        super.updateAvailableSections();
        try {
            ArrayList<AppConfig_SectionConfig> zoneSections = getZoneSections();
            if (zoneSections.size() > 0) {
                // Example: zone entries [B on, A off, C on] with feed sections [A, B, C] give [B,
                // C]. If zone sections exist but none is switched on, the list ends up empty.
                ArrayList<Section> ordered = new ArrayList<Section>();
                for (AppConfig_SectionConfig config : zoneSections) {
                    if (!config.isActive)
                        continue;

                    // Searches mSections rather than the base's available list. The first section
                    // with the id wins, and a section already placed by an earlier entry is not
                    // added twice.
                    for (Section section : mSections) {
                        if (section.sectionId == config.mSectionId && !ordered.contains(section)) {
                            ordered.add(section);
                            break;
                        }
                    }
                }
                ordered.trimToSize();
                mAvailableSections = ordered;
            }

            // Runs with or without zone sections. An exception above is only logged and skips this
            // call, which leaves the previous maps in place.
            mapSections();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The Available sections of every zone, zone after zone.
     */
    protected ArrayList<AppConfig_SectionConfig> getZoneSections() {
        // Never null: a missing config, zone list or Available list, or an exception part way,
        // gives the entries gathered so far, possibly none.
        ArrayList<AppConfig_SectionConfig> zoneSections = new ArrayList<AppConfig_SectionConfig>();
        try {
            if (mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mSectionZones != null) {
                for (AppConfig_SectionZone zone : mMustacheApplication.mAppConfigRoot.mSectionZones) {
                    if (zone.mAvailableSections != null) {
                        zoneSections.addAll(zone.mAvailableSections);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return zoneSections;
    }

    protected void mapSections() {
        HashMap<String, Object> mapped = new HashMap<String, Object>();
        ArrayList<Article> articles = new ArrayList<Article>();
        for (Section section : mAvailableSections) {
            mapped.put(section.name, section);
            if (section.Articles != null) {
                articles.addAll(section.Articles);
            }
        }
        mMappedSections = mapped;
        mArticles = articles;
    }
}
