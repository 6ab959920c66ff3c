/*
 * Loads an interstitial through the Google Mobile Ads SDK by walking a waterfall of ad units
 * ordered highest floor first, and shows it on the UI thread. load raises the caller's minimum by
 * an optional uplift, picks a starting index, then tries each ad unit in turn. A no-fill moves to
 * the next index after 100 ms. The walk stops at the first item whose floor is at or below the
 * minimum, or when the list runs out. A filled ad records its floor as revenue and is kept for 300
 * seconds, after which hasValidLoadedAd discards it, while isWaterfallRunning stops a second load
 * from starting a parallel walk.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type.interstitial;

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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class MLADSPBMaxInterstitialAdmob {

    /**
     * Age in seconds past which hasValidLoadedAd drops a loaded ad; an ad exactly 300 seconds old
     * still counts because the check is strictly greater.
     */
    private final static int EXPIRATION_TIME_IN_SECONDS = 300;

    /**
     * A failure to present is also reported as onAdDismissed, so listeners cannot tell it apart
     * from a normal close.
     */
    public interface MLADSPBMaxInterstitialAdmobCallback {
        void onAdPresented();
        void onAdDismissed();
        void onPaidEvent(long revenueMicros, String currencyCode, String mediationAdapter);
    }

    // Instance
    private Activity activity;
    private InterstitialAd interstitialAd;

    /**
     * How many items above the minimum floor getFirstWaterfallIndex leaves for the walk to try; 0
     * starts at the top of the list.
     */
    private int numTriesAboveMinimum = 0;
    /**
     * Fraction added to the minimum in load, applied only when it lies in (0, 2.0]; for example
     * 0.25 turns a minimum of 2.0 into 2.5.
     */
    private double upliftPercentageAboveMinimum = 0;
    /**
     * Effective minimum of the current walk; reaching an item with a floor at or below it ends the
     * waterfall.
     */
    private double minimumFloor = 0;

    // Data
    private int waterfallIndex;

    /**
     * Wall-clock milliseconds when the current ad loaded, used only for the expiry check.
     */
    private long lastAdLoadedTime;

    // State
    public double revenue;
    /**
     * Mediation adapter class name from the ad's response info, or an empty string when none was
     * obtained.
     */
    public String adapterName;
    public boolean isLoaded = false;

    /**
     * Sorted by descending floor in the constructor; null when the caller passed null, which makes
     * load return at once.
     */
    private ArrayList<MLADSWaterfallItem> waterfall;

    /**
     * True from startWaterfall until an ad loads or the walk stops.
     */
    private boolean isWaterfallRunning;

    // Callback
    public MLADSPBMaxInterstitialAdmobCallback callback;

    // Init
    public MLADSPBMaxInterstitialAdmob(Activity activity, ArrayList<MLADSWaterfallItem> waterfall, int numTriesAboveMinimum, double upliftPercentageAboveMinimum) {
        this.activity = activity;
        // Copying means the sort below and the clear in destroy leave the caller's list untouched.
        this.waterfall = waterfall != null ? new ArrayList<>(waterfall) : null;
        this.numTriesAboveMinimum = numTriesAboveMinimum;
        this.upliftPercentageAboveMinimum = upliftPercentageAboveMinimum;

        // Both getFirstWaterfallIndex and the stop test in loadCurrentWaterfallIndex rely on
        // floors falling as the index grows, so the sort must happen before any load.
        sortWaterfallByFloorPrice();

        Log.d("MLADSPBMaxInterstitial_ADMOB", "CREATE with " + (waterfall != null ? waterfall.size() : 0) + " items, Num Tries Above Minimum: " + this.numTriesAboveMinimum + ", Percentage above Minimum: " + this.upliftPercentageAboveMinimum);
    }

    // Show
    public boolean show(Activity activity) {
        // isLoaded is cleared before the check, so after any call to show it reads false, whether
        // or not an ad was shown.
        this.isLoaded = false;

        // hasValidLoadedAd may discard an expired ad here, in which case show returns false.
        if (hasValidLoadedAd()) {

            // show returns true once this is queued, before the SDK reports presentation.
            activity.runOnUiThread(() -> {
                Log.d("MLADSPBMaxInterstitial_ADMOB", "SHOW");
                interstitialAd.show(activity);
            });
            return true;
        }
        return false;
    }

    // Load
    public void load(double minimum) {
        if (isWaterfallRunning) {
            return;
        }

        if (waterfall == null) {
            return;
        }

        // A still-fresh ad is kept and the new minimum is not applied to it.
        if (hasValidLoadedAd()) {
            Log.d("MLADSPBMaxInterstitial_ADMOB", "USE ALREADY LOADED AD (Revenue: " + this.revenue + ")");
            return;
        }

        this.minimumFloor = minimum;
        // An uplift outside (0, 2.0] is ignored and the raw minimum is used; with uplift 1.0 a
        // minimum of 3.0 becomes 6.0.
        if (this.upliftPercentageAboveMinimum > 0 && this.upliftPercentageAboveMinimum <= 2.0) {
            this.minimumFloor = (this.upliftPercentageAboveMinimum + 1.0) * minimum;

            Log.d("MLADSPBMaxInterstitial_ADMOB", "Minimum increased from " + minimum + " to " + this.minimumFloor + " (" + (this.upliftPercentageAboveMinimum * 100.0) + "%)");
        }

        // An empty list, such as one cleared by destroy, starts nothing.
        if (waterfall.size() > 0) {
            startWaterfall();
        }
    }

    // Destroy
    public void destroy() {
        interstitialAd = null;
        // This clears this waterfall's own copy of the list. After this, load never starts a
        // waterfall.
        if (waterfall != null) {
            waterfall.clear();
        }
    }

    // Waterfall
    private void startWaterfall() {
        // Without an activity no request can be made, and isWaterfallRunning stays false, so a
        // later load may try again.
        if (activity == null) {
            return;
        }

        // The start index is computed against minimumFloor, which load has already set.
        this.waterfallIndex = this.getFirstWaterfallIndex();
        this.revenue = 0;
        this.isLoaded = false;
        this.isWaterfallRunning = true;

        loadCurrentWaterfallIndex();
    }

    private void loadCurrentWaterfallIndex() {
        // Clearing the previous ad before each attempt keeps it from being taken as the result of
        // this one.
        this.interstitialAd = null;

        if (this.waterfallIndex < 0 || this.waterfallIndex >= waterfall.size()) {
            Log.d("MLADSPBMaxInterstitial_ADMOB", "STOP WATERFALL - Invalid Index. Index: " + this.waterfallIndex + ", Size: " + waterfall.size());
            this.stopWaterfall();
            return;
        }

        MLADSWaterfallItem item = this.waterfall.get(this.waterfallIndex);

        // A missing item or ad unit is skipped rather than ending the walk.
        if (item == null || item.adUnit == null || item.adUnit.isEmpty()) {
            Log.d("MLADSPBMaxInterstitial_ADMOB", "Invalid waterfall index " + this.waterfallIndex + ". Item: " + item);

            this.tryNextWaterfallIndex();
            return;
        }

        // With floors sorted descending, once one floor is at or below the minimum every later one
        // is too, so the walk ends. Example: floors 5, 3, 1 with minimum 3 try only index 0.
        if (item.floorPrice <= minimumFloor) {
            Log.d("MLADSPBMaxInterstitial_ADMOB", "STOP WATERFALL. Index: " + this.waterfallIndex + ", Floor: " + item.floorPrice + ", Minimum Floor: " + minimumFloor);
            this.stopWaterfall();
            return;
        }

        Log.d("MLADSPBMaxInterstitial_ADMOB", "LOAD WATERFALL (minimum: " + minimumFloor + ")");

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, item.adUnit, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                lastAdLoadedTime = System.currentTimeMillis();
                isLoaded = true;
                // Revenue is the floor price of the ad unit that filled, not a value reported by
                // the SDK.
                revenue = item.floorPrice;

                adapterName = "";
                // getResponseInfo reads the interstitialAd field, so it must run after the field
                // is set above.
                ResponseInfo responseInfo = getResponseInfo(activity);
                if (responseInfo != null) {
                    adapterName = responseInfo.getMediationAdapterClassName();
                }

                // The shared fullScreenContentCallback routes show events to callback; the paid
                // listener forwards micros, currency and the adapter name captured here.
                interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                interstitialAd.setOnPaidEventListener(adValue -> {
                    if (callback != null) {
                        callback.onPaidEvent(adValue.getValueMicros(), adValue.getCurrencyCode(), adapterName);
                    }
                });

                // Clearing the flag only here or in stopWaterfall lets load begin a new walk
                // afterwards.
                isWaterfallRunning = false;

                Log.d("MLADSPBMaxInterstitial_ADMOB", "RECEIVE (" + adapterName + "). Revenue: $" + revenue);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.d("MLADSPBMaxInterstitial_ADMOB", "NO FILL: " + adError.getMessage());

                // Try the next item after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(() -> tryNextWaterfallIndex(), 100);
            }
        });
    }

    /**
     * Advances the index by one and either loads that item or ends the walk; synchronized guards
     * the increment.
     */
    private synchronized void tryNextWaterfallIndex() {
        // Move to the next item, or stop when the waterfall is exhausted
        if (++this.waterfallIndex < waterfall.size()) {
            Log.d("MLADSPBMaxInterstitial_ADMOB", "Try next waterfall index " + this.waterfallIndex + " of " + (waterfall.size() - 1));
            loadCurrentWaterfallIndex();
        } else {
            Log.d("MLADSPBMaxInterstitial_ADMOB", "Waterfall has finished without fill");
            this.stopWaterfall();
        }
    }

    /**
     * Leaves no ad and no revenue and clears the running flag, so the next load starts a fresh
     * walk.
     */
    private void stopWaterfall() {
        this.revenue = 0.0;
        this.interstitialAd = null;
        this.isLoaded = false;
        this.isWaterfallRunning = false;
    }

    /**
     * Scans from the lowest floor upward and returns the deepest start that leaves
     * numTriesAboveMinimum items above the minimum. Example: floors 9, 7, 5, 3, 1, minimum 2,
     * tries 2: index 3 is the first above minimum, index 2 is kept, and index 1 hits the limit (3
     * - 1 = 2). The walk therefore starts at index 2 and tries floors 5 and 3.
     */
    private int getFirstWaterfallIndex() {

        if (this.numTriesAboveMinimum == 0 || this.waterfall == null || this.waterfall.isEmpty()) {
            return 0;
        }

        Log.d("MLADSPBMaxInterstitial_ADMOB", "Find " + this.numTriesAboveMinimum + " levels of the waterfall above minimum...");

        int firstIndex = 0;

        try {
            int firstIndexAboveMinimum = -1;

            // count from the end of the waterfall until finding the X array item above minimum
            for (int i = this.waterfall.size() - 1; i >= 0; i--) {
                MLADSWaterfallItem item = this.waterfall.get(i);
                Log.d("MLADSPBMaxInterstitial_ADMOB", "Check index " + i + " with floor " + item.floorPrice + " (minimum: " + minimumFloor + ")...");
                if (item.floorPrice > minimumFloor) {
                    Log.d("MLADSPBMaxInterstitial_ADMOB", "Above minimum...");
                    if (firstIndexAboveMinimum < 0) {
                        Log.d("MLADSPBMaxInterstitial_ADMOB", "First Line above minimum...");
                        firstIndexAboveMinimum = i;
                    }
                    if (firstIndexAboveMinimum - i >= this.numTriesAboveMinimum) {
                        Log.d("MLADSPBMaxInterstitial_ADMOB", "STOP. First index: " + firstIndex);
                        break;
                    }
                    firstIndex = i;
                }
            }
        } catch (Exception e) {
            Log.d("MLADSPBMaxInterstitial_ADMOB", "Exception:");
            e.printStackTrace();
        }

        // With no item above the minimum the index stays 0, and loadCurrentWaterfallIndex then
        // stops at once on that item's floor.
        firstIndex = Math.max(0, firstIndex);
        firstIndex = Math.min(firstIndex, this.waterfall.size() - 1);

        return firstIndex;
    }

    /**
     * Shared by every ad this object loads; both a failure to show and a dismissal drop the ad so
     * it is not shown again.
     */
    private final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            Log.d("MLADSPBMaxInterstitial_ADMOB", "WILL present");

            if (callback != null) {
                callback.onAdPresented();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            interstitialAd = null;

            Log.d("MLADSPBMaxInterstitial_ADMOB", "FAIL to present " + adError.getMessage());

            if (callback != null) {
                callback.onAdDismissed();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            interstitialAd = null;

            Log.d("MLADSPBMaxInterstitial_ADMOB", "DID dismiss");

            if (callback != null) {
                callback.onAdDismissed();
            }
        }

        @Override
        public void onAdImpression() {
        }

        @Override
        public void onAdClicked() {
        }
    };

    private void sortWaterfallByFloorPrice() {
        if (this.waterfall == null || this.waterfall.isEmpty()) {
            return;
        }
        // Highest floor price first
        this.waterfall.sort((o1, o2) -> Double.compare(o2.floorPrice, o1.floorPrice));
    }

    /**
     * Reads the ad's response info on the UI thread and blocks until it is done; when already on
     * the UI thread, runOnUiThread runs the task at once, so get returns without waiting. An
     * interruption or an exception in the task yields null.
     */
    public ResponseInfo getResponseInfo(Activity activity) {

        // create a thread task
        FutureTask<ResponseInfo> task = new FutureTask<>(new Callable<ResponseInfo>() {
            @Override
            public ResponseInfo call() {
                return interstitialAd.getResponseInfo();
            }
        });

        // start UI thread
        activity.runOnUiThread(task);

        // get result
        ResponseInfo responseInfo;
        try {
            responseInfo = task.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.d("MLADSPBMaxInterstitial_ADMOB", "ERROR: " + e.getMessage());
            e.printStackTrace();
            responseInfo = null;
        }

        // return result
        return responseInfo;
    }

    private boolean hasValidLoadedAd() {

        if (interstitialAd != null) {
            // Elapsed time is truncated to whole seconds, so 300.9 seconds gives 300 and still
            // counts as valid.
            int elapsedSeconds = (int) ((System.currentTimeMillis() - lastAdLoadedTime) / 1000.0f);

            if (elapsedSeconds > EXPIRATION_TIME_IN_SECONDS) {
                Log.d("MLADSPBMaxInterstitial_ADMOB", "Last loaded Interstitial EXPIRED (elapsed seconds: " + elapsedSeconds + ". MAX seconds: " + EXPIRATION_TIME_IN_SECONDS + ")");
                // Resetting all load state makes an expired ad look like no ad, so load will start
                // a new walk.
                interstitialAd = null;
                lastAdLoadedTime = 0;
                isLoaded = false;
                revenue = 0.0;
            } else {
                return true;
            }
        }
        return false;
    }
}
