/*
 * Stateless static helpers for colours, dates and device details. Most of them catch their own
 * exceptions and return a neutral result instead of throwing: 0 for a colour, the input text for a
 * date, or a partly built string. Colour parsing and date conversion go through small protected
 * helpers. clamp keeps each channel within 0-255, and parseDate turns any parse failure into null
 * so the caller can try the next format. Device and app details come from Build, the http.agent
 * system property and the reader SDK's StaticUtils.getAppVersion.
 */
package com.sollario.infinitypro.utils;

import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.component.concurrent.SectionParserRunnable;
import com.sollario.readersdk.utils.StaticUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers of the pro app: config colours, article dates and the device details sent with
 * feedback and tracking.
 */
public class ProStaticUtils {

    /**
     * How the feeds write dates.
     */
    public static final String FEED_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Converts a config or feed colour string to a colour int. Accepted: "R,G,B" or "R,G,B,A" with
     * 0-255 parts (an alpha of 0-1 is read as a fraction), and "#RRGGBB" / "#AARRGGBB". An empty or
     * unreadable string gives 0, which callers take as not set.
     */
    public static int convertRgbToColour(String colourString) {
        try {
            // The literal "null", in any letter case, counts as not set, the same as null or an
            // empty string.
            if (TextUtils.isEmpty(colourString) || colourString.equalsIgnoreCase("null")) {
                return 0;
            }

            String value = colourString.trim();
            if (value.startsWith("#")) {
                // Color.parseColor throws on a malformed hex string; the catch below turns that
                // into 0.
                return Color.parseColor(value);
            }

            String[] parts = value.split(",");
            if (parts.length >= 3) {
                // Parts are parsed as floats and rounded, so "127.6" gives 128. Out-of-range
                // values are clamped rather than rejected: 300 becomes 255 and -5 becomes 0.
                int red = clamp(Math.round(Float.parseFloat(parts[0].trim())));
                int green = clamp(Math.round(Float.parseFloat(parts[1].trim())));
                int blue = clamp(Math.round(Float.parseFloat(parts[2].trim())));
                int alpha = 255;
                if (parts.length >= 4) {
                    float alphaValue = Float.parseFloat(parts[3].trim());
                    // An alpha of 1 or less is a fraction, so "0.5" gives round(127.5) = 128.
                    // Above 1 it is taken as 0-255, so "128" stays 128. A value of exactly 1
                    // therefore means fully opaque (255).
                    alpha = alphaValue <= 1f ? clamp(Math.round(alphaValue * 255)) : clamp(Math.round(alphaValue));
                }
                return Color.argb(alpha, red, green, blue);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached when there are fewer than three comma parts (e.g. "255,0") or when parsing
        // threw. This is the same value that "0,0,0,0" produces.
        return 0;
    }

    /**
     * Keeps a channel within 0-255 so that Color.argb gets a valid byte.
     */
    protected static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * An article's last-updated text as shown on a card. The section parser has already written
     * it in the short date format (or left the feed's own format when date conversion is off);
     * with useXhoursAgo it becomes relative, e.g. "3 hours ago". A text that cannot be read is
     * returned as it is.
     */
    public static String convertLastUpdated(String lastUpdated, boolean useXhoursAgo) {
        try {
            if (useXhoursAgo && !TextUtils.isEmpty(lastUpdated)) {
                // The short format is tried first in the device locale. The feed format is the
                // fallback, parsed in English so that it reads the same whatever the device locale
                // is.
                Date date = parseDate(lastUpdated, SectionParserRunnable.mShortFormat, Locale.getDefault());
                if (date == null) {
                    date = parseDate(lastUpdated, FEED_DATE_FORMAT, Locale.ENGLISH);
                }
                if (date != null) {
                    // Relative to now with minute resolution, so an article 90 seconds old reads
                    // as "1 minute ago".
                    return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The original text is returned unchanged both when the flag is off and when neither
        // format matches.
        return lastUpdated;
    }

    protected static Date parseDate(String value, String format, Locale locale) {
        try {
            if (!TextUtils.isEmpty(format)) {
                // A new SimpleDateFormat is created on every call because instances are not
                // thread-safe, so none is shared. parse(String) ignores any text left after a
                // match, such as a zone suffix.
                return new SimpleDateFormat(format, locale).parse(value);
            }
        } catch (Exception ex) {
            // Not in this format.
        }
        // Null for an empty format or for text that does not match. Parsing stays lenient, the
        // SimpleDateFormat default, so out-of-range fields roll over instead of failing.
        return null;
    }

    /**
     * The device's id for tracking (the Android id).
     */
    public static String getUdid(InfinityProApplication application) {
        // Fully qualified because the StaticUtils imported in this file is the reader SDK's, not
        // this one.
        return com.sollario.infinity.utils.StaticUtils.getUdid(application);
    }

    /**
     * The system's http agent followed by the app's name and version, e.g.
     * "Dalvik/2.1.0 (Linux; U; Android 9) News/1.2".
     */
    public static String getUserAgent(InfinityProApplication application) {
        String userAgent = "";
        try {
            // http.agent may be absent; then the result is only the app part, with no leading
            // space.
            String systemAgent = System.getProperty("http.agent");
            if (!TextUtils.isEmpty(systemAgent)) {
                userAgent = systemAgent + " ";
            }
            // Spaces are removed from the app name so the product token stays one word, e.g. "My
            // News" becomes "MyNews/1.2". If this line throws, the result is the system agent with
            // a trailing space, or an empty string.
            userAgent += application.getName().replace(" ", "") + "/" + StaticUtils.getAppVersion(application);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return userAgent;
    }

    /**
     * The body of a feedback email: room for the user's message, then the app and device details
     * that help answer it.
     */
    public static String getFeedbackText(InfinityProApplication application) {
        StringBuilder body = new StringBuilder();
        try {
            body.append("\n\n\n");
            // The divider separates the user's text from the details. If an exception occurs, the
            // body ends wherever it had got to.
            body.append("----------\n");
            body.append("App: ").append(application.getName()).append("\n");
            body.append("App version: ").append(StaticUtils.getAppVersion(application)).append("\n");
            body.append("Android version: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
            body.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return body.toString();
    }
}
