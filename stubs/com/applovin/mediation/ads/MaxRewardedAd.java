// Stand-in for the AppLovin MAX SDK (stubs/): a full-screen rewarded ad, played like the
// interstitial stand-in with the reward between revenue paid and hidden.
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd extends MaxInterstitialAd {
    private MaxRewardedAdListener rewardedListener;

    private MaxRewardedAd(String adUnitId, Context context) {
        super(adUnitId, context);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Context context) {
        return new MaxRewardedAd(adUnitId, context);
    }

    public void setListener(MaxRewardedAdListener listener) {
        rewardedListener = listener;
        super.setListener(listener);
    }

    @Override
    protected void onRewarding(MaxAd ad) {
        if (rewardedListener != null) rewardedListener.onUserRewarded(ad, new MaxReward());
    }
}
