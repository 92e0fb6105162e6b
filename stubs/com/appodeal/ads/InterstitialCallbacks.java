// Stand-in for Appodeal's InterstitialCallbacks, written for this project: the events of the
// interstitial ad type.
package com.appodeal.ads;

public interface InterstitialCallbacks {
    void onInterstitialLoaded(boolean isPrecache);

    void onInterstitialFailedToLoad();

    void onInterstitialShown();

    void onInterstitialClicked();

    void onInterstitialClosed();
}
