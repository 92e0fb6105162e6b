/*
 * Contract for objects that attach an ad's content to a view.
 */
package com.peldara.sdk.ads;

import android.view.View;

public interface AdBinder {
    void bindToView(View view);
}
