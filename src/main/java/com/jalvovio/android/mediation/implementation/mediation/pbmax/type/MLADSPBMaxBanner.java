/*
 * Runs one banner slot on two sources, a MAX reference banner and an Admob waterfall banner, and
 * picks the one on screen by comparing their revenue. load does nothing until createNew has built
 * both ads and wired their callbacks back into this class, and then it starts only the reference
 * ad. Each reference fill triggers the comparison: a loaded Admob ad that earns more is shown;
 * otherwise the reference stays and the Admob waterfall is loaded with the reference revenue. When
 * the Admob ad's screen time ends, the reference banner is shown again. The isReferenceAdOnScreen
 * flag is shared by these paths and routes show and hide calls to the current ad.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type;

import android.app.Activity;
import android.util.Log;

import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.banner.MLADSPBMaxBannerAdmob;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.banner.MLADSPBMaxBannerMax;

import java.util.ArrayList;

/**
 * MLADSPBMaxBanner is an Implementation between the top AdsHandler and
 * The next components:
 * - Interface for AmazonPrebidMAX banners
 * - Interface for Admob banners that follows a waterfall of adUnits
 */
public class MLADSPBMaxBanner implements IMLADSAdView {

    /**
     * Built by createReferenceAd and replaced on every createNew; it is null before the first
     * createNew and after destroy.
     */
    private MLADSPBMaxBannerMax referenceAd;
    /**
     * Admob waterfall banner, also null until createNew; its isLoaded, isVisible and revenue
     * fields decide which banner is on screen.
     */
    private MLADSPBMaxBannerAdmob admobAd;
    private IMLADSEventListener eventListener;
    private String referenceAdUnit;
    private String referenceAmazonSlot;
    /**
     * The waterfall list, try count and uplift percentage are only logged here and handed
     * unchanged to each new Admob ad.
     */
    private ArrayList<MLADSWaterfallItem> admobWaterfall;
    private int waterfallNumTries;
    private double waterfallUpliftPercentage;
    /**
     * True while the reference banner is meant to be on screen and false after Admob wins; it
     * starts false, so before the first reference fill onShown and onHidden reach the Admob ad
     * only if it is loaded.
     */
    private boolean isReferenceAdOnScreen;

    /***********************************************************************
     * PUBLIC Interface, inherited from IMLADSAdView
     *************************************************************************/

    public MLADSPBMaxBanner(String referenceAdUnit, String referenceAmazonSlot, ArrayList<MLADSWaterfallItem> admobWaterfall, int waterfallNumTries, double waterfallUpliftPercentage) {
        this.referenceAdUnit = referenceAdUnit;
        this.referenceAmazonSlot = referenceAmazonSlot;
        this.admobWaterfall = admobWaterfall;
        this.waterfallNumTries = waterfallNumTries;
        this.waterfallUpliftPercentage = waterfallUpliftPercentage;
        Log.d("MLADSPBMaxBanner", "Initialize with adUnit: " + referenceAdUnit + " and " + (admobWaterfall != null ? admobWaterfall.size() : 0) + " waterfall items (numTries: " + waterfallNumTries + ", upliftPerc: " + waterfallUpliftPercentage + ")");
    }

    public void setEventListener(IMLADSEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Rebuilds both ads for the given activity; destroy runs first so the old ads are released and
     * a pending Admob winner report sees a replaced admobAd and is dropped.
     */
    public void createNew(Activity context) {
        Log.d("MLADSPBMaxBanner", "CREATE NEW");
        destroy();
        createReferenceAd(context);
        createAdmobWaterfall(context);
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
     * The Admob waterfall is not loaded here but from onAdLoadedFromReferenceMediation, once the
     * reference revenue is known.
     */
    public void load() {
        Log.d("MLADSPBMaxBanner", "LOAD");
        if ( referenceAd != null )
            referenceAd.load();
    }

    /**
     * When the reference is not marked on screen, the Admob ad gets the call only if it is loaded;
     * otherwise the call is dropped.
     */
    public void onShown() {
        if ( isReferenceAdOnScreen && referenceAd != null ) {
            Log.d("MLADSPBMaxBanner", "SHOW MAX");
            referenceAd.onShow();
        } else if ( admobAd != null && admobAd.isLoaded ) {
            Log.d("MLADSPBMaxBanner", "SHOW Admob");
            admobAd.onShow();
        }
    }

    /**
     * Same routing as onShown, applied to hiding.
     */
    public void onHidden() {
        if ( isReferenceAdOnScreen && referenceAd != null ) {
            Log.d("MLADSPBMaxBanner", "HIDE MAX");
            referenceAd.onHidden();
        } else if ( admobAd != null && admobAd.isLoaded ) {
            Log.d("MLADSPBMaxBanner", "HIDE Admob");
            admobAd.onHidden();
        }
    }

    /**
     * Pausing and resuming the activity are treated as hiding and showing the current banner.
     */
    public void onActivityPaused(Activity activity) {
        onHidden();
    }

    public void onActivityResumed(Activity activity) {
        onShown();
    }

    /***********************************************************************
     * PRIVATE methods
     *************************************************************************/

    private void onAdLoadedFromReferenceMediation() {
        Log.d("MLADSPBMaxBanner", "MAX loaded ..." );
        // While an Admob banner is visible, a new reference fill changes nothing: no report, no
        // swap and no new Admob load.
        if ( admobAd != null && admobAd.isVisible ) return;
        // Admob wins only on strictly higher revenue: Admob 0.8 against reference 0.5 shows Admob,
        // while 0.5 against 0.5 keeps the reference.
        if ( admobAd != null && admobAd.isLoaded && referenceAd != null && admobAd.revenue > referenceAd.revenue ) {
            Log.d("MLADSPBMaxBanner", "SHOW ADMOB. Admob revenue: " + admobAd.revenue + " > MAX revenue: " + referenceAd.revenue );
            isReferenceAdOnScreen = false;
            // Admob has more revenue. The winner is dropped if destroy() or createNew() has replaced
            // it by the time the worker thread executes.
            MLADSPBMaxBannerAdmob winner = admobAd;
            // The listener is called on a new thread, while the swap below runs at once on the
            // calling thread.
            new Thread(() -> {
                if ( winner != admobAd ) return;
                Log.d("MLADSPBMaxBanner", "RECEIVE (" + winner.adapterName + "). Revenue: $" + winner.revenue );
                if ( eventListener != null )
                    eventListener.didLoad(winner.adapterName, (float) winner.revenue, winner.adView);
            }).start();
            if ( admobAd != null ) admobAd.onShow();
            if ( referenceAd != null ) referenceAd.onHidden();
        } else {
            Log.d("MLADSPBMaxBanner", "KEEP MAX ON SCREEN. Try loading Admob waterfall..." );
            // Both ads must exist, or nothing is loaded or reported; the reference fill is
            // reported synchronously with its own ad view, after the Admob load is started with
            // the reference revenue.
            if ( admobAd != null && referenceAd != null ) {
                admobAd.load(referenceAd.revenue);
                isReferenceAdOnScreen = true;
                Log.d("MLADSPBMaxBanner", "RECEIVE (" + referenceAd.adapterName + "). Revenue: $" + referenceAd.revenue );
                if ( eventListener != null )
                    eventListener.didLoad(referenceAd.adapterName, (float) referenceAd.revenue, referenceAd.adView);
            }
        }
    }

    /**
     * Runs when the Admob ad reports its screen time is over: the reference is marked on screen,
     * Admob is hidden and the reference shown.
     */
    private void onAdmobAdFinishedPresentation() {
        Log.d("MLADSPBMaxBanner", "ADMOB Dismissed. Show back MAX" );
        // The worker reads referenceAd only when it runs, so a destroy in between skips the
        // report.
        new Thread(() -> {
            // TODO verify if referenceAd has to be paused and resumed onShow
            MLADSPBMaxBannerMax max = referenceAd;
            if ( eventListener != null && max != null ) {
                Log.d("MLADSPBMaxBanner", "RECEIVE (" + max.adapterName + "). Revenue: $" + max.revenue);
                eventListener.didLoad(max.adapterName, (float) max.revenue, max.adView);
            }
        }).start();
        isReferenceAdOnScreen = true;
        if ( admobAd != null ) admobAd.onHidden();
        if ( referenceAd != null ) referenceAd.onShow();
    }

    /**
     * Wires the reference banner's callbacks: a fill goes to onAdLoadedFromReferenceMediation, a
     * failure is reported on a worker thread, and paid events go straight to the listener.
     */
    private void createReferenceAd(Activity activity) {
        Log.d("MLADSPBMaxBanner", "CREATE MAX (" + referenceAdUnit + ")" );
        referenceAd = new MLADSPBMaxBannerMax(activity, referenceAdUnit, referenceAmazonSlot);
        referenceAd.callback = new MLADSPBMaxBannerMax.MLADSPBMaxBannerMaxCallback() {
            @Override
            public void onAdReceived() {
                onAdLoadedFromReferenceMediation();
            }

            @Override
            public void onFailToLoad(String error) {
                new Thread(() -> {
                    Log.d("MLADSPBMaxBanner", "NO FILL " + error );
                    // The referenceAd check drops a failure that arrives after destroy has cleared
                    // the reference ad.
                    if (eventListener != null  && referenceAd != null)
                        eventListener.didFailToLoad(error);
                }).start();
            }

            @Override
            public void onPaidEvent(long micros, String currencyCode, String adapterName) {
                notifyPaidEvent(micros, currencyCode, adapterName);
            }
        };
    }

    /**
     * Its screen-time-over callback hands the slot back to the reference banner.
     */
    private void createAdmobWaterfall(Activity activity) {
        Log.d("MLADSPBMaxBanner", "CREATE Admob Waterfall with " + (admobWaterfall !=null ? admobWaterfall.size() : 0) + " adUnits" );
        admobAd = new MLADSPBMaxBannerAdmob(activity, admobWaterfall,waterfallNumTries,waterfallUpliftPercentage);
        admobAd.callback = new MLADSPBMaxBannerAdmob.MLADSPBMaxBannerAdmobCallback() {
            @Override
            public void onAdScreenTimeOver() {
                onAdmobAdFinishedPresentation();
            }

            @Override
            public void onPaidEvent(long micros, String currencyCode, String adapterName) {
                notifyPaidEvent(micros, currencyCode, adapterName);
            }
        };
    }

    /**
     * This OnPaid action is called from active ad on screen
     */
    private void notifyPaidEvent(long micros, String currencyCode, String adapterName) {
        // Paid events from both ads are forwarded unchanged and dropped while no listener is set.
        if (eventListener != null)
            eventListener.onPaidEvent(micros, currencyCode, adapterName);
    }
}
