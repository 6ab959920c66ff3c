/*
 * Runs a price-floor waterfall of Google Mobile Ads medium-rectangle views, with one AdView for
 * each valid floor, ordered from the highest floor to the lowest. The constructor copies and sorts
 * the floors, then builds the views and drops invalid items, so index i of waterfallPriceFloors
 * and waterfallAds names the same entry. load picks a start index with getFirstWaterfallIndex and
 * walks down the list. After each no-fill it posts tryNextWaterfallIndex on the main looper, and
 * it stops at the first floor not above the minimum or at the end of the list. A fill sets adView,
 * revenue and isLoaded and notifies callback, and later loads reuse that ad for up to five
 * minutes.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type.mrec;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;

public class MLADSPBMaxMrecAdmob {

    /**
     * hasValidLoadedAd clears a loaded ad once more than 300 seconds have passed since it filled.
     */
    private static final int EXPIRATION_TIME_IN_SECONDS = 5*60;

    public boolean isLoaded = false;
    /**
     * Holds the floor price of the waterfall item that filled, not a value reported by the
     * network, and is reset to 0 whenever no ad is held.
     */
    public double revenue;
    public String adapterName;

    /**
     * Points at whichever entry of waterfallAds filled last; it is cleared by onHidden,
     * stopWaterfall, expiry and destroy.
     */
    public AdView adView;

    public interface MLADSPBMaxMrecAdmobCallback {
        void onAdReceived();
        void onPaidEvent(long valueMicros, String currencyCode, String network);
    }

    public MLADSPBMaxMrecAdmobCallback callback;

    /**
     * Keeps load from starting a second pass while a view's request is outstanding; it is cleared
     * on fill, on stop and on the listener's error paths.
     */
    private boolean isWaterfallRunning;
    /**
     * Parallel to waterfallPriceFloors: both lists are built in the same sorted order, with
     * invalid items removed from both.
     */
    private ArrayList<AdView> waterfallAds;
    private ArrayList<MLADSWaterfallItem> waterfallPriceFloors;
    /**
     * numTriesAboveMinimum sets how many levels above the minimum a pass tries first;
     * waterfallIndex is the position the pass is currently loading.
     */
    private int numTriesAboveMinimum, waterfallIndex;
    private double minimumFloor, upliftPercentageAboveMinimum;
    private long lastAdLoadedTime;

    public MLADSPBMaxMrecAdmob(Activity activity,
                               ArrayList<MLADSWaterfallItem> waterfall,
                               int numLevelsAboveMinimum,
                               double upliftPercentageAboveMin)
    {
        // Copies the list so that sorting and removing invalid items leave the caller's list
        // unchanged.
        waterfallPriceFloors = waterfall != null ? new ArrayList<>(waterfall) : null;
        numTriesAboveMinimum = numLevelsAboveMinimum;

        upliftPercentageAboveMinimum = upliftPercentageAboveMin;

        // Must run before createAdWaterfall, because the views are created in list order and their
        // indices must follow the sorted floors.
        sortWaterfallByFloorPrice();
        createAdWaterfall(activity);
    }

    /**
     * Reuses a valid loaded ad whatever minFloor is passed; returns with no callback while a pass
     * is running or when no views exist.
     */
    public void load(double minFloor) {

        if (isWaterfallRunning){
            //Waterfall is still in progress
            return;
        }

        // waterfallAds stays null when the constructor got a null or empty list.
        if (waterfallAds == null || waterfallPriceFloors == null){
            //This is not supposed to happen (waterfall items and ads must always exist)
            return;
        }

        if (hasValidLoadedAd()) {
            //Already loaded valid ad
            Log.d("MLADSPBMaxMrec_ADMOB", "USE ALREADY LOADED AD (Revenue: "+this.revenue+")");
            if (callback != null){
                callback.onAdReceived();
            }
            return;
        }

        // For example, minFloor 2.00 with an uplift of 0.5 gives 3.00; an uplift of 0 or above 2.0
        // leaves the minimum as passed.
        minimumFloor = minFloor;

        //NOTE: this is a test parameter that allows to load encouraging an uplift about the taken winner design price
        // (i.e.: if the winner design is at floor price 3.00, and this new value is 0.1, the minimum for the next load will be sent as 3.30)
        if (upliftPercentageAboveMinimum > 0 && upliftPercentageAboveMinimum <= 2.0) //2.0 == 200% above the minimum
        {
            final double preUpliftMinimum = minimumFloor;
            minimumFloor *= (1.0 + upliftPercentageAboveMinimum);

            Log.d("MLADSPBMaxMrec_ADMOB", "Minimum increased from " + preUpliftMinimum + " to " + minimumFloor + " ("+(100*upliftPercentageAboveMinimum)+"%)");
        }

        // With no valid items, nothing loads and callback is never called.
        if (waterfallAds.size() > 0){
            startWaterfall();
            return;
        }

    }

    /**
     * Only forgets the shown ad, so the next load runs a fresh pass; the views stay in
     * waterfallAds and can be loaded again.
     */
    public void onHidden() {
        Log.d("MLADSPBMaxMrec_ADMOB", "HIDE");

        isLoaded = false;
        revenue = 0;

        adView = null;
    }

    /**
     * Afterwards both lists are empty, so a later load changes only minimumFloor and starts
     * nothing.
     */
    public void destroy() {
        adView = null;

        if (waterfallAds != null){
            for (AdView ad : waterfallAds){
                ad.destroy();
                // Also taken off the screen, so a disallowed ad does not stay in the layout.
                if (ad.getParent() instanceof ViewGroup){
                    ((ViewGroup) ad.getParent()).removeView(ad);
                }
            }
            waterfallAds.clear();
        }

        if (waterfallPriceFloors != null){
            waterfallPriceFloors.clear();
        }
    }

    private void startWaterfall(){
        // Must come after load has set minimumFloor, since the start index is computed against it.
        waterfallIndex = getFirstWaterfallIndex();
        revenue = 0;
        isLoaded = false;
        adView = null;

        isWaterfallRunning = true;

        loadCurrentWaterfallIndex();
    }

    /**
     * Floors descend, so the first floor at or below the minimum ends the pass. For example, with
     * floors 5, 3, 2 and minimum 3, index 0 loads, and on no-fill index 1 (floor 3) stops the
     * pass.
     */
    private void loadCurrentWaterfallIndex(){
        final MLADSWaterfallItem currentItem = waterfallPriceFloors.get(waterfallIndex);
        final AdView currentAd = waterfallAds.get(waterfallIndex);
        if (currentItem == null || currentAd == null){
            Log.d("MLADSPBMaxMrec_ADMOB", "Invalid waterfall index "+waterfallIndex+". Item: "+currentItem+", Ad: "+currentAd);
            tryNextWaterfallIndex();
            return;
        }

        if (currentItem.floorPrice <= minimumFloor){
            Log.d("MLADSPBMaxMrec_ADMOB", "STOP WATERFALL. Index: "+waterfallIndex+", Floor: "+currentItem.floorPrice+", Minimum Floor: "+minimumFloor);
            stopWaterfall();
            return;
        }
        Log.d("MLADSPBMaxMrec_ADMOB", "LOAD WATERFALL (minimum: "+minimumFloor+")");
        // The result arrives later in the AdListener set by createMrecAd, which either records the
        // fill or moves to the next index.
        currentAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Reached from the 100 ms main-looper post after a no-fill, or directly when an entry is null.
     */
    private synchronized void tryNextWaterfallIndex(){
        waterfallIndex++;
        if (waterfallIndex < waterfallAds.size()){
            Log.d("MLADSPBMaxMrec_ADMOB", "Try next waterfall index "+waterfallIndex+" of "+(waterfallAds.size()-1));
            loadCurrentWaterfallIndex();
            return;
        }

        Log.d("MLADSPBMaxMrec_ADMOB", "Waterfall has finished without fill");
        stopWaterfall();
    }

    /**
     * Ends a pass without calling callback, so the caller sees only isLoaded false.
     */
    private void stopWaterfall(){
        revenue = 0;
        adView = null;
        isLoaded = false;
        isWaterfallRunning = false;
    }

    //============================================================ = = = = ==
    // Waterfall logic
    //============================================================ = = = = ==
    private int getFirstWaterfallIndex(){
        //Find Winner index in order to try above levels if number of tries above minimum is above that (e.g.: numTries = 1 means winner + 1 above winner)
        if (numTriesAboveMinimum == 0 || waterfallPriceFloors == null || waterfallPriceFloors.isEmpty()){
            return 0;
        }

        Log.d("MLADSPBMaxMrec_ADMOB", "Find "+numTriesAboveMinimum+" levels of the waterfall above minimum...");

        // Scans from the lowest floor upward. The first floor above the minimum becomes
        // indexAboveMinimum, and initialIndex climbs while fewer than numTriesAboveMinimum levels
        // are covered. For example, floors 5, 4, 3, 2, 1 with minimum 2.5 and two tries: index 2
        // qualifies, index 1 is taken, index 0 breaks, so the pass starts at floor 4. If no floor
        // is above the minimum, it starts at 0 and stops at once.
        int initialIndex = 0;
        try {
            int indexAboveMinimum = -1;

            for (int i = waterfallPriceFloors.size()-1; i >= 0; --i) {
                final MLADSWaterfallItem item = waterfallPriceFloors.get(i);
                Log.d("MLADSPBMaxMrec_ADMOB", "Check index "+i+" with floor " +item.floorPrice+" (minimum: "+minimumFloor+")...");
                if (item.floorPrice > minimumFloor){
                    Log.d("MLADSPBMaxMrec_ADMOB", "Above minimum...");
                    if (indexAboveMinimum < 0){
                        Log.d("MLADSPBMaxMrec_ADMOB", "First Line above minimum...");
                        indexAboveMinimum = i; //Found index above the Minimum Floor (the first item over a specific minimum price)
                    }

                    if ((indexAboveMinimum - i) < numTriesAboveMinimum){
                        initialIndex = i;
                    }
                    else {
                        Log.d("MLADSPBMaxMrec_ADMOB", "STOP. First index: "+initialIndex);
                        break; //Found enough indices over the minimum. Break loop
                    }
                }
            }
        }
        catch (Exception e){
            Log.d("MLADSPBMaxMrec_ADMOB", "Exception:");
            e.printStackTrace();
        }

        // Keeps the result a valid index into the non-empty list.
        initialIndex = Math.max(0, Math.min(initialIndex, waterfallPriceFloors.size()-1));

        return initialIndex;
    }

    private void sortWaterfallByFloorPrice(){
        if (waterfallPriceFloors != null && !waterfallPriceFloors.isEmpty()){
            // Compares item2 to item1, so the highest floor comes first.
            waterfallPriceFloors.sort((item1, item2) -> Double.compare(item2.floorPrice, item1.floorPrice));
        }
    }

    //============================================================ = = = = ==
    // Ad creation
    //============================================================ = = = = ==
    private void createAdWaterfall(Activity activity){

        // Leaves waterfallAds null, which makes load return at its null check.
        if (waterfallPriceFloors == null || waterfallPriceFloors.isEmpty()){
            return;
        }

        Log.d("MLADSPBMaxMrec_ADMOB", "CREATE with "+(waterfallPriceFloors != null ? waterfallPriceFloors.size() : 0)+" items, Num Tries Above Minimum: "+numTriesAboveMinimum+", Percentage above Minimum: "+upliftPercentageAboveMinimum);
        waterfallAds = new ArrayList<>();

        ArrayList<MLADSWaterfallItem> invalidItems = new ArrayList<>();

        for (MLADSWaterfallItem item : waterfallPriceFloors){
            // Items with a non-positive floor or a missing ad unit get no view.
            if (item.floorPrice <= 0 || item.adUnit == null || item.adUnit.isEmpty()){
                invalidItems.add(item);
                continue;
            }

            waterfallAds.add(createMrecAd(activity, item.adUnit));
        }

        if (invalidItems.size() > 0){
            //NOTE: Remove invalid items so the item indices match the created ads
            Log.d("MLADSPBMaxMrec_ADMOB", "Remove invalid Items: "+invalidItems+" (before size: "+waterfallPriceFloors.size()+")");
            // For example, floors 4, 0, 2 give views for 4 and 2, and the list shrinks to 4, 2 so
            // that indices match again.
            waterfallPriceFloors.removeAll(invalidItems);
            Log.d("MLADSPBMaxMrec_ADMOB", "after size: "+waterfallPriceFloors.size()+")");
        }
    }

    private AdView createMrecAd(Activity activity, String adUnit){
        final AdView mrecAdView = new AdView(activity);
        mrecAdView.setBackgroundColor(Color.TRANSPARENT);
        mrecAdView.setAdUnitId(adUnit);
        mrecAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        // Keeps the ad's child views from taking focus.
        mrecAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Reports on a new thread, so callback.onPaidEvent runs off the main thread; network is an
        // empty string when response info is missing.
        mrecAdView.setOnPaidEventListener(value -> new Thread(() -> {

            if (callback != null) {
                String network = "";
                if (mrecAdView.getResponseInfo() != null) {
                    network = mrecAdView.getResponseInfo().getMediationAdapterClassName();
                }

                callback.onPaidEvent(value.getValueMicros(), value.getCurrencyCode(), network);
            }
        }).start());

        mrecAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("MLADSPBMaxMrec_ADMOB", "RECEIVE");

                // Finds the view by its position in waterfallAds, which is also its floor's index;
                // this is -1 if destroy has cleared the list.
                final int mrecWindex = waterfallAds.indexOf(mrecAdView);
                if (mrecWindex < 0 || mrecWindex >= waterfallAds.size()){
                    Log.d("MLADSPBMaxMrec_ADMOB", "ERROR:  Invalid windex: "+mrecWindex+" (size: "+waterfallAds.size()+")");
                    isWaterfallRunning = false;
                    return;
                }

                final MLADSWaterfallItem winner = waterfallPriceFloors.get(mrecWindex);
                if (winner == null){
                    //THIS is not supposed to happen
                    Log.d("MLADSPBMaxMrec_ADMOB", "ERROR: Invalid item at index: "+mrecWindex);
                    isWaterfallRunning = false;
                    return;
                }

                adView = mrecAdView;
                // Starts the expiry clock that hasValidLoadedAd checks.
                lastAdLoadedTime = System.currentTimeMillis();

                isLoaded = true;
                // Uses the item's own floor as the revenue estimate, so a win at floor 4 reports
                // 4.0.
                revenue = winner.floorPrice;

                adapterName = "";
                if (adView.getResponseInfo() != null){
                    adapterName = adView.getResponseInfo().getMediationAdapterClassName();
                }

                isWaterfallRunning = false;

                Log.d("MLADSPBMaxMrec_ADMOB", "RECEIVE ("+adapterName+"). Revenue: $"+revenue);

                if (callback != null) {
                    callback.onAdReceived();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("MLADSPBMaxMrec_ADMOB", "NO FILL "+loadAdError.getMessage());

                // Waits 100 ms on the main looper before trying the next, lower floor.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {

                    tryNextWaterfallIndex();

                }, 100);
            }

            @Override
            public void onAdOpened() {
                Log.d("MLADSPBMaxMrec_ADMOB", "WILL PRESENT SCREEN");
            }

            @Override
            public void onAdClosed() {
                Log.d("MLADSPBMaxMrec_ADMOB", "DID DISMISS SCREEN");
            }
        });

        return mrecAdView;
    }

    private boolean hasValidLoadedAd(){
        if (adView == null){
            return false;
        }

        // For example, an ad that filled 301 seconds ago expires, while one that filled exactly
        // 300 seconds ago is still valid.
        final int elapsedSeconds = (int)((System.currentTimeMillis() - lastAdLoadedTime)/1000f);

        if (elapsedSeconds > EXPIRATION_TIME_IN_SECONDS){
            Log.d("MLADSPBMaxMrec_ADMOB", "Last loaded Mrec EXPIRED (elapsed seconds: "+elapsedSeconds+". MAX seconds: "+EXPIRATION_TIME_IN_SECONDS+")");

            //Clear current Ad, as it has Expired
            adView = null;
            lastAdLoadedTime = 0;

            isLoaded = false;
            revenue = 0;

            return false;
        }

        return true;
    }
}
