/*
 * Plain holder read by the edition screens; Fragment_EditionSupplements loops over mPublications
 * and treats a null list as empty.
 */
package com.sollario.infinitypro.object.config;

import java.util.ArrayList;

/**
 * Content settings of the template config: whether reader pages offer article popups, and the
 * publications the edition templates list.
 */
public class AppConfig_Content {
    public boolean mPopup;
    public ArrayList<AppConfig_Publication> mPublications;
}
