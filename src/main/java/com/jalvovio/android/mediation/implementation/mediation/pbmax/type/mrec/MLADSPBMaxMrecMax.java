/*
 * Wraps one AppLovin MAX medium-rectangle view for a single ad unit, with an optional Amazon bid
 * on the first load. The class is its own ad and revenue listener, so onAdLoaded, onAdLoadFailed
 * and onAdRevenuePaid update isLoaded, revenue and adapterName and then forward to callback. Auto
 * refresh is stopped, so each new ad needs its own load call.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type.mrec;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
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
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.unity3d.player.UnityPlayer;

public class MLADSPBMaxMrecMax implements MaxAdViewAdListener, MaxAdRevenueListener {

    public boolean isLoaded;
    public double revenue;
    public String adapterName;

    public MaxAdView adView;

    public interface MLADSPBMaxMrecMaxCallback {
        void onAdReceived();
        void onFailToLoad(String errorMessage);
        void onPaidEvent(long valueMicros, String currencyCode, String network);
    }

    public MLADSPBMaxMrecMaxCallback callback;

    /**
     * Set on the first load that has a slot, so the Amazon bid is requested at most once per
     * instance; later loads go straight to adView.loadAd.
     */
    private boolean didLoadAmazon;
    private String amazonSlot;

    public MLADSPBMaxMrecMax(Activity activity, String adUnit, String amazonSlot) {

        Log.d("MLADSPBMaxMrec_MAX", "Init wirh adUnit: "+adUnit);

        this.amazonSlot = amazonSlot;

        setupAd(activity, adUnit);
    }

    public void load() {

        if (this.amazonSlot != null && !this.amazonSlot.isEmpty() && !didLoadAmazon){

            // Uses the application context of Unity's current activity, not the activity given to
            // the constructor.
            final DTBAdRequest adLoader = new DTBAdRequest(
                    UnityPlayer.currentActivity.getApplicationContext(),
                    new DTBAdNetworkInfo(ApsAdNetwork.MAX));
            // The 300 by 250 bid size matches the size the view is given in setupAd.
            adLoader.setSizes(new DTBAdSize(300, 250, amazonSlot));

            Log.d("MLADSPBMaxMrec_MAX", "Load Amazon...");
            didLoadAmazon = true;
            // The bid belongs to this view, which destroy() may clear from the field before it
            // answers. A destroyed view does not load.
            MaxAdView bidAdView = adView;
            adLoader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    Log.d("MLADSPBMaxMrec_MAX", "Amazon load has failed: "+adError.getMessage());
                    Log.d("MLADSPBMaxMrec_MAX", "LOAD");

                    // The view loads whether the bid fails or succeeds; only the local extra
                    // parameter passed to MAX differs.
                    bidAdView.setLocalExtraParameter("amazon_ad_error", adError);
                    bidAdView.loadAd();
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    Log.d("MLADSPBMaxMrec_MAX", "Amazon success");
                    Log.d("MLADSPBMaxMrec_MAX", "LOAD (with amazon)");

                    bidAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    bidAdView.loadAd();
                }
            });
            return;
        }

        Log.d("MLADSPBMaxMrec_MAX", "LOAD");
        // Needs adView, so this path must not run after destroy.
        adView.loadAd();
    }

    public void destroy() {
        isLoaded = false;
        revenue = 0;

        if (adView != null) {
            // Detaches both listeners before destroying the view, so callback is no longer reached
            // through this view.
            adView.setRevenueListener(null);
            adView.setListener(null);
            adView.destroy();
            // Also taken off the screen, so a disallowed ad does not stay in the layout.
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView = null;
        }
    }

    private void setupAd(Activity activity, String adUnit){

        adView = new MaxAdView(adUnit, activity);
        adView.setListener(this);
        adView.setRevenueListener(this);

        // The 300 by 250 dp size is converted to pixels for the layout params.
        final int widthPx = AppLovinSdkUtils.dpToPx(activity, 300);
        final int heightPx = AppLovinSdkUtils.dpToPx(activity, 250);
        adView.setLayoutParams( new FrameLayout.LayoutParams(widthPx, heightPx) );

        adView.setBackgroundColor(Color.TRANSPARENT);

        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        // With auto refresh stopped, the view shows one ad until load is called again.
        adView.stopAutoRefresh();

        Log.d("MLADSPBMaxMrec_MAX", "CREATED");
    }

    @Override
    public void onAdLoaded(final MaxAd maxAd) {
        Log.d("MLADSPBMaxMrec_MAX", "RECEIVE ("+maxAd.getNetworkName()+"). Revenue: $"+maxAd.getRevenue());

        isLoaded = true;
        // Comes from the MAX ad, unlike the Admob waterfall, which uses a floor price.
        revenue = maxAd.getRevenue();
        adapterName = maxAd.getNetworkName();

        if (callback != null){
            callback.onAdReceived();
        }
    }

    @Override
    public void onAdDisplayed(final MaxAd maxAd) {}

    @Override
    public void onAdClicked(final MaxAd maxAd) {}

    @Override
    public void onAdHidden(final MaxAd maxAd) {}

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {

        Log.d("MLADSPBMaxMrec_MAX", "NO FILL "+error.getMessage());
        isLoaded = false;
        revenue = 0;

        if (callback != null){
            callback.onFailToLoad(error.getMessage());
        }
    }

    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error) {
        isLoaded = false;
        revenue = 0;
    }

    @Override
    public void onAdExpanded(final MaxAd maxAd) {}

    @Override
    public void onAdCollapsed(final MaxAd maxAd) {}

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {

        Log.d("MLADSPBMaxMrec_MAX", "PAID $"+ad.getRevenue());

        // Revenue events of zero are not forwarded.
        if (ad.getRevenue() > 0 && callback != null) {

            // For example, revenue 0.0025 becomes 2500 micros; the int cast drops any fraction
            // before the value is widened to long.
            final double micros = ad.getRevenue() * 1000000;
            final String network = ad.getNetworkName();

            callback.onPaidEvent((int)micros, "USD", network);
        }
    }
}
