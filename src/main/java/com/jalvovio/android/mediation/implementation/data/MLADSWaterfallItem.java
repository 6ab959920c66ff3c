package com.jalvovio.android.mediation.implementation.data;

/**
 * One level of an Admob waterfall, filled by MLADSConfig.
 */
public class MLADSWaterfallItem {
    public double floorPrice;
    public String adUnit;
}
