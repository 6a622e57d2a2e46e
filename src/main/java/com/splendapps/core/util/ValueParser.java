/*
 * Turns stored text into ints, falling back to a default.
 */
package com.splendapps.core.util;

public class ValueParser {
    /**
     * A stored string to an int, or the default when it is not a number.
     */
    public int parse(String value, int defaultValue) {
        int res = defaultValue;
        try {
            // Surrounding spaces are trimmed first, so " 42 " gives 42; null, empty or "4.5" end
            // in the catch and give the default.
            res = Integer.parseInt(value.trim());
        } catch (Exception ex) {
        }
        return res;
    }

    public int parse(String value) {
        return parse(value, 0);
    }
}
