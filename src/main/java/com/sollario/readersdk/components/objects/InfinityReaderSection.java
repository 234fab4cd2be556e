/*
 * Serializable holder of one section name and its starting page number; it has no behaviour of its
 * own.
 */
package com.sollario.readersdk.components.objects;

import java.io.Serializable;

/**
 * One entry of an edition's table of contents: a section name and the page it starts on.
 */
public class InfinityReaderSection implements Serializable {
    private static final long serialVersionUID = -4013376513937357207L;

    public String sectionName;
    public int pageNumber;
}
