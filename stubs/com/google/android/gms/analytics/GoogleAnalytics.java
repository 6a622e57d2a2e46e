package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it sends nothing.
 */
public class GoogleAnalytics {
    public int localDispatchPeriod;

    /**
     * The real getInstance returns one shared instance; this makes a new one on every call.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
