/*
 * Wraps an AppLovin MAX interstitial for the Unity side. load(activity) creates the ad lazily,
 * then either reports the already loaded ad again or starts a request. On the first call with an
 * Amazon slot set, that request waits for an Amazon bid and attaches its response or error before
 * MAX loads. show hands a ready ad to the activity's UI thread. Each MAX callback is forwarded to
 * the IMLADSEventListener on a new thread, and the network name and revenue of the last loaded ad
 * are kept so a repeat load can report them without a new request.
 */
package com.jalvovio.android.mediation.implementation.mediation.max.type;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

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
import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.unity3d.player.UnityPlayer;

public class MLADSMaxInterstitial implements IMLADSAdFullscreen, MaxAdListener, MaxAdRevenueListener {

    /**
     * Null until setEventListener is called. Each forwarding thread checks it and drops the event
     * if it is unset.
     */
    private IMLADSEventListener eventListener;
    private String adUnit;
    private String amazonSlot;

    //max
    private MaxInterstitialAd interstitialAd;

    //amazon
    private boolean didLoadAmazon;

    //expected prices
    private String lastLoadedAdapter;
    /**
     * Both fields are copied in onAdLoaded and reused when load finds the ad already ready. They
     * stay null and 0 until the first ad loads.
     */
    private double lastLoadedExpectedRevenue;

    public MLADSMaxInterstitial(String adUnit, String amazonSlot) {
        Log.d("MLADSMaxInterstitial", "Initialize with adUnit: " + adUnit);
        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    @Override
    public void setEventListener(IMLADSEventListener listener) {
        eventListener = listener;
    }

    @Override
    public void destroy() {
        if (interstitialAd != null) {
            Log.d("MLADSMaxInterstitial", "DESTROY Interstitial");
            // destroy leaves didLoadAmazon and the cached load values untouched, so a later load
            // recreates the ad but skips the Amazon bid.
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    public void load(Activity activity) {
        // The ad is built on first use. If setupInterstitial returns early on an empty ad unit,
        // the field stays null and the next check ends load.
        if (interstitialAd == null) {
            setupInterstitial(activity);
        }
        // With an empty ad unit there is no ad to load.
        if (interstitialAd == null) return;

        // A ready ad is not requested again; the else branch re-announces it instead.
        if (!interstitialAd.isReady()) {

            // Amazon is asked only once per instance, because didLoadAmazon is never cleared.
            if (!didLoadAmazon && amazonSlot != null && !amazonSlot.isEmpty()) {
                DTBAdRequest loader = new DTBAdRequest(UnityPlayer.currentActivity.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));
                // The bid uses Amazon's interstitial size for the slot rather than fixed
                // dimensions.
                loader.setSizes(new DTBAdSize.DTBInterstitialAdSize(amazonSlot));
                // The bid belongs to this ad, which destroy() may clear from the field before it
                // answers. A destroyed ad does not load.
                MaxInterstitialAd bidAd = interstitialAd;

                loader.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(@NonNull AdError adError) {
                        Log.d("MLADSMaxInterstitial", "Amazon load has failed: " + adError.getMessage());
                        Log.d("MLADSMaxInterstitial", "LOAD");
                        bidAd.setLocalExtraParameter("amazon_ad_error", adError);
                        bidAd.loadAd();
                    }

                    @Override
                    public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                        Log.d("MLADSMaxInterstitial", "Amazon Success");
                        Log.d("MLADSMaxInterstitial", "LOAD (with Amazon)");
                        bidAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                        bidAd.loadAd();
                    }
                });

                // This flag is set after loadAd returns. Either callback still ends in a MAX load.
                didLoadAmazon = true;
            } else {
                Log.d("MLADSMaxInterstitial", "LOAD");
                interstitialAd.loadAd();
            }

        } else {
            // Reports the cached adapter and revenue with no view, because interstitials appear
            // only through show.
            new Thread(() -> {
                Log.d("MLADSMaxInterstitial", "USE ALREADY LOADED AD");
                if (eventListener != null)
                    eventListener.didLoad(lastLoadedAdapter, (float) lastLoadedExpectedRevenue, null);
            }).start();
        }
    }

    @Override
    public boolean show(Activity activity) {
        // Returns true as soon as showAd is queued on the UI thread. Whether the ad actually
        // appears is reported later through onAdDisplayed or onAdDisplayFailed.
        if ( interstitialAd != null && interstitialAd.isReady() ) {
            activity.runOnUiThread(() -> {
                Log.d("MLADSMaxInterstitial", "SHOW");
                interstitialAd.showAd(activity);
            });
            return true;
        } else return false;
    }

    private void setupInterstitial(Activity activity) {

        if (adUnit == null || adUnit.isEmpty()) return;

        // The ad is created with the application context, and the activity is used only by showAd.
        interstitialAd = new MaxInterstitialAd(adUnit, activity.getApplicationContext());
        interstitialAd.setListener(this);

        interstitialAd.setRevenueListener(this);

        Log.d("MLADSMaxInterstitial", "CREATED");
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        Log.d("MLADSMaxInterstitial", "PAID $" + ad.getRevenue());
        // Zero revenue is only logged.
        if (ad.getRevenue() > 0) {
            new Thread(() -> {
                if (eventListener != null) {
                    // Converts dollars to micros, so 0.012 gives 12000.0 before the int cast
                    // truncates it. The currency is always USD.
                    double revenueMicros = ad.getRevenue() * 1000000d;
                    String currency = "USD";
                    String adapter = ad.getNetworkName();
                    eventListener.onPaidEvent((int) revenueMicros, currency, adapter);
                }
            }).start();
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // The values are stored before the thread starts, so they are in place for any load that
        // follows.
        lastLoadedAdapter = ad.getNetworkName();
        lastLoadedExpectedRevenue = ad.getRevenue();
        new Thread(() -> {
            Log.d("MLADSMaxInterstitial", "RECEIVE (" + lastLoadedAdapter + "). Revenue: $" + lastLoadedExpectedRevenue);
            if (eventListener != null)
                eventListener.didLoad(lastLoadedAdapter, (float) lastLoadedExpectedRevenue, null);
        }).start();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        new Thread(() -> {
            Log.d("MLADSMaxInterstitial", "NO FILL " + error.getMessage());
            if (eventListener != null)
                eventListener.didFailToLoad(error.getMessage());
        }).start();
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        new Thread(() -> {
            Log.d("MLADSMaxInterstitial", "WILL Present");
            if (eventListener != null)
                eventListener.willPresent();
        }).start();
    }

    /**
     * Clicks are not forwarded.
     */
    @Override
    public void onAdClicked(MaxAd ad) {

    }

    /**
     * A normal close sends didDismiss(true), and the display failure below sends
     * didDismiss(false), so the listener can tell them apart.
     */
    @Override
    public void onAdHidden(MaxAd ad) {
        new Thread(() -> {
            Log.d("MLADSMaxInterstitial", "DID Dismiss");
            if (eventListener != null)
                eventListener.didDismiss(true);
        }).start();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        new Thread(() -> {
            Log.d("MLADSMaxInterstitial", "FAIL to present: " + error.getMessage());
            if (eventListener != null)
                eventListener.didDismiss(false);
        }).start();
    }
}
