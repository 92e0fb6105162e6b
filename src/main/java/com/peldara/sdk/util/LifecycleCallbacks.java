/*
 * Keeps one count for the whole process: onActivityStarted raises it, onActivityStopped lowers it,
 * and isApplicationInForeground reads it. The count only moves once an Application registers an
 * instance. Every other callback is left empty.
 */
package com.peldara.sdk.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities; the app is in the foreground while the count is above 0.
 */
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * The field is static, so callers can check it without holding the registered instance.
     */
    private static int sStartedActivities = 0;

    public static boolean isApplicationInForeground() {
        return sStartedActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        sStartedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The floor at 0 keeps a stop with no counted start from pushing the count below 0.
        if (sStartedActivities > 0) {
            sStartedActivities--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
