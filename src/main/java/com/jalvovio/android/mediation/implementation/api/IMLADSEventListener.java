/*
 * Callbacks an ad reports through: loaded with cpm and view, failed to load, presenting, user
 * rewarded, dismissed, and paid revenue.
 */
package com.jalvovio.android.mediation.implementation.api;

import android.view.View;

public
interface IMLADSEventListener {
    void didLoad(String adUnitId, float cpm, View view);
    void didFailToLoad(String adUnitId);
    void willPresent();
    void didRewardUser();
    void didDismiss(boolean wasUserRewarded);
    void onPaidEvent(long valueMicros, String currencyCode, String adapterName);
}
