/*
 * Formats decimals with a dot, whatever the device locale is.
 */
package com.splendapps.core.util;

import java.util.Locale;

public class Numbers {
    /**
     * Rounds to the given number of decimals, with a dot as separator: format(1.5, 2) gives "1.50".
     */
    public static String format(double value, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", value);
    }
}
