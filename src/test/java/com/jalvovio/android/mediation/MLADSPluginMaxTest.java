/*
 * Drives MLADSPlugin end to end with the Max mediation registered. It checks what reaches the
 * AppLovin, Amazon and Facebook SDK classes and which events arrive at the Events recorders. Each
 * test starts a fresh host activity and registers Max before any plugin call. It then passes one
 * Events object to Initialize and others to the callbacks for each format. UpdateAllowedTypes
 * takes the banner, mrec, interstitial and rewarded flags in that order, and tests set it before
 * Initialize to choose which formats start loading.
 */
package com.jalvovio.android.mediation;

import static com.jalvovio.android.PluginHost.settings;
import static com.jalvovio.android.PluginHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.amazon.device.ads.AdRegistration;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.facebook.ads.AdSettings;
import com.jalvovio.android.PluginHost;
import com.jalvovio.android.PluginHost.Events;
import com.jalvovio.android.mediation.implementation.mediation.max.MLADSMaxMediation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ad jobs through MLADSPlugin with the Max network, where its path differs from Admob's. */
@RunWith(RobolectricTestRunner.class)
public class MLADSPluginMaxTest {
    /**
     * Receives Initialize's results, such as "initialized null" on success.
     */
    private final Events mediation = new Events();
    /**
     * Shared by whichever format a test wires up as its ad callback.
     */
    private final Events ad = new Events();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = PluginHost.start();
        // Runs before every test so that each Initialize call finds the Max mediation registered.
        MLADSMaxMediation.Register();
    }

    @Test
    public void emptyKeyIsRefusedThenSettingsReachTheSdk() throws InterruptedException {
        // An empty mediationKey is refused at once: the failure event is already first in the
        // list, with no wait.
        MLADSPlugin.Initialize(activity, settings("Max", "mediationKey", ""), mediation);
        assertEquals("initialized Invalid SDK Key", mediation.list.get(0));

        // Set before the second Initialize; the muted flag checked below shows that a setting made
        // before initialization still reaches the SDK settings.
        MLADSPlugin.SetAudioMuted(true);
        MLADSPlugin.Initialize(activity, settings("Max"), mediation);
        mediation.awaitEvent("initialized null");
        assertEquals(AppLovinSdk.VERSION, MLADSPlugin.GetNetworkSDKVersion());
        // With Max the adapter status comes back as an empty string.
        assertEquals("", MLADSPlugin.GetAdapterStatus());

        AppLovinSdkSettings sdkSettings = AppLovinSdk.getInstance(activity).getSettings();
        assertTrue(sdkSettings.isMuted);
        // Test mode turned on after initialization enables verbose logging in the live SDK
        // settings.
        MLADSPlugin.EnableTestMode(true);
        assertTrue(sdkSettings.isVerboseLoggingEnabled);

        // With the second flag false, AppLovin gets do-not-sell and Facebook gets the "LDU" data
        // processing option; turning it true clears both.
        MLADSPlugin.UpdateConsentStatus(false, false);
        assertEquals(true, AppLovinPrivacySettings.isDoNotSell);
        assertEquals("LDU", AdSettings.dataProcessingOptions[0]);
        MLADSPlugin.UpdateConsentStatus(false, true);
        assertEquals(false, AppLovinPrivacySettings.isDoNotSell);
        assertEquals(0, AdSettings.dataProcessingOptions.length);

        MLADSPlugin.OpenDebugInspector();
        assertTrue(AppLovinSdk.getInstance(activity).isMediationDebuggerRequested);
    }

    @Test
    public void bannerAndMrecLoadThroughAmazonAndShow() throws InterruptedException {
        Events mrec = new Events();
        MLADSPlugin.SetBannerCallback(ad);
        MLADSPlugin.SetMrecCallback(mrec);
        // Only banner and mrec may load, so no full-screen ad uses these callbacks.
        MLADSPlugin.UpdateAllowedTypes(true, true, false, false);
        // The Amazon app id and banner slot make the banner carry an Amazon bid, which shows up
        // below as the amazon_ad_response local extra.
        MLADSPlugin.Initialize(activity, settings("Max", "amazonAppId", "amazon-app", "amazonBannerSlot", "banner-slot"), mediation);
        mediation.awaitEvent("initialized null");
        assertEquals("amazon-app", AdRegistration.appId);

        ad.awaitEvent("loaded AppLovin");
        ad.awaitEvent("paid 10000");
        PluginHost.idleFor(0); // the banner loaded while hidden: its refresh stops
        MLADSPlugin.ShowBanner();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Waits until a MaxAdView is attached to the activity's content view.
        MaxAdView banner = PluginHost.awaitOnContent(activity, MaxAdView.class);
        assertTrue(banner.localExtraParameters.containsKey("amazon_ad_response"));
        // Showing turns auto refresh back on after it stopped while the banner was hidden.
        assertTrue(banner.isAutoRefreshEnabled);

        // Hiding both detaches the view and stops its refresh.
        MLADSPlugin.HideBanner();
        assertEquals(0, content.getChildCount());
        assertFalse(banner.isAutoRefreshEnabled);

        mrec.awaitEvent("loaded AppLovin");
        MLADSPlugin.ShowMrec();
        // The mrec is a separate MaxAdView, not the banner reused.
        assertTrue(PluginHost.awaitOnContent(activity, MaxAdView.class) != banner);
    }

    @Test
    public void interstitialAndRewardedShowWithRevenueAndReward() throws InterruptedException {
        Events rewarded = new Events();
        MLADSPlugin.SetInterstitialCallback(ad);
        MLADSPlugin.SetRewardedCallback(rewarded);
        MLADSPlugin.UpdateAllowedTypes(false, false, true, true);
        MLADSPlugin.Initialize(activity, settings("Max"), mediation);
        // Polls until both full-screen formats report loaded, instead of waiting on an event.
        waitUntil("both ads", () -> MLADSPlugin.IsInterstitialLoaded() && MLADSPlugin.IsRewardedLoaded());

        // ShowInterstitial returns true when a loaded ad is shown; the close and revenue events
        // follow.
        assertTrue(MLADSPlugin.ShowInterstitial());
        ad.awaitEvent("closed true");
        ad.awaitEvent("opening");
        ad.awaitEvent("paid 10000");
        // After the interstitial closes, a fresh one loads, which gives a second "loaded AppLovin"
        // event.
        waitUntil("a new interstitial", () -> ad.count("loaded AppLovin") == 2);

        assertTrue(MLADSPlugin.ShowRewarded());
        rewarded.awaitEvent("reward");
        rewarded.awaitEvent("closed true");
        rewarded.awaitEvent("paid 10000");
    }

    @Test
    public void amazonBidsAnsweringAfterTheirFormatIsDisallowedAreDroppedAndTheMrecLoadsAgain() throws InterruptedException {
        MLADSPlugin.SetMrecCallback(ad);
        // Everything is disallowed at init, so nothing loads until the flags change.
        MLADSPlugin.UpdateAllowedTypes(false, false, false, false);
        MLADSPlugin.Initialize(activity, settings("Max", "amazonBannerSlot", "banner-slot", "amazonMrecSlot", "mrec-slot",
                "amazonInterstitialSlot", "interstitial-slot", "amazonRewardedSlot", "rewarded-slot"), mediation);
        mediation.awaitEvent("initialized null");

        // Allowing all four formats and disallowing them straight away starts four Amazon bid
        // requests whose ads are destroyed before the bids answer.
        MLADSPlugin.UpdateAllowedTypes(true, true, true, true);
        MLADSPlugin.UpdateAllowedTypes(false, false, false, false);
        PluginHost.idleFor(100); // the four bids answer for destroyed ads
        // No late bid may turn into a loaded mrec.
        assertFalse(ad.has("loaded AppLovin"));

        // Allowing the mrec again after the dropped bids still gives a normal load.
        MLADSPlugin.UpdateAllowedTypes(false, true, false, false);
        ad.awaitEvent("loaded AppLovin");
    }
}
