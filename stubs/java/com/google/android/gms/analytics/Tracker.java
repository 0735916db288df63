// Stand-in for Google Analytics v4's Tracker (play-services-analytics): sends nothing, logs each hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Logs every hit with the tag "GAv4" instead of sending it to Google's servers.
 */
public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("GAv4", trackingId + " " + params);
    }
}
