// Stand-in for Google Analytics v4's GoogleAnalytics (play-services-analytics): hands out trackers
// that only log.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Entry point the app gets its Tracker from.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
