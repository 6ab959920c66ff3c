// Stand-in for the AppLovin MAX SDK (stubs/): a full-screen interstitial. An ad unit id of 16 hex
// digits is filled; any other id fails to load. showAd plays a ready ad at once: displayed,
// revenue paid, hidden; after it the ad is no longer ready. Events come on the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

public class MaxInterstitialAd {
    public final String adUnitId;
    public final Map<String, Object> localExtraParameters = new HashMap<>();
    public int loadCount;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;

    public MaxInterstitialAd(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void loadAd() {
        loadCount++;
        boolean fills = adUnitId != null && adUnitId.matches("[0-9a-fA-F]{16}");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!fills) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError("No fill for ad unit " + adUnitId));
                return;
            }
            loadedAd = new MaxAd();
            if (listener != null) listener.onAdLoaded(loadedAd);
        });
    }

    public void showAd(Activity activity) {
        MaxAd ad = loadedAd;
        loadedAd = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (ad == null) {
                listener.onAdDisplayFailed(null, new MaxError("No ad is ready"));
                return;
            }
            listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            onRewarding(ad);
            listener.onAdHidden(ad);
        });
    }

    /** Between the revenue and the hiding of a shown ad; only a rewarded ad rewards. */
    protected void onRewarding(MaxAd ad) {
    }

    public void destroy() {
        loadedAd = null;
        listener = null;
        revenueListener = null;
    }
}
