/*
 * Before each page object reaches EditionPageGroupParser's parsePage, its pdf, preview and image
 * values that are not full addresses are rewritten in place to sit under the edition's base
 * address.
 */
package com.sollario.infinitypro.component.feed.parser;

import android.text.TextUtils;

import com.sollario.readersdk.components.downloads.parsers.EditionPageGroupParser;
import com.sollario.readersdk.components.objects.ReaderPage;

import org.json.JSONObject;

/**
 * Reads the edition pages feed of the pro app, whose page files may be given relative to the
 * edition's folder ("3/page.pdf"): such addresses are joined to mBaseUrl, in which {EGUID} stands
 * for mEditionGuid, before the page is read as usual.
 */
public class Parser_EditionPageGroup extends EditionPageGroupParser {

    public String mBaseUrl;
    public String mEditionGuid;

    /**
     * Only these keys are rewritten; every other page field reaches super unchanged.
     */
    protected static final String[] PAGE_FILE_KEYS = {"pdf", "preview", "image"};

    @Override
    protected ReaderPage parsePage(JSONObject pageObject) {
        try {
            String base = getBaseUrl();
            if (!TextUtils.isEmpty(base)) {
                for (String key : PAGE_FILE_KEYS) {
                    String value = pageObject.optString(key);
                    // Anything containing "://" counts as a full address and is left alone; the
                    // JSON object passed in is changed, not a copy.
                    if (!TextUtils.isEmpty(value) && !value.contains("://")) {
                        pageObject.put(key, joinUrl(base, value));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.parsePage(pageObject);
    }

    /**
     * The edition's folder address, or null when there is no base address.
     */
    protected String getBaseUrl() {
        if (TextUtils.isEmpty(mBaseUrl)) {
            return null;
        }
        String base = mBaseUrl;
        if (mEditionGuid != null) {
            // String.replace swaps every {EGUID}; with no guid set the placeholder stays in the
            // address.
            base = base.replace("{EGUID}", mEditionGuid);
        }
        return base;
    }

    protected static String joinUrl(String base, String path) {
        // Exactly one slash is kept at the join: "h/e/" + "/p.pdf" and "h/e" + "p.pdf" both give
        // "h/e/p.pdf"; when only one side has the slash the parts are simply joined.
        if (base.endsWith("/") && path.startsWith("/")) {
            return base + path.substring(1);
        } else if (!base.endsWith("/") && !path.startsWith("/")) {
            return base + "/" + path;
        }
        return base + path;
    }
}
