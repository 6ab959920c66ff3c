/*
 * Manages one interstitial slot backed by a MAX reference interstitial and an Admob waterfall
 * interstitial, and shows whichever reports the higher revenue. The first load builds both ads and
 * wires their callbacks; each later load only reloads the reference ad. A reference fill is
 * handled on the UI thread: it starts the Admob waterfall with the reference revenue and is
 * reported to the listener. show compares the two revenues, and after an Admob ad is dismissed the
 * waterfall is reloaded if a reference ad is still waiting. Listener calls run on new threads, so
 * they arrive off the calling thread and in no fixed order with each other.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type;

import android.app.Activity;
import android.util.Log;

import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.interstitial.MLADSPBMaxInterstitialAdmob;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.interstitial.MLADSPBMaxInterstitialMax;

import java.util.ArrayList;

/**
 * MLADSPBMaxInterstitial is an Implementation between the top AdsHandler and
 * The next components:
 * - Interface for AmazonPrebidMAX Interstitial
 * - Interface for Admob InterstitialAd that follows a waterfall of adUnits
 */
public class MLADSPBMaxInterstitial implements IMLADSAdFullscreen {

    /**
     * Created lazily by the first load and cleared by destroy, so the next load builds a fresh
     * pair.
     */
    private MLADSPBMaxInterstitialMax referenceAd;
    /**
     * Admob waterfall interstitial; its isLoaded and revenue fields are compared against the
     * reference ad.
     */
    private MLADSPBMaxInterstitialAdmob admobAd;
    private IMLADSEventListener eventListener;
    private String referenceAdUnit;
    private String referenceAmazonSlot;
    /**
     * The waterfall settings are only logged and passed unchanged to each new Admob ad.
     */
    private ArrayList<MLADSWaterfallItem> admobWaterfall;
    private int waterfallNumTries;
    private double waterfallUpliftPercentage;
    /***********************************************************************
     * PUBLIC Interface, inherited from IMLADSAdFullscreen
     *************************************************************************/

    public MLADSPBMaxInterstitial(String referenceAdUnit, String referenceAmazonSlot, ArrayList<MLADSWaterfallItem> admobWaterfall, int waterfallNumTries, double waterfallUpliftPercentage) {
        this.referenceAdUnit = referenceAdUnit;
        this.referenceAmazonSlot = referenceAmazonSlot;
        this.admobWaterfall = admobWaterfall;
        this.waterfallNumTries = waterfallNumTries;
        this.waterfallUpliftPercentage = waterfallUpliftPercentage;
        Log.d("MLADSPBMaxInterstitial", "Initialize with adUnit: " + referenceAdUnit + " and " + (admobWaterfall != null ? admobWaterfall.size() : 0) + " waterfall items (numTries: " + waterfallNumTries + ", upliftPerc: " + waterfallUpliftPercentage + ")");
    }

    public void setEventListener(IMLADSEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void destroy() {
        if (referenceAd != null) {
            referenceAd.destroy();
            referenceAd = null;
        }
        if (admobAd != null) {
            admobAd.destroy();
            admobAd = null;
        }
    }

    /**
     * referenceAd doubles as the built marker: both ads are created together only when it is null,
     * so a later load reloads the reference without rebuilding the Admob ad.
     */
    public void load(Activity activity) {
        if (referenceAd == null) {
            createReferenceAd(activity);
            createAdmobWaterfall(activity);
        }
        if ( referenceAd != null )
            referenceAd.load(activity);
    }

    /**
     * Returns the chosen ad's own show result; with no Admob ad the reference is shown, and with
     * no reference ad false is returned. Example: MAX 1.2 and Admob 1.5 shows Admob, MAX 1.5 and
     * Admob 1.2 shows MAX, and equal values fall back to MAX.
     */
    public boolean show(Activity activity) {
        if (admobAd == null && referenceAd != null) {
            Log.d("MLADSPBMaxInterstitial", "SHOW MAX");
            return referenceAd.show(activity);
        } else if (referenceAd != null && admobAd != null) {
            Log.d("MLADSPBMaxInterstitial", "Try to show Interstitial. MAX Revenue: " + referenceAd.revenue + ", ADMOB Revenue: " + admobAd.revenue);
            if (referenceAd.revenue > admobAd.revenue) {
                Log.d("MLADSPBMaxInterstitial", "SHOW MAX");
                return referenceAd.show(activity);
            } else if (admobAd.revenue > referenceAd.revenue) {
                Log.d("MLADSPBMaxInterstitial", "SHOW ADMOB");
                return admobAd.show(activity);
            } else {
                Log.d("MLADSPBMaxInterstitial", "No clear winner. Try to show MAX");
                return referenceAd.show(activity);
            }
        }
        return false;
    }

    /***********************************************************************
     * PRIVATE methods
     *************************************************************************/

    private void onAdReceivedReferenceMediation() {
        // The waterfall is started only when it holds no loaded ad, so a second reference fill
        // does not restart a loaded Admob ad; the reference revenue is passed to its load.
        if (admobAd != null && !admobAd.isLoaded && referenceAd != null) {
            // Try loading Admob too
            Log.d("MLADSPBMaxInterstitial", "Try loading Admob waterfall ...");
            admobAd.load(referenceAd.revenue);
        }
        // The fill is reported with a null view; the worker reads referenceAd when it runs and
        // skips the report if destroy cleared it meanwhile.
        new Thread(() -> {
            MLADSPBMaxInterstitialMax max = referenceAd;
            if ( eventListener != null && max != null) {
                Log.d("MLADSPBMaxInterstitial", "RECEIVE (" + max.adapterName + "). Revenue: $" + max.revenue );
                eventListener.didLoad(max.adapterName, (float) max.revenue, null);
            }
        }).start();
    }

    /**
     * After an Admob ad closes, the waterfall is reloaded only if a reference ad is still loaded
     * with revenue above zero; a reference at revenue 0 skips the reload.
     */
    private void onAdmobAdFinishedPresentation() {
        if (admobAd != null && referenceAd != null && referenceAd.isLoaded && referenceAd.revenue > 0) {
            // Admob ended but there is a loaded interstitial from MaxReference AD
            Log.d("MLADSPBMaxInterstitial", "Admob interstitial closed, there is still a loaded MAX Interstitial, try loading a new Admob waterfall");
            admobAd.load(referenceAd.revenue);
        }
    }

    /**
     * The fill callback hops to the activity's UI thread before deciding what to load next, while
     * failure, present and dismiss are forwarded to the listener on worker threads.
     */
    private void createReferenceAd(Activity activity) {
        Log.d("MLADSPBMaxInterstitial", "CREATE MAX (" + referenceAdUnit + ")" );
        referenceAd = new MLADSPBMaxInterstitialMax(referenceAdUnit, referenceAmazonSlot);
        referenceAd.callback = new MLADSPBMaxInterstitialMax.MLADSPBMaxInterstitialMaxCallback() {
            @Override
            public void onAdReceived() {
                activity.runOnUiThread(() -> onAdReceivedReferenceMediation());
            }

            @Override
            public void onFailToLoad(String error) {
                new Thread(() -> {
                    if(eventListener != null) {
                        Log.d("MLADSPBMaxInterstitial", "NO FILL: " + error );
                        eventListener.didFailToLoad(error);
                    }
                }).start();
            }

            @Override
            public void onAdPresented() {
                new Thread(() -> {
                    if (eventListener != null) {
                        Log.d("MLADSPBMaxInterstitial", "WILL Present" );
                        eventListener.willPresent();
                    }
                }).start();
            }

            @Override
            public void onAdDismissed() {
                new Thread(() -> {
                    if (eventListener != null) {
                        Log.d("MLADSPBMaxInterstitial", "DID Dismiss" );
                        // A dismissed reference ad is reported with true, the same value sent for
                        // a dismissed Admob ad.
                        eventListener.didDismiss(true);
                    }
                }).start();
            }

            @Override
            public void onPaidEvent(long micros, String currencyCode, String adapterName) {
                notifyPaidEvent(micros, currencyCode, adapterName);
            }
        };
    }

    /**
     * Its dismiss callback both reports the dismissal and triggers the reload check in
     * onAdmobAdFinishedPresentation.
     */
    private void createAdmobWaterfall(Activity activity) {
        Log.d("MLADSPBMaxInterstitial", "CREATE Admob Waterfall with " + (admobWaterfall !=null ? admobWaterfall.size() : 0) + " adUnits" );
        admobAd = new MLADSPBMaxInterstitialAdmob(activity, admobWaterfall,waterfallNumTries,waterfallUpliftPercentage);
        admobAd.callback = new MLADSPBMaxInterstitialAdmob.MLADSPBMaxInterstitialAdmobCallback() {
            @Override
            public void onAdPresented() {
                new Thread(() -> {
                    if (eventListener != null) {
                        Log.d("MLADSPBMaxInterstitial", "WILL Present" );
                        eventListener.willPresent();
                    }
                }).start();
            }

            @Override
            public void onAdDismissed() {
                new Thread(() -> {
                    // The reload check is posted to the UI thread and the listener is called right
                    // after from this worker without waiting, so the two have no fixed order.
                    activity.runOnUiThread(() -> {
                        onAdmobAdFinishedPresentation();
                    });
                    if (eventListener != null) {
                        Log.d("MLADSPBMaxInterstitial", "DID Dismiss");
                        eventListener.didDismiss(true);
                    }
                }).start();
            }

            @Override
            public void onPaidEvent(long micros, String currencyCode, String adapterName) {
                notifyPaidEvent(micros, currencyCode, adapterName);
            }
        };
    }

    /**
     * Paid events from either ad reach the listener unchanged and are dropped while no listener is
     * set.
     */
    private void notifyPaidEvent(long micros, String currencyCode, String adapterName) {
        if (eventListener != null)
            eventListener.onPaidEvent(micros, currencyCode, adapterName);
    }

}
