package com.sollario.mustachetest.object;

/**
 * Marker row of the navigation menu that opens the saved (favourite) articles.
 */
public class Favourite {
}
