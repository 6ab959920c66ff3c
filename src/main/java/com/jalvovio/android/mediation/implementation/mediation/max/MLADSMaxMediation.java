/*
 * Adapts AppLovin MAX to the library's mediation network interface and registers it under the name
 * "Max". initialize checks the SDK key, then starts AppLovin on a background thread. Only when the
 * SDK reports completion does it register Amazon and create the ad unit wrappers, and then it
 * calls onSuccess. Until then, and for any ad unit missing from the config, the ad getters return
 * null. Consent, test mode, mute and the debugger are passed straight to the SDK.
 */
package com.jalvovio.android.mediation.implementation.mediation.max;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.facebook.ads.AdSettings;
import com.jalvovio.android.mediation.implementation.MLADSMediation;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSMediationNetwork;
import com.jalvovio.android.mediation.implementation.data.MLADSConfig;
import com.jalvovio.android.mediation.implementation.mediation.max.type.MLADSMaxBanner;
import com.jalvovio.android.mediation.implementation.mediation.max.type.MLADSMaxInterstitial;
import com.jalvovio.android.mediation.implementation.mediation.max.type.MLADSMaxMrec;
import com.jalvovio.android.mediation.implementation.mediation.max.type.MLADSMaxRewarded;

import java.util.function.Consumer;

public class MLADSMaxMediation implements IMLADSMediationNetwork {
    public static final String NAME = "Max";
    private static final String TAG = "MLADSMaxMediation";

    /**
     * Set by enableTestMode and read by initialize's background thread to turn on verbose logging.
     */
    private boolean isTestDevice;
    private MLADSMaxBanner banner;
    private MLADSMaxMrec mrec;
    private MLADSMaxInterstitial interstitial;
    private MLADSMaxRewarded rewarded;

    public static void Register() {
        MLADSMediation.INSTANCE.registerMediationImplementation(MLADSMaxMediation.class, NAME);
    }

    @Override
    public String GetMediationName() {
        return NAME;
    }

    @Override
    public String getNetworkSDKVersion() {
        return AppLovinSdk.VERSION;
    }

    /**
     * No adapter status is collected, so this is always an empty string.
     */
    @Override
    public String getAdapterStatus() {
        return "";
    }

    /**
     * Null before initialize completes or when no banner ad unit is configured; the same holds for
     * the other ad getters.
     */
    @Override
    public IMLADSAdView getBanner() {
        return banner;
    }

    @Override
    public IMLADSAdView getMrec() {
        return mrec;
    }

    @Override
    public IMLADSAdFullscreen getInterstitial() {
        return interstitial;
    }

    @Override
    public IMLADSAdFullscreen getRewarded() {
        return rewarded;
    }

    @Override
    public void initialize(Activity activity, MLADSConfig config, Consumer<Void> onSuccess, Consumer<String> onFail) {
        // A null or empty key fails synchronously on the caller's thread before any thread starts.
        // This is the only path in this method that calls onFail.
        if (config.mediationKey == null || config.mediationKey.isEmpty()) {
            onFail.accept("Invalid SDK Key");
            return;
        }

        new Thread(()-> {
            Log.d(TAG, "Initialize (test device: " + isTestDevice + ") ...");

            AppLovinSdkInitializationConfiguration initializationConfig = AppLovinSdkInitializationConfiguration.builder(config.mediationKey, activity)
                    .setMediationProvider("max")
                    .build();

            // The flag is read when the background thread runs. A later enableTestMode sets the
            // SDK's verbose logging itself.
            if (isTestDevice) {
                AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging(true);
            }

            // Amazon is registered before the ad units are created, and onSuccess runs only after
            // both steps, so its caller sees the getters populated; it receives null for the Void
            // argument.
            AppLovinSdk.getInstance(activity).initialize(initializationConfig, (sdkConfiguration) -> {
                Log.d(TAG, "MAX Initialized");

                initializeAmazon(activity, config);
                createAdUnits(activity, config);

                onSuccess.accept(null);
            });
        }).start();
    }

    @Override
    public void updateConsentStatus(Activity activity, boolean isAgeRestrictedUser, boolean hasUserConsent) {
        Log.d(TAG, "updateConsent: " + hasUserConsent);

        // When the user is age-restricted or has consented, Meta's data processing options are
        // cleared. Otherwise "LDU" is set with country and state arguments of 0.
        if (isAgeRestrictedUser || hasUserConsent) {
            AdSettings.setDataProcessingOptions(new String[] {});
        } else {
            AdSettings.setDataProcessingOptions(new String[] { "LDU" }, 0, 0);
        }

        // Do-not-sell is the inverse of consent, regardless of age restriction.
        AppLovinPrivacySettings.setDoNotSell(!hasUserConsent, activity);
    }

    @Override
    public void enableTestMode(Activity activity, boolean isTestDevice) {
        this.isTestDevice = isTestDevice;
        AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging(isTestDevice);
    }

    @Override
    public void setAudioMuted(Activity activity, boolean isAdAudioMuted) {
        AppLovinSdk.getInstance(activity).getSettings().setMuted(isAdAudioMuted);
    }

    @Override
    public void openDebugInspector(Activity activity, Consumer<String> onClose) {
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }

    /**
     * Skipped when amazonAppId is null or empty. Otherwise it registers the app with Amazon and
     * declares MRAID versions 1.0 to 3.0 under a CUSTOM policy.
     */
    private void initializeAmazon(Activity activity, MLADSConfig config) {
        if (config.amazonAppId == null || config.amazonAppId.isEmpty()) {
            return;
        }

        Log.d(TAG, "Initialize AMAZON with Id: " + config.amazonAppId);

        AdRegistration.getInstance(config.amazonAppId, activity);
        AdRegistration.setMRAIDSupportedVersions(new String[] {"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
    }

    /**
     * Each wrapper is created only when its ad unit ID is non-empty, and its Amazon slot is passed
     * as is, possibly null. Calling initialize again replaces wrappers for configured units and
     * keeps the previous ones for the rest.
     */
    private void createAdUnits(Activity activity, MLADSConfig config) {
        if (config.bannerAdUnit != null && !config.bannerAdUnit.isEmpty()) {
            banner = new MLADSMaxBanner(config.bannerAdUnit, config.amazonBannerSlot);
        }

        if (config.mrecAdUnit != null && !config.mrecAdUnit.isEmpty()) {
            mrec = new MLADSMaxMrec(config.mrecAdUnit, config.amazonMrecSlot);
        }

        if (config.interstitialAdUnit != null && !config.interstitialAdUnit.isEmpty()) {
            interstitial = new MLADSMaxInterstitial(config.interstitialAdUnit, config.amazonInterstitialSlot);
        }

        if (config.rewardedAdUnit != null && !config.rewardedAdUnit.isEmpty()) {
            rewarded = new MLADSMaxRewarded(config.rewardedAdUnit, config.amazonRewardedSlot);
        }
    }
}
