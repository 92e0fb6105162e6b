// Stand-in for the AppNext SDK's ad request, written for this project: how many ads to load. Only
// the members the project calls.
package com.appnext.appnextsdk.API;

public class AppnextAdRequest {

    int count = 1;

    public AppnextAdRequest setCount(int count) {
        this.count = count;
        return this;
    }
}
