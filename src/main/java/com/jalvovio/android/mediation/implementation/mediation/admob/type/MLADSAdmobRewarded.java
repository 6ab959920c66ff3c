/*
 * Wraps a Google Mobile Ads rewarded ad behind the library's fullscreen interface. load builds an
 * AdRequest, adding an Amazon bid bundle when a slot is set, and RewardedAd.load fills the single
 * rewardedAd slot that show later uses. A non-null rewardedAd means an ad is ready; the fullscreen
 * callback clears it on dismissal or show failure, so the next load fetches a fresh ad. isLoading
 * keeps a second request from starting while one is pending, and every listener notification is
 * sent from a newly started thread rather than the SDK callback's thread.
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
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class MLADSAdmobRewarded implements IMLADSAdFullscreen {
    private static final String TAG = "MLADSAdmobRewarded";

    private RewardedAd rewardedAd;
    private String adUnit;
    private String amazonSlot;
    private boolean isLoading;

    private IMLADSEventListener eventListener;
    private String lastLoadedAdapterName;

    /**
     * Shared by every loaded ad. Clearing rewardedAd on both failure and dismissal stops load from
     * reporting a spent ad as ready. Showing maps to willPresent and failure to didDismiss(false);
     * impressions and clicks are not forwarded.
     */
    private final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            rewardedAd = null;

            new Thread(()-> {
                Log.d(TAG, "FAIL to present " + adError.getMessage());

                if (eventListener != null) {
                    eventListener.didDismiss(false);
                }
            }).start();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            new Thread(()-> {
                Log.d(TAG, "WILL present");

                if (eventListener != null) {
                    eventListener.willPresent();
                }
            }).start();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            rewardedAd = null;

            new Thread(()-> {
                Log.d(TAG, "DID dismiss");

                if (eventListener != null) {
                    eventListener.didDismiss(true);
                }
            }).start();
        }

        @Override
        public void onAdImpression() {

        }

        @Override
        public void onAdClicked() {

        }
    };

    /**
     * amazonSlot may be null or empty, in which case requests carry no Amazon extras.
     */
    public MLADSAdmobRewarded(String adUnit, String amazonSlot) {
        Log.d(TAG, "Initialize with adUnit: " + adUnit);

        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    @Override
    public void setEventListener(IMLADSEventListener listener) {
        eventListener = listener;
    }

    /**
     * Detaches the paid and fullscreen callbacks from a held ad and drops it, so a later load
     * requests a new ad. With no ad held, this does nothing.
     */
    @Override
    public void destroy() {
        if (rewardedAd != null) {
            Log.d(TAG, "DESTROY Mrec");

            rewardedAd.setOnPaidEventListener(null);
            rewardedAd.setFullScreenContentCallback(null);
            rewardedAd = null;
        }
    }

    @Override
    public void load(Activity activity) {
        // With an ad already held, no request is made; the listener gets didLoad again with the
        // adapter name recorded at the last successful load.
        if (rewardedAd == null) {
            AdRequest adRequest;

            if (amazonSlot != null && !amazonSlot.isEmpty()) {
                // The Amazon slot becomes a network extras bundle keyed to the APS custom event
                // adapter class.
                Bundle bundle = DTBAdUtil.createAdMobInterstitialRequestBundle(amazonSlot);

                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(APSAdMobCustomEvent.class, bundle)
                        .build();

                Log.d(TAG, "LOAD (with amazon)");
            } else {
                Log.d(TAG, "LOAD");

                adRequest = new AdRequest.Builder().build();
            }

            loadWithRequest(activity, adRequest);
        } else {
            new Thread(()-> {
                Log.d(TAG, "USE ALREADY LOADED AD: " + lastLoadedAdapterName);

                if (eventListener != null) {
                    eventListener.didLoad(lastLoadedAdapterName, 0f, null);
                }
            }).start();
        }
    }

    @Override
    public boolean show(Activity activity) {
        // With no ad held, nothing is queued and false is returned.
        if (rewardedAd != null) {
            // Returns true once the show is queued on the UI thread, before the SDK has reported
            // anything. A failure arrives later as didDismiss(false).
            // The task shows this ad, even if destroy() or a dismissal clears the field first.
            RewardedAd shownAd = rewardedAd;
            activity.runOnUiThread(() -> {
                Log.d(TAG, "SHOW");

                // The reward callback only forwards didRewardUser; the ad is cleared by the
                // fullscreen callback, not here.
                shownAd.show(activity, rewardItem -> new Thread(()-> {
                    Log.d(TAG, "REWARD USER");

                    if (eventListener != null) {
                        eventListener.didRewardUser();
                    }
                }).start());
            });

            return true;
        } else {
            return false;
        }
    }

    /**
     * A load issued while another is in flight is dropped with no listener callback. Both load
     * callbacks reset isLoading, so a failed load does not block later ones.
     */
    private void loadWithRequest(Activity activity, AdRequest adRequest) {
        if (isLoading) {
            Log.d(TAG, "Ignore load command since it is already loading an ad...");
            return;
        }

        Log.d(TAG, "Try loading new ...");
        isLoading = true;

        RewardedAd.load(activity, adUnit, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                isLoading = false;

                new Thread(()-> {
                    Log.d(TAG, "NO FILL: " + loadAdError.getMessage());

                    if (eventListener != null) {
                        eventListener.didFailToLoad(loadAdError.getMessage());
                    }
                }).start();
            }

            @Override
            public void onAdLoaded(RewardedAd ad) {
                isLoading = false;
                rewardedAd = ad;
                // Reset first so that a null ResponseInfo leaves an empty name instead of the
                // previous ad's adapter name.
                lastLoadedAdapterName = "";

                // Called after rewardedAd is assigned because the task inside getResponseInfo
                // reads that field.
                ResponseInfo info = getResponseInfo(activity);

                if (info != null) {
                    lastLoadedAdapterName = info.getMediationAdapterClassName();
                }

                rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                // The lambda reads lastLoadedAdapterName when the paid event fires, so it reports
                // the most recently loaded adapter name along with the value in micros and the
                // currency code.
                rewardedAd.setOnPaidEventListener(adValue -> {
                    new Thread(()-> {
                        if (eventListener != null) {
                            eventListener.onPaidEvent(adValue.getValueMicros(), adValue.getCurrencyCode(), lastLoadedAdapterName);
                        }
                    }).start();
                });

                new Thread(()-> {
                    Log.d(TAG, "RECEIVED: " + lastLoadedAdapterName);

                    if (eventListener != null) {
                        eventListener.didLoad(lastLoadedAdapterName, 0f, null);
                    }
                }).start();
            }
        });
    }

    /**
     * Runs rewardedAd.getResponseInfo() on the UI thread through a FutureTask and blocks on get()
     * until it finishes. Returns null if the wait is interrupted or the task throws, for example a
     * NullPointerException wrapped in ExecutionException when rewardedAd is null by the time the
     * task runs.
     */
    public ResponseInfo getResponseInfo(Activity activity) {
        Callable<ResponseInfo> taskCallable = new Callable<ResponseInfo>() {
            @Override
            public ResponseInfo call() {
                return rewardedAd.getResponseInfo();
            }
        };

        ResponseInfo responseInfo = null;

        // The response info is read on the UI thread and awaited here
        FutureTask<ResponseInfo> futureTask = new FutureTask<>(taskCallable);
        activity.runOnUiThread(futureTask);

        try {
            responseInfo = futureTask.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.d(TAG, "ERROR: " + e.getMessage());
            e.printStackTrace();
        }

        return responseInfo;
    }
}
