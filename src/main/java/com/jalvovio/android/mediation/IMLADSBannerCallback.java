/*
 * Banner ad events: loaded with price and network, screen presented or dismissed, paid revenue.
 */
package com.jalvovio.android.mediation;

public interface IMLADSBannerCallback {
    void onAdLoaded( float price, String network );
    void onPresentScreen();
    void onDismissScreen();
    void onPaidEvent(long valueMicros, String currencyCode, String network);
}
