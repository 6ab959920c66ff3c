/*
 * Mrec ad events: loaded with price and network, and paid revenue.
 */
package com.jalvovio.android.mediation;

public interface IMLADSMrecCallback {
    void onAdLoaded( float price, String network );
    void onPaidEvent(long valueMicros, String currencyCode, String network);
}
