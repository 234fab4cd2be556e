/*
 * One scanning method walks the text with indexOf, pairing delimiters from the left and collecting
 * names in a list that also drops repeats.
 */
package com.sollario.infinity.utils;

import java.util.ArrayList;

/**
 * Finds the placeholder names in template text such as "item?id=%id%&date=%date%".
 */
public class TextParser {

    /**
     * Returns the names found between pairs of the delimiter, in order and without the
     * delimiters: "a %id% b %date%" with "%" gives [id, date]. Delimiters are paired from the
     * left, an empty pair ("%%") gives nothing, text with white space between two delimiters is
     * not a name, and an unpaired last delimiter is ignored. Callers rebuild the token as
     * delimiter + name + delimiter.
     */
    public static ArrayList<String> findPlaceholders(String text, String delimiter) {
        ArrayList<String> placeholders = new ArrayList<String>();
        try {
            // An empty delimiter is refused because indexOf would keep finding the same position
            // and the loop would never advance.
            if (text != null && delimiter != null && delimiter.length() > 0) {
                int start = text.indexOf(delimiter);
                while (start != -1) {
                    int end = text.indexOf(delimiter, start + delimiter.length());
                    if (end == -1) {
                        break;
                    }
                    String name = text.substring(start + delimiter.length(), end);
                    // Trace of "50% off %name%": the first pair encloses " off ", which is
                    // rejected, so start moves to the '%' before name, which then pairs to give
                    // "name".
                    if (name.matches(".*\\s.*")) {
                        // Not a placeholder name ("50% off %name%"): the second delimiter may
                        // open the next one
                        start = end;
                        continue;
                    }
                    // Each name is listed once: "%id%-%id%" gives [id], the second "id" being
                    // found but not added again.
                    if (name.length() > 0 && !placeholders.contains(name)) {
                        placeholders.add(name);
                    }
                    // Search resumes after the closing delimiter, so it never opens the next name:
                    // "%a%b%" gives [a], and the last '%' has no partner.
                    start = text.indexOf(delimiter, end + delimiter.length());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return placeholders;
    }
}
