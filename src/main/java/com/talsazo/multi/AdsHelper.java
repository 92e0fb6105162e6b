/*
 * Sends ad requests to an ordered list of ad providers. The constructor fills that list, and
 * initialize passes the call on to every provider in list order. showInterstitial, showVideo,
 * requestVideo and showExitAd each return at once when ads are off. Otherwise each walks the list
 * and acts only on the first provider that is enabled and ready.
 */
package com.talsazo.multi;

import android.app.Activity;

import com.talsazo.multi.AdProviders.AdProvider;
import com.talsazo.multi.AdProviders.AppoDealProvider;
import com.talsazo.multi.AdProviders.DummyAddProvider;

import java.util.ArrayList;
import java.util.List;

public class AdsHelper  {
    private Activity mainActivity;
    private boolean adsEnabled=true;
    List<AdProvider> adProviders = new ArrayList<>();
    DummyAddProvider dummyAddProvider;
    public AdsHelper(Activity mainActivity) {
         dummyAddProvider = new DummyAddProvider(mainActivity);
        // Field initializers run before the constructor body, so adsEnabled is already true here
        // and the list gets the AppoDeal provider.
        if(adsEnabled) {
            adProviders.add(new AppoDealProvider(mainActivity));
        }
    }

    public void initialize(){
          for(AdProvider adProvider : adProviders){
              adProvider.initialize();
          }
    }


    public void showInterstitial(){
        if(!adsEnabled) return;
        for(AdProvider adProvider : adProviders){
            // The break means at most one provider shows an ad per call. Later providers get a
            // turn only when earlier ones are disabled or not ready.
            if(adProvider.isEnabled()&&adProvider.isReady()) {
                adProvider.showInterstitial();
                 break;
            }
        }
    }

    public void showVideo() {
        if (!adsEnabled) return;
        for (AdProvider adProvider : adProviders) {
            if (adProvider.isEnabled() && adProvider.isReady()) {
                adProvider.showVideoAd();
                break;
            }
        }
    }

    public void requestVideo() {
        if (!adsEnabled) return;
        for (AdProvider adProvider : adProviders) {
            // The request goes only to a provider that already reports ready, not to one still
            // waiting for an ad.
            if (adProvider.isEnabled() && adProvider.isReady()) {
                adProvider.request();
                break;
            }
        }
    }

    public void showExitAd() {
        if (!adsEnabled) return;
        for (AdProvider adProvider : adProviders) {
            // Exit ads also need supportsExitAd, and they use the provider's generic show rather
            // than a typed show method.
            if (adProvider.isEnabled() && adProvider.supportsExitAd()&&adProvider.isReady()) {
                adProvider.show();
                break;
            }
        }
    }
}
