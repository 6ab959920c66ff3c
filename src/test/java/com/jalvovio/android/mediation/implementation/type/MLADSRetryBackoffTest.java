/*
 * Checks the retry schedule of MLADSInterstitial after failed loads. A network that only counts
 * load calls and the Robolectric main looper let the test step time exactly. Each failure
 * schedules one retry, with a delay that doubles from 2 s and stops at 64 s, and a successful load
 * sets it back to 2 s.
 */
package com.jalvovio.android.mediation.implementation.type;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The retry after a failed load, written alike in the four ad wrappers; the interstitial's stands for all. */
@RunWith(RobolectricTestRunner.class)
public class MLADSRetryBackoffTest {
    /**
     * Runs the main-looper tasks due within this many ms, advancing its clock.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void failedLoadsRetryAfter2To64SecondsAndALoadResetsTheBackoff() {
        AtomicInteger loads = new AtomicInteger();
        // Only load matters here; each call bumps the counter.
        IMLADSAdFullscreen network = new IMLADSAdFullscreen() {
            public void setEventListener(IMLADSEventListener eventListener) { }
            public void destroy() { }
            public void load(Activity activity) { loads.incrementAndGet(); }
            public boolean show(Activity activity) { return false; }
        };
        MLADSInterstitial interstitial = new MLADSInterstitial();
        // Order: initialize, then createNetworkInterstitial, then createNewAd, which makes the
        // first load.
        interstitial.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        interstitial.createNetworkInterstitial(network);
        interstitial.createNewAd();
        assertEquals(1, loads.get());

        int expected = 1;
        // Delays double 2, 4 … 64 and stay at 64 on the seventh failure.
        for (long seconds : new long[] {2, 4, 8, 16, 32, 64, 64}) {
            interstitial.didFailToLoad("no fill");
            // One ms short of the delay nothing has retried; the last ms triggers exactly one
            // load.
            idle(seconds * 1000 - 1);
            assertEquals(expected, loads.get());
            idle(1);
            assertEquals("retry after " + seconds + " s", ++expected, loads.get());
        }

        // A success resets the backoff, so the next failure retries after 2 s again instead of 64.
        interstitial.didLoad("network", 0, null);
        interstitial.didFailToLoad("no fill");
        idle(2_000);
        assertEquals(expected + 1, loads.get());
    }
}
