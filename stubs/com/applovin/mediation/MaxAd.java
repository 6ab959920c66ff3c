// Stand-in for the AppLovin MAX SDK (stubs/): a loaded MAX ad. Every new ad pays the revenue in
// nextRevenue (dollars), which the host or a test may change.
package com.applovin.mediation;

public class MaxAd {
    public static volatile double nextRevenue = 0.01;

    private final double revenue = nextRevenue;

    public double getRevenue() {
        return revenue;
    }

    public String getNetworkName() {
        return "AppLovin";
    }
}
