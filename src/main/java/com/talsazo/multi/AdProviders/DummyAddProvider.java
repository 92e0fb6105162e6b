/*
 * No-op provider: request and show do nothing and isReady always reports true, so the ad flow can
 * run with no network behind it.
 */
package com.talsazo.multi.AdProviders;

import android.app.Activity;

public class DummyAddProvider extends AdProvider {
    public DummyAddProvider(Activity activity) {
        super(activity);
    }

    @Override
    public void request() {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void show() {

    }
}
