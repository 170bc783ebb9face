/*
 * Stand-in for the analytics library's tracker. No package registry reachable from this build
 * serves that library, so this class is written from what the app uses: setUseSecure(boolean) and
 * send(Map). Hits are only logged; nothing is sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Logs the hits of one tracking id.
 */
public class Tracker {

    private static final String TAG = "Tracker";

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Kept for the callers; nothing is sent, so there is no transport to secure.
     */
    public void setUseSecure(boolean useSecure) {
    }

    public void send(Map<String, String> hit) {
        Log.d(TAG, trackingId + " " + hit);
    }
}
