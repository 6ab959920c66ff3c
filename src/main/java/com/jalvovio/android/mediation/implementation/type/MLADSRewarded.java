/*
 * Wraps one full-screen rewarded ad adapter, listens to its events, and keeps flags for whether an
 * ad was requested and whether one is loaded. The host calls initialize with an activity, then
 * createNetworkRewarded to attach the adapter, then createNewAd to start a load, then show to
 * present it. A failed load schedules another load on the main looper after a growing delay, and a
 * dismissal schedules one after 200 ms. Both go through loadNew, which does nothing once destroy
 * has cleared isAdCreated. Each event reaches the optional callback on a newly started thread.
 */
package com.jalvovio.android.mediation.implementation.type;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.jalvovio.android.mediation.IMLADSRewardedCallback;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;

import java.util.concurrent.TimeUnit;

public class MLADSRewarded implements IMLADSEventListener {
    private static final String TAG = "MLADSRewarded";

    private Activity activity;
    private IMLADSAdFullscreen networkRewarded;

    private int retryAttempt;

    public boolean isAdCreated;
    public boolean isLoaded;

    public IMLADSRewardedCallback callback;

    public void initialize(Activity activity) {
        this.activity = activity;
    }

    public void createNetworkRewarded(IMLADSAdFullscreen adAdapter) {
        if (adAdapter == null) return;

        Log.i(TAG, "Initialize");
        networkRewarded = adAdapter;
        networkRewarded.setEventListener(this);
    }

    /**
     * Needs initialize first because activity is dereferenced. Any earlier request is torn down
     * through destroy before the flag is set again.
     */
    public void createNewAd() {
        if (networkRewarded == null) return;

        Log.i(TAG, "Create new Mediation Rewarded");

        if (isAdCreated) {
            destroy();
        }

        isAdCreated = true;

        // Queued on the UI thread after any destroy queued just above, so the adapter is destroyed
        // before it loads again.
        activity.runOnUiThread(() -> {
            networkRewarded.load(activity);
        });
    }

    public void destroy() {
        // Cleared before the adapter check, so pending retries in loadNew stop even when no
        // adapter is set.
        isAdCreated = false;

        if (networkRewarded == null)
            return;

        Log.i(TAG, "Destroy Mediation Rewarded");

        activity.runOnUiThread(() -> {
            networkRewarded.destroy();
        });
    }

    public boolean show() {
        if (!isAdCreated || networkRewarded == null)
            return false;

        // Called on the caller's thread. isLoaded is cleared only when the adapter reports that it
        // showed; a false result leaves both flags unchanged.
        if (networkRewarded.show(activity)) {
            isLoaded = false;
            return true;
        }

        return false;
    }

    @Override
    public void didLoad(String adapter, float maxValue, View networkView) {
        Log.i(TAG, "LOADED with expected revenue: " + maxValue + " (adapter: " + adapter + ")");

        isLoaded = true;
        // Reset so that the next run of failures starts again at a 2 second delay.
        retryAttempt = 0;

        new Thread(() -> {
            // Read inside the new thread, so the callback set at the moment the thread runs gets
            // the event.
            IMLADSRewardedCallback callback = this.callback;
            if (callback != null)
                callback.onAdLoaded(maxValue, adapter);
        }).start();
    }

    @Override
    public void didFailToLoad(String error) {
        Log.i(TAG, "Fail to Load: " + error);

        retryAttempt++;
        // Delay is 2^min(6, retryAttempt) seconds: 2 s after the first failure, then 4 s and 8 s,
        // capped at 64 s from the sixth failure on.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        Log.i(TAG, "Try loading again in seconds: " + (delayMillis / 1000f));
        new Handler(Looper.getMainLooper()).postDelayed(this::loadNew, delayMillis);
    }

    /**
     * Shared by failure retries and post-dismiss reloads. It is skipped after destroy or before an
     * adapter is attached.
     */
    private void loadNew() {
        if (!isAdCreated || networkRewarded == null)
            return;

        networkRewarded.load(activity);
    }

    @Override
    public void willPresent() {
        Log.i(TAG, "WILL Present");

        new Thread(() -> {
            IMLADSRewardedCallback callback = this.callback;
            if (callback != null)
                callback.onAdOpening();
        }).start();
    }

    @Override
    public void didDismiss(boolean didShow) {
        Log.i(TAG, "DID Dismiss. Did Show: " + didShow);

        // Reloads after every dismissal, whether or not the ad showed, so another ad can be ready
        // for the next show.
        new Handler(Looper.getMainLooper()).postDelayed(this::loadNew, 200);

        new Thread(() -> {
            IMLADSRewardedCallback callback = this.callback;
            if (callback != null)
                callback.onAdClosed(didShow);
        }).start();
    }

    @Override
    public void onPaidEvent(long value, String currency, String adapter) {
        Log.i(TAG, "On paid event in microValue: " + value + ", currency: " + currency + ", adapterName: " + adapter);

        new Thread(() -> {
            IMLADSRewardedCallback callback = this.callback;
            if (callback != null)
                callback.onPaidEvent(value, currency, adapter);
        }).start();
    }

    @Override
    public void didRewardUser() {
        // Unlike the other events, the log line here also runs on the new thread.
        new Thread(() -> {
            Log.i(TAG, "Reward User!");
            IMLADSRewardedCallback callback = this.callback;
            if (callback != null)
                callback.onRewardUser();
        }).start();
    }
}
