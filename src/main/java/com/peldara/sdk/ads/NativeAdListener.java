/*
 * Package-private sink for impression and click reports from binders.
 */
package com.peldara.sdk.ads;

import com.appnext.appnextsdk.API.AppnextAd;

interface NativeAdListener {
    void adImpression(AppnextAd appnextAd);
    void adClicked(AppnextAd appnextAd);
}
