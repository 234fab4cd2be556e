/*
 * Marker object a pager can hold between its pages; it carries only which flat plan applies.
 */
package com.sollario.mustachetest.object;

/**
 * Placeholder page placed between sections or articles in a pager, where the interstitial
 * template (and its advert) is shown. isArticle says which flat plan it is rendered from.
 */
public class MustacheInterstitial {
    public boolean isArticle;
}
