/*
 * Serializable with a fixed version id. The supplements screen skips a null mPublicationGuid and
 * compares the rest with the main GUID ignoring case.
 */
package com.sollario.infinitypro.object.config;

import java.io.Serializable;

/**
 * A publication named by a config: its GUID, which the edition feeds are keyed by, and its
 * display name.
 */
public class AppConfig_Publication implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mPublicationGuid;
    public String mPublicationName;
}
