/*
 * Drives one network full-screen ad for one Activity. initialize stores the activity,
 * createNetworkInterstitial makes this object the ad's event listener, and createNewAd starts the
 * first load. Failed loads are retried after doubling delays, and a dismiss schedules the next
 * load. Each event is forwarded to the publisher callback on a new thread. show reports success
 * only when an ad was created and the network accepted the show request.
 */
package com.jalvovio.android.mediation.implementation.type;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.jalvovio.android.mediation.IMLADSInterstitialCallback;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;

import java.util.concurrent.TimeUnit;

public class MLADSInterstitial
        implements IMLADSEventListener
{
    public IMLADSInterstitialCallback callback;
    /**
     * Set by createNewAd and cleared by destroy; loadNew checks it, so retries and post-dismiss
     * loads scheduled before a destroy do nothing.
     */
    public boolean isAdCreated;
    /**
     * Set by didLoad and cleared when show succeeds.
     */
    public boolean isLoaded;
    private Activity activity;
    private IMLADSAdFullscreen networkInterstitial;
    private int retryAttempt;

    public void initialize(Activity activity)
    {
        this.activity = activity;
    }

    public void createNetworkInterstitial(IMLADSAdFullscreen networkInterstitial)
    {
        if (networkInterstitial == null) { return; }

        Log.i("MLADSInterstitial", "Initialize");

        this.networkInterstitial = networkInterstitial;
        this.networkInterstitial.setEventListener(this);
    }

    public void createNewAd()
    {
        if (networkInterstitial == null) { return; }

        Log.i("MLADSInterstitial", "Create new Mediation Interstitial");

        // An existing ad is destroyed first; its destroy is posted to the UI thread ahead of the
        // load below.
        if (isAdCreated) { destroy(); }

        isAdCreated = true;

        activity.runOnUiThread(() -> networkInterstitial.load(activity));
    }

    public void destroy()
    {
        isAdCreated = false;

        if (networkInterstitial == null) { return; }

        Log.i("MLADSInterstitial", "Destroy Mediation Interstitial");

        activity.runOnUiThread(() -> networkInterstitial.destroy());
    }

    public boolean show()
    {
        // The checks short-circuit in order, so networkInterstitial.show runs only when the first
        // two pass; a false from it leaves isLoaded unchanged.
        if (!isAdCreated || networkInterstitial == null || !networkInterstitial.show(activity))
        {
            return false;
        }

        isLoaded = false;

        return true;
    }

    // region IMLADSEventListener

    @Override
    public void didLoad(String name, float expectedRevenue, View adView)
    {
        Log.i("MLADSInterstitial", "LOADED with expected revenue: "
                + expectedRevenue + " (adapter: " + name + ")");

        isLoaded = true;
        retryAttempt = 0;

        // The callback is copied into a local on a fresh thread, so the null check and the call
        // see the same reference.
        new Thread(() ->
        {
            IMLADSInterstitialCallback callback = this.callback;
            if (callback != null) { callback.onAdLoaded(expectedRevenue, name); }
        }).start();
    }

    @Override
    public void didFailToLoad(String errorMessage)
    {
        Log.i("MLADSInterstitial", "Fail to Load: " + errorMessage);

        retryAttempt++;

        // Delay is 2^min(6, retryAttempt) seconds: 2, 4, 8, 16 and 32 s for attempts 1 to 5, then
        // 64 s from attempt 6 on.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        Log.i("MLADSInterstitial", "Try loading again in seconds: " + (delayMillis / 1000.0f));

        // Posted to the main looper, which is why loadNew can call the network directly without
        // runOnUiThread.
        new Handler(Looper.getMainLooper()).postDelayed(this::loadNew, delayMillis);
    }

    @Override
    public void willPresent()
    {
        Log.i("MLADSInterstitial", "WILL Present");

        new Thread(() ->
        {
            IMLADSInterstitialCallback callback = this.callback;
            if (callback != null) { callback.onAdOpening(); }
        }).start();
    }

    @Override
    public void didDismiss(boolean isEarned)
    {
        Log.i("MLADSInterstitial", "DID Dismiss. Did Show: " + isEarned);

        // The next ad is requested 200 ms after a dismiss, on the main looper, so one can be ready
        // for the following show.
        new Handler(Looper.getMainLooper()).postDelayed(this::loadNew, 200);

        new Thread(() ->
        {
            IMLADSInterstitialCallback callback = this.callback;
            if (callback != null) { callback.onAdClosed(isEarned); }
        }).start();
    }

    @Override
    public void didRewardUser() { }

    @Override
    public void onPaidEvent(long microValue, String currencyCode, String networkName)
    {
        Log.i("MLADSInterstitial", "On paid event in microValue: " + microValue
                + ", currency: " + currencyCode + ", adapterName: " + networkName);

        new Thread(() ->
        {
            IMLADSInterstitialCallback callback = this.callback;
            if (callback != null) { callback.onPaidEvent(microValue, currencyCode, networkName); }
        }).start();
    }

    // endregion

    private void loadNew()
    {
        // Runs on the calling thread; every caller here posts it to the main looper.
        if (isAdCreated && networkInterstitial != null)
        {
            networkInterstitial.load(activity);
        }
    }
}
