/*
 * Checks MLADSTimer, which runs its task on the main looper each interval, given in seconds to the
 * constructor. Pause and resume keep the time left in the current interval, while stop puts it
 * back to a full interval. The tests step the main looper in milliseconds so they land one ms
 * either side of each tick.
 */
package com.jalvovio.android.mediation.implementation.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MLADSTimerTest {
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pauseKeepsTheRemainingTimeResumeWaitsOnlyThatAndStopResets() {
        AtomicInteger ticks = new AtomicInteger();
        // A 10 s interval, so a full interval is 10_000 ms.
        MLADSTimer timer = new MLADSTimer(10, ticks::incrementAndGet);
        timer.start();
        idle(4_000);
        timer.pause();
        // 4 s of 10 elapsed leaves 6_000 ms.
        assertEquals(6_000, timer.getRemainingTimeMs());

        idle(20_000);
        assertEquals("no tick while paused", 0, ticks.get());
        timer.resume();
        // Running 2_000 of the 6_000 left leaves 4_000 at the next pause.
        idle(2_000);
        timer.pause();
        assertEquals("a second pause keeps what is left of the leftover", 4_000, timer.getRemainingTimeMs());
        timer.resume();
        // Resume waits only the 4_000 left: nothing at 3_999 ms, and one tick at the next ms.
        idle(3_999);
        assertEquals(0, ticks.get());
        idle(1);
        assertEquals(1, ticks.get());
        idle(10_000);
        assertEquals("then every full interval", 2, ticks.get());

        // Three seconds into the next interval, stop discards that progress and resets to 10_000;
        // no tick comes while stopped, and start waits a full 10 s.
        idle(3_000);
        timer.stop();
        assertEquals(10_000, timer.getRemainingTimeMs());
        idle(30_000);
        assertEquals(2, ticks.get());
        timer.start();
        idle(10_000);
        assertEquals(3, ticks.get());
    }

    @Test
    public void aTaskThatPausesItsTimerLeavesAFullIntervalForTheNextResume() {
        AtomicInteger ticks = new AtomicInteger();
        MLADSTimer[] timer = new MLADSTimer[1];
        // The task pauses its own timer each time it fires.
        timer[0] = new MLADSTimer(15, () -> {
            ticks.incrementAndGet();
            timer[0].pause();
        });
        // Resume on a timer that was never started begins counting from a full interval.
        timer[0].resume();
        idle(15_000);
        assertEquals(1, ticks.get());
        // The pause inside the task comes after the tick has set a fresh 15_000 ms interval, so
        // nothing is lost from it.
        assertEquals(15_000, timer[0].getRemainingTimeMs());

        // Five seconds of idle while paused uses none of the interval: after resume the tick comes
        // only at the full 15 s.
        idle(5_000);
        timer[0].resume();
        idle(14_999);
        assertEquals("no early tick", 1, ticks.get());
        idle(1);
        assertEquals(2, ticks.get());
    }
}
