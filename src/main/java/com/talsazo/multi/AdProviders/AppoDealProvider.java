/*
 * Wraps the Appodeal SDK for interstitials and non-skippable videos, with auto-caching off so that
 * every load is requested explicitly. initialize registers this object for both callback types,
 * starts the SDK, caches one interstitial and starts a repeating handler poll. A show call that
 * finds no loaded ad sets a pending flag, and the matching load callback consumes it. The poll and
 * the load callback show an interstitial only when more than INS_INTERVAL_MINS have passed since
 * _lastSeenAdTime; showInterstitial skips that check. Every display goes through showAd.
 */
package com.talsazo.multi.AdProviders;

import android.app.Activity;
import android.os.Handler;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.NonSkippableVideoCallbacks;
import com.appodeal.ads.utils.Log;
import com.talsazo.multi.Utils.Utilities;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

public class AppoDealProvider extends AdProvider implements InterstitialCallbacks, NonSkippableVideoCallbacks {

    /**
     * The value from Utilities.getTimeDiffInMins must be strictly greater than this, so a result
     * of exactly 10 does not show an ad.
     */
    public static final int INS_INTERVAL_MINS = 10;
    /**
     * Poll period in milliseconds: 10 * 1000 = 10 000 ms, or 10 s. The first poll waits 10 100 ms.
     */
    public static final int INS_INTERVAL = 10 * 1000;
    /**
     * Bitmask covering both ad types, used for the auto-cache setting and for SDK initialization.
     */
    private static final int adTypes = Appodeal.INTERSTITIAL | Appodeal.NON_SKIPPABLE_VIDEO;
    private static final String LOG_TAG = AppoDealProvider.class.getName();
    private final String APP_ID = "YOUR_APPODEAL_APP_KEY";
    private boolean _isVideoRequested = false;
    private boolean _isInsRequested = false;
    /**
     * Set at construction, so neither the poll nor the load callback shows an interstitial during
     * the first INS_INTERVAL_MINS.
     */
    private Date _lastSeenAdTime;
    private Timer _insTimer;
    private Handler mMainLooperHandler;
    private Handler mInsHandler;

    public AppoDealProvider(Activity activity) {
        super(activity);
        this._lastSeenAdTime = new Date(System.currentTimeMillis());
        this._insTimer = new Timer();
        // Bound to the activity's main looper, so showAd always reaches the UI thread.
        this.mMainLooperHandler = new Handler(getActivity().getMainLooper());
        // Bound to the looper of the constructing thread, which must have one; the interstitial
        // poll runs there.
        this.mInsHandler = new Handler();
    }

    @Override
    public void initialize() {
        super.initialize();
        // Guards against repeat calls registering callbacks again or starting a second poll.
        if (!isInitialized()) {
            setDebugData(false);
            Appodeal.setAutoCache(adTypes, false);
            Appodeal.setInterstitialCallbacks(this);
            Appodeal.setNonSkippableVideoCallbacks(this);
            Appodeal.initialize(getActivity(), APP_ID, adTypes);
            setIsInitialized(true);
            // Caches the first interstitial so that an early poll can find one loaded.
            Appodeal.cache(getActivity(), Appodeal.INTERSTITIAL);
            mInsHandler.postDelayed(getInsRunnable(), INS_INTERVAL + 100);
        }
    }

    // Shows a loaded interstitial once enough minutes have passed since the last one, then reschedules itself.
    private Runnable getInsRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // The poll, and the provider's timer, end with the activity that holds them.
                if (getActivity().isDestroyed()) {
                    _insTimer.cancel();
                    return;
                }
                Date now = Calendar.getInstance().getTime();
                long diffInMin = Utilities.getTimeDiffInMins(now, _lastSeenAdTime);

                // Example: last seen at 12:00 and polled at 12:11 gives 11 > 10, so the ad shows;
                // a poll at 12:10 gives 10 and does not.
                if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                    if (diffInMin > INS_INTERVAL_MINS) {
                        _lastSeenAdTime = now;
                        showAd(Appodeal.INTERSTITIAL);
                    }
                }

                // Runs on every poll, whether or not an ad was shown, because auto-caching is off.
                Appodeal.cache(getActivity(), Appodeal.INTERSTITIAL);
                // Each run posts a new runnable, so polling repeats every 10 s until the activity
                // is destroyed.
                mInsHandler.postDelayed(getInsRunnable(), INS_INTERVAL);
            }
        };
    }

    @Override
    public void setDebugData(boolean isTestMode) {
        super.setDebugData(isTestMode);
        if (isTestMode) {
            Appodeal.setLogLevel(Log.LogLevel.debug);
        }
    }

    @Override
    public void request() {
        // Caches only video; interstitials are cached by initialize and the poll.
        Appodeal.cache(getActivity(), Appodeal.NON_SKIPPABLE_VIDEO);
    }

    @Override
    public boolean isReady() {
        // Reports true whether or not any ad has loaded.
        return true;
    }

    @Override
    public void show() {
    }

    @Override
    public void showVideoAd() {
        if (Appodeal.isLoaded(Appodeal.NON_SKIPPABLE_VIDEO)) {
            showAd(Appodeal.NON_SKIPPABLE_VIDEO);
        } else {
            // No cache is requested here, so the video shows only after request() has loaded one.
            _isVideoRequested = true;
        }
    }

    @Override
    public void showInterstitial() {
        // Unlike the poll, this ignores INS_INTERVAL_MINS and shows any loaded interstitial at
        // once.
        Date now = Calendar.getInstance().getTime();
        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            _lastSeenAdTime = now;
            showAd(Appodeal.INTERSTITIAL);
        } else {
            _isInsRequested = true;
        }
    }

    private void showAd(final int adType) {
        // Posting moves Appodeal.show onto the main thread, whichever thread called showAd.
        mMainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                Appodeal.show(getActivity(), adType);
            }
        });
    }

    @Override
    public void onInterstitialLoaded(boolean isPrecache) {
        Date now = Calendar.getInstance().getTime();
        android.util.Log.d(LOG_TAG, "onInterstitialLoaded " + _lastSeenAdTime + " - " + now);
        if (_isInsRequested) {
            // If the interval has not yet passed, the flag stays set and a later load tries again.
            if (Utilities.getTimeDiffInMins(now, _lastSeenAdTime) > INS_INTERVAL_MINS) {
                _isInsRequested = false;
                _lastSeenAdTime = now;
                showAd(Appodeal.INTERSTITIAL);
            }
        }
    }

    @Override
    public void onNonSkippableVideoLoaded() {
        if (_isVideoRequested) {
            // Cleared before showing, so one request yields at most one video.
            _isVideoRequested = false;
            showAd(Appodeal.NON_SKIPPABLE_VIDEO);
        }
    }

    @Override
    public void onNonSkippableVideoFailedToLoad() {

    }

    @Override
    public void onNonSkippableVideoShown() {

    }

    @Override
    public void onNonSkippableVideoFinished() {

    }

    @Override
    public void onInterstitialFailedToLoad() {

    }

    @Override
    public void onInterstitialShown() {

    }

    @Override
    public void onInterstitialClicked() {

    }

    @Override
    public void onInterstitialClosed() {

    }

    @Override
    public void onNonSkippableVideoClosed(boolean finished) {

    }
}
