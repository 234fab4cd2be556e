/*
 * Plain holder that pairs a menu heading's text with its section.
 */
package com.sollario.mustachetest.object;

import com.sollario.infinitypro.object.Section;

/**
 * Heading row of the navigation menu; tapping it opens mSection.
 */
public class SectionHeader {
    public String mTitle;
    public Section mSection;
}
