/*
 * Runs a waterfall of AdMob banner views over price floors sorted from highest to lowest, one
 * prebuilt view per floor, and keeps the first view that fills, using its floor as revenue. The
 * constructor copies, sorts and prunes the floors and creates the views. load() picks a start
 * index from the minimum floor and loads one view at a time. After each failure it moves to the
 * next lower floor, and it stops on a fill, on a floor at or below the minimum, or at the end of
 * the list. Later load() calls reuse a filled ad until it is five minutes old or its on-screen
 * time runs out; that time advances only between onShow() and onHidden().
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.util.MLADSTimer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;

public class MLADSPBMaxBannerAdmob {

    /**
     * Seconds given to the on-screen timer; when they run out, onScreenTimeOver drops the loaded
     * ad.
     */
    private final int DEFAULT_ON_SCREEN_TIME_IN_SECONDS = 15;
    private MLADSTimer onScreenTimer;

    /**
     * hasValidLoadedAd discards a loaded ad older than this (300 seconds), so load() does not
     * reuse it.
     */
    private static final int EXPIRATION_TIME_IN_SECONDS = 60 * 5; // 5 minutes
    public boolean isVisible = false;
    private ArrayList<AdView> waterfallAds;
    private ArrayList<MLADSWaterfallItem> waterfallPriceFloors;
    private int numTriesAboveMinimum;
    private double upliftPercentageAboveMinimum;
    private int waterfallIndex;
    /**
     * Set while a request is in flight, so a second load() call returns instead of restarting the
     * run; cleared on fill, on stop and when onAdLoaded cannot find its view.
     */
    private boolean isWaterfallRunning;

    public AdView adView;
    public boolean isLoaded = false;
    public double revenue;
    public String adapterName;
    public MLADSPBMaxBannerAdmobCallback callback;
    private AdSize adSize;
    private double minimumFloor;
    /**
     * Wall-clock milliseconds of the last fill, used for the expiry check.
     */
    private long lastAdLoadedTime;

    /**
     * A copy of the list passed in is sorted and pruned. Index i in waterfallAds always matches
     * index i in waterfallPriceFloors.
     */
    public MLADSPBMaxBannerAdmob(Activity activity, ArrayList<MLADSWaterfallItem> waterfall,
                                 int numTriesAboveMinimum, double upliftPercentageAboveMinimum) {
        // The sort and pruning act on this copy, not on the caller's list; with a null list load()
        // returns at once.
        waterfallPriceFloors = waterfall != null ? new ArrayList<>(waterfall) : null;
        this.numTriesAboveMinimum = numTriesAboveMinimum;
        this.upliftPercentageAboveMinimum = upliftPercentageAboveMinimum;
        // The sort must come first because createAdWaterfall builds the views in list order, which
        // ties each view to its floor.
        sortWaterfallByFloorPrice();
        createAdWaterfall(activity);
        createTimers();
    }

    /**
     * Returns early while a run is active or a fresh ad is held, so it can be called on every
     * refresh without losing a fill.
     */
    public void load(double minimumFloor) {

        if (isWaterfallRunning || waterfallAds == null || waterfallPriceFloors == null) {
            return;
        }
        if (hasValidLoadedAd()) {
            Log.d("MLADSPBMaxBanner_ADMOB", "USE ALREADY LOADED AD (Revenue: " + this.revenue + ")");
            return;
        }
        this.minimumFloor = minimumFloor;
        // The uplift applies only for a fraction in (0, 2]; for example a minimum of 1.0 with 0.2
        // becomes 1.2, while 2.5 is ignored.
        if (this.upliftPercentageAboveMinimum > 0.0 && this.upliftPercentageAboveMinimum <= 2.0) {
            this.minimumFloor = minimumFloor * (1.0 + this.upliftPercentageAboveMinimum);
            Log.d("MLADSPBMaxBanner_ADMOB", "Minimum increased from " + minimumFloor + " to " + this.minimumFloor + " (" + (this.upliftPercentageAboveMinimum * 100.0) + "%)");
        }
        // If no item was valid there are no views, and nothing is loaded.
        if (waterfallAds.size() > 0) {
            startWaterfall();
        }
    }

    public void onShow() {
        Log.d("MLADSPBMaxBanner_ADMOB", "SHOW");
        isVisible = true;
        // The on-screen time advances only while the banner is visible.
        onScreenTimer.resume();
    }

    public void onHidden() {
        Log.d("MLADSPBMaxBanner_ADMOB", "HIDE");
        isVisible = false;
        onScreenTimer.pause();
    }

    /**
     * Destroys and detaches every view and empties both lists, so a later load() has no views to
     * start; the timer is stopped and released.
     */
    public void destroy() {
        adView = null;
        if (waterfallAds != null) {
            for (AdView ad : waterfallAds) {
                ad.destroy();
                // Also taken off the screen, so a disallowed ad does not stay in the layout.
                if (ad.getParent() instanceof ViewGroup) {
                    ((ViewGroup) ad.getParent()).removeView(ad);
                }
            }
            waterfallAds.clear();
        }
        if (waterfallPriceFloors != null) {
            waterfallPriceFloors.clear();
        }
        if (onScreenTimer != null) {
            onScreenTimer.stop();
            onScreenTimer = null;
        }
    }

    // INTERNAL

    private void startWaterfall() {
        // Each run clears the previous result, so a run without fill leaves adView null and
        // isLoaded false.
        waterfallIndex = getFirstWaterfallIndex();
        revenue = 0.0;
        isLoaded = false;
        adView = null;
        isWaterfallRunning = true;
        loadCurrentWaterfallIndex();
    }

    private void loadCurrentWaterfallIndex() {
        MLADSWaterfallItem item = waterfallPriceFloors.get(waterfallIndex);
        AdView ad = waterfallAds.get(waterfallIndex);
        if (item == null || ad == null) {
            Log.d("MLADSPBMaxBanner_ADMOB", "Invalid waterfall index " + waterfallIndex + ". Item: " + item + ", Ad: " + ad);
            tryNextWaterfallIndex();
            return;
        }
        // Floors descend, so once one is at or below the minimum every later one is too and the
        // run ends. A null item or view is skipped instead.
        if (item.floorPrice <= minimumFloor) {
            Log.d("MLADSPBMaxBanner_ADMOB", "STOP WATERFALL. Index: " + waterfallIndex + ", Floor: " + item.floorPrice + ", Minimum Floor: " + minimumFloor);
            stopWaterfall();
            return;
        }
        Log.d("MLADSPBMaxBanner_ADMOB", "LOAD WATERFALL (minimum: " + minimumFloor + ")");
        // The result arrives in this view's AdListener, which either records the fill or schedules
        // tryNextWaterfallIndex.
        ad.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Moves to the next lower floor; past the last index the run ends without fill.
     */
    private synchronized void tryNextWaterfallIndex() {
        waterfallIndex++;
        if (waterfallIndex < waterfallAds.size()) { // valid index?
            Log.d("MLADSPBMaxBanner_ADMOB", "Try next waterfall index " + waterfallIndex  + " of " + (waterfallAds.size() - 1));
            loadCurrentWaterfallIndex();
        } else {
            Log.d("MLADSPBMaxBanner_ADMOB", "Waterfall has finished without fill");
            stopWaterfall();
        }
    }

    private void stopWaterfall() {
        revenue = 0.0;
        adView = null;
        isLoaded = false;
        isWaterfallRunning = false;
    }

    /**
     * Scans from the cheapest floor upward for the lowest numTriesAboveMinimum floors above the
     * minimum. Example: floors [5.0, 3.0, 2.0, 1.0, 0.5], minimum 0.8, two tries. Index 4 is
     * skipped, index 3 sets both indexes, index 2 sets firstIndex to 2, and index 1 breaks because
     * 3 - 1 >= 2. The run then loads 2.0 and 1.0 and stops at 0.5. With zero tries, or no floor
     * above the minimum, it returns 0.
     */
    private int getFirstWaterfallIndex() {
        if (numTriesAboveMinimum == 0 || waterfallPriceFloors == null || waterfallPriceFloors.isEmpty()) {
            return 0;
        }
        int firstIndex = 0;
        Log.d("MLADSPBMaxBanner_ADMOB", "Find " + numTriesAboveMinimum + " levels of the waterfall above minimum...");
        try {
            int firstAboveIndex = -1;
            for (int i = waterfallPriceFloors.size() - 1; i >= 0; i--) {
                MLADSWaterfallItem item = waterfallPriceFloors.get(i);
                Log.d("MLADSPBMaxBanner_ADMOB", "Check index " + i + " with floor " + item.floorPrice + " (minimum: " + minimumFloor + ")...");
                if (item.floorPrice > minimumFloor) {
                    Log.d("MLADSPBMaxBanner_ADMOB", "Above minimum...");
                    if (firstAboveIndex < 0) {
                        Log.d("MLADSPBMaxBanner_ADMOB", "First Line above minimum...");
                        firstAboveIndex = i;
                    }
                    if (firstAboveIndex - i >= numTriesAboveMinimum) {
                        Log.d("MLADSPBMaxBanner_ADMOB", "STOP. First index: " + firstIndex);
                        break;
                    }
                    firstIndex = i;
                }
            }
        } catch (Exception e) {
            Log.d("MLADSPBMaxBanner_ADMOB", "Exception:");
            e.printStackTrace();
        }
        // Clamped into the valid index range.
        return Math.max(0, Math.min(firstIndex, waterfallPriceFloors.size() - 1));
    }

    private void sortWaterfallByFloorPrice() {
        if (waterfallPriceFloors == null || waterfallPriceFloors.isEmpty()) {
            return;
        }
        // Highest floor ends up at index 0.
        waterfallPriceFloors.sort((MLADSWaterfallItem item1, MLADSWaterfallItem item2) -> Double.compare(item2.floorPrice, item1.floorPrice));
    }

    private void createAdWaterfall(Activity activity) {
        waterfallAds = new ArrayList<>();
        if (waterfallPriceFloors == null || waterfallPriceFloors.isEmpty()) {
            return;
        }
        Log.d("MLADSPBMaxBanner_ADMOB", "CREATE with " + waterfallPriceFloors.size() + " items, Num Tries Above Minimum: " + numTriesAboveMinimum +
                ", Percentage above Minimum: " + upliftPercentageAboveMinimum);
        ArrayList<MLADSWaterfallItem> invalidItems = new ArrayList<>();
        for (MLADSWaterfallItem item : waterfallPriceFloors) {
            // An item needs a positive floor and a nonempty ad unit. Other items are removed only
            // after the loop, because changing the list inside the for-each would throw.
            if (item.floorPrice > 0.0 && item.adUnit != null && !item.adUnit.isEmpty()) {
                waterfallAds.add(createBannerAd(activity, item.adUnit));
                continue;
            }
            invalidItems.add(item);
        }
        if (invalidItems.size() > 0) {
            Log.d("MLADSPBMaxBanner_ADMOB", "Remove invalid Items: " + invalidItems  + " (before size: " + waterfallPriceFloors.size() + ")");
            waterfallPriceFloors.removeAll(invalidItems);
            Log.d("MLADSPBMaxBanner_ADMOB", "after size: " + waterfallPriceFloors.size() + ")");
        }
    }

    private AdView createBannerAd(Activity activity, String adUnitId) {

        AdView bannerAdView = new AdView(activity);
        bannerAdView.setBackgroundColor(Color.TRANSPARENT);
        bannerAdView.setAdUnitId(adUnitId);
        // The adaptive size is computed for the first view and shared by all the rest.
        if (adSize == null) {
            adSize = getAdSize(activity);
        }
        bannerAdView.setAdSize(adSize);
        bannerAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        bannerAdView.setOnPaidEventListener(adValue -> {
            // The callback runs on a newly started thread. The adapter name stays empty when the
            // view has no response info.
            new Thread(() -> {
                if (callback != null) {
                    String adapterName = "";
                    if (bannerAdView.getResponseInfo() != null) {
                        adapterName = bannerAdView.getResponseInfo().getMediationAdapterClassName();
                    }
                    callback.onPaidEvent(adValue.getValueMicros(), adValue.getCurrencyCode(), adapterName);
                }
            }).start();
        });
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("MLADSPBMaxBanner_ADMOB", "RECEIVE");
                // ad loaded. get windex
                int windex = waterfallAds.indexOf(bannerAdView);
                if (windex < 0 || windex >= waterfallAds.size()) {
                    Log.d("MLADSPBMaxBanner_ADMOB", "ERROR:  Invalid windex: " + windex + " (size: " + waterfallAds.size() + ")");
                    isWaterfallRunning = false;
                    return;
                }
                // windex is valid. get Item and revenue
                MLADSWaterfallItem item = waterfallPriceFloors.get(windex);
                if (item == null) {
                    Log.d("MLADSPBMaxBanner_ADMOB", "ERROR: Invalid item at index: " + windex);
                    isWaterfallRunning = false;
                    return;
                }
                adView = bannerAdView;
                lastAdLoadedTime = System.currentTimeMillis();
                isLoaded = true;
                // Revenue is the floor of the level that filled, not a reported paid value.
                revenue = item.floorPrice;
                adapterName = "";
                if (adView.getResponseInfo() != null) {
                    adapterName = adView.getResponseInfo().getMediationAdapterClassName();
                }
                isWaterfallRunning = false;
                Log.d("MLADSPBMaxBanner_ADMOB", "RECEIVE (" + adapterName + "). Revenue: $" + revenue);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.d("MLADSPBMaxBanner_ADMOB", "NO FILL " + adError.getMessage());
                // The next level is tried on the main thread after 100 ms, not from inside this
                // callback.
                new Handler(Looper.getMainLooper()).postDelayed(() -> tryNextWaterfallIndex(), 100L);
            }

            @Override
            public void onAdClosed() {
                Log.d("MLADSPBMaxBanner_ADMOB", "DID DISMISS SCREEN");
            }

            @Override
            public void onAdOpened() {
                Log.d("MLADSPBMaxBanner_ADMOB", "WILL PRESENT SCREEN");
            }
        });
        return bannerAdView;
    }

    /**
     * Width in pixels comes from the display metrics, or from the current window bounds on API 30
     * and later, then is converted to dp; for example 1080 px at density 2.75 gives 392 dp.
     */
    private AdSize getAdSize(Activity activity) {
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        int windowWidth = display.widthPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowWidth = activity.getWindowManager().getCurrentWindowMetrics().getBounds().width();
        }
        int adWidth = (int) (windowWidth / display.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    private boolean hasValidLoadedAd() {
        if (adView == null) {
            return false;
        }
        // Elapsed time is truncated to whole seconds; for example 300.9 s gives 300, which is not
        // yet expired.
        int lastLoadDiffInSeconds = (int)((System.currentTimeMillis() - lastAdLoadedTime) / 1000.0f);
        if (lastLoadDiffInSeconds > EXPIRATION_TIME_IN_SECONDS) {
            Log.d("MLADSPBMaxBanner_ADMOB", "Last loaded Banner EXPIRED (elapsed seconds: " + lastLoadDiffInSeconds + ". MAX seconds: " + EXPIRATION_TIME_IN_SECONDS + ")");
            // The expired ad is cleared so that load() goes on to start a new run.
            adView = null;
            lastAdLoadedTime = 0;
            isLoaded = false;
            revenue = 0.0;
            return false;
        }
        return true;
    }

    private void createTimers() {
        onScreenTimer = new MLADSTimer(DEFAULT_ON_SCREEN_TIME_IN_SECONDS, this::onScreenTimeOver);
    }

    /**
     * Drops the ad so the next load() starts a new run instead of reusing it, then tells the
     * callback.
     */
    private void onScreenTimeOver() {

        adView = null;
        isLoaded = false;
        revenue = 0.0;

        if (callback != null) {
            callback.onAdScreenTimeOver();
        }
    }

    /**
     * onPaidEvent receives micros, the currency code and the mediation adapter class name.
     */
    public interface MLADSPBMaxBannerAdmobCallback {
        void onPaidEvent(long revenue, String currencyCode, String adapterName);
        void onAdScreenTimeOver();
    }
}
