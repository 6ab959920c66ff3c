/*
 * Wraps a Google Mobile Ads AdView of fixed medium-rectangle size behind the IMLADSAdView
 * interface. createNew discards any previous view, then builds a new one and attaches its load and
 * paid-event listeners; load sends a request, adding a 300 by 250 Amazon bundle when a slot is
 * set. SDK callbacks reach the event listener each on a newly started thread. Activity pause and
 * resume go to IronSource, while onShown and onHidden resume and pause the view.
 */
package com.jalvovio.android.mediation.implementation.mediation.admob.type;

import android.app.Activity;
import android.graphics.Color;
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

public class MLADSAdmobMrec implements IMLADSAdView {
    private IMLADSEventListener eventListener;
    private String adUnit;
    private String amazonSlot;
    private AdView adView;

    public MLADSAdmobMrec(String adUnit, String amazonSlot) {
        Log.d("MLADSAdmobMrec", "Initialize with adUnit: " + adUnit);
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

        // A null activity or an empty ad unit leaves adView null, which turns load, onShown and
        // onHidden into no-ops.
        if (activity != null && adUnit != null && !adUnit.isEmpty()) {
            setupMrecAd(activity);
            // Runs after setupMrecAd because it dereferences the adView that method assigns.
            setupPaidEventHandler();
        }
    }

    @Override
    public void destroy() {
        if (adView != null) {
            Log.d("MLADSAdmobMrec", "DESTROY Mrec");

            // Destroy the Mrec view
            adView.destroy();

            // Removal from the layout happens only when the parent is a ViewGroup.
            ViewParent parent = adView.getParent();
            if (parent instanceof ViewGroup) {
                // Remove the Mrec view from the parent view
                ((ViewGroup) parent).removeView(adView);

            }

            // A null field tells later calls there is no view to load, pause, resume or destroy.
            adView = null;
        }
    }

    @Override
    public void load() {
        if (adView != null) {
            AdRequest.Builder bannerRequestBuilder = new AdRequest.Builder();
            if (amazonSlot != null && !amazonSlot.isEmpty()) {
                // The fixed 300 by 250 must match MEDIUM_RECTANGLE set in setupMrecAd; changing
                // one size without the other would make the Amazon request disagree with the view.
                Log.d("MLADSAdmobMrec", "Use Amazon slot " + amazonSlot + ", width: 300, height: 250");
                bannerRequestBuilder.addNetworkExtrasBundle(
                        APSAdMobCustomEvent.class,
                        DTBAdUtil.createAdMobBannerRequestBundle(
                                amazonSlot,
                                300, 250
                        )
                );

            }

            Log.d("MLADSAdmobMrec", "LOAD");
            AdRequest adRequest = bannerRequestBuilder.build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    public void onShown() {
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
        // Lifecycle events are handed to IronSource, not to the view.
        IronSource.onPause(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        IronSource.onResume(activity);
    }

    private void setupMrecAd(Activity activity) {
        adView = new AdView(activity);
        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.setAdUnitId(adUnit);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        // Blocking descendant focus keeps the ad's child views from taking focus.
        adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                new Thread(() -> {
                    Log.d("MLADSAdmobMrec", "RECEIVE");
                    if (eventListener != null) {
                        try {
                            String adapterName = "";
                            // adView is read when the thread runs; the name stays empty without
                            // response info, and any exception here or in didLoad is printed and
                            // swallowed.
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
                    Log.d("MLADSAdmobMrec", "NO FILL " + adError.getMessage());
                    if (eventListener != null) {
                        eventListener.didFailToLoad(adError.getMessage());
                    }
                }).start();
            }

            @Override
            public void onAdClosed() {
                new Thread(() -> {
                    Log.d("MLADSAdmobMrec", "DID DISMISS SCREEN");
                    if (eventListener != null) {
                        // A closed overlay is reported as a dismissal with false.
                        eventListener.didDismiss(false);
                    }
                }).start();
            }

            @Override
            public void onAdOpened() {
                new Thread(() -> {
                    Log.d("MLADSAdmobMrec", "WILL PRESENT SCREEN");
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

}
