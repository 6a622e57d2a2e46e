package com.splendapps.shared.billing;

import java.util.HashSet;

/**
 * Stand-in for the app store's billing service, which can't be had here. It answers unpaid: a
 * purchase never completes, and an item is owned only after a test's own call to setOwned.
 */
public class BillingStore {
    static HashSet<String> owned = new HashSet<String>();

    public static boolean isOwned(String sku) {
        return owned.contains(sku);
    }

    public static boolean purchase(String sku) {
        return false;
    }

    public static void setOwned(String sku, boolean isOwned) {
        if (isOwned)
            owned.add(sku);
        else
            owned.remove(sku);
    }
}
