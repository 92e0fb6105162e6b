// Stand-in for Google Play services' AdvertisingIdClient, written for this project: the device's
// advertising id, made once per process. Only the members the project calls.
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
        return new Info(advertisingId);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
