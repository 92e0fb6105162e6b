// Stand-in for Firebase's FirebaseApp, written for this project: keeps the one default app of
// the process with its options. Only the members the project calls.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public final class FirebaseApp {

    private static final String TAG = "FirebaseApp";

    /** The default app; set once per process by initializeApp. */
    private static FirebaseApp defaultApp;

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    /** Creates the default app; a second default app in the same process is refused. */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (defaultApp != null) {
            throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
        }
        defaultApp = new FirebaseApp(options);
        Log.i(TAG, "Default FirebaseApp initialized: app " + options.applicationId
                + ", database " + options.databaseUrl + ", bucket " + options.storageBucket);
        return defaultApp;
    }
}
