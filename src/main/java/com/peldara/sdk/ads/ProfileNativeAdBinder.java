/*
 * Fills an existing profile-ad view with one Appnext ad's image and reports an impression on
 * binding. When the image is tapped, it reports a click to the owning ad source and logs an
 * analytics event through MilkShake.
 */
package com.peldara.sdk.ads;

import android.view.View;
import android.widget.ImageView;

import com.appnext.appnextsdk.API.AppnextAd;
import com.bumptech.glide.Glide;
import com.jhs.approcketsdk.R;
import com.peldara.sdk.MilkShake;
import com.peldara.sdk.util.Logger;

public class ProfileNativeAdBinder {
    private final static String TAG = "ProfileNativeAdBinder";

    private AppnextAd appnextAd;
    private NativeAdListener listener;

    private View adView;

    public ProfileNativeAdBinder(AppnextAd appnextAd, NativeAdListener listener) {
        this.appnextAd = appnextAd;
        this.listener = listener;
    }

    /**
     * The view must already contain an ImageView with id profile_ad_image, because nothing is
     * inflated here.
     */
    public void bindToView(final View adView) {
        this.adView = adView;

        ImageView adImage = adView.findViewById(R.id.profile_ad_image);
        Logger.d(TAG, "bindToView: " + appnextAd.getImageURL());
        Glide.with(adImage.getContext()).load(appnextAd.getImageURL())
                .into(adImage);

        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.adClicked(appnextAd);
                // The event name comes from a string resource, resolved through the tapped view's
                // context.
                MilkShake.getInstance()
                        .logEvent(v.getContext()
                        .getString(R.string.OtherUserProfileAdClicked));
            }
        });

        listener.adImpression(appnextAd);
    }

    public AppnextAd getAppnextAd() {
        return appnextAd;
    }
}
