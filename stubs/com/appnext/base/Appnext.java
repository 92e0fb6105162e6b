// Stand-in for the AppNext SDK's base initializer, written for this project. Only the members the
// project calls.
package com.appnext.base;

import android.content.Context;
import android.util.Log;

public class Appnext {

    private static boolean initialized;

    private Appnext() {
    }

    public static synchronized void init(Context context) {
        if (!initialized) {
            initialized = true;
            Log.i("Appnext", "initialized for " + context.getPackageName());
        }
    }
}
