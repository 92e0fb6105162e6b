/*
 * Looks up the device's Google advertising ID in the background and delivers it, or null, through
 * the TaskResult given at construction.
 */
package com.peldara.sdk.tasks;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class GetAdvertisingIdTask extends AsyncTaskResult<Context, Void, String> {

    public GetAdvertisingIdTask(TaskResult<String> taskAdapter) {
        super(taskAdapter);
    }

    @Override
    protected String doInBackground(Context... params) {
        // Only the first Context passed to execute is used; calling execute with no arguments
        // throws here.
        Context context = params[0];
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
            e.printStackTrace();
        }
        // Stays null when Play Services is missing or needs repair, or on an IO error, so the
        // callback receives null.
        String adId = null;
        if (adInfo != null) {
            adId = adInfo.getId();
        }

        return adId;
    }
}
