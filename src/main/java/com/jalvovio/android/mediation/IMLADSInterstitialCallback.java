/*
 * Interstitial ad events: loaded with price and network, opened, closed with a success flag, paid
 * revenue.
 */
package com.jalvovio.android.mediation;

public interface IMLADSInterstitialCallback {
    void onAdLoaded(float price, String network);
    void onAdOpening();
    void onAdClosed(boolean succeeded);
    void onPaidEvent(long valueMicros, String currencyCode, String network);
}
