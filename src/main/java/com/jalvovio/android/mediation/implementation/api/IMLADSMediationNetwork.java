package com.jalvovio.android.mediation.implementation.api;

import android.app.Activity;

import com.jalvovio.android.mediation.implementation.data.MLADSConfig;

import java.util.function.Consumer;

/**
 * One mediation network, registered by name and created by MLADSMediation through its
 * no-argument constructor. The ad getters stay null until initialize has reported success.
 */
public interface IMLADSMediationNetwork {
    String GetMediationName();
    String getAdapterStatus();
    String getNetworkSDKVersion();
    IMLADSAdView getBanner();
    IMLADSAdView getMrec();
    IMLADSAdFullscreen getInterstitial();
    IMLADSAdFullscreen getRewarded();
    void initialize(Activity activity, MLADSConfig config, Consumer<Void> onSuccess, Consumer<String> onError);
    void updateConsentStatus(Activity activity, boolean isOptInCountry, boolean isConsentGiven);
    void enableTestMode(Activity activity, boolean isTestMode);
    void setAudioMuted(Activity activity, boolean isMuted);
    void openDebugInspector(Activity activity, Consumer<String> onError);
}
