/*
 * Wraps an AppLovin MAX adaptive banner view for the Unity side. createNew builds a fresh view
 * sized to the device's adaptive banner height, load requests an ad, and onShown and onHidden
 * toggle the view's visibility and auto-refresh. On the first load with an Amazon slot set, an
 * Amazon bid is requested first, and its response or error is attached to the view before MAX
 * loads it; otherwise MAX loads directly. Each MAX callback is forwarded to the
 * IMLADSEventListener on a newly started thread. Until createNew has built a view, load, onShown
 * and onHidden do nothing.
 */
package com.jalvovio.android.mediation.implementation.mediation.max.type;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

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
import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.unity3d.player.UnityPlayer;

public class MLADSMaxBanner implements IMLADSAdView, MaxAdViewAdListener, MaxAdRevenueListener {

    /**
     * Set by setEventListener. Every forwarding thread checks it for null, so events that arrive
     * before it is set are dropped.
     */
    private IMLADSEventListener eventListener;
    private String adUnit;
    private String amazonSlot;

    //max
    private MaxAdView adView;
    /**
     * Adaptive height in dp, set by setupBannerAd. load compares it with 90 to pick the Amazon bid
     * size, and it keeps its last value after destroy.
     */
    private int adHeightInDp;

    //amazon
    private boolean didLoadAmazon;

    public MLADSMaxBanner(String adUnit, String amazonSlot) {
        Log.d("MLADSMaxBanner", "Initialize with adUnit: " + adUnit);
        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    @Override
    public void setEventListener(IMLADSEventListener listener) {
        eventListener = listener;
    }

    @Override
    public void createNew(Activity activity) {
        // Any previous view is destroyed and detached first, so each call leaves at most one view.
        // If the guard below fails, adView stays null and load becomes a no-op.
        destroy();
        if (activity != null && adUnit != null && !adUnit.isEmpty()) {
            setupBannerAd(activity);
        }
    }

    @Override
    public void destroy() {
        if (adView != null) {
            Log.d("MLADSMaxBanner", "DESTROY banner");
            adView.destroy();
            // The view is taken out of whatever ViewGroup holds it, so a destroyed view is not
            // left in the caller's layout.
            ViewParent parent = adView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(adView);
            }
            adView = null;
        }
    }

    @Override
    public void load() {
        // createNew built no view (no activity or an empty ad unit), so there is nothing to load.
        if (adView == null) return;

        // Only the first load of this instance asks Amazon. didLoadAmazon is set here and is
        // cleared by neither destroy nor createNew, so later loads, including those of a rebuilt
        // view, go straight to MAX.
        if (amazonSlot != null && !amazonSlot.isEmpty() && !didLoadAmazon) {
            // The request context comes from Unity's current activity, not from the activity
            // passed to createNew.
            DTBAdRequest loader = new DTBAdRequest(UnityPlayer.currentActivity.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));

            // The bid size follows the adaptive height. For example, 50 dp gives 320x50, while 90
            // dp or more gives 728x90.
            if (adHeightInDp >= 90) {
                loader.setSizes(new DTBAdSize(728, 90, amazonSlot));
            } else {
                loader.setSizes(new DTBAdSize(320, 50, amazonSlot));
            }

            Log.d("MLADSMaxBanner", "Load Amazon...");

            // The flag is set before the callback answers, so a second load made while the bid is
            // pending takes the else branch.
            didLoadAmazon = true;

            // The bid belongs to this view. destroy() or createNew() may clear or replace the field
            // before it answers, and a destroyed view does not load.
            MaxAdView bidAdView = adView;
            loader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(@NonNull AdError adError) {
                    Log.d("MLADSMaxBanner", "Amazon load has failed: " + adError.getMessage());
                    Log.d("MLADSMaxBanner", "LOAD");
                    // Both outcomes load the MAX ad. On failure the error is attached as a local
                    // extra parameter in place of a response.
                    bidAdView.setLocalExtraParameter("amazon_ad_error", adError);
                    bidAdView.loadAd();
                }

                @Override
                public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                    Log.d("MLADSMaxBanner", "Amazon success");
                    Log.d("MLADSMaxBanner", "LOAD (with amazon)");
                    bidAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    bidAdView.loadAd();
                }
            });
        } else {
            Log.d("MLADSMaxBanner", "LOAD");
            adView.loadAd();
        }
    }

    @Override
    public void onShown() {
        if (adView != null) {
            Log.d("MLADSMaxBanner", "START autorefresh");
            adView.setVisibility(View.VISIBLE);
            adView.startAutoRefresh();
        }
    }

    @Override
    public void onHidden() {
        if (adView != null)  {
            Log.d("MLADSMaxBanner", "STOP autorefresh");
            adView.setVisibility(View.GONE);
            // onShown restarts auto-refresh but does not clear this extra parameter.
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        }
    }

    private void setupBannerAd(Activity activity) {

        // The view is built with the activity as its context. The two listener setters route ad
        // events and revenue events back to this object.
        adView = new MaxAdView(adUnit, activity);
        adView.setListener(this);

        // Adaptive banner height for this device
        adHeightInDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
        // dpToPx scales the adaptive height for this screen, while the width fills the parent.
        int heightPx =  AppLovinSdkUtils.dpToPx(activity, adHeightInDp);

        int widthPx = FrameLayout.LayoutParams.MATCH_PARENT;

        adView.setLayoutParams( new FrameLayout.LayoutParams( widthPx, heightPx ) );

        adView.setExtraParameter("adaptive_banner", "true");
        adView.setBackgroundColor(Color.TRANSPARENT);

        adView.setRevenueListener(this);

        Log.d("MLADSMaxBanner", "CREATED with size: width: " + widthPx + ", height: " + adHeightInDp);
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        Log.d("MLADSMaxBanner", "PAID $" + ad.getRevenue());
        // Zero revenue is logged but never forwarded.
        if (ad.getRevenue() > 0) {
            new Thread(() -> {
                if (eventListener != null) {
                    // Converts dollars to micros, so 0.0025 becomes 2500.0, and the int cast then
                    // drops any fraction. The currency is always reported as USD.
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
        // Each callback starts its own thread, so the listener runs off the calling thread, and
        // separate events may reach it in any order.
        new Thread(() -> {
            Log.d("MLADSMaxBanner", "RECEIVE (" + ad.getNetworkName() + "). Revenue: $" + ad.getRevenue());
            // The view passed to didLoad is read from the field when the thread runs.
            if (eventListener != null)
                eventListener.didLoad(ad.getNetworkName(), (float) ad.getRevenue(), adView);
        }).start();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        new Thread(() -> {
            Log.d("MLADSMaxBanner", "NO FILL " + error.getMessage());
            // Only the error message is forwarded; the ad unit id is not.
            if (eventListener != null)
                eventListener.didFailToLoad(error.getMessage());
        }).start();
    }

    /**
     * Clicks, display, hide, display failure and activity pause or resume are not forwarded for
     * banners.
     */
    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        new Thread(() -> {
            Log.d("MLADSMaxBanner", "WILL PRESENT SCREEN");
            if (eventListener != null)
                eventListener.willPresent();
        }).start();
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        new Thread(() -> {
            Log.d("MLADSMaxBanner", "DID DISMISS SCREEN");
            // Collapse is reported as didDismiss(false), as for MRECs, while the interstitial
            // sends true after a normal close.
            if (eventListener != null)
                eventListener.didDismiss(false);
        }).start();
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }
}
