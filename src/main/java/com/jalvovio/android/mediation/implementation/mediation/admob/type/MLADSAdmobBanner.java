/*
 * Wraps a Google Mobile Ads AdView as an anchored adaptive banner behind the IMLADSAdView
 * interface. createNew discards any previous view, then builds a new one sized to the current
 * screen width and attaches its load and paid-event listeners. load then sends a request, adding
 * an Amazon bundle when a slot is configured. SDK callbacks reach the event listener each on a
 * newly started thread. Activity pause and resume are passed to IronSource rather than to the
 * view.
 */
package com.jalvovio.android.mediation.implementation.mediation.admob.type;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.device.ads.DTBAdUtil;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ironsource.mediationsdk.IronSource;

public class MLADSAdmobBanner implements IMLADSAdView {
    private IMLADSEventListener eventListener;
    private String adUnit;
    private String amazonSlot;
    private AdView adView;
    /**
     * Assigned together with adView in setupBannerAd and read by load for the Amazon bundle size;
     * destroy does not clear it.
     */
    private AdSize adSize;

    public MLADSAdmobBanner(String adUnit, String amazonSlot) {
        Log.d("MLADSAdmobBanner", "Initialize with adUnit: " + adUnit);
        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    @Override
    public void setEventListener(IMLADSEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void createNew(Activity activity) {
        //destroy when we already have one
        destroy();

        // With a null activity or an empty ad unit nothing is built and adView stays null, so
        // load, onShown and onHidden do nothing.
        if (activity != null && adUnit != null && !adUnit.isEmpty()) {
            setupBannerAd(activity);
            // Must follow setupBannerAd, which assigns adView; setupPaidEventHandler dereferences
            // it, and after destroy the field is null.
            setupPaidEventHandler();
        }
    }

    @Override
    public void destroy() {
        if (adView != null) {
            Log.d("MLADSAdmobBanner", "DESTROY banner");

            // Destroy the banner view
            adView.destroy();

            // The destroyed view is also removed from its layout; with no parent, or a parent that
            // is not a ViewGroup, removal is skipped.
            ViewParent parent = adView.getParent();
            if (parent instanceof ViewGroup) {
                // Remove the banner view from the parent view
                ((ViewGroup) parent).removeView(adView);
            }

            // Clearing the field makes later load, onShown and onHidden calls skip the view, and
            // tells the next destroy there is nothing to release.
            adView = null;
        }
    }

    @Override
    public void load() {
        if (adView != null) {
            AdRequest.Builder bannerRequestBuilder = new AdRequest.Builder();
            if (amazonSlot != null && !amazonSlot.isEmpty()) {
                // The bundle takes the adaptive size computed in createNew, so the Amazon request
                // matches the banner's actual width and height.
                Log.d("MLADSAdmobBanner", "Use Amazon slot " + amazonSlot + ", width: " + adSize.getWidth() + ", height: " + adSize.getHeight());
                bannerRequestBuilder.addNetworkExtrasBundle(
                        APSAdMobCustomEvent.class,
                        DTBAdUtil.createAdMobBannerRequestBundle(
                                amazonSlot,
                                adSize.getWidth(), adSize.getHeight()
                        )
                );

            }

            Log.d("MLADSAdmobBanner", "LOAD");
            AdRequest adRequest = bannerRequestBuilder.build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    public void onShown() {
        // onShown resumes and onHidden pauses the view itself, separately from the activity
        // lifecycle hooks below.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onHidden() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        IronSource.onPause(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        IronSource.onResume(activity);
    }

    private void setupBannerAd(Activity activity) {
        adView = new AdView(activity);
        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.setAdUnitId(adUnit);
        adSize = getAdSize(activity);
        adView.setAdSize(adSize);
        // Blocking descendant focus keeps the ad's child views from taking focus.
        adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                new Thread(() -> {
                    Log.d("MLADSAdmobBanner", "RECEIVE");
                    if (eventListener != null) {
                        try {
                            String adapterName = "";
                            // The name stays empty without response info; any exception from this
                            // lookup or from didLoad is printed and didLoad's work is abandoned.
                            if (adView.getResponseInfo() != null) {
                                adapterName = adView.getResponseInfo().getMediationAdapterClassName();
                            }
                            eventListener.didLoad(adapterName, 0, adView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                new Thread(() -> {
                    Log.d("MLADSAdmobBanner", "NO FILL " + adError.getMessage());
                    if (eventListener != null) {
                        eventListener.didFailToLoad(adError.getMessage());
                    }
                }).start();
            }

            @Override
            public void onAdClosed() {
                new Thread(() -> {
                    Log.d("MLADSAdmobBanner", "DID DISMISS SCREEN");
                    if (eventListener != null) {
                        // A closed banner overlay is reported as a dismissal with false.
                        eventListener.didDismiss(false);
                    }
                }).start();
            }

            @Override
            public void onAdOpened() {
                new Thread(() -> {
                    Log.d("MLADSAdmobBanner", "WILL PRESENT SCREEN");
                    if (eventListener != null) {
                        eventListener.willPresent();
                    }
                }).start();
            }
        });

    }

    private void setupPaidEventHandler() {
        // The thread reads the view the listener was set on: destroy() or createNew() may have
        // cleared or replaced the field by the time it runs.
        AdView paidAdView = adView;
        paidAdView.setOnPaidEventListener(adValue ->
                new Thread(() -> {
                    if (eventListener != null) {
                        String adapterName = "";

                        // The adapter name stays empty when the view has no response info at the
                        // time the paid event arrives.
                        if (paidAdView.getResponseInfo() != null) {
                            adapterName = paidAdView.getResponseInfo().getMediationAdapterClassName();
                        }

                        eventListener.onPaidEvent(adValue.getValueMicros(), adValue.getCurrencyCode(), adapterName);
                    }
                }).start()
        );
    }

    // Anchored adaptive banner size for the current screen width.
    public AdSize getAdSize(Activity activity) {
        // Determine the screen width to use for the ad width.
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 (R) on, the current window bounds width replaces the display metrics
            // width.
            screenWidth = activity.getWindowManager().getCurrentWindowMetrics().getBounds().width();
        }

        // Pixels are converted to density-independent units: 1080 px at density 2.75 gives about
        // 392.7, passed on as 392 after the int cast.
        float adWidth = screenWidth / displayMetrics.density;

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity,
                (int) adWidth);

    }

}
