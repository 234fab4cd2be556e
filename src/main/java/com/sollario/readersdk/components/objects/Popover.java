/*
 * Serializable, field-only holder for an article's text, author, share link and page; it has no
 * behaviour of its own.
 */
package com.sollario.readersdk.components.objects;

import java.io.Serializable;

/**
 * Text version of one article on a page, as shown in the article popovers.
 */
public class Popover implements Serializable {
    private static final long serialVersionUID = 8219087162338519730L;

    public String headline;
    public String author;
    public String shareLink;
    /**
     * Page the article sits on; 0 when the feed does not say.
     */
    public int parentPage;
    public String body;
}
