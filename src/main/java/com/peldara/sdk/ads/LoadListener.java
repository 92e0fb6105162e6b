/*
 * Callback that receives a list of loaded ads of type T.
 */
package com.peldara.sdk.ads;

import java.util.List;

public interface LoadListener<T> {
    void onAdsLoaded(List<T> ads);
}
