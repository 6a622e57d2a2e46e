/*
 * Holds the shared settings in memory and writes them to private SharedPreferences. The fields
 * keep their defaults until load() copies the stored values in. Each save writes a single key with
 * apply(), which returns before the disk write ends, and it never changes the in-memory fields, so
 * callers set both.
 */
package com.splendapps.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings every app of the library keeps, in the SharedPreferences file "SaAppSettings".
 */
public class Settings {
    public SharedPreferences prefs;
    // 1 when the remove-ads purchase is owned, 0 when it is not.
    public int removeAdsStatus = 0;
    // The app's own rating condition holds, and the rating prompt was answered.
    public boolean ratingConditionMet = false, ratingAnswered = false;

    public Settings(Context context) {
        prefs = context.getSharedPreferences("SaAppSettings", Context.MODE_PRIVATE);
    }

    public void load() {
        // A missing key gives 0, the same as a purchase not owned.
        removeAdsStatus = prefs.getInt("RemoveAdsStatus", 0);
        ratingConditionMet = prefs.getBoolean("RatingConditionAppSpecific", false);
        ratingAnswered = prefs.getBoolean("RatingAnswered", false);
    }

    public void save(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void save(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void saveInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void saveBoolean(String key, boolean value) {
        // saveBoolean and putBoolean are other names for save(String, boolean).
        save(key, value);
    }

    public void putBoolean(String key, boolean value) {
        save(key, value);
    }
}
