/*
 * Connects the Google Mobile Ads SDK to the mediation layer as the network named Admob. initialize
 * starts the SDK on a new thread, and its completion callback records the adapter status text,
 * sets up Amazon when an app id is configured, creates the banner, mrec, interstitial and rewarded
 * objects, and only then reports success. The getters return those objects, so they are null
 * before that callback and for any unit left empty. Consent, test mode, muting and the ad
 * inspector are forwarded to the SDK and to several partner SDKs.
 */
package com.jalvovio.android.mediation.implementation.mediation.admob;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;
import com.facebook.ads.AdSettings;
import com.jalvovio.android.AdmobUtils;
import com.jalvovio.android.mediation.implementation.MLADSMediation;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSMediationNetwork;
import com.jalvovio.android.mediation.implementation.data.MLADSConfig;
import com.jalvovio.android.mediation.implementation.mediation.admob.type.MLADSAdmobBanner;
import com.jalvovio.android.mediation.implementation.mediation.admob.type.MLADSAdmobInterstitial;
import com.jalvovio.android.mediation.implementation.mediation.admob.type.MLADSAdmobMrec;
import com.jalvovio.android.mediation.implementation.mediation.admob.type.MLADSAdmobRewarded;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.ironsource.mediationsdk.IronSource;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.player.UnityPlayer;
import com.vungle.ads.VunglePrivacySettings;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class MLADSAdmobMediation implements IMLADSMediationNetwork {
    public static final String NAME = "Admob";
    /**
     * Adds this class to the registry held by MLADSMediation.INSTANCE, keyed by NAME.
     */
    public static void Register() {
        MLADSMediation.INSTANCE.registerMediationImplementation(MLADSAdmobMediation.class, NAME);
    }

    /**
     * Text built by updateAdapterStatus; null until the SDK finishes initializing.
     */
    private String adapterStatus;
    private MLADSAdmobBanner banner;
    private MLADSAdmobMrec mrec;
    private MLADSAdmobInterstitial interstitial;
    private MLADSAdmobRewarded rewarded;

    @Override
    public String GetMediationName() {
        return NAME;
    }

    @Override
    public String getAdapterStatus() {
        return adapterStatus;
    }

    @Override
    public String getNetworkSDKVersion() {
        // Any exception while reading the SDK version is printed and reported as the literal
        // "error" instead of propagating.
        try {
            VersionInfo version = MobileAds.getVersion();
            return version.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
    }

    /**
     * These four getters return null until initialize's callback has run createAdUnits, and stay
     * null for any ad unit the config leaves null or empty.
     */
    @Override
    public IMLADSAdView getBanner() { return banner; }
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
    public void initialize(Activity activity, MLADSConfig config, Consumer<Void> onSuccess, Consumer<String> onError) {
        // initialize returns at once; onSuccess runs from the SDK's completion callback after
        // status, Amazon and ad units are set up, so the getters already return the created
        // objects inside onSuccess.
        new Thread(() -> MobileAds.initialize(activity, initializationStatus -> {
            Log.d("MLADSAdmobMediation", "Admob Initialized");
            updateAdapterStatus(initializationStatus);
            initializeAmazon(activity, config);
            createAdUnits(activity, config);
            onSuccess.accept(null);
        })).start();

    }

    private void updateAdapterStatus(InitializationStatus initializationStatus) {
        // Each adapter entry becomes a numbered block; for example one adapter with an empty
        // description and latency 120 gives "#1: " plus its key, a line separator, "  Latency:
        // 120" and a trailing separator.
        StringBuilder status = new StringBuilder();
        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
        int count=0;
        for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
            status.append("#").append(++count).append(": ").append(entry.getKey());
            if (!entry.getValue().getDescription().isEmpty()) {
                status.append(System.lineSeparator()).append("  Description: ").append(entry.getValue().getDescription());
            }
            status.append(System.lineSeparator()).append("  Latency: ").append(entry.getValue().getLatency()).append(System.lineSeparator());
        }
        adapterStatus = status.toString();
        Log.d("MLADSAdmobMediation", adapterStatus);
    }

    private void initializeAmazon(Activity activity, MLADSConfig config) {
        String amazonAppId = config.amazonAppId;
        // Amazon is registered only for a non-null, non-empty app id, yet the Amazon slot ids are
        // still passed to the ad unit constructors in createAdUnits.
        if(amazonAppId != null && !amazonAppId.isEmpty()) {
            Log.d("MLADSAdmobMediation", "Initialize AMAZON with Id: " + amazonAppId);
            AdRegistration.getInstance(amazonAppId, activity);
            AdRegistration.setMRAIDSupportedVersions(new String[] {"1.0", "2.0", "3.0"});
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        }
    }

    private void createAdUnits(Activity activity, MLADSConfig config) {
        // Each format is created only when its ad unit id is non-empty; fastInterstitialAdUnit,
        // fastRewardedAdUnit, bannerRefreshInSeconds and waterfallAdUnits are not read here.
        if(config.bannerAdUnit != null && !config.bannerAdUnit.isEmpty()){
            banner = new MLADSAdmobBanner(config.bannerAdUnit, config.amazonBannerSlot);
        }
        if(config.mrecAdUnit != null && !config.mrecAdUnit.isEmpty()) {
            mrec = new MLADSAdmobMrec(config.mrecAdUnit, config.amazonMrecSlot);
        }
        if(config.interstitialAdUnit != null && !config.interstitialAdUnit.isEmpty()) {
            interstitial = new MLADSAdmobInterstitial(config.interstitialAdUnit, config.amazonInterstitialSlot);
        }
        if(config.rewardedAdUnit != null && !config.rewardedAdUnit.isEmpty()) {
            rewarded = new MLADSAdmobRewarded(config.rewardedAdUnit, config.amazonRewardedSlot);
        }
    }

    @Override
    public void updateConsentStatus(Activity activity, boolean isAgeRestrictedUser, boolean hasUserConsent) {
        Log.d("MLADSAdmobMediation", "updateConsent: " + hasUserConsent);
        // FACEBOOK
        if(isAgeRestrictedUser || hasUserConsent) {
            AdSettings.setDataProcessingOptions(new String[]{});
        } else {
            AdSettings.setDataProcessingOptions(new String[] { "LDU" }, 0, 0);
        }

        // CCPA settings are applied only where no UMP consent is required
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(UnityPlayer.currentActivity);
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            updateCcpaConsent(activity, isAgeRestrictedUser, hasUserConsent);
        }
    }

    @Override
    public void enableTestMode(Activity activity, boolean enable) {
        Log.d("MLADSAdmobMediation", "Enable test mode: " + enable);
        // Enabling registers the id from AdmobUtils as the only test device; if getting the id
        // fails, the error is logged and the request configuration is left as it was.
        if(enable) {
            try {
                String adId = AdmobUtils.getTestDeviceId();
                SetTestDeviceIds(adId);
            } catch (Exception e) {
                Log.e("MLADSAdmobMediation", "Can't enable test device id: " + e.getMessage());
            }
        } else {
            // Disabling installs a request configuration with no test device ids.
            SetTestDeviceIds(null);
        }
    }

    @Override
    public void setAudioMuted(Activity activity, boolean isMuted) {
        // The mute setting applies to the whole Mobile Ads SDK, so the activity argument is
        // unused.
        MobileAds.setAppMuted(isMuted);
    }

    @Override
    public void openDebugInspector(Activity activity, Consumer<String> onDismiss) {
        // The inspector opens on the UI thread; onDismiss is called on a new thread only when the
        // inspector reports an error, with that error's text, so a normal close never calls it.
        activity.runOnUiThread(() -> MobileAds.openAdInspector(activity, adInspectorError -> {
           if(adInspectorError != null) {
               new Thread(() -> onDismiss.accept(adInspectorError.toString())).start();
           }
        }));
    }

//region Helper Methods

    private static void SetTestDeviceIds(String testDeviceId) {
        // Every call builds a fresh configuration from defaults and replaces the SDK's current
        // one, so other request settings made earlier through setRequestConfiguration are dropped.
        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
        if(testDeviceId != null) {
            List<String> testDeviceIds = Collections.singletonList(testDeviceId);
            builder.setTestDeviceIds(testDeviceIds);
            Log.d("MLADSAdmobMediation", "Try setting device Id in test mode: " + testDeviceIds);
        }
        RequestConfiguration requestConfiguration = builder.build();
        MobileAds.setRequestConfiguration(requestConfiguration);
    }

    private static void updateCcpaConsent(Activity activity, boolean isAgeRestrictedUser, boolean hasUserConsent) {
        // The US privacy string is computed once and used only for the InneractiveAdManager call.
        String iabConsentString = getIabConsentString(isAgeRestrictedUser, hasUserConsent);
        // For AppLovin do-not-sell, IronSource do_not_sell and the MBridge do-not-track status,
        // the flag is the inverse of hasUserConsent, so it is true when consent is missing.
        AppLovinPrivacySettings.setDoNotSell(!hasUserConsent, activity);
        Chartboost.addDataUseConsent(activity, new CCPA(hasUserConsent ? CCPA.CCPA_CONSENT.OPT_IN_SALE : CCPA.CCPA_CONSENT.OPT_OUT_SALE));
        InneractiveAdManager.setUSPrivacyString(iabConsentString);
        IronSource.setMetaData("do_not_sell", hasUserConsent ? "false" : "true");
        // MobVista
        MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(!hasUserConsent);
        // Unity
        MetaData metaData = new MetaData(activity);
        // Unity's consent flag takes hasUserConsent directly and is stored only once commit runs.
        metaData.set("privacy.consent", hasUserConsent);
        metaData.commit();
        // Vungle
        VunglePrivacySettings.setCCPAStatus(hasUserConsent);
    }

    public static String getIabConsentString(boolean isAgeRestrictedUser, boolean hasUserConsent) {
        // Age restriction wins over consent: (true, any) gives "1---", (false, true) gives "1YNN"
        // and (false, false) gives "1YYN".
        return isAgeRestrictedUser ? "1---" : hasUserConsent ? "1YNN" : "1YYN";
    }

    //endregion
}
