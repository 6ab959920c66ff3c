/*
 * Loads one AdMob rewarded ad by walking a price-floor waterfall, and shows it with a reward
 * callback. The constructor keeps a copy of the items sorted from highest to lowest floor. load
 * sets the minimum floor, optionally raised by an uplift. startWaterfall then picks a starting
 * index, and loadCurrentWaterfallIndex requests each item's ad unit in turn, moving down on no
 * fill through tryNextWaterfallIndex. The run ends when an ad loads, an item's floor is at or
 * below the minimum, or the list ends. The loaded ad, its floor as revenue and its load time stay
 * in fields that show and the next load check against a five-minute expiry, while full-screen,
 * reward and paid events go to the public callback.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class MLADSPBMaxRewardedAdmob {

    private Activity activity;
    private ArrayList<MLADSWaterfallItem> waterfall;
    /**
     * Set by the caller after construction; each use checks it for null, so events are dropped
     * while it is unset.
     */
    public MLADSPBMaxRewardedAdmobCallback callback;

    /**
     * Floor an item must exceed to be requested; set by each load that gets past the reuse check,
     * and read by getFirstWaterfallIndex and loadCurrentWaterfallIndex.
     */
    private double minimumFloor;

    /**
     * How many items above the minimum to try, counted upward from the lowest floor that is still
     * above it; zero means start at the top of the list.
     */
    private int numTriesAboveMinimum;
    private double upliftPercentageAboveMinimum;

    /**
     * Set true on fill and cleared by show, stopWaterfall and expiry; dismissal clears only the
     * rewardedAd field, not this flag.
     */
    public boolean isLoaded = false;
    /**
     * Keeps load from starting a second waterfall while requests are in flight; cleared on fill or
     * stop.
     */
    private boolean isWaterfallRunning;
    private int waterfallIndex;

    /**
     * Holds the floor price of the item that filled, not an amount reported by the network; reset
     * to zero when a waterfall starts or stops or the ad expires.
     */
    public double revenue;
    public String adapterName;

    private RewardedAd rewardedAd;

    /**
     * Wall-clock milliseconds of the last fill, compared by hasValidLoadedAd against the expiry.
     */
    private long lastAdLoadedTime;

    private static final int EXPIRATION_TIME_IN_SECONDS = 5 * 60;    // 5 min

    /* ------------------------------------------------------------------------------------------------------------
        CONSTRUCTOR
       ------------------------------------------------------------------------------------------------------------ */

    public MLADSPBMaxRewardedAdmob(Activity activity, ArrayList<MLADSWaterfallItem> waterfall,
                                   int numTriesAboveMinimum, double upliftPercentageAboveMinimum) {
        this.activity = activity;
        // Copying leaves the caller's list untouched by the sort and by destroy's clear; a null
        // list stays null, which makes load do nothing.
        this.waterfall = waterfall != null ? new ArrayList<>(waterfall) : null;
        this.numTriesAboveMinimum = numTriesAboveMinimum;
        this.upliftPercentageAboveMinimum = upliftPercentageAboveMinimum;
        // Sorts its own copy of the list, highest floor first. destroy later clears that copy.
        this.sortWaterfallByFloorPrice();

        Log.d("MLADSPBMaxRewarded_ADMOB", "CREATE with " + (waterfall != null ? waterfall.size() : 0) + " items" +
                ", Num Tries Above Minimum: " + this.numTriesAboveMinimum +
                ", Percentage above Minimum: " + this.upliftPercentageAboveMinimum);
    }

    /* ------------------------------------------------------------------------------------------------------------
        PUBLIC METHODS
       ------------------------------------------------------------------------------------------------------------ */

    public boolean show(Activity activity) {
        // Cleared before the check, so the flag reads false after any show call, whether or not an
        // ad was shown.
        this.isLoaded = false;

        // Also drops an ad older than five minutes, in which case false is returned and a new load
        // is needed.
        if (this.hasValidLoadedAd()) {
            // The show runs later on the UI thread, so true only means a live ad was found, not
            // that it displayed.
            activity.runOnUiThread(() -> {
                Log.d("MLADSPBMaxRewarded_ADMOB", "SHOW");
                // The reward listener forwards to onRewardUser; presentation and dismissal arrive
                // through fullScreenContentCallback, set at load time.
                this.rewardedAd.show(activity, rewardItem -> {
                    if (this.callback != null) {
                        this.callback.onRewardUser();
                    }
                });
            });
            return true;
        }
        return false;
    }

    public void load(double minimum) {
        // Calls made while a waterfall is running, or with no waterfall, are ignored without any
        // callback.
        if (!this.isWaterfallRunning && this.waterfall != null) {
            // A fresh ad is reused as it is; the new minimum is not applied to it.
            if (this.hasValidLoadedAd()) {
                Log.d("MLADSPBMaxRewarded_ADMOB", "USE ALREADY LOADED AD (Revenue: " + this.revenue + ")");
                return;
            }

            this.minimumFloor = minimum;
            // The uplift is a fraction: minimum 1.0 with uplift 0.25 gives a floor of 1.25. Values
            // outside (0, 2] leave the minimum unchanged.
            if (this.upliftPercentageAboveMinimum > 0 && this.upliftPercentageAboveMinimum <= 2) {
                this.minimumFloor = minimum * (1 + this.upliftPercentageAboveMinimum);
                Log.d("MLADSPBMaxRewarded_ADMOB", "Minimum increased from " + minimum + " to " + this.minimumFloor + " (" + this.upliftPercentageAboveMinimum * 100 + "%)");
            }

            // Start Waterfall
            if (this.waterfall.size() > 0) {
                this.startWaterfall();
            }
        }
    }

    public void destroy() {
        this.rewardedAd = null;

        if (this.waterfall != null) {
            this.waterfall.clear();
        }
    }

    /* ------------------------------------------------------------------------------------------------------------
        WATERFALL
       ------------------------------------------------------------------------------------------------------------ */

    private void startWaterfall() {
        // Without an activity no request can be made, so load returns with no waterfall started.
        if (this.activity == null) {
            return;
        }

        // minimumFloor must already be set, since the starting index is chosen against it.
        this.waterfallIndex = this.getFirstWaterfallIndex();
        this.revenue = 0;
        this.isLoaded = false;
        this.isWaterfallRunning = true;

        this.loadCurrentWaterfallIndex();
    }

    private void loadCurrentWaterfallIndex() {
        // Cleared first so an ad from an earlier step does not count as loaded while this request
        // is pending.
        this.rewardedAd = null;

        if (this.waterfallIndex < 0 || this.waterfallIndex >= this.waterfall.size()) {
            Log.d("MLADSPBMaxRewarded_ADMOB", "STOP WATERFALL - Invalid Index. Index: " + this.waterfallIndex + ", Size: " + this.waterfall.size());
            this.stopWaterfall();
            return;
        }

        MLADSWaterfallItem item = this.waterfall.get(this.waterfallIndex);
        // An item without an ad unit is skipped rather than ending the run.
        if (item == null || item.adUnit == null || item.adUnit.isEmpty()) {
            Log.d("MLADSPBMaxRewarded_ADMOB", "Invalid waterfall index " + this.waterfallIndex + ". Item: " + item);
            this.tryNextWaterfallIndex();
            return;
        }

        // The list is in descending floor order, so once one floor is at or below the minimum
        // every later one is too. Example: floors 3, 2, 1 with minimum 1.5 stop at the third item
        // without requesting it.
        if (item.floorPrice <= this.minimumFloor) {
            Log.d("MLADSPBMaxRewarded_ADMOB", "STOP WATERFALL. Index: " + this.waterfallIndex + ", Floor: " + item.floorPrice + ", Minimum Floor: " + this.minimumFloor);
            this.stopWaterfall();
            return;
        }

        Log.d("MLADSPBMaxRewarded_ADMOB", "LOAD WATERFALL (minimum: " + this.minimumFloor + ")");

        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(this.activity, item.adUnit, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("MLADSPBMaxRewarded_ADMOB", "NO FILL: " + loadAdError.getMessage());
                // The next step is posted to the main looper with a 100 ms delay instead of
                // running inside the failure callback.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> tryNextWaterfallIndex(), 100);
            }

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                MLADSPBMaxRewardedAdmob.this.rewardedAd = rewardedAd;
                lastAdLoadedTime = System.currentTimeMillis();
                isLoaded = true;
                // Revenue is the floor of the item that filled, e.g. 2.0 when the item with floor
                // 2.0 loads.
                revenue = item.floorPrice;

                adapterName = "";
                // Reads the ad through the field set just above; see getResponseInfo for how the
                // UI thread is used.
                ResponseInfo responseInfo = getResponseInfo(activity);
                if (responseInfo != null) {
                    adapterName = responseInfo.getMediationAdapterClassName();
                }

                // Set the fullScreenContentCallback
                MLADSPBMaxRewardedAdmob.this.rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);

                // Paid Event
                MLADSPBMaxRewardedAdmob.this.rewardedAd.setOnPaidEventListener(adValue -> {
                    if (callback != null) {
                        callback.onPaidEvent(adValue.getValueMicros(), adValue.getCurrencyCode(), adapterName);
                    }
                });

                // Cleared only after the ad is stored, so the next load reaches the reuse check
                // with the ad in place.
                isWaterfallRunning = false;
                Log.d("MLADSPBMaxRewarded_ADMOB", "RECEIVE (" + adapterName + "). Revenue: $" + revenue);
            }
        });
    }

    /**
     * Increments before the bounds check, so each call moves exactly one item down; reached from
     * the delayed no-fill post and for invalid items.
     */
    private synchronized void tryNextWaterfallIndex() {
        if (++this.waterfallIndex < this.waterfall.size()) {
            Log.d("MLADSPBMaxRewarded_ADMOB", "Try next waterfall index " + this.waterfallIndex + " of " + (this.waterfall.size() - 1));
            this.loadCurrentWaterfallIndex();
        } else {
            Log.d("MLADSPBMaxRewarded_ADMOB", "Waterfall has finished without fill");
            this.stopWaterfall();
        }
    }

    /**
     * waterfallIndex is left as it is; startWaterfall recomputes it on the next run.
     */
    private void stopWaterfall() {
        revenue = 0;
        this.rewardedAd = null;
        this.isLoaded = false;
        this.isWaterfallRunning = false;
    }

    /* ------------------------------------------------------------------------------------------------------------
        HELPER METHODS
       ------------------------------------------------------------------------------------------------------------ */

    private int getFirstWaterfallIndex() {
        // Finds the lowest item above the minimum, then moves up until numTriesAboveMinimum items
        // are covered, so the run tries the items nearest the minimum.
        if (this.numTriesAboveMinimum == 0) {   // Start at the first (highest floor) position
            return 0;
        }

        if (this.waterfall == null || this.waterfall.isEmpty()) {
            return 0;
        }

        Log.d("MLADSPBMaxRewarded_ADMOB", "Find " + this.numTriesAboveMinimum + " levels of the waterfall above minimum...");

        final int lastIndex = this.waterfall.size() - 1;
        int firstWaterfallIndex = 0, firstIndexAboveMinimum = -1;

        try {
            // Walks from the lowest floor upward. Example: floors 5, 4, 3, 2, 1, minimum 1.5, two
            // tries: index 3 is first above, index 2 is taken, index 1 breaks, so the run starts
            // at 2 and tries floors 3 and 2.
            for (int i = lastIndex; i >= 0; i--) {
                MLADSWaterfallItem item = this.waterfall.get(i);

                Log.d("MLADSPBMaxRewarded_ADMOB", "Check index " + i + " with floor " + item.floorPrice + " (minimum: " + this.minimumFloor + ")...");
                if (item.floorPrice > this.minimumFloor) {
                    Log.d("MLADSPBMaxRewarded_ADMOB", "Above minimum...");
                    if (firstIndexAboveMinimum < 0) {
                        Log.d("MLADSPBMaxRewarded_ADMOB", "First Line above minimum...");
                        firstIndexAboveMinimum = i;
                    }

                    // Stops once the distance from the first item above the minimum reaches the
                    // try count, before moving the start any higher.
                    if ((firstIndexAboveMinimum - i) >= this.numTriesAboveMinimum) {
                        Log.d("MLADSPBMaxRewarded_ADMOB", "STOP. First index: " + firstWaterfallIndex);
                        break;
                    }

                    firstWaterfallIndex = i;
                }
            }
        } catch (Exception e) {
            Log.d("MLADSPBMaxRewarded_ADMOB", "Exception:");
            e.printStackTrace();
        }

        // With no floor above the minimum the result is 0, and loadCurrentWaterfallIndex then
        // stops at once on that item.
        return Math.max(0, Math.min(firstWaterfallIndex, this.waterfall.size() - 1));
    }

    private void sortWaterfallByFloorPrice() {
        if (this.waterfall != null && !this.waterfall.isEmpty()) {
            this.waterfall.sort((item1, item2) -> Double.compare(item2.floorPrice, item1.floorPrice));
        }
    }

    public ResponseInfo getResponseInfo(Activity activity) {
        ResponseInfo response = null;
        // Runs the read on the UI thread and blocks for its result. On the UI thread runOnUiThread
        // runs the task at once, so get returns immediately; from another thread the caller waits.
        // An interrupt or failure returns null, leaving adapterName empty.
        FutureTask<ResponseInfo> task = new FutureTask<>(new Callable<ResponseInfo>() {
            @Override
            public ResponseInfo call() {
                return rewardedAd.getResponseInfo();
            }
        });
        activity.runOnUiThread(task);
        try {
            response = task.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.d("MLADSPBMaxRewarded_ADMOB", "ERROR: " + e.getMessage());
            e.printStackTrace();
        }

        return response;
    }

    private boolean hasValidLoadedAd() {
        if (this.rewardedAd != null) {
            // Elapsed time is truncated to whole seconds: an ad loaded 301 s ago is expired, one
            // loaded 300 s ago is still valid.
            int elapsedTimeInSeconds = (int) ((System.currentTimeMillis() - this.lastAdLoadedTime) / 1000.0f);
            if (elapsedTimeInSeconds > EXPIRATION_TIME_IN_SECONDS) {
                Log.d("MLADSPBMaxRewarded_ADMOB", "Last loaded Rewarded EXPIRED (elapsed seconds: " + elapsedTimeInSeconds + ". MAX seconds: " + EXPIRATION_TIME_IN_SECONDS + ")");
                this.rewardedAd = null;
                this.lastAdLoadedTime = 0;
                this.isLoaded = false;
                this.revenue = 0;
            } else {
                return true;
            }
        }

        return false;
    }

    /* ------------------------------------------------------------------------------------------------------------
        CALLBACKS
       ------------------------------------------------------------------------------------------------------------ */

    private final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Clearing the ad makes the next load run a new waterfall; the failed show reaches the
            // callback as a dismissal.
            rewardedAd = null;
            Log.d("MLADSPBMaxRewarded_ADMOB", "FAIL to present " + adError.getMessage());
            if (callback != null) {
                callback.onAdDismissed();
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            Log.d("MLADSPBMaxRewarded_ADMOB", "WILL present");
            if (callback != null) {
                callback.onAdPresented();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Dropping the shown ad means the next load requests a new one instead of reusing it.
            rewardedAd = null;
            Log.d("MLADSPBMaxRewarded_ADMOB", "DID dismiss");
            if (callback != null) {
                callback.onAdDismissed();
            }
        }

        @Override
        public void onAdImpression() {
            // Called when an impression is recorded for an ad.
        }

        @Override
        public void onAdClicked() {
            // Called when a click is recorded for an ad.
        }
    };

    /**
     * Events forwarded from the loaded ad; onPaidEvent receives micros, the currency code and the
     * mediation adapter class name.
     */
    public interface MLADSPBMaxRewardedAdmobCallback {
        void onAdPresented();

        void onAdDismissed();

        void onRewardUser();

        void onPaidEvent(final long micros, final String currency, final String adapterName);
    }
}
