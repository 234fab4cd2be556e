/*
 * Serializable holder of one advert's place, given as the running page index it follows.
 */
package com.sollario.readersdk.components.objects;

import java.io.Serializable;

/**
 * Advert placed between the pages of an edition; it is shown after the page group whose running
 * page index equals pageNumber.
 */
public class ReaderAdvert implements Serializable {
    private static final long serialVersionUID = 3150246571720416432L;

    public int pageNumber;
}
