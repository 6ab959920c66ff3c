/*
 * Plugs the AppLovin MAX SDK in as the "PBMax" mediation network, optionally adding Amazon
 * bidding, and hands out one wrapper per ad format. Register() files the class with MLADSMediation
 * under NAME. initialize() checks the SDK key, then starts a background thread that builds the
 * AppLovin configuration and initializes the SDK. The SDK's completion callback registers Amazon,
 * creates the ad wrappers and then reports success, in that order. The four getters return null
 * until that callback has run, and after it for any format whose ad unit is missing. isTestDevice
 * is the only state shared between enableTestMode and the initialization thread.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax;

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
import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.MLADSPBMaxBanner;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.MLADSPBMaxInterstitial;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.MLADSPBMaxMrec;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.MLADSPBMaxRewarded;

import java.util.ArrayList;
import java.util.function.Consumer;

public class MLADSPBMaxMediation implements IMLADSMediationNetwork {
    public static final String NAME = "PBMax";

    private MLADSPBMaxBanner banner;
    private MLADSPBMaxMrec mrec;
    private MLADSPBMaxRewarded rewarded;
    private MLADSPBMaxInterstitial interstitial;

    /**
     * Written by enableTestMode and read by the initialization thread when it runs, not when
     * initialize is called.
     */
    private boolean isTestDevice;

    public static void Register()
    {
        // Static entry point: it only records this class under NAME, and creates no SDK objects.
        MLADSMediation.INSTANCE.registerMediationImplementation(MLADSPBMaxMediation.class, NAME);
    }

    @Override
    public String getNetworkSDKVersion() {
        // Reports the AppLovin SDK's version constant, whether or not initialize has run.
        return AppLovinSdk.VERSION;
    }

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
    public void initialize(Activity activity, MLADSConfig config, Consumer<Void> success, Consumer<String> failure) {
        // A null or empty key fails at once on the caller's thread. No thread starts and success
        // is never called.
        if(config.mediationKey == null || config.mediationKey.isEmpty())
        {
            failure.accept("Invalid SDK Key");
            return;
        }

        // initialize returns right away. The outcome comes later, through success, from inside the
        // SDK's completion callback.
        new Thread(()->{
            Log.d("MLADSPBMaxMediation","Initialize (test device: "+isTestDevice+") ...");

            AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(config.mediationKey, activity)
                    .setMediationProvider( "max" )
                    .build();

            // isTestDevice is read when the thread runs. A later enableTestMode sets the SDK's
            // verbose logging itself.
            if(isTestDevice)
                AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging(true);

            // Initialize the SDK with the configuration
            AppLovinSdk.getInstance(activity).initialize(initConfig, res -> {
                Log.d("MLADSPBMaxMediation","MAX Initialized");

                // Amazon is registered before the ad wrappers are built, so no wrapper exists
                // before registration has been attempted.
                initializeAmazon(activity, config);
                createAdUnits(activity, config);

                // The Consumer<Void> is always given null. It signals completion and carries no
                // value.
                success.accept(null);
            });
        }).start();
    }

    @Override
    public void updateConsentStatus(Activity activity, boolean isConsentRestricted, boolean userGaveConsent) {

        Log.d("MLADSPBMaxMediation", "updateConsent: "+userGaveConsent);
        // Facebook's data processing options are cleared when consent is given or the restricted
        // flag is set. Otherwise the "LDU" option is applied.
        if(isConsentRestricted || userGaveConsent)
            AdSettings.setDataProcessingOptions(new String[]{});
        else
            AdSettings.setDataProcessingOptions(new String[] {"LDU"}, 0, 0);

        // The consent flag is passed straight to AppLovin, and do-not-sell is its inverse. A user
        // who refused is therefore marked do-not-sell even when isConsentRestricted is true.
        AppLovinPrivacySettings.setHasUserConsent(userGaveConsent, activity);
        AppLovinPrivacySettings.setDoNotSell(!userGaveConsent, activity);
    }

    @Override
    public void enableTestMode(Activity activity, boolean test_mode) {
        // Verbose logging changes at once here. Storing the flag also affects an initialization
        // thread that has not yet read it.
        isTestDevice = test_mode;
        AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging(test_mode);
    }

    @Override
    public void setAudioMuted(Activity activity, boolean mute) {
        // The mute setting goes to the AppLovin SDK settings, not to any single ad wrapper.
        AppLovinSdk.getInstance(activity).getSettings().setMuted(mute);
    }

    @Override
    public void openDebugInspector(Activity activity, Consumer<String> onClose) {
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }

    private void initializeAmazon(Activity activity, MLADSConfig config) {
        // Without an Amazon app id, registration and the MRAID version and policy settings are all
        // skipped.
        if (config.amazonAppId != null && !config.amazonAppId.isEmpty()) {
            Log.d("MLADSPBMaxMediation", "Initialize AMAZON with Id: " + config.amazonAppId);
            AdRegistration.getInstance(config.amazonAppId, activity);
            AdRegistration.setMRAIDSupportedVersions(new String[] {"1.0", "2.0", "3.0"});
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        }
    }

    /**
     * Each format gets a wrapper only when its MAX ad unit is non-empty. Otherwise its field keeps
     * its earlier value, null on the first run. The waterfall list, try count and uplift are taken
     * from waterfallAdUnits when it is present.
     */
    private void createAdUnits(Activity activity, MLADSConfig config) {
        if (config.bannerAdUnit != null && !config.bannerAdUnit.isEmpty()) {
            // With waterfallAdUnits null, the banner is built as (bannerAdUnit, amazonBannerSlot,
            // null, 0, 0.0), and the other formats fall back in the same way.
            ArrayList<MLADSWaterfallItem> bannerWaterfall = config.waterfallAdUnits != null ? config.waterfallAdUnits.banner : null;
            int bannerTries = config.waterfallAdUnits != null ? config.waterfallAdUnits.bannerNumTries : 0;
            double bannerUplift = config.waterfallAdUnits != null ? config.waterfallAdUnits.bannerUpliftPerc : 0;
            banner = new MLADSPBMaxBanner(config.bannerAdUnit, config.amazonBannerSlot, bannerWaterfall, bannerTries, bannerUplift);
        }

        if (config.mrecAdUnit != null && !config.mrecAdUnit.isEmpty()) {
            ArrayList<MLADSWaterfallItem> mrecWaterfall = config.waterfallAdUnits != null ? config.waterfallAdUnits.mrec : null;
            int mrecTries = config.waterfallAdUnits != null ? config.waterfallAdUnits.mrecNumTries : 0;
            double mrecUplift = config.waterfallAdUnits != null ? config.waterfallAdUnits.mrecUpliftPercentage : 0;
            mrec = new MLADSPBMaxMrec(config.mrecAdUnit, config.amazonMrecSlot, mrecWaterfall, mrecTries, mrecUplift);
        }

        if (config.interstitialAdUnit != null && !config.interstitialAdUnit.isEmpty()) {
            ArrayList<MLADSWaterfallItem> interstitialWaterfall = config.waterfallAdUnits != null ? config.waterfallAdUnits.interstitial : null;
            int interTries = config.waterfallAdUnits != null ? config.waterfallAdUnits.interstitialNumTries : 0;
            double interUplift = config.waterfallAdUnits != null ? config.waterfallAdUnits.interstitialUpliftPercentage : 0;
            interstitial = new MLADSPBMaxInterstitial(config.interstitialAdUnit, config.amazonInterstitialSlot, interstitialWaterfall, interTries, interUplift);
        }

        if (config.rewardedAdUnit != null && !config.rewardedAdUnit.isEmpty()) {
            ArrayList<MLADSWaterfallItem> rewardedWaterfall = config.waterfallAdUnits != null ? config.waterfallAdUnits.rewarded : null;
            int rewardTries = config.waterfallAdUnits != null ? config.waterfallAdUnits.rewardedNumTries : 0;
            double rewardUplift = config.waterfallAdUnits != null ? config.waterfallAdUnits.rewardedUpliftPercentage : 0;
            // Called on each successful SDK initialization, so a repeated initialize replaces the
            // existing wrappers without destroying the old ones first.
            rewarded = new MLADSPBMaxRewarded(config.rewardedAdUnit, config.amazonRewardedSlot, rewardedWaterfall, rewardTries, rewardUplift);
        }
    }

    @Override
    public String GetMediationName() {
        return NAME;
    }

    @Override
    public String getAdapterStatus() {
        // No adapter status is collected for this network, so callers always get an empty string.
        return "";
    }
}
