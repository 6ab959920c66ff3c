/*
 * Wraps one AppLovin MAX rewarded ad for a single ad unit, optionally preceded by an Amazon bid,
 * and relays its events to a callback. On first use load creates the MAX ad. It then either
 * requests an Amazon video bid and attaches its response or error as a local extra before the MAX
 * load, or loads directly. An ad that is already ready is reported at once through onAdReceived.
 * The object is its own MAX listener, so load outcomes set isLoaded, revenue and adapterName and
 * are passed on, while show hands the ready ad to the UI thread.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type.rewarded;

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
import com.unity3d.player.UnityPlayer;

public class MLADSPBMaxRewardedMax implements MaxRewardedAdListener, MaxAdRevenueListener {

    private String adUnit;
    private String amazonSlot;
    /**
     * Set after the first Amazon request and never reset, destroy included, so at most one load of
     * this object asks for a bid.
     */
    private boolean didLoadAmazon;
    /**
     * Set directly by the caller; each use checks it for null.
     */
    public MLADSPBMaxRewardedMaxCallback callback;

    public boolean isLoaded;

    /**
     * Revenue MAX reports for the loaded ad; reset to zero on load failure, display failure and
     * destroy.
     */
    public double revenue;
    public String adapterName;

    private MaxRewardedAd rewardedAd;

    /* ------------------------------------------------------------------------------------------------------------
       CONSTRUCTOR
       ------------------------------------------------------------------------------------------------------------ */

    public MLADSPBMaxRewardedMax(String adUnit, String amazonSlot) {
        Log.d("MLADSPBMaxRewarded_MAX", "Initialize with adUnit: " + adUnit);
        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    /* ------------------------------------------------------------------------------------------------------------
        PUBLIC METHODS
       ------------------------------------------------------------------------------------------------------------ */

    public boolean show(Activity activity) {
        // Cleared before the check, so the flag is false after any show call.
        this.isLoaded = false;

        // isReady is checked here, but the show itself runs later on the UI thread.
        if (this.rewardedAd != null && this.rewardedAd.isReady()) {
            activity.runOnUiThread(() -> {
                Log.d("MLADSPBMaxRewarded_MAX", "SHOW");
                this.rewardedAd.showAd(activity);
            });
            return true;
        }

        return false;
    }

    public void load(Activity activity) {
        // setupRewarded leaves the field null when no ad unit was given.
        if (this.rewardedAd == null) {
            this.setupRewarded(activity);
        }
        // No valid ad unit to create the rewarded ad with
        if (this.rewardedAd == null) {
            return;
        }

        if (!this.rewardedAd.isReady()) {
            // A bid is requested only when a slot is configured and this object has not asked for
            // one before.
            if (!this.didLoadAmazon && this.amazonSlot != null && !this.amazonSlot.isEmpty()) {
                // The request's context comes from the Unity player's current activity, not from
                // the activity passed in.
                DTBAdRequest adLoader = new DTBAdRequest(UnityPlayer.currentActivity.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));
                // Asks for a 320 by 480 video bid for the slot.
                adLoader.setSizes(new DTBAdSize.DTBVideo(320, 480, this.amazonSlot));
                // The bid belongs to this ad, which destroy() may clear from the field before it
                // answers. A destroyed ad does not load.
                MaxRewardedAd bidAd = this.rewardedAd;
                adLoader.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(AdError adError) {
                        Log.d("MLADSPBMaxRewarded_MAX", "Amazon load has failed: " + adError.getMessage());
                        Log.d("MLADSPBMaxRewarded_MAX", "LOAD");
                        // The error is handed to MAX so the load goes ahead without an Amazon bid.
                        bidAd.setLocalExtraParameter("amazon_ad_error", adError);
                        bidAd.loadAd();
                    }

                    @Override
                    public void onSuccess(DTBAdResponse adResponse) {
                        Log.d("MLADSPBMaxRewarded_MAX", "Amazon Success");
                        Log.d("MLADSPBMaxRewarded_MAX", "LOAD (with Amazon)");
                        bidAd.setLocalExtraParameter("amazon_ad_response", adResponse);
                        bidAd.loadAd();
                    }
                });
                // Set as soon as the request is sent, so a second load while the bid is pending
                // goes straight to loadAd.
                this.didLoadAmazon = true;
            } else {
                Log.d("MLADSPBMaxRewarded_MAX", "LOAD");
                this.rewardedAd.loadAd();
            }
        } else {
            // A ready ad is reported again without a new request.
            Log.d("MLADSPBMaxRewarded_MAX", "USE ALREADY LOADED AD");
            if (this.callback != null) {
                this.callback.onAdReceived();
            }
        }
    }

    /**
     * Releases the MAX ad. The next load creates a new one through setupRewarded.
     */
    public void destroy() {
        this.isLoaded = false;
        this.revenue = 0;

        if (this.rewardedAd != null) {
            Log.d("MLADSPBMaxRewarded_MAX", "DESTROY Interstitial");
            this.rewardedAd.destroy();
            this.rewardedAd = null;
        }
    }

    /* ------------------------------------------------------------------------------------------------------------
        HELPER METHODS
       ------------------------------------------------------------------------------------------------------------ */

    private void setupRewarded(Activity activity) {
        if (this.adUnit == null || this.adUnit.isEmpty()) {
            return;
        }

        // The ad is obtained for the unit with the application context; both listeners point back
        // at this object.
        this.rewardedAd = MaxRewardedAd.getInstance(this.adUnit, activity.getApplicationContext());
        this.rewardedAd.setListener(this);
        this.rewardedAd.setRevenueListener(this);

        Log.d("MLADSPBMaxRewarded_MAX", "CREATED");
    }

    /* ------------------------------------------------------------------------------------------------------------
        CALLBACKS
       ------------------------------------------------------------------------------------------------------------ */

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        Log.d("MLADSPBMaxRewarded_MAX", "PAID $" + ad.getRevenue());
        if (ad.getRevenue() > 0.0 && this.callback != null) {
            // Dollars become whole micros by truncation: 0.0025 gives 2500. Only positive revenue
            // is passed on, and the currency is always USD.
            int micros = (int) (ad.getRevenue() * 1e6);
            String adapter = ad.getNetworkName();
            this.callback.onPaidEvent(micros, "USD", adapter);
        }
    }

    @Override
    public void onAdLoaded(final MaxAd ad) {
        // Revenue here is the amount MAX reports for the ad, not a waterfall floor.
        this.isLoaded = true;

        this.adapterName = ad.getNetworkName();
        this.revenue = ad.getRevenue();

        Log.d("MLADSPBMaxRewarded_MAX", "RECEIVE (" + this.adapterName + "). Revenue: $" + this.revenue);
        if (this.callback != null) {
            this.callback.onAdReceived();
        }
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        this.isLoaded = false;
        this.revenue = 0;

        Log.d("MLADSPBMaxRewarded_MAX", "NO FILL " + error.getMessage());
        if (this.callback != null) {
            this.callback.onFailToLoad(error.getMessage());
        }
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        Log.d("MLADSPBMaxRewarded_MAX", "WILL Present");
        if (this.callback != null) {
            this.callback.onAdPresented();
        }
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        Log.d("MLADSPBMaxRewarded_MAX", "DID Dismiss");
        if (this.callback != null) {
            this.callback.onAdDismissed();
        }
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        // Empty
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        // A failed display reaches the callback as a dismissal.
        this.isLoaded = false;
        this.revenue = 0;

        Log.d("MLADSPBMaxRewarded_MAX", "FAIL to present: " + error.getMessage());
        if (this.callback != null) {
            this.callback.onAdDismissed();
        }
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        Log.d("MLADSPBMaxRewarded_MAX", "REWARD USER");
        if (this.callback != null) {
            this.callback.onRewardUser();
        }
    }

    /**
     * Events relayed from the MAX listener; onAdReceived also fires when load finds an ad already
     * ready.
     */
    public interface MLADSPBMaxRewardedMaxCallback {
        void onAdReceived();

        void onFailToLoad(String errorMessage);

        void onAdPresented();

        void onAdDismissed();

        void onRewardUser();

        void onPaidEvent(final long micros, final String currency, final String adapterName);
    }
}
