/*
 * Loads and shows a Google Mobile Ads interstitial and reports its lifecycle to an event listener.
 * load reuses an ad that is already held by reporting didLoad again, or otherwise starts a request
 * with Amazon extras when a slot is set; isLoading lets only one request run at a time. Once an ad
 * arrives it is stored, its adapter name is fetched on the UI thread, and the shared full-screen
 * callback and a paid-event listener are attached. Dismissal or a failed show clears the stored
 * ad, so the next load fetches a fresh one. Listener calls are each made on a newly started
 * thread.
 */
package com.jalvovio.android.mediation.implementation.mediation.admob.type;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.device.ads.DTBAdUtil;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class MLADSAdmobInterstitial implements IMLADSAdFullscreen {
    private IMLADSEventListener eventListener;
    private String adUnit;
    private String amazonSlot;

    private InterstitialAd interstitialAd;
    /**
     * Adapter name of the most recently loaded ad, reused by repeated load calls and paid events;
     * empty when response info was unavailable.
     */
    private String lastLoadedAdapterName;
    /**
     * True from the start of a request until either load callback runs; destroy does not reset it.
     */
    private boolean isLoading;


    public MLADSAdmobInterstitial(String adUnit, String amazonSlot) {
        Log.d("MLADSAdmobInterstitial", "Initialize with adUnit: " + adUnit);
        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    @Override
    public void setEventListener(IMLADSEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void destroy() {
        if (interstitialAd != null) {
            Log.d("MLADSAdmobInterstitial", "DESTROY Mrec");

            // The callbacks are detached before the reference is dropped, so the discarded ad
            // stops reporting to this instance.
            interstitialAd.setOnPaidEventListener(null);
            interstitialAd.setFullScreenContentCallback(null);

            interstitialAd = null;
        }
    }

    @Override
    public void load(Activity activity) {
        // A held ad is never replaced by a new request; load only reports it again.
        if (interstitialAd == null) {
            if (amazonSlot != null && !amazonSlot.isEmpty()) {
                Bundle bundleAd = DTBAdUtil.createAdMobInterstitialRequestBundle(amazonSlot);

                AdRequest request = new AdRequest
                        .Builder()
                        .addNetworkExtrasBundle(APSAdMobCustomEvent.class, bundleAd)
                        .build();

                Log.d("MLADSAdmobInterstitial", "LOAD (with amazon)");
                loadWithRequest(activity, request);
            } else {
                Log.d("MLADSAdmobInterstitial", "LOAD");
                AdRequest adRequest = new AdRequest.Builder().build();
                loadWithRequest(activity, adRequest);
            }
        } else {
            new Thread(() -> {
                Log.d("MLADSAdmobInterstitial", "USE ALREADY LOADED AD: " + lastLoadedAdapterName);
                if (eventListener != null) {
                    // As with a fresh load, didLoad receives zero and a null view, since an
                    // interstitial has no view to hand over.
                    eventListener.didLoad(lastLoadedAdapterName, 0, null);
                }
            }).start();
        }
    }

    @Override
    public boolean show(Activity activity) {
        if (interstitialAd != null) {
            // The task shows this ad, even if destroy() or a dismissal clears the field first.
            InterstitialAd shownAd = interstitialAd;
            // The ad is shown on the UI thread, and true is returned as soon as the task is
            // queued; actual presentation or failure arrives through fullScreenContentCallback.
            activity.runOnUiThread(() -> {
                Log.d("MLADSAdmobInterstitial", "SHOW");
                shownAd.show(activity);
            });

            return true;
        } else {
            return false;
        }
    }

    private void loadWithRequest(Activity activity, AdRequest adRequest) {
        // A load made during a pending request returns without any listener callback; the pending
        // request's result is reported instead.
        if (isLoading) {
            Log.d("MLADSAdmobInterstitial", "Ignore load command since it is already loading an ad...");
            return;
        }

        Log.d("MLADSAdmobInterstitial", "Try loading new ...");
        isLoading = true;

        InterstitialAd.load(activity, adUnit, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                isLoading = false;

                // Handle the error.
                new Thread(() -> {
                    Log.d("MLADSAdmobInterstitial", "NO FILL: " + adError.getMessage());
                    if (eventListener != null) {
                        eventListener.didFailToLoad(adError.getMessage());
                    }
                }).start();
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                isLoading = false;

                // The qualified name is needed because the callback parameter shadows the field.
                MLADSAdmobInterstitial.this.interstitialAd = interstitialAd;

                lastLoadedAdapterName = "";
                // getResponseInfo waits for a task on the UI thread; if this callback already runs
                // there, runOnUiThread executes the task immediately, so the wait ends.
                ResponseInfo responseInfo = getResponseInfo(activity);

                if (responseInfo != null) {
                    lastLoadedAdapterName = responseInfo.getMediationAdapterClassName();
                }

                MLADSAdmobInterstitial.this.interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                MLADSAdmobInterstitial.this.interstitialAd.setOnPaidEventListener(adValue ->
                        new Thread(() -> {
                            if (eventListener != null) {
                                // The name is read when the paid event fires, so a later load can
                                // change what this listener reports.
                                eventListener.onPaidEvent(adValue.getValueMicros(), adValue.getCurrencyCode(), lastLoadedAdapterName);
                            }
                        }).start()
                );

                new Thread(() -> {
                    Log.d("MLADSAdmobInterstitial", "RECEIVED: " + lastLoadedAdapterName);
                    if (eventListener != null) {
                        eventListener.didLoad(lastLoadedAdapterName, 0, null);
                    }
                }).start();
            }
        });
    }

    /**
     * Reads the response info of the stored ad on the UI thread and blocks until it is available.
     * If the field is null when the task runs, the exception reaches get as an ExecutionException,
     * is logged, and null is returned.
     */
    public ResponseInfo getResponseInfo(Activity activity) {
        ResponseInfo loadedAdResponseInfo = null;

        FutureTask<ResponseInfo> futures = new FutureTask<ResponseInfo>(new Callable<ResponseInfo>() {
            public ResponseInfo call() {
                return interstitialAd.getResponseInfo();
            }
        });

        activity.runOnUiThread(futures);

        try {
            loadedAdResponseInfo = futures.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.d("MLADSAdmobInterstitial", "ERROR: " + e.getMessage());
            e.printStackTrace();
        }

        return loadedAdResponseInfo;
    }

    /**
     * One callback instance is attached to every loaded ad, so it works on the field rather than
     * on a particular ad.
     */
    private final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Clearing the ad after a failed show lets the next load request a new one; the
            // listener sees didDismiss with false.
            interstitialAd = null;
            new Thread(() -> {
                Log.d("MLADSAdmobInterstitial", "FAIL to present " + adError.getMessage());
                if (eventListener != null) {
                    eventListener.didDismiss(false);
                }
            }).start();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            new Thread(() -> {
                Log.d("MLADSAdmobInterstitial", "WILL present");
                if (eventListener != null) {
                    eventListener.willPresent();
                }
            }).start();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // A normal dismissal clears the ad for the same reason and is reported as didDismiss
            // with true.
            interstitialAd = null;
            new Thread(() -> {
                Log.d("MLADSAdmobInterstitial", "DID dismiss");
                if (eventListener != null) {
                    eventListener.didDismiss(true);
                }
            }).start();
        }

        // Impressions and clicks are not forwarded to the listener.
        @Override
        public void onAdImpression() {

        }

        @Override
        public void onAdClicked() {

        }
    };
}
