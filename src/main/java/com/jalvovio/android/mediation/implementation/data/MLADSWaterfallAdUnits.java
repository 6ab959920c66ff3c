/*
 * Plain data holder that MLADSConfig fills with waterfall settings per ad format: a try count, an
 * uplift percentage and an ordered list of floor-price and ad-unit items.
 */
package com.jalvovio.android.mediation.implementation.data;

import java.util.ArrayList;

public class MLADSWaterfallAdUnits {
    public int bannerNumTries;
    public double bannerUpliftPerc;
    public int mrecNumTries;
    public double mrecUpliftPercentage;
    public int interstitialNumTries;
    public double interstitialUpliftPercentage;
    public int rewardedNumTries;
    public double rewardedUpliftPercentage;

    public ArrayList<MLADSWaterfallItem> banner;
    public ArrayList<MLADSWaterfallItem> interstitial;
    public ArrayList<MLADSWaterfallItem> mrec;
    public ArrayList<MLADSWaterfallItem> rewarded;
}
