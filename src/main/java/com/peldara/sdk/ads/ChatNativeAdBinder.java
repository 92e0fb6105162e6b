/*
 * Renders one Appnext ad as a chat invitation inside a given container: it inflates a layout,
 * loads the ad image with Glide and fills in the title and invite text. Accept reports a click to
 * the owning ad source before notifying the chat callback, while decline only notifies the
 * callback. An impression is reported once the content is attached.
 */
package com.peldara.sdk.ads;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.appnextsdk.API.AppnextAd;
import com.bumptech.glide.Glide;
import com.jhs.approcketsdk.R;

public class ChatNativeAdBinder {
    private AppnextAd appnextAd;
    private NativeAdListener listener;

    private View adView;
    private Button accept;

    public ChatNativeAdBinder(AppnextAd appnextAd, NativeAdListener listener) {
        this.appnextAd = appnextAd;
        this.listener = listener;
    }

    /**
     * adView must be a ViewGroup, because it is cast to one both as the inflation parent and to
     * add the content.
     */
    public void bindToView(final View adView
            , String username
            , final ChatAdListener chatAdListener) {
        this.adView = adView;

        LayoutInflater inflater = LayoutInflater.from(adView.getContext());
        // Passing false keeps the inflated layout detached, so it is added explicitly only after
        // all its fields are filled.
        View contentView = inflater.inflate(R.layout.layout_chat_native_ad, (ViewGroup) adView, false);

        ImageView adImage = contentView.findViewById(R.id.ad_image);
        Glide.with(adImage.getContext()).load(appnextAd.getImageURL()).into(adImage);

        String inviteText = String.format("%s wants to play with you!", username);
        TextView invite = contentView.findViewById(R.id.ad_invite_text);
        invite.setText(inviteText);

        accept = contentView.findViewById(R.id.ad_accept_button);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.adClicked(appnextAd);
                chatAdListener.onAdAccept();
            }
        });

        Button decline = contentView.findViewById(R.id.ad_decline_button);
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatAdListener.onAdDecline();
            }
        });

        TextView title = contentView.findViewById(R.id.ad_title);
        title.setText(appnextAd.getAdTitle());

        ((ViewGroup) adView).addView(contentView);

        listener.adImpression(appnextAd);
    }

    /**
     * Reports a click to the owning ad source without notifying any chat callback.
     */
    public void adClick() {
        listener.adClicked(appnextAd);
    }

    public AppnextAd getAppnextAd() {
        return appnextAd;
    }

    public interface ChatAdListener {
        void onAdAccept();

        void onAdDecline();
    }
}
