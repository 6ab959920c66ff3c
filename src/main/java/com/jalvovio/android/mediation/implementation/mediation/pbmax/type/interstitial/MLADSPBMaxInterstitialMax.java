/*
 * Wraps one AppLovin MAX interstitial ad unit, optionally adding an Amazon APS bid to the first
 * load, and forwards load, show, revenue and dismissal events to a callback. load creates the
 * MaxInterstitialAd on first use, then either starts a request or, if an ad is already ready,
 * reports it as received at once. The class is itself the MAX listener, so its listener methods
 * update isLoaded, revenue and adapterName, which the caller reads. destroy releases the MAX ad;
 * the next load builds a new one, but the Amazon bid is not fetched again.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type.interstitial;

import android.app.Activity;
import android.util.Log;

import com.amazon.aps.ads.model.ApsAdNetwork;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.unity3d.player.UnityPlayer;

public class MLADSPBMaxInterstitialMax implements MaxAdListener, MaxAdRevenueListener {

    /**
     * A failed display is reported as onAdDismissed, the same as a normal close.
     */
    public interface MLADSPBMaxInterstitialMaxCallback {
        void onAdReceived();
        void onFailToLoad(String reason);
        void onAdPresented();
        void onAdDismissed();
        void onPaidEvent(long revenueMicros, String currencyCode, String mediationAdapter);
    }

    // Instance
    private String adUnit;
    /**
     * Amazon interstitial slot; null or empty skips the Amazon bid.
     */
    private String amazonSlot;
    private MaxInterstitialAd interstitialAd;

    // State
    public boolean isLoaded;
    public double revenue;
    public String adapterName;

    private boolean didLoadAmazon; // Load Amazon only 1 time, the first time we load an ad from Max

    // Callback
    public MLADSPBMaxInterstitialMaxCallback callback;

    // Init
    public MLADSPBMaxInterstitialMax(String adUnit, String amazonSlot) {
        Log.d("MLADSPBMaxInterstitial_MAX", "Initialize with adUnit: " + adUnit);
        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    // Show
    public boolean show(Activity activity) {
        // isLoaded reads false after any show call, whether or not an ad was shown.
        this.isLoaded = false;

        // Readiness is taken from isReady, not isLoaded; true is returned once the show is queued
        // on the UI thread.
        if (interstitialAd != null && interstitialAd.isReady()) {
            activity.runOnUiThread(() -> {
                Log.d("MLADSPBMaxInterstitial_MAX", "SHOW");
                interstitialAd.showAd(activity);
            });
            return true;
        }

        return false;
    }

    // Load
    public void load(Activity activity) {
        // The ad object is created lazily and reused across loads until destroy.
        if (interstitialAd == null) {
            setupInterstitial(activity);
        }

        // No valid ad unit to create the interstitial with
        if (interstitialAd == null) {
            return;
        }

        if (!interstitialAd.isReady()) {

            // The Amazon bid is fetched only on the first load that has a slot. That load returns
            // here, and MAX is asked for an ad only after the bid answers, with either the
            // response or the error attached as a local extra parameter.
            if (!didLoadAmazon && this.amazonSlot != null && !this.amazonSlot.isEmpty()) {

                // The request uses the Unity player's current activity rather than the activity
                // passed to load.
                DTBAdRequest amazonLoader = new DTBAdRequest(UnityPlayer.currentActivity.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));
                amazonLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize(this.amazonSlot));
                // The bid belongs to this ad, which destroy() may clear from the field before it
                // answers. A destroyed ad does not load.
                MaxInterstitialAd bidAd = interstitialAd;

                amazonLoader.loadAd(new DTBAdCallback() {
                    @Override
                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                        // You can take actions here on successful bid.
                        Log.d("MLADSPBMaxInterstitial_MAX", "Amazon Success");
                        Log.d("MLADSPBMaxInterstitial_MAX", "LOAD (with Amazon)");
                        bidAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                        bidAd.loadAd();
                    }

                    @Override
                    public void onFailure(AdError adError) {
                        // You can take actions here on high frequency of failure.
                        Log.d("MLADSPBMaxInterstitial_MAX", "Amazon load has failed: " + adError.getMessage());
                        Log.d("MLADSPBMaxInterstitial_MAX", "LOAD");
                        bidAd.setLocalExtraParameter("amazon_ad_error", adError);
                        bidAd.loadAd();
                    }
                });

                // Set as soon as the bid is requested, so later loads skip Amazon even if this bid
                // has not answered yet.
                didLoadAmazon = true;
                return;
            }

            Log.d("MLADSPBMaxInterstitial_MAX", "LOAD");
            interstitialAd.loadAd();
        } else {
            Log.d("MLADSPBMaxInterstitial_MAX", "USE ALREADY LOADED AD");
            // An already-ready ad is reported as received without a new request, so callers get
            // onAdReceived in either case.
            if (callback != null) {
                callback.onAdReceived();
            }
        }
    }

    // Destroy
    public void destroy() {
        // State is cleared even when no ad was ever created.
        this.isLoaded = false;
        this.revenue = 0.0;

        if (interstitialAd != null) {
            Log.d("MLADSPBMaxInterstitial_MAX", "DESTROY Interstitial");
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    // Setup
    private void setupInterstitial(Activity activity) {
        // With a null or empty ad unit no ad is created, and load returns without requesting
        // anything.
        if (adUnit != null && !adUnit.isEmpty()) {
            this.interstitialAd = new MaxInterstitialAd(adUnit, activity.getApplicationContext());
            this.interstitialAd.setListener(this);
            this.interstitialAd.setRevenueListener(this);

            Log.d("MLADSPBMaxInterstitial_MAX", "CREATED");
        }
    }

    // MaxAdRevenueListener
    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        Log.d("MLADSPBMaxInterstitial_MAX", "PAID $" + ad.getRevenue());
        if (ad.getRevenue() > 0) {
            // MAX reports revenue in currency units and the currency is fixed to USD; for example
            // 0.5 becomes 500000 micros. Zero or negative revenue is not forwarded.
            double revenueMicros = ad.getRevenue() * 1000000.0;
            String mediationAdapter = ad.getNetworkName();
            if (callback != null) {
                callback.onPaidEvent((int) revenueMicros, "USD", mediationAdapter);
            }
        }
    }

    // MaxAdListener
    @Override
    public void onAdLoaded(MaxAd ad) {
        this.isLoaded = true;

        this.adapterName = ad.getNetworkName();
        // Revenue comes from the loaded ad as MAX reports it, not from a floor price.
        this.revenue = ad.getRevenue();

        Log.d("MLADSPBMaxInterstitial_MAX", "RECEIVE (" + this.adapterName + "). Revenue: $" + this.revenue);

        if (callback != null) {
            callback.onAdReceived();
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // A failed load clears isLoaded and revenue but keeps the ad object, so the next load
        // retries with it.
        this.isLoaded = false;
        this.revenue = 0.0;

        Log.d("MLADSPBMaxInterstitial_MAX", "NO FILL " + error.getMessage());

        if (callback != null) {
            callback.onFailToLoad(error.getMessage());
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.d("MLADSPBMaxInterstitial_MAX", "WILL Present");

        if (callback != null) {
            callback.onAdPresented();
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.d("MLADSPBMaxInterstitial_MAX", "DID Dismiss");

        if (callback != null) {
            callback.onAdDismissed();
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // State is cleared here but not in onAdHidden, where show has already cleared isLoaded.
        this.isLoaded = false;
        this.revenue = 0.0;

        Log.d("MLADSPBMaxInterstitial_MAX", "FAIL to present: " + error.getMessage());

        if (callback != null) {
            callback.onAdDismissed();
        }
    }
}
