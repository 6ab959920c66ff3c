// Stand-in for the AppLovin MAX SDK (stubs/).
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
