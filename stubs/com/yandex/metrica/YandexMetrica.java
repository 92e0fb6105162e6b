// Stand-in for Yandex AppMetrica, written for this project: keeps the API key and writes the
// activation and each activity resumed and paused to the device log (tag "AppMetrica"). Only the
// members the project calls.
package com.yandex.metrica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class YandexMetrica {

    private static final String TAG = "AppMetrica";

    /** The API key given to activate, or null before. */
    private static String apiKey;

    private YandexMetrica() {
    }

    public static void activate(Context context, String key) {
        apiKey = key;
        Log.i(TAG, "activated for " + context.getPackageName() + " with key " + key);
    }

    public static void enableActivityAutoTracking(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                Log.i(TAG, "activity resumed: " + activity.getClass().getName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.i(TAG, "activity paused: " + activity.getClass().getName());
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
