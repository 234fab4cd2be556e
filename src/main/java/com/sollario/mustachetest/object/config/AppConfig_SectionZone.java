/*
 * Serializable together with its section lists, whose AppConfig_SectionConfig entries are
 * Serializable too; changing the fixed serialVersionUID would make previously saved zones fail to
 * deserialize.
 */
package com.sollario.mustachetest.object.config;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named set of sections. mAvailableSections is the ordered list the user can reorder and switch
 * on or off; mDefaultSections are the ones active on first use. Saved as "zoneFile_" + mName.
 */
public class AppConfig_SectionZone implements Serializable {
    private static final long serialVersionUID = -2771452237436452069L;

    public String mLocale;
    public String mName;
    public ArrayList<AppConfig_SectionConfig> mAvailableSections;
    public ArrayList<AppConfig_SectionConfig> mDefaultSections;
}
