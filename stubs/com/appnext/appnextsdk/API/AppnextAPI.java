// Stand-in for the AppNext SDK's native ads API, written for this project: ads come from an
// in-memory inventory, filled by addAd (the one member that is not the library's). Results reach
// the listener later, from the main looper, as from a network; impressions and clicks are
// written to the device log (tag "AppnextAPI"). Only the members the project calls.
package com.appnext.appnextsdk.API;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppnextAPI {

    private static final String TAG = "AppnextAPI";

    /** The ads on offer, in the order they are delivered. */
    private static final List<AppnextAd> inventory = new ArrayList<>();

    private final String placementId;
    private AppnextAdListener adListener;
    private String creativeType;
    private boolean finished;

    public AppnextAPI(Context context, String placementId) {
        this.placementId = placementId;
    }

    /** Puts one ad on offer for every AppnextAPI of the process. */
    public static void addAd(String adTitle, String imageURL) {
        synchronized (inventory) {
            inventory.add(new AppnextAd(adTitle, imageURL));
        }
    }

    public void setAdListener(AppnextAdListener adListener) {
        this.adListener = adListener;
    }

    public void setCreativeType(String creativeType) {
        this.creativeType = creativeType;
    }

    /**
     * Delivers up to the request's count of ads through onAdsLoaded, or onError when there is
     * no placement id or nothing on offer; either comes from the main looper, after this returns.
     */
    public void loadAds(AppnextAdRequest request) {
        final int count = request.count;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (finished || adListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(placementId)) {
                    adListener.onError("No placement id");
                    return;
                }
                ArrayList<AppnextAd> ads;
                synchronized (inventory) {
                    ads = new ArrayList<>(inventory.subList(0, Math.min(count, inventory.size())));
                }
                if (ads.isEmpty()) {
                    adListener.onError("No Ads");
                } else {
                    Log.d(TAG, "placement " + placementId + ": " + ads.size()
                            + " ads loaded, creative type " + creativeType);
                    adListener.onAdsLoaded(ads);
                }
            }
        });
    }

    public void adImpression(AppnextAd ad) {
        Log.i(TAG, "impression: " + ad.getAdTitle() + " (placement " + placementId + ")");
    }

    public void adClicked(AppnextAd ad) {
        Log.i(TAG, "click: " + ad.getAdTitle() + " (placement " + placementId + ")");
    }

    /** Ends this API: results still pending are dropped. */
    public void finish() {
        finished = true;
        adListener = null;
    }

    public interface AppnextAdListener {
        void onAdsLoaded(ArrayList<AppnextAd> ads);

        void onError(String error);
    }
}
