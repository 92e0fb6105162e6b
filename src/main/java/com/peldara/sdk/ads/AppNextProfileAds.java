/*
 * Fetches profile ads from Appnext, fifteen per request, starting a request as soon as it is
 * constructed, and wraps each result as a binder. A batch that arrives while a listener is set
 * goes straight to that listener. Otherwise the batch replaces the cache, which getNextNativeAd
 * pops one at a time and getNativeAds hands over whole. Binders report impressions and clicks back
 * through this object to the API.
 */
package com.peldara.sdk.ads;

import android.content.Context;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.appnext.base.Appnext;
import com.peldara.sdk.MilkShake;
import com.peldara.sdk.util.Logger;

import java.util.ArrayList;

public class AppNextProfileAds implements AppnextAPI.AppnextAdListener
        , NativeAdListener {
    private final static String TAG = "AppNextProfileAds";

    private static AppNextProfileAds sInstance;
    private AppnextAPI mApi;

    private boolean isLoading = false;
    private ArrayList<ProfileNativeAdBinder> nativeBinders = new ArrayList<>();

    private LoadListener<ProfileNativeAdBinder> listener;

    public AppNextProfileAds(Context context) {
        Appnext.init(context);

        mApi = new AppnextAPI(context, MilkShake.PLACEMENT_ID);
        mApi.setAdListener(this);
        mApi.setCreativeType("static");

        loadAds();
    }

    /**
     * Ignored while a request is in flight, so repeated calls leave at most one request pending.
     */
    private void loadAds() {
        if (!isLoading) {
            isLoading = true;
            mApi.loadAds(new AppnextAdRequest()
                    .setCount(15));
        }
    }

    public void finish() {
        sInstance = null;
        mApi.finish();
    }

    @Override
    public void onAdsLoaded(ArrayList<AppnextAd> list) {
        Logger.d(TAG, "onAdsLoaded: " + list.size());
        isLoading = false;
        ArrayList<ProfileNativeAdBinder> binders = new ArrayList<>();
        for (AppnextAd ad : list) {
            binders.add(new ProfileNativeAdBinder(ad, this));
        }
        // Once getNativeAds sets a listener, it is never cleared here, so every later batch
        // bypasses the cache. Without a listener the batch replaces the cache rather than being
        // appended to it.
        if (listener != null) {
            listener.onAdsLoaded(binders);
        } else {
            nativeBinders = binders;
        }
    }

    @Override
    public void onError(String error) {
        Logger.d(TAG, "onError: " + error);
        isLoading = false;
    }

    @Override
    public void adImpression(AppnextAd ad) {
        mApi.adImpression(ad);
    }

    @Override
    public void adClicked(AppnextAd ad) {
        mApi.adClicked(ad);
    }

    /**
     * Returns null when the cache is empty, after starting a load; its result fills the cache or
     * goes to a listener set earlier.
     */
    public ProfileNativeAdBinder getNextNativeAd() {
        if (nativeBinders.isEmpty()) {
            loadAds();
            return null;
        } else {
            return nativeBinders.remove(0);
        }
    }

    /**
     * The listener is kept only when the cache is empty; a non-empty cache is handed over at once
     * and a new, empty one takes its place.
     */
    public void getNativeAds(LoadListener<ProfileNativeAdBinder> listener) {
        if (nativeBinders.isEmpty()) {
            this.listener = listener;
            loadAds();
        } else {
            listener.onAdsLoaded(nativeBinders);
            nativeBinders = new ArrayList<>();
        }
    }
}
