/*
 * Starts analytics SDKs as soon as the helper is built. The constructor adds a Flurry provider and
 * an AppMetrica provider to a list, then calls init on each in that order. Each provider is a
 * non-static inner class, so it can only be created through an AnalyticsHelper instance. Each
 * subclass calls the empty base init and then configures its own SDK with the given Application.
 */
package com.talsazo.multi;

import android.app.Application;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsHelper {
    private Application app;
    List<AnalyticsProvider> analyticsProviders = new ArrayList<>();
    public AnalyticsHelper(Application app) {
        this.app = app;
        analyticsProviders.add(new FlurryProvider());
        analyticsProviders.add(new YandexMetricaProvider());
        for(AnalyticsProvider analyticsProvider: analyticsProviders){
            analyticsProvider.init(app);
        }
    }




    /**
     * Registers itself as the Flurry listener, so Flurry session events come back to this object.
     */
    public class FlurryProvider extends AnalyticsProvider implements FlurryAgentListener {
        private final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
        @Override
        void init(Application app) {
            super.init(app);
            // The agent logs at verbose level and records uncaught exceptions.
            FlurryAgent.Builder builder = new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .withCaptureUncaughtExceptions(true)
                    .withLogLevel(Log.VERBOSE)
                    .withListener(this);
            builder.build(app, FLURRY_API_KEY);


        }

        /**
         * The session-start callback does nothing.
         */
        @Override
        public void onSessionStarted() {

        }
    }

    /**
     * A shared base type so that one list can hold both SDK providers. Its init is a no-op.
     */
    public class AnalyticsProvider{
        void init(Application app){}
    }


    public class YandexMetricaProvider extends AnalyticsProvider{
        private String API_KEY = "YOUR_APPMETRICA_API_KEY";
        @Override
        void init(Application app) {
            super.init(app);
            // Initializing the AppMetrica SDK
            YandexMetrica.activate(app.getApplicationContext(), API_KEY);
            // Automatic tracking of user activity
            YandexMetrica.enableActivityAutoTracking(app);

        }
    }
}
