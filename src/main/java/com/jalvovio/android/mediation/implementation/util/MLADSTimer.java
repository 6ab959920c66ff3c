package com.jalvovio.android.mediation.implementation.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Repeating timer that runs task on the main looper and can pause and resume partway through an
 * interval.
 */
public class MLADSTimer {
    private long intervalMs;
    private long remainingTimeMs;
    private boolean isRunning;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastTickTime;

    private final Runnable task; // Aktion, die ausgeführt werden soll

    private final Runnable internalRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRunning) return;

            // Taken before the task as well, so a task that pauses the timer leaves a full
            // interval, and one that pauses or stops it is not rescheduled here.
            lastTickTime = System.currentTimeMillis();
            task.run();
            if (!isRunning) return;

            // The time is taken after the task, so time spent in the task does not count toward
            // the next interval.
            lastTickTime = System.currentTimeMillis();
            handler.postDelayed(this, intervalMs); // Wiederplanen
        }
    };

    public MLADSTimer(int refreshSeconds, Runnable action) {
        this.task = action;
        // For example, 30 seconds gives 30000 ms.
        this.intervalMs = refreshSeconds * 1000L;
        this.isRunning = false;
        this.remainingTimeMs = intervalMs;
    }

    // Startet den Timer
    public void start() {
        if (!isRunning) {
            Log.i("MLADSTimer", "START with MilliSeconds: " + remainingTimeMs);
            isRunning = true;
            // Dated back by the part of the interval already run, so a pause before the next tick
            // leaves the leftover time less the time since this start.
            lastTickTime = System.currentTimeMillis() - (intervalMs - remainingTimeMs);
            // After a pause, the first tick comes after the leftover time rather than a full
            // interval.
            handler.postDelayed(internalRunnable, remainingTimeMs);
        }
    }

    // Startet den Timer mit einer neuen Laufzeit
    public void start(int refreshSeconds) {
        // The interval is replaced even while running. The pending tick keeps its old delay, and
        // the new interval applies from the next tick.
        intervalMs = refreshSeconds * 1000L;
        remainingTimeMs = intervalMs;

        if (!isRunning) {
            Log.i("MLADSTimer", "START with MilliSeconds: " + remainingTimeMs);
            isRunning = true;
            lastTickTime = System.currentTimeMillis();
            handler.postDelayed(internalRunnable, remainingTimeMs);
        }
    }

    // Startet den Timer mit einer individuellen Zeit (in Millisekunden)
    public void startWithTime(int milliseconds) {
        if (isRunning) {
            stop(); // Stoppt den Timer, falls er bereits läuft
        }

        // Unlike start, this restarts a running timer so the new delay takes effect at once.
        intervalMs = milliseconds;
        remainingTimeMs = milliseconds;
        isRunning = true;
        lastTickTime = System.currentTimeMillis();

        Log.i("MLADSTimer", "START with MilliSeconds: " + remainingTimeMs);
        handler.postDelayed(internalRunnable, remainingTimeMs);
    }

    // Pausiert den Timer
    public void pause() {
        if (isRunning) {
            isRunning = false;
            handler.removeCallbacks(internalRunnable);

            long elapsedTime = System.currentTimeMillis() - lastTickTime;
            // For example, a 30000 ms interval paused 12000 ms after the last tick leaves 18000
            // ms. Resume then waits 18000 ms, and full intervals follow. The result is clamped at
            // 0.
            remainingTimeMs = Math.max(0, intervalMs - elapsedTime);

            Log.i("MLADSTimer", "PAUSE (Remaining: " + remainingTimeMs + ", Elapsed: " + elapsedTime + ")");
        }
    }

    // Setzt den Timer fort
    public void resume() {
        if (!isRunning) {
            Log.i("MLADSTimer", "RESUME (Remaining: " + remainingTimeMs + ")");
            isRunning = true;
            // Dated back as in start(), so pausing again keeps only what is left of the leftover.
            lastTickTime = System.currentTimeMillis() - (intervalMs - remainingTimeMs);
            handler.postDelayed(internalRunnable, remainingTimeMs);
        }
    }

    // Stoppt und setzt den Timer zurück
    public void stop() {
        Log.i("MLADSTimer", "STOP");
        isRunning = false;
        handler.removeCallbacks(internalRunnable);
        remainingTimeMs = intervalMs;
        lastTickTime = 0; // Timer zurücksetzen
    }

    // Gibt die Refresh-Intervall-Zeit in Sekunden zurück
    public int getRefreshTimeSeconds() {
        // Truncates, so 1500 ms reports 1.
        return (int) (intervalMs / 1000L);
    }

    // Gibt die Refresh-Intervall-Zeit in Millisekunden zurück
    public long getIntervalMs() {
        return intervalMs;
    }

    // Gibt die verbleibende Zeit in Sekunden zurück
    public int getRemainingTimeSeconds() {
        return (int) (remainingTimeMs / 1000L);
    }

    // Gibt die verbleibende Zeit in Millisekunden zurück
    public long getRemainingTimeMs() {
        return remainingTimeMs;
    }

    // Gibt zurück, ob der Timer läuft
    public boolean isRunning() {
        return isRunning;
    }
}
