// Stand-in for Google Play services' AdvertisingIdClient, written for this project: the device's
// advertising id, made once per process. Only the members the project and the Flurry SDK call.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    /** This device's advertising id. */
    private static String advertisingId = UUID.randomUUID().toString();

    private AdvertisingIdClient() {
    }

    /** Blocking in the real library, so callers run it off the main thread. */
    public static Info getAdvertisingIdInfo(Context context) throws IOException,
            GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        return new Info(advertisingId, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
