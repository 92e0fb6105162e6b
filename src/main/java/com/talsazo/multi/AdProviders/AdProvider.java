/*
 * Abstract base for ad-network adapters. It keeps the hosting activity and an initialization flag
 * that subclasses read and set. Subclasses must implement request, isReady and show. Every other
 * hook is a no-op by default, except that supportsExitAd reports false and isEnabled reports true.
 */
package com.talsazo.multi.AdProviders;

import android.app.Activity;
import android.os.Bundle;

public abstract class AdProvider {

    /**
     * Starts false and is changed only through setIsInitialized, so subclasses decide when setup
     * counts as done.
     */
    private boolean _isInitialized;
    private Activity activity;

    protected AdProvider(Activity activity) {
        _isInitialized = false;
        this.activity = activity;
    }

    protected boolean isInitialized() {
        return _isInitialized;
    }

    protected void setIsInitialized(boolean value) {
        _isInitialized = value;
    }

    protected Activity getActivity() {
        return activity;
    }

    public void initialize() {
    }

    public void setDebugData(boolean isTestMode) {
    }

    public abstract void request();

    public abstract boolean isReady();

    public abstract void show();

    public void showInterstitial() {
    }

    public void showExitAd() {
    }

    public boolean supportsExitAd() {
        return false;
    }

    public void showSplash(Bundle savedInstanceState) {
    }

    public boolean isEnabled() {
        return true;
    }

    public void showVideoAd() {
    }


}
