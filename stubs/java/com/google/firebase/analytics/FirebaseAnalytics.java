/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics, which no registry reachable from
 * this project serves. Written for this project from what MyFirebaseAnalytics calls; it sends
 * nothing anywhere and only writes each event to the log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Only logged here; the real class sends events to Firebase.
        Log.d(TAG, "logEvent " + name + " " + params);
    }
}
