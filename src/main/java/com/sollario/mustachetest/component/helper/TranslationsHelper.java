/*
 * Reads a JSON translations file into a flat key-to-text map and answers lookups from it.
 * loadTranslationsFile builds a fresh map from the root's plain pairs and the device-language
 * groups, swaps it in, then notifies both listeners. getTranslation(int) and
 * getTranslation(String) read that map and fall back to the untranslated text. Lookups made before
 * any load see an empty map and return the defaults.
 */
package com.sollario.mustachetest.component.helper;

import android.text.TextUtils;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.readersdk.utils.StaticUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Translations from the config's localized.json. The file is one JSON object mapping a key to its
 * text; a key is either the resource name of an app string (e.g. "settings_title") or the default
 * English text itself (e.g. "Settings"). Texts may also be grouped by language:
 * {"fr": {"Settings": "Paramètres"}, "de": {...}}; then the group of the device language (or of
 * language-country, e.g. "fr-ca") is used. Anything without a translation keeps its default text.
 */
public class TranslationsHelper {

    protected MustacheApplication mApplication;
    /**
     * Replaced whole on each successful load and never edited in place.
     */
    protected HashMap<String, String> mTranslations;

    /**
     * Told every time a translations file has been loaded, before the caller's own listener.
     */
    public Listeners.Listener_TranslationsLoaded mListener;

    public TranslationsHelper(MustacheApplication application) {
        mApplication = application;
        mTranslations = new HashMap<String, String>();
    }

    /**
     * Loads the file (a missing or broken file leaves the default texts) and then tells mListener
     * and the given listener.
     */
    public void loadTranslationsFile(String path, Listeners.Listener_TranslationsLoaded listener) {
        try {
            String json = StaticUtils.loadFileAsString(mApplication, path);
            HashMap<String, String> translations = new HashMap<String, String>();
            // An empty file replaces the previous translations with an empty map. A parse error
            // leaves the previous map untouched, because the swap below is skipped.
            if (!TextUtils.isEmpty(json)) {
                JSONObject rootObj = new JSONObject(json);

                Locale locale = Locale.getDefault();
                String language = locale.getLanguage().toLowerCase();
                // For example, a device locale fr_CA gives language "fr" and languageCountry
                // "fr-ca", matching the group keys. For a plain "fr" locale both values are equal,
                // so the second group lookup is skipped.
                String languageCountry = locale.toString().toLowerCase().replace("_", "-");

                // Plain key/text pairs first, then the language group, then the more specific
                // language-country group, so the most specific text wins.
                readStrings(rootObj, translations);
                JSONObject languageObj = rootObj.optJSONObject(language);
                if (languageObj != null) {
                    readStrings(languageObj, translations);
                }
                if (!languageCountry.equals(language)) {
                    languageObj = rootObj.optJSONObject(languageCountry);
                    if (languageObj != null) {
                        readStrings(languageObj, translations);
                    }
                }
            }
            mTranslations = translations;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The listeners are called even when loading failed. Each sits in its own try, so a
        // failing mListener does not stop the caller's listener.
        try {
            if (mListener != null) {
                mListener.translationsLoaded();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (listener != null) {
                listener.translationsLoaded();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only string values are copied. Nested objects such as the language groups themselves,
     * numbers and booleans are passed over, and a later call overwrites keys set by an earlier
     * one.
     */
    protected void readStrings(JSONObject node, HashMap<String, String> translations) {
        Iterator<String> keys = node.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = node.opt(key);
            if (value instanceof String) {
                translations.put(key, (String) value);
            }
        }
    }

    /**
     * The translation of an app string, looked up by its resource name and then by its default
     * text; the default text when neither is translated.
     */
    public String getTranslation(int resId) {
        String defaultText = null;
        try {
            // An unknown resource id throws here and leaves defaultText null, so the method then
            // returns null.
            defaultText = mApplication.getString(resId);

            String resourceName = mApplication.getResources().getResourceEntryName(resId);
            // The resource-name lookup comes first, so a key like "settings_title" wins over a
            // translation keyed by the English text.
            if (mTranslations.containsKey(resourceName)) {
                return mTranslations.get(resourceName);
            }
            return getTranslation(defaultText);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return defaultText;
    }

    /**
     * The translation of a text (or key); the text itself when it has none.
     */
    public String getTranslation(String label) {
        try {
            // A null label is returned as null.
            if (label != null && mTranslations.containsKey(label)) {
                return mTranslations.get(label);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return label;
    }
}
