/*
 * Passes d, e and w calls unchanged to android.util.Log, together with the caller's tag, message
 * and, for w, the throwable.
 */
package com.peldara.sdk.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }
}
