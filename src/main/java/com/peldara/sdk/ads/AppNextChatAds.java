/*
 * Wraps one Appnext API client as a process-wide singleton that fetches chat ads one at a time and
 * caches them as binders. getInstance creates or reuses the instance and swaps in the caller's
 * listener. loadAds either requests a single ad or, if the cache is non-empty, hands the whole
 * cache to the listener. Loaded ads are appended to the cache and announced, and getNativeAd pops
 * them from its front. Binders report impressions and clicks back through this object to the API.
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

public class AppNextChatAds implements AppnextAPI.AppnextAdListener
        , NativeAdListener {
    private final static String TAG = "AppNextChatAds";

    private static AppNextChatAds sInstance;
    private AppnextAPI mApi;

    /**
     * Blocks a second request while one is in flight; it is cleared both on success and on error.
     */
    private boolean isLoading = false;
    private ArrayList<ChatNativeAdBinder> nativeBinders = new ArrayList<>();

    private LoadListener<ChatNativeAdBinder> listener;

    private AppNextChatAds(Context context
            , LoadListener<ChatNativeAdBinder> listener) {
        Appnext.init(context);

        mApi = new AppnextAPI(context, MilkShake.PLACEMENT_ID);
        mApi.setAdListener(this);
        mApi.setCreativeType("static");

        this.listener = listener;
    }

    /**
     * Only the first call's context is used; the latest caller's listener receives the ads.
     */
    public static AppNextChatAds getInstance(Context context
            , LoadListener<ChatNativeAdBinder> listener) {
        if (sInstance == null) {
            sInstance = new AppNextChatAds(context, listener);
        }
        sInstance.listener = listener;
        return sInstance;
    }

    public void loadAds() {
        if (nativeBinders.isEmpty()) {
            if (!isLoading) {
                isLoading = true;
                mApi.loadAds(new AppnextAdRequest()
                        .setCount(1));
            }
        } else {
            // The cached list itself is passed, so the listener sees later removals made by
            // getNativeAd.
            listener.onAdsLoaded(nativeBinders);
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
        for (AppnextAd ad : list) {
            nativeBinders.add(new ChatNativeAdBinder(ad, this));
        }
        listener.onAdsLoaded(nativeBinders);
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
     * Returns null when the cache is empty, after starting a load whose result goes to the
     * listener rather than to this caller.
     */
    public ChatNativeAdBinder getNativeAd() {
        if (nativeBinders.isEmpty()) {
            loadAds();
            return null;
        } else {
            return nativeBinders.remove(0);
        }
    }
}
