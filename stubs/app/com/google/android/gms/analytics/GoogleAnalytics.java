package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics, whose servers can't be reached here: it hands out Trackers that
 * write their hits to the log.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
