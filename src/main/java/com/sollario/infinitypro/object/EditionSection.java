/*
 * Plain holder for one table-of-contents entry, handed as a list to the sections adapter.
 */
package com.sollario.infinitypro.object;

/**
 * One entry of an edition's table of contents: the section title and the page it starts on. The
 * page number is kept as the text the feed gave ("1" is the first page), as the readers parse it
 * themselves.
 */
public class EditionSection {
    public String title;
    public String pageNumber;
}
