package com.google.android.gms.analytics;

/**
 * Stand-in for the analytics tracker, which is not rebuilt here: it keeps its three switches and
 * sends nothing.
 */
public class Tracker {
    public boolean exceptionReporting, advertisingIdCollection, autoActivityTracking;

    public void enableExceptionReporting(boolean on) {
        exceptionReporting = on;
    }

    public void enableAdvertisingIdCollection(boolean on) {
        advertisingIdCollection = on;
    }

    public void enableAutoActivityTracking(boolean on) {
        autoActivityTracking = on;
    }
}
