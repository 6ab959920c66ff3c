package com.jalvovio.android.mediation.implementation.mediation.max.type;

import android.app.Activity;
import android.util.Log;

import com.amazon.aps.ads.model.ApsAdNetwork;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.unity3d.player.UnityPlayer;

/**
 * Wraps one MAX rewarded ad unit and can attach an Amazon bid to its first load. Every SDK
 * callback is passed to eventListener on a new thread, so the listener never runs on the SDK
 * callback thread.
 */
public class MLADSMaxRewarded implements IMLADSAdFullscreen, MaxRewardedAdListener, MaxAdRevenueListener {

    private String adUnit;
    private String amazonSlot;
    private MaxRewardedAd rewardedAd;
    private boolean didLoadAmazon;
    private IMLADSEventListener eventListener;

    private String lastLoadedAdapter;
    private double lastLoadedExpectedRevenue;

    public MLADSMaxRewarded(String adUnit, String amazonSlot) {
        Log.d("MLADSMaxRewarded", "Initialize with adUnit: " + adUnit);
        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    @Override
    public void setEventListener(IMLADSEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public void destroy() {
        if (rewardedAd != null) {
            Log.d("MLADSMaxRewarded", "DESTROY Rewarded");
            rewardedAd.destroy();
            rewardedAd = null;
        }
    }

    @Override
    public void load(Activity activity) {
        // The MAX ad is created lazily on the first load. It stays null if adUnit is null or
        // empty, and then there is nothing to load.
        if (rewardedAd == null) {
            setupRewarded(activity);
        }
        if (rewardedAd == null) return;

        if (!rewardedAd.isReady()) {
            // The Amazon request is made at most once per instance, and only when a slot is
            // configured. Later loads go straight to MAX.
            if (!didLoadAmazon && amazonSlot != null && !amazonSlot.isEmpty()) {
                DTBAdRequest adRequest = new DTBAdRequest(UnityPlayer.currentActivity.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));
                // Requests a 320x480 video slot under the configured Amazon slot id.
                adRequest.setSizes(new DTBAdSize.DTBVideo(320, 480, amazonSlot));
                // The bid belongs to this ad, which destroy() may clear from the field before it
                // answers. A destroyed ad does not load.
                MaxRewardedAd bidAd = rewardedAd;
                adRequest.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(AdError adError) {
                        Log.d("MLADSMaxRewarded", "Amazon load has failed: " + adError.getMessage());
                        Log.d("MLADSMaxRewarded", "LOAD");
                        bidAd.setLocalExtraParameter("amazon_ad_error", adError);
                        bidAd.loadAd();
                    }
                    @Override
                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                        Log.d("MLADSMaxRewarded", "Amazon Success");
                        Log.d("MLADSMaxRewarded", "LOAD (with Amazon)");
                        bidAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                        bidAd.loadAd();
                    }
                });
                // The flag is set when the request is issued, not when it answers. A load() made
                // before the Amazon callback arrives goes straight to MAX.
                didLoadAmazon = true;
            } else {
                Log.d("MLADSMaxRewarded", "LOAD");
                rewardedAd.loadAd();
            }
        } else {
            // The ad is already ready, so nothing is requested. The network and revenue saved by
            // the last onAdLoaded are reported again, on a thread like a fresh load.
            new Thread(() -> {
                Log.d("MLADSMaxRewarded", "USE ALREADY LOADED AD");
                // El llamador quiere saber si ya tenía en caché un ad
                // Para saberlo le devolvemos los datos del Ad
                if (eventListener != null)
                    eventListener.didLoad(lastLoadedAdapter, (float)lastLoadedExpectedRevenue, null);
            }).start();
        }
    }

    @Override
    public boolean show(Activity activity) {
        // True only means the show was queued on the UI thread. The outcome arrives later via
        // onAdDisplayed or onAdDisplayFailed.
        if (rewardedAd != null && rewardedAd.isReady()) {
            activity.runOnUiThread(() -> {
                Log.d("MLADSMaxRewarded", "SHOW");
                rewardedAd.showAd(activity);
            });
            return true;
        } else {
            return false;
        }
    }

    private void setupRewarded(Activity activity) {
        if (this.adUnit != null && !this.adUnit.isEmpty()) {
            rewardedAd = MaxRewardedAd.getInstance(this.adUnit, activity.getApplicationContext());
            rewardedAd.setListener(this);
            rewardedAd.setRevenueListener(this);
            Log.d("MLADSMaxRewarded", "CREATED");
        }
    }

    //region APPLOVIN/AMAZON CALLBACKS

    /// Method that triggers when revenue has been paid.
    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        Log.d("MLADSMaxRewarded", "PAID $" + ad.getRevenue());
        // Zero or negative revenue is never reported.
        if (ad.getRevenue() > 0) {
            new Thread(() -> {
                if (eventListener != null) {
                    // Converts to micros and truncates. For example, 0.0125 USD becomes 12500. The
                    // currency is always sent as "USD".
                    int microAmount = (int) (ad.getRevenue() * 1000000);
                    String currency = "USD";
                    String adapter = ad.getNetworkName();
                    eventListener.onPaidEvent(microAmount, currency, adapter);
                }
            }).start();
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {}

    /// Callback que se llama cuando el anuncio cargado dispara la recompensa al usuario.
    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        new Thread(() -> {
            Log.d("MLADSMaxRewarded", "REWARD USER");
            if (eventListener != null)
                eventListener.didRewardUser();
        }).start();
    }

    /// Callback que se llama cuando el anuncio ha sido cargado.
    @Override
    public void onAdLoaded(MaxAd ad) {
        // Saved so a later load() on an already-ready ad can report the same data. These fields
        // are written before Thread.start, so the new thread sees them.
        lastLoadedAdapter = ad.getNetworkName();
        lastLoadedExpectedRevenue = ad.getRevenue();
        new Thread(() -> {
            Log.d("MLADSMaxRewarded", "RECEIVE (" + lastLoadedAdapter + "). Revenue: $" + lastLoadedExpectedRevenue);
            if (eventListener != null)
                eventListener.didLoad(lastLoadedAdapter, (float)lastLoadedExpectedRevenue, null);
        }).start();
    }

    /// Callback que se llama cuando el anuncio no ha podido cargarse.
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        new Thread(() -> {
            Log.d("MLADSMaxRewarded", "NO FILL " + maxError.getMessage());
            if (eventListener != null)
                eventListener.didFailToLoad(maxError.getMessage());
        }).start();
    }

    /// Callback que se llama cuando el anuncio se muestra por pantalla
    @Override
    public void onAdDisplayed(MaxAd ad) {
        new Thread(() -> {
            Log.d("MLADSMaxRewarded", "WILL Present");
            if (eventListener != null)
                eventListener.willPresent();
        }).start();
    }

    /// Callback que se llama cuando el anuncio deja de verse en pantalla
    @Override
    public void onAdHidden(MaxAd ad) {
        new Thread(() -> {
            Log.d("MLADSMaxRewarded", "DID Dismiss");
            // true marks a normal close. onAdDisplayFailed reports the same callback with false.
            if (eventListener != null)
                eventListener.didDismiss(true);
        }).start();
    }

    /// Callback que se llama cuando el anuncio no ha podido mostrarse
    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
        new Thread(() -> {
            Log.d("MLADSMaxRewarded", "FAIL to present: " + maxError.getMessage());
            if (eventListener != null)
                eventListener.didDismiss(false);
        }).start();
    }

    //endregion
}
