// Stand-in for the Appodeal ads SDK, written for this project: ad types are "loaded" in memory
// when cached and "shown" by a log line (tag "Appodeal"); callbacks run on the main looper.
// State is kept in the static fields below. Only the members the project calls.
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Appodeal {

    private static final String TAG = "Appodeal";

    public static final int INTERSTITIAL = 1;
    public static final int NON_SKIPPABLE_VIDEO = 2;

    /** Whether initialize has run. */
    private static boolean initialized;
    /** The app key given to initialize. */
    private static String appKey;
    /** The ad types given to initialize. */
    private static int initializedTypes;
    /** The ad types cached again automatically after initialize and after a show. */
    private static int autoCacheTypes = INTERSTITIAL | NON_SKIPPABLE_VIDEO;
    /** The ad types loaded and ready to show. */
    private static int loadedTypes;
    /** Every ad shown, in order, as its type. */
    private static final List<Integer> shownTypes = new ArrayList<>();
    private static com.appodeal.ads.utils.Log.LogLevel logLevel =
            com.appodeal.ads.utils.Log.LogLevel.none;
    private static InterstitialCallbacks interstitialCallbacks;
    private static NonSkippableVideoCallbacks nonSkippableVideoCallbacks;

    private Appodeal() {
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
        if (autoCache) {
            autoCacheTypes |= adTypes;
        } else {
            autoCacheTypes &= ~adTypes;
        }
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setNonSkippableVideoCallbacks(NonSkippableVideoCallbacks callbacks) {
        nonSkippableVideoCallbacks = callbacks;
    }

    public static void setLogLevel(com.appodeal.ads.utils.Log.LogLevel level) {
        logLevel = level;
    }

    public static void initialize(Activity activity, String key, int adTypes) {
        appKey = key;
        initializedTypes |= adTypes;
        initialized = true;
        Log.i(TAG, "initialized for " + typeNames(adTypes));
        if ((adTypes & autoCacheTypes) != 0) {
            cache(activity, adTypes & autoCacheTypes);
        }
    }

    /**
     * Loads each given type that was initialized and is not loaded yet; its loaded callback runs
     * from the main looper, after this returns.
     */
    public static void cache(Activity activity, int adTypes) {
        if (!initialized) {
            Log.w(TAG, "cache before initialize ignored");
            return;
        }
        final int toLoad = adTypes & initializedTypes & ~loadedTypes;
        if (toLoad == 0) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadedTypes |= toLoad;
                if (logLevel != com.appodeal.ads.utils.Log.LogLevel.none) {
                    Log.d(TAG, "loaded " + typeNames(toLoad));
                }
                if ((toLoad & INTERSTITIAL) != 0 && interstitialCallbacks != null) {
                    interstitialCallbacks.onInterstitialLoaded(false);
                }
                if ((toLoad & NON_SKIPPABLE_VIDEO) != 0 && nonSkippableVideoCallbacks != null) {
                    nonSkippableVideoCallbacks.onNonSkippableVideoLoaded();
                }
            }
        });
    }

    public static boolean isLoaded(int adType) {
        return (loadedTypes & adType) != 0;
    }

    /** Shows a loaded ad of the type: it is no longer loaded and its shown callback runs. */
    public static boolean show(Activity activity, int adType) {
        if (!isLoaded(adType)) {
            Log.w(TAG, "show " + typeNames(adType) + ": nothing loaded");
            return false;
        }
        int type = (adType & loadedTypes & INTERSTITIAL) != 0
                ? INTERSTITIAL : NON_SKIPPABLE_VIDEO;
        loadedTypes &= ~type;
        shownTypes.add(type);
        Log.i(TAG, "showing " + typeNames(type));
        if (type == INTERSTITIAL && interstitialCallbacks != null) {
            interstitialCallbacks.onInterstitialShown();
        } else if (type == NON_SKIPPABLE_VIDEO && nonSkippableVideoCallbacks != null) {
            nonSkippableVideoCallbacks.onNonSkippableVideoShown();
        }
        if ((type & autoCacheTypes) != 0) {
            cache(activity, type);
        }
        return true;
    }

    private static String typeNames(int adTypes) {
        StringBuilder names = new StringBuilder();
        if ((adTypes & INTERSTITIAL) != 0) {
            names.append("interstitial");
        }
        if ((adTypes & NON_SKIPPABLE_VIDEO) != 0) {
            names.append(names.length() > 0 ? ", " : "").append("non-skippable video");
        }
        return names.toString();
    }
}
