/*
 * Builds the analytics helper once in onCreate, after the multidex base setup, so analytics start
 * at app launch.
 */
package com.talsazo.multi;

import android.support.multidex.MultiDexApplication;

public class GameApplication extends MultiDexApplication {
    private AnalyticsHelper analyticsHelper;

    @Override
    public void onCreate() {
        super.onCreate();

        analyticsHelper = new AnalyticsHelper(this);
    }
}
