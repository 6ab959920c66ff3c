/*
 * Runs one rewarded slot by keeping a MAX reference ad and an Admob waterfall ad loaded side by
 * side; at show time it presents whichever reports the higher revenue. The first load builds both
 * ads and loads MAX. When MAX fills, a handler on the UI thread starts the Admob waterfall with
 * the MAX revenue if Admob holds nothing, then reports MAX to the listener. Presentation,
 * dismissal, reward and failure events from either ad reach the same listener from new threads. An
 * Admob dismissal refills the waterfall while a MAX ad is still loaded, and destroy clears both so
 * the next load rebuilds them.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type;

import android.app.Activity;
import android.util.Log;

import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.rewarded.MLADSPBMaxRewardedAdmob;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.rewarded.MLADSPBMaxRewardedMax;

import java.util.ArrayList;

public class MLADSPBMaxRewarded implements IMLADSAdFullscreen {

    /**
     * Handed unchanged to the Admob ad when it is created; may be null, which the logs count as
     * zero items.
     */
    private ArrayList<MLADSWaterfallItem> admobWaterfall;
    private String referenceAdUnit;
    private String referenceAmazonSlot;

    private MLADSPBMaxRewardedMax referenceAd;
    private MLADSPBMaxRewardedAdmob admobAd;

    private int waterfallNumTries;
    private double waterfallUpliftPercentage;
    private IMLADSEventListener eventListener;

    /**
     * Only stores settings; both ads are built lazily by the first load.
     */
    public MLADSPBMaxRewarded(String referenceAdUnit, String referenceAmazonSlot, ArrayList<MLADSWaterfallItem> admobWaterfall, int waterfallNumTries, double waterfallUpliftPercentage) {
        this.referenceAdUnit = referenceAdUnit;
        this.referenceAmazonSlot = referenceAmazonSlot;
        this.admobWaterfall = admobWaterfall;
        this.waterfallNumTries = waterfallNumTries;
        this.waterfallUpliftPercentage = waterfallUpliftPercentage;
        Log.d("MLADSPBMaxRewarded", "Initialize with adUnit: " + referenceAdUnit + " and " + (admobWaterfall!=null?admobWaterfall.size():0) + " waterfall items (numTries: " + waterfallNumTries + ", upliftPerc: " + waterfallUpliftPercentage + ")");
    }

    /**
     * Set event listener to deliver callbacks.
     */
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

    @Override
    public void load(Activity activity) {

        // A null reference ad means this is the first load or destroy has run, and both ads are
        // then rebuilt together.
        if (referenceAd == null) {
            createReferenceAd(activity);
            createAdmobWaterfall(activity);
        }

        if (referenceAd != null) {
            // Only MAX is loaded here; Admob loads start from the MAX fill handler or after an
            // Admob dismissal.
            referenceAd.load(activity);
        }
    }

    @Override
    public boolean show(Activity activity) {

        boolean showed = true;
        // Without an Admob ad, MAX is shown directly and its result is returned.
        if (admobAd == null && referenceAd != null) {
            Log.d("MLADSPBMaxRewarded", "SHOW MAX");
            showed = referenceAd.show(activity);
        } else if (referenceAd !=null && admobAd!=null) {
            Log.d("MLADSPBMaxRewarded", "Try to show Interstitial. MAX Revenue: " + referenceAd.revenue + ", ADMOB Revenue: " +admobAd.revenue );
            // Example: MAX 0.020 against Admob 0.015 shows MAX, and Admob 0.030 shows Admob; equal
            // values, including both 0, fall to MAX.
            if (referenceAd.revenue>admobAd.revenue) {
                Log.d("MLADSPBMaxRewarded", "SHOW MAX");
                showed = referenceAd.show(activity);
            } else if (admobAd.revenue > referenceAd.revenue) {
                Log.d("MLADSPBMaxRewarded", "SHOW ADMOB");
                showed = admobAd.show(activity);
            } else {
                Log.d("MLADSPBMaxRewarded", "No clear winner. Try to show MAX");
                showed = referenceAd.show(activity);
            }
        } else {
            // Reached whenever no reference ad exists, so nothing is shown before the first load
            // or after destroy.
            showed = false;
        }

        return showed;
    }

    /**
     * Runs on the activity's UI thread, as it is posted from the MAX callback.
     */
    private void onAdReceivedReferenceMediation() {

        // load admob waterfall if the MAX ad loaded but no Admob ad is loaded
        if (admobAd!=null && !admobAd.isLoaded && referenceAd!=null) {
            Log.d("MLADSPBMaxRewarded", "Try loading Admob waterfall ...");
            admobAd.load(referenceAd.revenue);
        }

        new Thread(() -> {
            MLADSPBMaxRewardedMax max = referenceAd;
            if (eventListener != null && max!=null) {
                Log.d("MLADSPBMaxRewarded", "RECEIVE (" + max.adapterName + "). Revenue: $" + max.revenue);
                // The view is null because the ad is fullscreen. Only MAX fills are announced
                // through didLoad, since Admob fills have no received callback here.
                eventListener.didLoad(max.adapterName, (float) max.revenue, null);
            }
        }).start();
    }

    /**
     * Runs on the UI thread after an Admob ad is dismissed.
     */
    private void onAdmobAdFinishedPresentation() {

        if (admobAd != null && referenceAd != null) {
            // A refill needs a MAX ad that is still loaded with a positive revenue; otherwise it
            // waits for the next MAX fill.
            if (referenceAd.isLoaded && referenceAd.revenue>0) {
                // Admob ad closed and there is still a MAX ad loaded available
                // Attempt loading an Admob waterfall again
                Log.d("MLADSPBMaxRewarded", "Admob interstitial closed, there is still a loaded MAX Interstitial, try loading a new Admob waterfall");
                admobAd.load(referenceAd.revenue);
            }
        }
    }

    private void createReferenceAd(Activity activity) {

        Log.d("MLADSPBMaxRewarded","CREATE MAX (" + referenceAdUnit + ")");
        referenceAd = new MLADSPBMaxRewardedMax(referenceAdUnit, referenceAmazonSlot);
        referenceAd.callback = new MLADSPBMaxRewardedMax.MLADSPBMaxRewardedMaxCallback() {

            @Override
            public void onAdReceived() {
                // Moves handling to the UI thread, so the Admob waterfall load it may start also
                // begins there.
                activity.runOnUiThread(()-> onAdReceivedReferenceMediation());
            }

            @Override
            public void onFailToLoad(String error) {

                new Thread(() -> {
                    if (eventListener != null) {
                        Log.d("MLADSPBMaxRewarded", "NO FILL: " + error);
                        eventListener.didFailToLoad(error);
                    }
                }).start();
            }

            @Override
            public void onAdPresented() {
                new Thread(() -> {
                    if (eventListener != null) {
                        Log.d("MLADSPBMaxRewarded", "WILL Present");
                        eventListener.willPresent();
                    }
                }).start();
            }

            @Override
            public void onAdDismissed() {
                new Thread(() -> {
                    if (eventListener != null) {
                        Log.d("MLADSPBMaxRewarded", "DID Dismiss");
                        eventListener.didDismiss(true);
                    }
                }).start();
            }

            @Override
            public void onRewardUser() {
                new Thread(() -> {
                    if (eventListener != null) {
                        Log.d("MLADSPBMaxRewarded", "REWARD User");
                        eventListener.didRewardUser();
                    }
                }).start();
            }

            @Override
            public void onPaidEvent(long valueMicros, String currencyCode, String adapterName) {
                notifyPaidEvent(valueMicros, currencyCode, adapterName);
            }
        };
    }

    private void createAdmobWaterfall(Activity activity) {

        Log.d("MLADSPBMaxRewarded","CREATE Admob Waterfall with " + (admobWaterfall!=null?admobWaterfall.size():0) + " adUnits");
        admobAd = new MLADSPBMaxRewardedAdmob(activity, admobWaterfall, waterfallNumTries, waterfallUpliftPercentage);
        admobAd.callback = new MLADSPBMaxRewardedAdmob.MLADSPBMaxRewardedAdmobCallback() {
           @Override
           public void onAdPresented() {
               new Thread(() -> {
                   if (eventListener != null) {
                       Log.d("MLADSPBMaxRewarded", "WILL Present");
                       eventListener.willPresent();
                   }
               }).start();
           }

           @Override
           public void onAdDismissed() {
               new Thread(() -> {
                   // The refill is posted to the UI thread while didDismiss is sent from this
                   // worker, so the two can run in either order.
                   activity.runOnUiThread(()-> onAdmobAdFinishedPresentation());
                   if (eventListener != null) {
                       Log.d("MLADSPBMaxRewarded", "DID Dismiss");
                       eventListener.didDismiss(true);
                   }
               }).start();
           }

           @Override
           public void onRewardUser() {
               new Thread(() -> {
                   if (eventListener != null) {
                       Log.d("MLADSPBMaxRewarded", "REWARD User");
                       eventListener.didRewardUser();
                   }
               }).start();
           }

           @Override
           public void onPaidEvent(long valueMicros, String currencyCode, String adapterName) {
               notifyPaidEvent(valueMicros, currencyCode, adapterName);
           }
       };
    }

    /**
     * Paid events from both ads are forwarded on the caller's thread, unlike the other listener
     * events.
     */
    private void notifyPaidEvent(long valueMicros, String currencyCode, String adapterName) {
        if (eventListener != null) eventListener.onPaidEvent(valueMicros, currencyCode, adapterName);
    }
}
