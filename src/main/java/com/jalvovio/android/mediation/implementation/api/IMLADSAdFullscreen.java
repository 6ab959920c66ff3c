package com.jalvovio.android.mediation.implementation.api;

import android.app.Activity;

/**
 * A network's interstitial or rewarded ad, driven by MLADSInterstitial and MLADSRewarded.
 */
public interface IMLADSAdFullscreen {
    void setEventListener(IMLADSEventListener eventListener);
    void destroy();
    void load(Activity activity);
    boolean show(Activity activity);
}
