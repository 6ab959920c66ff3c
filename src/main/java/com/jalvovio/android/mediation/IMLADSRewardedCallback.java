/*
 * Rewarded ad events: loaded, opened, closed with a success flag, reward granted, and paid
 * revenue.
 */
package com.jalvovio.android.mediation;

public interface IMLADSRewardedCallback {
    void onAdLoaded(float price, String network);
    void onAdOpening();
    void onAdClosed(boolean succeeded);
    void onRewardUser();
    void onPaidEvent( long valueMicros, String currencyCode, String network );
}
