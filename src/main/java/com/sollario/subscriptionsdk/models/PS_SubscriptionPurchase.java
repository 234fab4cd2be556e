/*
 * Data record shared by store purchases and server subscriptions. Its only logic is isExpired,
 * which tries each known date form in order and compares the first one that parses with the
 * current time.
 */
package com.sollario.subscriptionsdk.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One thing the user may read: a single edition bought in a store (product, store token, edition),
 * or a subscription to a publication (or to all of them) with the date it ends.
 */
public class PS_SubscriptionPurchase implements Serializable {

    private static final long serialVersionUID = 1L;

    // Forms in which the back end sends end dates
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "MM/dd/yyyy HH:mm:ss",
            "MM/dd/yyyy"
    };

    public String product_id;
    public String google_token;
    public String edition_guid;
    public String publication_guid;
    /**
     * Kept as the text the back end sends; it is parsed only in isExpired.
     */
    public String end_date;

    public PS_SubscriptionPurchase() {
    }

    public PS_SubscriptionPurchase(String guid, String endDate) {
        this.publication_guid = guid;
        this.end_date = endDate;
    }

    /**
     * A subscription has expired once its end date has passed. A purchase without an end date
     * (a store purchase found by this run's check) does not expire; an end date in a form we
     * cannot read counts as passed.
     */
    public boolean isExpired() {
        if (TextUtils.isEmpty(end_date)) {
            return false;
        }
        // Longer forms come first on purpose. parse may stop before the end of the text, so
        // "yyyy-MM-dd" tried first would read a full date-time as midnight.
        for (String format : DATE_FORMATS) {
            try {
                // A new non-lenient parser for each form, so a month of 13 fails instead of
                // rolling over into the next year. Not sharing one SimpleDateFormat also avoids
                // its thread-unsafety.
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setLenient(false);
                // Parsed in the device's default time zone; any text left after the matched form,
                // such as a zone suffix, is ignored.
                Date end = parser.parse(end_date);
                return end.getTime() < System.currentTimeMillis();
            } catch (ParseException e) {
                // try the next form
            }
        }
        return true;
    }
}
