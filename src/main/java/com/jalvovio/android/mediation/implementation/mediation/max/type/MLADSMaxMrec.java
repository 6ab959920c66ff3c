/*
 * Wraps an AppLovin MAX MREC view of a fixed 300 by 250 dp for the Unity side. createNew replaces
 * any previous view with a new one whose auto-refresh is stopped from the start. load requests an
 * ad, going first through an Amazon 300x250 bid on the first call if a slot is set. onShown and
 * onHidden do nothing, so visibility is left to whoever holds the view passed to didLoad. Each MAX
 * callback reaches the IMLADSEventListener on a new thread.
 */
package com.jalvovio.android.mediation.implementation.mediation.max.type;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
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
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.unity3d.player.UnityPlayer;

public class MLADSMaxMrec implements IMLADSAdView, MaxAdViewAdListener, MaxAdRevenueListener {

    /**
     * Checked for null in every forwarding thread, so events that arrive before setEventListener
     * are dropped.
     */
    private IMLADSEventListener eventListener;
    private String adUnit;
    private String amazonSlot;

    //max
    private MaxAdView adView;

    //amazon
    private boolean didLoadAmazon;

    public MLADSMaxMrec(String adUnit, String amazonSlot) {
        Log.d("MLADSMaxMrec", "Initialize with adUnit: " + adUnit);
        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    @Override
    public void setEventListener(IMLADSEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public void createNew(Activity activity) {
        // Destroying the old view first means each createNew leaves at most one view. With no
        // activity or an empty ad unit, the field stays null and load does nothing.
        destroy();
        if (activity != null && adUnit != null && !adUnit.isEmpty()) {
            setupMrecAd(activity);
        }
    }

    @Override
    public void destroy() {
        if (adView != null) {
            Log.d("MLADSMaxMrec", "DESTROY Mrec");
            adView.destroy();
            // The view is taken out of its parent layout, so a destroyed view is not left on
            // screen.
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

        // didLoadAmazon is reset by neither destroy nor createNew, so only the first load of this
        // instance waits for Amazon.
        if (amazonSlot != null && !amazonSlot.isEmpty() && !didLoadAmazon) {
            // The Amazon request takes its context from Unity's current activity, independent of
            // the activity given to createNew.
            DTBAdRequest loader = new DTBAdRequest(UnityPlayer.currentActivity.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));

            // The bid size matches the fixed view size set in setupMrecAd.
            loader.setSizes(new DTBAdSize(300, 250, amazonSlot));

            Log.d("MLADSMaxMrec", "Load Amazon...");

            // The flag is set before the answer arrives, so a load made while the bid is pending
            // goes straight to MAX.
            didLoadAmazon = true;

            // The bid belongs to this view. destroy() or createNew() may clear or replace the field
            // before it answers, and a destroyed view does not load.
            MaxAdView bidAdView = adView;
            loader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(@NonNull AdError adError) {
                    Log.d("MLADSMaxMrec", "Amazon load has failed: " + adError.getMessage());
                    Log.d("MLADSMaxMrec", "LOAD");
                    // The error on failure, or the response on success, is attached as a local
                    // extra parameter before the same captured view loads.
                    bidAdView.setLocalExtraParameter("amazon_ad_error", adError);
                    bidAdView.loadAd();
                }

                @Override
                public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                    Log.d("MLADSMaxMrec", "Amazon success");
                    Log.d("MLADSMaxMrec", "LOAD (with amazon)");
                    bidAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    bidAdView.loadAd();
                }
            });

        } else {
            Log.d("MLADSMaxMrec", "LOAD");
            adView.loadAd();
        }
    }

    private void setupMrecAd(Activity activity) {

        adView = new MaxAdView(adUnit, activity);
        adView.setListener(this);

        // Sizes are converted from dp to pixels for this screen, so the view measures 300x250 dp
        // at every density.
        int widthPx = AppLovinSdkUtils.dpToPx(activity, 300);
        int heightPx = AppLovinSdkUtils.dpToPx(activity, 250);

        adView.setLayoutParams(new FrameLayout.LayoutParams(widthPx, heightPx));

        adView.setBackgroundColor(Color.TRANSPARENT);

        // Auto-refresh stays off for MREC ads
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        // onShown and onHidden are empty, so nothing in this class restarts auto-refresh after
        // this call.
        adView.stopAutoRefresh();

        adView.setRevenueListener(this);

        Log.d("MLADSMaxMrec", "CREATED");
    }

    @Override
    public void onHidden() {
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        Log.d("MLADSMaxMrec", "PAID $" + ad.getRevenue());
        // Only positive revenue is forwarded.
        if (ad.getRevenue() > 0) {
            new Thread(() -> {
                if (eventListener != null) {
                    // Converts dollars to micros, so 0.004 becomes 4000.0, and the int cast then
                    // truncates. The currency is fixed as USD.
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
        // The view handed to didLoad is read from the field when the thread runs.
        new Thread(() -> {
            Log.d("MLADSMaxMrec", "RECEIVE (" + ad.getNetworkName() + "). Revenue: $" + ad.getRevenue());
            if (eventListener != null)
                eventListener.didLoad(ad.getNetworkName(), (float) ad.getRevenue(), adView);
        }).start();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        new Thread(() -> {
            Log.d("MLADSMaxMrec", "NO FILL " + error.getMessage());
            if (eventListener != null)
                eventListener.didFailToLoad(error.getMessage());
        }).start();
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        new Thread(() -> {
            Log.d("MLADSMaxMrec", "WILL PRESENT SCREEN");
            if (eventListener != null)
                eventListener.willPresent();
        }).start();
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        // Collapse is reported as didDismiss(false), the same as for banners.
        new Thread(() -> {
            Log.d("MLADSMaxMrec", "DID DISMISS SCREEN");
            if (eventListener != null)
                eventListener.didDismiss(false);
        }).start();
    }

    /**
     * Display, hide, click, display failure and activity pause or resume events are not forwarded.
     */
    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {

    }

    @Override
    public void onAdClicked(MaxAd ad) {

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
