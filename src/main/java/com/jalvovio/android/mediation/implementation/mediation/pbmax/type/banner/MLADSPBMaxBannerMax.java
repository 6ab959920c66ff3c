/*
 * Wraps one AppLovin MAX banner view, optionally preceded by an Amazon bid whose response or error
 * is attached to the view before it loads. Only the first load() with a nonempty slot requests the
 * bid; every other call loads the view directly. The listener methods update isLoaded, revenue and
 * adapterName and forward fills, failures and paid revenue to the callback. onShow() and
 * onHidden() switch visibility and auto-refresh.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type.banner;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.aps.ads.model.ApsAdNetwork;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.unity3d.player.UnityPlayer;

public class MLADSPBMaxBannerMax implements MaxAdViewAdListener, MaxAdRevenueListener {

    private String amazonSlot;
    /**
     * Set when the bid is requested, so later loads skip Amazon even if that bid failed.
     */
    private boolean didLoadAmazon;

    public MaxAdView adView;

    public boolean isLoaded;
    public double revenue;
    public String adapterName;
    public MLADSPBMaxBannerMaxCallback callback;
    /**
     * Adaptive banner height in dp, set in setupAd and used to choose the Amazon slot size.
     */
    private int adHeightInDp;

    public MLADSPBMaxBannerMax(Activity activity, String adUnitId, String amazonSlot) {
        Log.d("MLADSPBMaxBanner_MAX","Init wirh adUnit: " + adUnitId);
        this.amazonSlot = amazonSlot;
        setupAd(activity, adUnitId);
    }

    public void load() {

        // has amazon?
        if (amazonSlot == null || amazonSlot.isEmpty()) {
            Log.d("MLADSPBMaxBanner_MAX", "LOAD");
            // no, load max without amazon
            adView.loadAd();
            return;
        }
        // already loaded amazon?
        if (didLoadAmazon) {
            Log.d("MLADSPBMaxBanner_MAX", "LOAD");
            // yes, by-pass amazon
            adView.loadAd();
            return;
        }

        // need to load amazon
        DTBAdRequest amazonLoader = new DTBAdRequest(UnityPlayer.currentActivity.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));
        // A height of 90 dp or more selects 728x90; anything lower selects 320x50.
        if (adHeightInDp >= 90) {
            amazonLoader.setSizes(new DTBAdSize(728, 90, amazonSlot));
        } else {
            amazonLoader.setSizes(new DTBAdSize(320, 50, amazonSlot));
        }
        Log.d("MLADSPBMaxBanner_MAX", "Load Amazon...");
        didLoadAmazon = true;
        // The bid belongs to this view, which destroy() may clear from the field before it
        // answers. A destroyed view does not load.
        MaxAdView bidAdView = adView;
        amazonLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                // Track failure
                Log.d( "MLADSPBMaxBanner_MAX", "Amazon load has failed: " + adError.getMessage());
                // in case of Amazon error, continue waterfall
                Log.d("MLADSPBMaxBanner_MAX", "LOAD");
                // The error is attached and the view still loads, so a failed bid does not hold
                // back the banner.
                bidAdView.setLocalExtraParameter("amazon_ad_error", adError);
                bidAdView.loadAd();
            }
            @Override
            public void onSuccess(DTBAdResponse adResponse) {
                Log.d("MLADSPBMaxBanner_MAX", "Amazon success");
                Log.d("MLADSPBMaxBanner_MAX", "LOAD (with amazon)");
                bidAdView.setLocalExtraParameter("amazon_ad_response", adResponse);
                bidAdView.loadAd();
            }
        });
    }

    public void onShow() {
        Log.d("MLADSPBMaxBanner_MAX", "START autorefresh");
        // Clearing isLoaded here means it afterwards reports only a fill received since the banner
        // was last shown.
        isLoaded = false;
        adView.setVisibility(View.VISIBLE);
        adView.startAutoRefresh();
    }

    public void onHidden() {
        Log.d("MLADSPBMaxBanner_MAX", "STOP autorefresh");
        adView.setVisibility(View.GONE);
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        adView.stopAutoRefresh();
    }

    public void destroy() {
        isLoaded = false;
        revenue = 0.0;
        if (adView != null) {
            adView.setRevenueListener(null);
            adView.setListener(null);
            // Also stops its auto-refresh.
            adView.destroy();
            // Also taken off the screen, so a disallowed ad does not stay in the layout.
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView = null;
        }
    }

    /**
     * Builds the view with this object as both listeners, in a full-width layout whose height is
     * the adaptive banner height converted from dp to pixels.
     */
    private void setupAd(Activity activity, String adUnitId) {

        adView = new MaxAdView( adUnitId, activity );
        adView.setListener(this);
        adView.setRevenueListener(this);

        // Stretch to the width of the screen
        adHeightInDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
        int height = AppLovinSdkUtils.dpToPx(activity, adHeightInDp);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height );
        adView.setLayoutParams(params);
        adView.setExtraParameter( "adaptive_banner", "true" );
        adView.setBackgroundColor(Color.TRANSPARENT);

        Log.d("MLADSPBMaxBanner_MAX", "CREATED with size: width: " + FrameLayout.LayoutParams.MATCH_PARENT + ", height: " + adHeightInDp);
    }

    // MaxAdRevenueListener

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        Log.d("MLADSPBMaxBanner_MAX", "PAID $" + ad.getRevenue());
        if (ad.getRevenue() > 0 && callback != null) {
            // Dollars become micros, for example 0.0025 gives 2500. The currency is always sent as
            // USD, and zero revenue is not reported.
            long adRevenueMicros = (int) (ad.getRevenue() * 1000000.0);
            String networkName = ad.getNetworkName();
            callback.onPaidEvent(adRevenueMicros, "USD", networkName);
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.d("MLADSPBMaxBanner_MAX", "RECEIVE (" + ad.getNetworkName() + "). Revenue: $" + ad.getRevenue());
        isLoaded = true;
        // Holds the revenue MAX reports for this loaded ad.
        revenue = ad.getRevenue();
        adapterName = ad.getNetworkName();
        if (callback != null) {
            callback.onAdReceived();
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {

        Log.d("MLADSPBMaxBanner_MAX", "NO FILL " + maxError.getMessage());

        isLoaded = false;
        revenue = 0.0;

        if (callback != null) {
            callback.onFailToLoad(maxError.getMessage());
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
        // A failed display clears the loaded state without notifying the callback.
        isLoaded = false;
        revenue = 0.0;
    }

    // not implemented callbacks for MaxAdViewAdListener
    @Override
    public void onAdDisplayed(MaxAd ad) {}

    @Override
    public void onAdHidden(MaxAd ad) {}

    @Override
    public void onAdClicked(MaxAd ad) {}

    @Override
    public void onAdExpanded(MaxAd ad) {}

    @Override
    public void onAdCollapsed(MaxAd ad) {}

    /**
     * Implemented by the owner to receive fills, load failures and paid events.
     */
    public interface MLADSPBMaxBannerMaxCallback {
        void onAdReceived();
        void onFailToLoad(String error);
        void onPaidEvent(long currentAdValue, String currencyCode, String adapterName);
    }
}
