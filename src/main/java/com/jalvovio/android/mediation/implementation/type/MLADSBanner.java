/*
 * Wraps one network banner for one Activity. initialize measures an anchored adaptive size and
 * builds the position helper. createNetworkBanner attaches the network view and an optional
 * refresh timer, and createNewAd starts loading. Network events come back through the listener
 * methods, which show the loaded view or report it hidden according to isVisible, retry failures
 * with growing delays and forward results to the publisher callback on a new thread. Lifecycle
 * callbacks for the same Activity pause, resume and finally destroy the banner. initialize must
 * come first, since the other methods post their view work through activity.runOnUiThread.
 */
package com.jalvovio.android.mediation.implementation.type;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.jalvovio.android.mediation.IMLADSBannerCallback;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.jalvovio.android.mediation.implementation.util.MLADSTimer;
import com.jalvovio.android.mediation.implementation.util.MLADSViewPositionHelper;
import com.google.android.gms.ads.AdSize;

import java.util.concurrent.TimeUnit;

public class MLADSBanner
        implements IMLADSEventListener, Application.ActivityLifecycleCallbacks
{
    /**
     * Read on a new thread at each event, so it may be set or cleared at any time; while null,
     * events are only logged.
     */
    public IMLADSBannerCallback callback;
    /**
     * Set by createNewAd and cleared by destroy; loadNew does nothing while it is false, so
     * retries and timer runs that arrive after destroy are dropped.
     */
    public boolean isAdCreated;
    public boolean isVisible; // reflects the action of the publisher. not necessarily if it's showing
    public boolean isLoaded;
    private Activity activity;
    private IMLADSAdView networkBanner;
    /**
     * The latest view handed over by didLoad; show and hide leave the screen untouched until it is
     * set.
     */
    private View loadedBannerAdView;
    /**
     * Null when createNetworkBanner gets a refresh time of zero or less, and every use checks for
     * that.
     */
    private MLADSTimer refreshTimer;
    /**
     * Counts failed loads since the last success and sets the back-off delay in didFailToLoad.
     */
    private int retryAttempt;
    /**
     * True between onActivityPaused and onActivityResumed of the bound activity; while true, show
     * leaves the refresh timer paused.
     */
    private boolean isOnBackground;
    private MLADSViewPositionHelper positionHelper;
    /**
     * Filled in by setupAdSize on the UI thread, so both read 0 until that runnable has run.
     */
    private int adWidthPixels;
    private int adHeightPixels;

    public void initialize(Activity activity)
    {
        this.activity = activity;

        // setupAdSize posts its work before the helper runnable below, so the size is computed
        // first and the helper receives the measured height instead of 0. On the UI thread both
        // run at once, in the same order.
        setupAdSize();

        // Helper used to rearrange the position of the published view
        activity.runOnUiThread(() ->
        {
            // The null check keeps one helper across repeated initialize calls; a later call still
            // recomputes the size, but the helper keeps its first height.
            if (positionHelper == null)
            {
                positionHelper = new MLADSViewPositionHelper(activity, adHeightPixels);
            }
        });
    }

    /**
     * Needs initialize first, because it registers the lifecycle callbacks through activity. A
     * null networkBanner leaves all state unchanged.
     */
    public void createNetworkBanner(IMLADSAdView networkBanner, int refreshTimeInSeconds)
    {
        if (networkBanner == null) { return; }

        String log = "Initialize";
        if (refreshTimeInSeconds > 0)
        {
            log += " with refresh time in seconds: " + refreshTimeInSeconds;
        }
        Log.i("MLADSBanner", log);

        this.networkBanner = networkBanner;
        this.networkBanner.setEventListener(this);
        if (refreshTimeInSeconds > 0)
        {
            // The timer is given loadNew as its action; loadNew stops it before each load, and
            // show resumes it once a loaded view is displayed in the foreground.
            refreshTimer = new MLADSTimer(refreshTimeInSeconds, this::loadNew);
        }

        // Unregistered first, so a second initialization does not register this banner twice.
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public void createNewAd()
    {
        if (networkBanner == null) { return; }

        Log.i("MLADSBanner", "Create new Mediation Banner");

        // Destroying first stops the refresh timer and queues the network destroy ahead of
        // createNew below, so the old instance is torn down before the new one is created.
        if (isAdCreated) { destroy(); }

        // Set before posting, so the loadNew inside the runnable passes its isAdCreated check.
        isAdCreated = true;

        activity.runOnUiThread(() ->
        {
            networkBanner.createNew(activity);
            loadNew();
        });
    }

    public void destroy()
    {
        // Cleared before the null check, so any retry or timer run of loadNew that is still
        // pending returns at once.
        isAdCreated = false;

        if (networkBanner == null) { return; }

        Log.i("MLADSBanner", "Destroy Mediation Banner");

        if (refreshTimer != null) { refreshTimer.stop(); }

        activity.runOnUiThread(() -> networkBanner.destroy());
    }

    public void putOnTop()
    {
        Log.i("MLADSBanner", "Put on TOP");

        activity.runOnUiThread(() ->
        {
            if (positionHelper != null) { positionHelper.putOnTop(); }
        });
    }

    public void putOnBottom()
    {
        Log.i("MLADSBanner", "Put on BOTTOM");

        activity.runOnUiThread(() ->
        {
            if (positionHelper != null) { positionHelper.putOnBottom(); }
        });
    }

    public void setPosition(int x, int y)
    {
        Log.i("MLADSBanner", "Set Position: x: " + x + ", y: " + y);

        activity.runOnUiThread(() ->
        {
            if (positionHelper != null) { positionHelper.setPosition(x, y); }
        });
    }

    public void setVisible(boolean visible)
    {
        Log.i("MLADSBanner", "Set Visible: " + visible);

        // To avoid unnecessary operations, only proceed if the visibility state changed
        if (visible && !isVisible)
        {
            show();

            if (networkBanner != null)
            {
                // onShown is sent on every change to visible, even before any view has loaded;
                // show has already recorded the wish, so didLoad displays the view later.
                activity.runOnUiThread(() -> networkBanner.onShown());
            }
        }
        else if (!visible && isVisible)
        {
            hide();

            if (networkBanner != null)
            {
                activity.runOnUiThread(() -> networkBanner.onHidden());
            }
        }
    }

    /**
     * Returns 0 until setupAdSize's runnable has run on the UI thread.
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
    public void didLoad(String name, float expectedRevenue, View loadedBannerAdView)
    {
        Log.i("MLADSBanner", "LOADED with expected revenue: "
                + expectedRevenue + " (adapter: " + name + ")");

        isLoaded = true;
        // Reset so the next failure starts the back-off again at 2 seconds.
        retryAttempt = 0;

        this.loadedBannerAdView = loadedBannerAdView;

        // If the publisher wants the banner visible, show displays it and resumes the refresh
        // timer; otherwise the network is told that the banner is hidden.
        if (isVisible)
        {
            Log.i("MLADSBanner", "Try to show...");

            show();
        }
        else
        {
            activity.runOnUiThread(() -> networkBanner.onHidden());
        }

        // Publisher callbacks go out on a fresh thread, off the UI thread. The field is copied
        // into a local, so the null check and the call use the same reference.
        new Thread(() ->
        {
            IMLADSBannerCallback callback = this.callback;
            if (callback != null) { callback.onAdLoaded(expectedRevenue, name); }
        }).start();
    }

    @Override
    public void didFailToLoad(String errorMessage)
    {
        Log.i("MLADSBanner", "Fail to Load: " + errorMessage);

        retryAttempt++;

        // Delay is 2^min(6, retryAttempt) seconds: attempt 1 gives 2000 ms, attempt 3 gives 8000
        // ms, and from attempt 6 on it stays at 64000 ms.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        Log.i("MLADSBanner", "Try loading again in seconds: " + (delayMillis / 1000.0f));

        // Posted to the main looper; loadNew drops the retry if destroy ran in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(this::loadNew, delayMillis);
    }

    @Override
    public void willPresent()
    {
        Log.i("MLADSBanner", "Will present overlay screen");

        new Thread(() ->
        {
            IMLADSBannerCallback callback = this.callback;
            if (callback != null) { callback.onPresentScreen(); }
        }).start();
    }

    @Override
    public void didDismiss(boolean isEarned)
    {
        Log.i("MLADSBanner", "Did dismiss overlay screen");

        new Thread(() ->
        {
            IMLADSBannerCallback callback = this.callback;
            if (callback != null) { callback.onDismissScreen(); }
        }).start();
    }

    @Override
    public void didRewardUser() { }

    @Override
    public void onPaidEvent(long microValue, String currencyCode, String networkName)
    {
        Log.i("MLADSBanner", "On paid event in microValue: " + microValue
                + ", currency: " + currencyCode + ", adapterName: " + networkName);

        new Thread(() ->
        {
            IMLADSBannerCallback callback = this.callback;
            if (callback != null) { callback.onPaidEvent(microValue, currencyCode, networkName); }
        }).start();
    }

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
        // Lifecycle callbacks arrive for every activity of the application; only the one passed to
        // initialize is handled.
        if (this.activity == activity)
        {
            Log.i("MLADSBanner", "On Activity resume");

            isOnBackground = false;

            // A hidden banner already had its timer paused by hide, so only a visible one is
            // resumed and forwarded.
            if (isVisible)
            {
                if (refreshTimer != null) { refreshTimer.resume(); }

                if (networkBanner != null)
                {
                    networkBanner.onActivityResumed(activity);
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        if (this.activity == activity)
        {
            Log.i("MLADSBanner", "On Activity pause");

            isOnBackground = true;

            if (isVisible)
            {
                if (refreshTimer != null) { refreshTimer.pause(); }

                if (networkBanner != null)
                {
                    networkBanner.onActivityPaused(activity);
                }
            }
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
            // After destroying, it unregisters so this object stops receiving lifecycle events for
            // the finished activity.
            destroy();
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    // endregion

    private void loadNew()
    {
        if (!isAdCreated) { return; }

        // Stopping here makes a refresh cycle run load, then didLoad, then show (which resumes the
        // timer), then the timer calls loadNew again.
        if (refreshTimer != null) { refreshTimer.stop(); }

        Log.i("MLADSBanner", "LOAD");

        activity.runOnUiThread(() ->
        {
            if (networkBanner != null)
            {
                networkBanner.load();
            }
        });
    }

    private void show()
    {
        // Set before the guards, so a call made before any load records the wish and didLoad shows
        // the view later.
        isVisible = true;

        if (loadedBannerAdView == null || positionHelper == null) { return; }

        activity.runOnUiThread(() ->
        {
            positionHelper.showAdView(loadedBannerAdView);

            Log.i("MLADSBanner", "SHOW");
        });

        // In the background the timer stays paused; onActivityResumed resumes it when the activity
        // returns.
        if (refreshTimer != null && !isOnBackground)
        {
            refreshTimer.resume();
        }
    }

    private void hide()
    {
        isVisible = false;

        if (loadedBannerAdView == null || positionHelper == null) { return; }

        activity.runOnUiThread(() ->
        {
            positionHelper.hideAdView();

            Log.i("MLADSBanner", "HIDE");
        });

        if (refreshTimer != null)
        {
            refreshTimer.pause();
        }
    }

    private void setupAdSize()
    {
        if (activity == null) { return; }

        activity.runOnUiThread(() -> {

            // Calculate the ad size
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            adWidthPixels = displayMetrics.widthPixels;

            // If this code is running on Android 11 or above, update the ad width to get the
            // inset-adjusted full screen width.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                // On Android 11 and later, the width comes from the current window bounds instead
                // of the display metrics.
                adWidthPixels = activity.getWindowManager().getCurrentWindowMetrics().getBounds().width();
            }

            // Converts pixels to density-independent units for the adaptive size call. For
            // example, 1080 px at density 2.75 gives 392.7, which the cast truncates to 392.
            float adWidth = adWidthPixels / displayMetrics.density;
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) adWidth);
            // The height comes back in pixels for the current orientation; it is the value handed
            // to the position helper and returned by getHeightInPixels.
            adHeightPixels = adSize.getHeightInPixels(activity);

            Log.i("MLADSBanner", "Set Banner Ad Size in pixels: width: "
                    + adWidthPixels + ", height: " + adHeightPixels);
        });
    }
}
