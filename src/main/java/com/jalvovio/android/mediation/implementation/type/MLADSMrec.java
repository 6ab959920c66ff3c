/*
 * Manages one medium-rectangle network ad view for one Activity, with no refresh timer. A new ad
 * is requested by createNewAd, after a failed load and whenever the view is hidden. loadNew
 * refuses while a load is in flight or while the running display total is below
 * MIN_TIME_BETWEEN_ADS_MS. show stamps the time of each display, canLoadNewAd adds the time since
 * that stamp to the total, and didLoad resets the total for each new ad. Events go to the
 * publisher callback on a new thread. Lifecycle callbacks for the bound Activity track background
 * state, redisplay the ad on resume and destroy it at the end.
 */
package com.jalvovio.android.mediation.implementation.type;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.jalvovio.android.mediation.IMLADSMrecCallback;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.jalvovio.android.mediation.implementation.util.MLADSViewPositionHelper;
import com.google.android.gms.ads.AdSize;

import java.util.concurrent.TimeUnit;

public class MLADSMrec
        implements IMLADSEventListener, Application.ActivityLifecycleCallbacks
{
    private static final long MIN_TIME_BETWEEN_ADS_MS = 2_000; // This variable helps to avoid requesting ads too often

    public IMLADSMrecCallback callback;
    /**
     * Set by createNewAd and cleared by destroy; loadNew refuses to load while it is false.
     */
    public boolean isAdCreated;
    public boolean isVisible; // reflects the state of the game. not necessarily if it's showing
    public boolean isLoaded;
    private Activity activity;
    private IMLADSAdView networkMrec;
    /**
     * show and hide leave the screen untouched until didLoad sets this view.
     */
    private View loadedMrecAdView;
    private int retryAttempt;
    /**
     * Set by onActivityPaused; while it is true, didLoad skips showing, and onActivityResumed
     * shows the ad later.
     */
    private boolean isOnBackground;
    private MLADSViewPositionHelper positionHelper;
    private int adWidthPixels;
    private int adHeightPixels;

    // Time and ad state tracking
    private long lastAdDisplayTime; // The last moment that this ad was being showed
    private long totalAdDisplayTime; // A value in ms representing the total ms this ad has been in display
    private boolean isLoadingAd; // True if we're loading a new Mrec ad

    public void initialize(Activity activity)
    {
        this.activity = activity;

        // Here setupAdSize runs synchronously on the calling thread, so both sizes are set before
        // the helper runnable below reads them.
        setupAdSize();

        // Helper used to rearrange the position of the published view
        activity.runOnUiThread(() ->
        {
            if (positionHelper == null)
            {
                positionHelper = new MLADSViewPositionHelper(activity, adWidthPixels, adHeightPixels);
            }
        });
    }

    public void createNetworkMrec(IMLADSAdView networkMrec)
    {
        if (networkMrec == null) { return; }

        Log.i("MLADSMrec", "Initialize");

        this.networkMrec = networkMrec;
        this.networkMrec.setEventListener(this);

        // Unregistered first, so a second initialization does not register this Mrec twice.
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public void createNewAd()
    {
        if (networkMrec == null) { return; }

        Log.i("MLADSMrec", "Create new Mediation Mrec");

        if (isAdCreated) { destroy(); }

        isAdCreated = true;

        activity.runOnUiThread(() ->
        {
            networkMrec.createNew(activity);
            // On the very first load lastAdDisplayTime is still 0, so canLoadNewAd adds the whole
            // current epoch time and lets the load through.
            loadNew();
        });
    }

    public void destroy()
    {
        isAdCreated = false;
        // A destroyed ad reports no result for a load in flight, so the next ad must not wait
        // for one.
        isLoadingAd = false;

        if (networkMrec == null) { return; }

        Log.i("MLADSMrec", "Destroy Mediation Mrec");

        activity.runOnUiThread(() -> networkMrec.destroy());
    }

    public void putOnTop()
    {
        Log.i("MLADSMrec", "Put on TOP");

        activity.runOnUiThread(() ->
        {
            if (positionHelper != null) { positionHelper.putOnTop(); }
        });
    }

    public void putOnBottom()
    {
        Log.i("MLADSMrec", "Put on BOTTOM");

        activity.runOnUiThread(() ->
        {
            if (positionHelper != null) { positionHelper.putOnBottom(); }
        });
    }

    public void setPosition(int x, int y)
    {
        Log.i("MLADSMrec", "Set Position: x: " + x + ", y: " + y);

        activity.runOnUiThread(() ->
        {
            if (positionHelper != null) { positionHelper.setPosition(x, y); }
        });
    }

    public void setVisible(boolean visible)
    {
        Log.i("MLADSMrec", "Set Visible: " + visible);

        // To avoid unnecessary operations, only proceed if the visibility state changed
        if (visible && !isVisible)
        {
            // The network is told onShown and onHidden inside show and hide, and only when a
            // loaded view exists.
            show();
        }
        else if (!visible && isVisible)
        {
            hide();
        }
    }

    /**
     * The sizes are set synchronously in initialize, so these values are valid right after it
     * returns.
     */
    public float getHeightInPixels()
    {
        return adHeightPixels;
    }

    public float getWidthInPixels()
    {
        return adWidthPixels;
    }

    // region IMLADSEventListener

    @Override
    public void didLoad(String name, float expectedRevenue, View loadedMrecAdView)
    {
        Log.i("MLADSMrec", "LOADED with expected revenue: "
                + expectedRevenue + " (adapter: " + name + ")");

        isLoaded = true;
        // Cleared so that a following loadNew is not refused as a load in flight.
        isLoadingAd = false;
        retryAttempt = 0;

        // The new ad starts with no display time, so it must be shown for the minimum before the
        // next load.
        resetTotalScreenTime();

        this.loadedMrecAdView = loadedMrecAdView;

        // In the background the view is not attached now; isVisible stays true, so
        // onActivityResumed calls show later.
        if (isVisible && !isOnBackground)
        {
            Log.i("MLADSMrec", "Try to show...");

            show();
        }

        new Thread(() ->
        {
            IMLADSMrecCallback callback = this.callback;
            if (callback != null) { callback.onAdLoaded(expectedRevenue, name); }
        }).start();
    }

    @Override
    public void didFailToLoad(String errorMessage)
    {
        Log.i("MLADSMrec", "Fail to Load: " + errorMessage);

        // Cleared so the retry below is not refused as a load in flight.
        isLoadingAd = false;

        retryAttempt++;

        // Delay is 2^min(6, retryAttempt) seconds: 2000 ms after the first failure and 64000 ms
        // from the sixth on.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        Log.i("MLADSMrec", "Try loading again in seconds: " + (delayMillis / 1000.0f));

        // The retry still goes through canLoadNewAd, which adds the time since the last show to
        // the running total.
        new Handler(Looper.getMainLooper()).postDelayed(this::loadNew, delayMillis);
    }

    @Override
    public void willPresent() { /* Not used with Mrec's */ }

    @Override
    public void didDismiss(boolean isEarned) { }

    @Override
    public void onPaidEvent(long microValue, String currencyCode, String networkName)
    {
        Log.i("MLADSMrec", "On paid event in microValue: " + microValue
                + ", currency: " + currencyCode + ", adapterName: " + networkName);

        new Thread(() ->
        {
            IMLADSMrecCallback callback = this.callback;
            if (callback != null) { callback.onPaidEvent(microValue, currencyCode, networkName); }
        }).start();
    }

    @Override
    public void didRewardUser() { /* Not used with Mrec's */ }

    // endregion

    // region ActivityLifecycleCallbacks Methods

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        if (this.activity == activity)
        {
            Log.i("MLADSMrec", "On Activity resume");

            isOnBackground = false;

            // show runs again on every resume while the ad is visible, which re-attaches the view
            // and restamps lastAdDisplayTime.
            if (isVisible)
            {
                Log.i("MLADSMrec", "Try to show...");

                show();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        if (this.activity == activity)
        {
            Log.i("MLADSMrec", "On Activity pause");

            // Only the flag is set; the view is left as it is.
            isOnBackground = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        if (this.activity == activity)
        {
            destroy();
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    // endregion

    private void loadNew()
    {
        // Abort if ad isn't created or we're already loading a Mrec ad
        if (!isAdCreated || isLoadingAd)
        {
            Log.i("MLADSMrec", "Could not load a new ad. Created: " + isAdCreated + ", loading: " + isLoadingAd);
            return;
        }

        // Abort with regard to minimum time between ads
        if (!canLoadNewAd())
        {
            // Worked case: after a didLoad, the ad is shown at t=10000 and hidden at 11500, so the
            // total is 1500, below 2000, and the load is refused. A later call at 12200 adds 2200
            // more, giving 3700, and the load goes ahead.
            Log.i("MLADSMrec", "Could not load a new ad. Total screen time: " + totalAdDisplayTime
                    + " (minimum: " + MIN_TIME_BETWEEN_ADS_MS + ")");
            return;
        }

        Log.i("MLADSMrec", "LOAD");

        // Set before the load is posted, so a second loadNew from another thread is refused.
        // didLoad and didFailToLoad clear it again.
        isLoadingAd = true;

        activity.runOnUiThread(() ->
        {
            if (networkMrec != null)
            {
                networkMrec.load();
            }
        });
    }

    private void show()
    {
        isVisible = true;

        if (loadedMrecAdView == null || positionHelper == null) { return; }

        activity.runOnUiThread(() ->
        {
            positionHelper.showAdView(loadedMrecAdView);

            // The timestamp is taken on the UI thread, when the view is actually attached.
            registerShowTimestamp();

            Log.i("MLADSMrec", "SHOW");

            if (networkMrec != null)
            {
                networkMrec.onShown();
            }
        });
    }

    private void hide()
    {
        isVisible = false;

        if (loadedMrecAdView == null || positionHelper == null) { return; }

        activity.runOnUiThread(() ->
        {
            positionHelper.hideAdView();

            Log.i("MLADSMrec", "HIDE");

            if (networkMrec != null)
            {
                networkMrec.onHidden();
            }
        });

        // Hiding requests the next ad, but only when a loaded view existed (the guard above
        // returns first otherwise), and only if canLoadNewAd passes.
        loadNew();
    }

    private void setupAdSize()
    {
        if (activity == null) { return; }

        // MEDIUM_RECTANGLE is 300 by 250 dp; at density 2.0 that gives 600 by 500 px.
        AdSize adSize = AdSize.MEDIUM_RECTANGLE;
        adHeightPixels = adSize.getHeightInPixels(activity);
        adWidthPixels = adSize.getWidthInPixels(activity);

        Log.i("MLADSMrec", "Set Mrec Ad Size in pixels: width: "
                + adWidthPixels + ", height: " + adHeightPixels);
    }

    private void registerShowTimestamp()
    {
        lastAdDisplayTime = System.currentTimeMillis();
    }

    private void resetTotalScreenTime()
    {
        totalAdDisplayTime = 0;
    }

    private boolean canLoadNewAd()
    {
        long currentTime = System.currentTimeMillis();
        // Every call adds the time elapsed since the last show, including time spent hidden, and
        // the sum is kept until the next didLoad; a refused call still raises the total.
        totalAdDisplayTime += currentTime - lastAdDisplayTime;
        return totalAdDisplayTime >= MIN_TIME_BETWEEN_ADS_MS;
    }
}
