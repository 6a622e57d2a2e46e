package com.google.android.gms.analytics;

/**
 * Stand-in for the analytics tracker, which is not rebuilt here: it keeps its three switches and
 * sends nothing.
 */
public class Tracker {
    public boolean a, b, c;

    public void a(boolean on) {
        a = on;
    }

    public void b(boolean on) {
        b = on;
    }

    public void c(boolean on) {
        c = on;
    }
}
