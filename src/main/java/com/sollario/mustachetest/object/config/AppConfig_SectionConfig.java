/*
 * Serializable so saved sections can be read back; the fixed serialVersionUID keeps earlier saves
 * readable as long as the fields stay compatible.
 */
package com.sollario.mustachetest.object.config;

import java.io.Serializable;

/**
 * One section of a sections zone. Saved with its zone (SavedObjectsIO) so the user's order and
 * active flags survive a new config.
 */
public class AppConfig_SectionConfig implements Serializable {
    private static final long serialVersionUID = 4022791624523812301L;

    public int mIndex;
    public String mName;
    public int mSectionId;
    public boolean isActive;
    public int mColour;
}
