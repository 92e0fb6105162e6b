// Stand-in for the AppNext SDK's native ad, written for this project: one ad of the in-memory
// inventory of AppnextAPI. Only the members the project calls.
package com.appnext.appnextsdk.API;

public class AppnextAd {

    private final String adTitle;
    private final String imageURL;

    AppnextAd(String adTitle, String imageURL) {
        this.adTitle = adTitle;
        this.imageURL = imageURL;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getImageURL() {
        return imageURL;
    }
}
