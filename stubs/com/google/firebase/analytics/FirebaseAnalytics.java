// Stand-in for Firebase Analytics, written for this project: each logged event is written to the
// device log (tag "FirebaseAnalytics") instead of being sent. Only the members the project calls.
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
        Log.i(TAG, "Logging event: " + name + (params == null ? "" : " " + params));
    }
}
