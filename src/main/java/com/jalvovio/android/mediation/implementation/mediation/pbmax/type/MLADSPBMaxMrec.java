/*
 * Runs one MREC banner slot by pitting a MAX reference ad against an Admob waterfall ad, and tells
 * the event listener through didLoad which view to display next. Nothing loads until createNew
 * builds both ads. A MAX load drives the choice in onAdLoadedFromReferenceMediation, and a later
 * Admob load can override it in onLoadedAdmobAd when its revenue is strictly higher. Two flags
 * carry the choice across calls: willAdmobBeUsedNextExhibition records the last winner, and
 * onShown copies it into isAdmobOnScreen, which load and onHidden read. Load results reach the
 * listener from newly started threads that read the ad fields only when they run.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type;

import android.app.Activity;
import android.util.Log;

import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.mrec.MLADSPBMaxMrecAdmob;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.mrec.MLADSPBMaxMrecMax;

import java.util.ArrayList;

public class MLADSPBMaxMrec implements IMLADSAdView {

    /**
     * Handed unchanged to each new Admob ad; may be null, which the logs count as zero items.
     */
    private ArrayList<MLADSWaterfallItem> admobWaterfall;
    private String referenceAdUnit;
    private String referenceAmazonSlot;

    private MLADSPBMaxMrecMax referenceAd;
    private MLADSPBMaxMrecAdmob admobAd;

    /**
     * True only while the ad last passed to didLoad is the Admob one; it becomes isAdmobOnScreen
     * when onShown is called.
     */
    private boolean willAdmobBeUsedNextExhibition;
    /**
     * While true, load() skips reloading MAX and onHidden refills the Admob waterfall.
     */
    private boolean isAdmobOnScreen;
    private int waterfallNumTries;
    private double waterfallUpliftPercentage;
    private IMLADSEventListener eventListener;

    /**
     * Only stores settings; no ad exists until createNew is called, so load() before that does
     * nothing.
     */
    public MLADSPBMaxMrec(String referenceAdUnit, String referenceAmazonSlot, ArrayList<MLADSWaterfallItem> admobWaterfall, int waterfallNumTries, double waterfallUpliftPercentage) {
        this.referenceAdUnit = referenceAdUnit;
        this.referenceAmazonSlot = referenceAmazonSlot;
        this.admobWaterfall = admobWaterfall;
        this.waterfallNumTries = waterfallNumTries;
        this.waterfallUpliftPercentage = waterfallUpliftPercentage;
        Log.d("MLADSPBMaxMrec", "Initialize with adUnit: " + referenceAdUnit + " and " + (admobWaterfall!=null?admobWaterfall.size():0) + " waterfall items (numTries: " + waterfallNumTries + ", upliftPerc: " + waterfallUpliftPercentage + ")");
    }

    /** Set event listener to deliver callbacks. */

    public void setEventListener(IMLADSEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void createNew(Activity activity) {
        Log.d("MLADSPBMaxMrec","CREATE NEW");
        // Releases and nulls the previous pair first, so queued Admob delivery threads see a
        // different admobAd and drop their result.
        destroy();
        createReferenceAd(activity);
        createAdmobWaterfall(activity);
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

    public void load() {
        Log.d("MLADSPBMaxMrec","LOAD");
        // The MAX ad is reloaded only when MAX is the view currently shown; otherwise its earlier
        // fill, which lost to Admob, is still held and is reused.
        if (!isAdmobOnScreen) {
            if (referenceAd != null) {
                referenceAd.load();
            }
        } else {
            // Admob is on screen, deliver the already loaded MAX ad
            isAdmobOnScreen = false;
            // With both flags cleared, the next onShown records MAX as on screen, so hiding that
            // MAX view will not trigger another Admob refill.
            willAdmobBeUsedNextExhibition = false;
            new Thread(() -> {
                MLADSPBMaxMrecMax max = referenceAd;
                if (eventListener != null && max != null) {
                    Log.d("MLADSPBMaxMrec", "RECEIVE (" + max.adapterName + "). Revenue: $" + max.revenue);
                    eventListener.didLoad(max.adapterName, (float) max.revenue, max.adView);
                }
            }).start();
        }
    }

    @Override
    public void onShown() {
        Log.d("MLADSPBMaxMrec", "onShown");
        // Example: Admob won at 0.012 over MAX at 0.010, so the flag is true; the shown view is
        // Admob, and the next load() reuses the held MAX ad.
        isAdmobOnScreen = willAdmobBeUsedNextExhibition;
    }

    @Override
    public void onHidden() {
        Log.d("MLADSPBMaxMrec", "onHidden");
        if (isAdmobOnScreen && admobAd!=null) {
            Log.d("MLADSPBMaxMrec", "HIDE Admob");
            admobAd.onHidden();

            // load Admob waterfall again
            if (referenceAd !=null && referenceAd.revenue>0) {
                // Passes the current MAX revenue to the waterfall; a later fill comes back through
                // onLoadedAdmobAd.
                admobAd.load(referenceAd.revenue);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    /**
     * Runs on each MAX fill. Without an Admob ad, MAX is delivered at once. An Admob revenue of 0
     * starts a waterfall and still delivers MAX now. Otherwise the two revenues are compared.
     */
    private void onAdLoadedFromReferenceMediation() {
        Log.d("MLADSPBMaxMrec", "MAX loaded ...");
        if (admobAd == null) {
            Log.d("MLADSPBMaxMrec", "Use MAX on next exhibition");
            willAdmobBeUsedNextExhibition = false;
            new Thread(() -> {
                MLADSPBMaxMrecMax max = referenceAd;
                if (eventListener != null && max != null) {
                    Log.d("MLADSPBMaxMrec", "RECEIVE (" + max.adapterName + "). Revenue: $" + max.revenue);
                    eventListener.didLoad(max.adapterName, (float) max.revenue, max.adView);
                }
            }).start();
        } else {

            // A revenue of 0 is read as nothing loaded.
            if (admobAd.revenue == 0) {
                // No Admob ad loaded yet
                Log.d("MLADSPBMaxMrec", "Try loading Admob waterfall ...");
                // The MAX ad delivered just below may be replaced later if this waterfall fills
                // higher.
                admobAd.load(referenceAd.revenue);
                willAdmobBeUsedNextExhibition = false;
                new Thread(() -> {
                    MLADSPBMaxMrecMax max = referenceAd;
                    if (eventListener != null && max != null) {
                        Log.d("MLADSPBMaxMrec", "RECEIVE (" + max.adapterName + "). Revenue: $" + max.revenue);
                        eventListener.didLoad(max.adapterName, (float) max.revenue, max.adView);
                    }
                }).start();
            } else {
                // Admob ad already loaded, use it if it beats the reference ad
                if (referenceAd != null && admobAd.revenue>referenceAd.revenue) {
                    Log.d("MLADSPBMaxMrec", "Use ADMOB on next exhibition. Admob revenue: " + admobAd.revenue + " > MAX revenue: " + referenceAd.revenue);
                    willAdmobBeUsedNextExhibition = true;
                    // Dropped if destroy() or createNew() has replaced the Admob ad by the time the
                    // worker thread executes.
                    MLADSPBMaxMrecAdmob winner = admobAd;
                    new Thread(() -> {
                        if (winner != admobAd) return;
                        Log.d("MLADSPBMaxMrec", "RECEIVE (" + winner.adapterName + "). Revenue: $" + winner.revenue);
                        if (eventListener != null) {
                            eventListener.didLoad(winner.adapterName, (float) winner.revenue, winner.adView);
                        }
                    }).start();
                } else {
                    // MAX pays at least as much, so its fresh ad is delivered.
                    willAdmobBeUsedNextExhibition = false;
                    new Thread(() -> {
                        MLADSPBMaxMrecMax max = referenceAd;
                        if (eventListener != null && max != null) {
                            Log.d("MLADSPBMaxMrec", "RECEIVE (" + max.adapterName + "). Revenue: $" + max.revenue);
                            eventListener.didLoad(max.adapterName, (float) max.revenue, max.adView);
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Acts only on a strict win. On a loss or a tie, the MAX ad already delivered stays the
     * choice, and nothing happens if either ad has been destroyed.
     */
    private void onLoadedAdmobAd() {
        if (admobAd != null && referenceAd !=null) {
            Log.d("MLADSPBMaxMrec", "ADMOB Loaded. Check highest revenue value: Admob revenue: " + admobAd.revenue + " Vs MAX revenue: " + referenceAd.revenue);
            if (admobAd.revenue > referenceAd.revenue) {
                Log.d("MLADSPBMaxMrec", "Use ADMOB on next exhibition");
                willAdmobBeUsedNextExhibition = true;
                // The delivery is tied to this exact Admob instance, so a fill from a waterfall
                // replaced in the meantime is not announced.
                MLADSPBMaxMrecAdmob winner = admobAd;
                new Thread(() -> {
                    if (winner != admobAd) return;
                    Log.d("MLADSPBMaxMrec", "RECEIVE (" + winner.adapterName + "). Revenue: $" + winner.revenue);
                    if (eventListener != null) {
                        eventListener.didLoad(winner.adapterName, (float) winner.revenue, winner.adView);
                    }
                }).start();
            }
        }
    }

    private void createReferenceAd(Activity activity) {

        Log.d("MLADSPBMaxMrec","CREATE MAX (" + referenceAdUnit + ")");
        referenceAd = new MLADSPBMaxMrecMax(activity, referenceAdUnit, referenceAmazonSlot);
        referenceAd.callback = new MLADSPBMaxMrecMax.MLADSPBMaxMrecMaxCallback() {
            @Override
            public void onAdReceived() {
                onAdLoadedFromReferenceMediation();
            }

            @Override
            public void onFailToLoad(String error) {
                // Reported only if a reference ad still exists when the thread runs, so a failure
                // arriving after destroy() is dropped.
                new Thread(() -> {
                    Log.d("MLADSPBMaxMrec", "NO FILL " + error);
                    if (eventListener != null && referenceAd != null) eventListener.didFailToLoad(error);
                }).start();
            }

            @Override
            public void onPaidEvent(long valueMicros, String currencyCode, String adapterName) {
                notifyPaidEvent(valueMicros, currencyCode, adapterName);
            }
        };
    }

    private void createAdmobWaterfall(Activity activity) {

        Log.d("MLADSPBMaxMrec","CREATE Admob Waterfall with " + (admobWaterfall!=null?admobWaterfall.size():0) + " adUnits");
        // The callback is attached right after construction, so fills are routed to
        // onLoadedAdmobAd.
        admobAd = new MLADSPBMaxMrecAdmob(activity, admobWaterfall, waterfallNumTries, waterfallUpliftPercentage);
        admobAd.callback = new MLADSPBMaxMrecAdmob.MLADSPBMaxMrecAdmobCallback() {
            @Override
            public void onAdReceived() {
                onLoadedAdmobAd();
            }

            @Override
            public void onPaidEvent(long valueMicros, String currencyCode, String adapterName) {
                notifyPaidEvent(valueMicros, currencyCode, adapterName);
            }
        };
    }

    /**
     * Paid events from both ads are forwarded on the calling thread, unlike load results.
     */
    private void notifyPaidEvent(long valueMicros, String currencyCode, String adapterName) {
        if (eventListener != null) eventListener.onPaidEvent(valueMicros, currencyCode, adapterName);
    }
}
