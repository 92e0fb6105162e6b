/*
 * Tests the game screen's AdsHelper, which is read out of GameActivity by reflection. startGame
 * records the looper time t0 the screen was made at; at(ms) runs the main looper to t0 plus ms,
 * which drives the provider's poll, while rewind moves the provider's _lastSeenAdTime back,
 * because the wall clock does not advance with the looper. shown reads the static list of ad types
 * shown, in show order. Each test calls startGame first, since ads, t0 and screen are only set
 * there.
 */
package com.talsazo.multi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import com.appodeal.ads.Appodeal;
import com.talsazo.multi.AdProviders.AppoDealProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * In-game ads through the game screen's AdsHelper over the Appodeal stand-in. The looper's
 * clock runs the poll; the provider reads the wall clock (Calendar), which Robolectric does not
 * move, so minutes pass by moving the provider's last-ad time back (rewind).
 */
public class AdsHelperTest extends AppTestBase {

    /**
     * Boxed so they compare equal to the elements of the shown list.
     */
    private static final Integer INS = Appodeal.INTERSTITIAL, VIDEO = Appodeal.NON_SKIPPABLE_VIDEO;
    private AdsHelper ads;
    private long t0;
    private ActivityController<GameActivity> screen;

    /** Opens the game screen from the start button; t0 is the looper time it was made at. */
    private GameActivity startGame() throws Exception {
        StartActivity start = startApp();
        start.findViewById(R.id.btn_start).performClick();
        // Taken before setup, so the poll's ticks fall at fixed offsets from t0.
        t0 = SystemClock.uptimeMillis();
        screen = Robolectric.buildActivity(GameActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        GameActivity game = screen.get();
        // adsHelper is a private field of the game screen.
        Field f = GameActivity.class.getDeclaredField("adsHelper");
        f.setAccessible(true);
        ads = (AdsHelper) f.get(game);
        return game;
    }

    /** Runs the main looper until ms after the game screen was made. */
    private void at(long ms) {
        // The duration is measured from the current uptime, so at(20_100) lands at t0 + 20,100 ms
        // whatever ran before.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(t0 + ms - SystemClock.uptimeMillis()));
    }

    /** As if the given minutes had passed since the provider's last interstitial. */
    private void rewind(int minutes) throws Exception {
        Field f = AppoDealProvider.class.getDeclaredField("_lastSeenAdTime");
        f.setAccessible(true);
        Object provider = ads.adProviders.get(0);
        // rewind(11) subtracts 660,000 ms from the stored time.
        f.set(provider, new Date(((Date) f.get(provider)).getTime() - minutes * 60_000L));
    }

    @SuppressWarnings("unchecked")
    private static List<Integer> shown() throws Exception {
        return (List<Integer>) getStatic(Appodeal.class, "shownTypes");
    }

    @Test
    public void gameShowsInterstitialAndVideoOnTheMainLooper() throws Exception {
        startGame();
        // Requested from another thread: nothing shows until the main looper runs.
        Thread worker = new Thread(ads::showInterstitial);
        worker.start();
        worker.join();
        assertTrue(shown().isEmpty());
        idle();
        assertEquals(Arrays.asList(INS), shown());
        // The video is loaded first, then shown.
        ads.requestVideo();
        idle();
        ads.showVideo();
        idle();
        assertEquals(Arrays.asList(INS, VIDEO), shown());
    }

    @Test
    public void initializesOnceWithoutAutoCacheAndShowsNoExitAd() throws Exception {
        GameActivity game = startGame();
        Object provider = ads.adProviders.get(0);
        // The provider is registered for both ad types' callbacks, with auto-caching off; only the
        // interstitial is loaded at start.
        assertSame(provider, getStatic(Appodeal.class, "interstitialCallbacks"));
        assertSame(provider, getStatic(Appodeal.class, "nonSkippableVideoCallbacks"));
        assertEquals(0, getStatic(Appodeal.class, "autoCacheTypes"));
        assertTrue(Appodeal.isLoaded(INS));
        assertFalse(Appodeal.isLoaded(VIDEO));
        // Callbacks are cleared, then initialize is called again; they stay null, so the second
        // call registers nothing.
        setStatic(Appodeal.class, "interstitialCallbacks", null);
        ads.initialize();
        assertNull(getStatic(Appodeal.class, "interstitialCallbacks"));
        // Back leaves the game without an exit ad.
        game.onBackPressed();
        idle();
        assertTrue(shown().isEmpty());
    }

    @Test
    public void pollShowsOnlyAfterTenMinutesAndCachesEveryTick() throws Exception {
        startGame();
        // The poll ticks every 10 s; the first tick, under ten minutes since the last ad, shows
        // nothing.
        at(10_100);
        assertTrue(shown().isEmpty());
        rewind(11);
        at(20_099);
        assertTrue(shown().isEmpty());
        // After an 11-minute rewind, the tick at 20,100 ms shows one interstitial; 20,099 ms is
        // still before it.
        at(20_100);
        assertEquals(1, shown().size());
        assertFalse(Appodeal.isLoaded(INS));
        // The next tick caches a new interstitial.
        at(30_100);
        assertTrue(Appodeal.isLoaded(INS));
        // Rewinding only ten minutes is not enough for the next tick to show.
        rewind(10);
        at(40_100);
        assertEquals(1, shown().size());
        // One more minute (eleven in all) lets a direct request show at once; the tick at 60,100
        // ms then shows nothing, the last-ad time having been reset.
        rewind(1);
        ads.showInterstitial();
        idle();
        assertEquals(2, shown().size());
        at(60_100);
        assertEquals(2, shown().size());
    }

    @Test
    public void pollEndsWithTheGameScreen() throws Exception {
        startGame();
        // With the screen destroyed, no poll tick shows an ad even after the gap.
        screen.pause().stop().destroy();
        rewind(11);
        at(20_100);
        assertTrue(shown().isEmpty());
    }

    @Test
    public void keptInterstitialRequestIsServedOnLoadOnceTheGapPassed() throws Exception {
        startGame();
        // The first request shows the loaded interstitial; the second, with none loaded, is kept
        // instead of shown.
        ads.showInterstitial();
        idle();
        ads.showInterstitial();
        at(10_100);
        assertEquals(1, shown().size());
        ads.showInterstitial();
        idle();
        rewind(11);
        at(20_100);
        // Past the gap, two more are shown by 20,100 ms, the kept request being served when an ad
        // loads.
        assertEquals(3, shown().size());
        rewind(11);
        at(30_100);
        // After one more rewind and tick, nothing further is shown.
        assertEquals(3, shown().size());
    }

    @Test
    public void videoRequestedBeforeLoadShowsOnceItLoads() throws Exception {
        startGame();
        // A video asked for before it loads is kept; the following load shows it.
        ads.showVideo();
        ads.requestVideo();
        idle();
        assertEquals(Arrays.asList(VIDEO), shown());
        // Another request only loads a video; nothing more is shown.
        ads.requestVideo();
        idle();
        assertEquals(1, shown().size());
        assertTrue(Appodeal.isLoaded(VIDEO));
    }
}
