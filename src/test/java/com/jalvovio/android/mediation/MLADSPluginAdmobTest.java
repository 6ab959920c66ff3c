/*
 * Drives each MLADSPlugin call with the Admob network registered and checks the effect on the
 * plug-in's enum state, the activity's content view or static fields the SDK classes expose. Every
 * test starts from PluginHost.start plus a new registration. Two recorders split the traffic:
 * mediation takes initialization and inspector results, ad takes the one format a test sets.
 * Allowed types, consent and mute set before Initialize are kept and applied then; the same calls
 * afterwards take effect at once.
 */
package com.jalvovio.android.mediation;

import static com.jalvovio.android.PluginHost.settings;
import static com.jalvovio.android.PluginHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;
import com.facebook.ads.AdSettings;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.IronSource;
import com.jalvovio.android.PluginHost;
import com.jalvovio.android.PluginHost.Events;
import com.jalvovio.android.mediation.implementation.MLADSMediation;
import com.jalvovio.android.mediation.implementation.mediation.admob.MLADSAdmobMediation;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.ads.VunglePrivacySettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The ad jobs through MLADSPlugin with the Admob network, as the game's scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class MLADSPluginAdmobTest {
    private final Events mediation = new Events();
    private final Events ad = new Events();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = PluginHost.start();
        MLADSAdmobMediation.Register();
    }

    /**
     * Returns only after success has been reported, so callers can read what initialization set
     * up.
     */
    private void initialize() throws InterruptedException {
        MLADSPlugin.Initialize(activity, settings("Admob"), mediation);
        mediation.awaitEvent("initialized null");
    }

    @Test
    public void initializeReportsSuccessVersionsAndAdapterStatus() throws InterruptedException {
        // Before any network exists the plug-in version is already fixed while both network
        // getters give empty strings.
        assertEquals("1.000", MLADSPlugin.GetVersion());
        assertEquals("", MLADSPlugin.GetNetworkSDKVersion());
        assertEquals("", MLADSPlugin.GetAdapterStatus());

        initialize();

        assertEquals("23.0.0", MLADSPlugin.GetNetworkSDKVersion());
        // The status is also the assertion message, so a failure prints it; it begins with the
        // first adapter as #1 and reports a latency.
        assertTrue(MLADSPlugin.GetAdapterStatus(), MLADSPlugin.GetAdapterStatus().startsWith("#1: com.google.android.gms.ads.MobileAds"));
        assertTrue(MLADSPlugin.GetAdapterStatus().contains("Latency: 0"));
        assertTrue(MLADSMediation.INSTANCE.banner.isAdCreated);
        // Rewarded starts disallowed from PluginHost.start, so only allowed formats are created at
        // initialization.
        assertFalse("rewarded starts disallowed", MLADSMediation.INSTANCE.rewarded.isAdCreated);
    }

    @Test
    public void initializeReportsEachSettingsError() throws Exception {
        // Malformed JSON, a missing key and an unregistered name are each reported before
        // Initialize returns, since the list is compared without waiting; the first two share one
        // message.
        MLADSPlugin.Initialize(activity, "{\"mediationName\": ", mediation);
        JSONObject missingKey = new JSONObject(settings("Admob"));
        missingKey.remove("amazonContentUrl");
        MLADSPlugin.Initialize(activity, missingKey.toString(), mediation);
        MLADSPlugin.Initialize(activity, settings("Unknown"), mediation);

        assertEquals(java.util.Arrays.asList(
                "initialized Error parsing configuration data",
                "initialized Error parsing configuration data",
                "initialized Mediation undefined on config data"), mediation.list);
    }

    @Test
    public void allowedTypesAreStoredThenCreateAndDestroyFormats() throws InterruptedException {
        MLADSMediation state = MLADSMediation.INSTANCE;
        // Arguments run banner, mrec, interstitial, rewarded; set before initialization they
        // decide which formats get created.
        MLADSPlugin.UpdateAllowedTypes(false, true, true, false);
        initialize();
        assertFalse(state.banner.isAdCreated);
        assertTrue(state.mrec.isAdCreated);
        assertTrue(state.interstitial.isAdCreated);
        assertFalse(state.rewarded.isAdCreated);

        // After initialization the same call creates and destroys formats at once, with no looper
        // run between call and checks.
        MLADSPlugin.UpdateAllowedTypes(true, false, true, true);
        assertTrue(state.banner.isAdCreated);
        assertFalse(state.mrec.isAdCreated);
        assertTrue(state.interstitial.isAdCreated);
        assertTrue(state.rewarded.isAdCreated);
    }

    @Test
    public void consentIsStoredThenSetOnEachNetworksPrivacySettings() throws InterruptedException {
        // Arguments are opt-in country then consent; consent outside an opt-in country reaches
        // each partner SDK's privacy setting below at initialization.
        MLADSPlugin.UpdateConsentStatus(false, true);
        initialize();
        assertEquals("1YNN", InneractiveAdManager.usPrivacyString);
        assertEquals(false, AppLovinPrivacySettings.isDoNotSell);
        assertEquals(CCPA.CCPA_CONSENT.OPT_IN_SALE, Chartboost.dataUseConsent.consent);
        assertEquals("false", IronSource.metaData.get("do_not_sell"));
        assertEquals(false, MBridgeSDKFactory.getMBridgeSDK().doNotTrackStatus);
        assertEquals(true, MetaData.committed.get("privacy.consent"));
        assertEquals(true, VunglePrivacySettings.ccpaStatus);
        assertEquals(0, AdSettings.dataProcessingOptions.length);

        // Withdrawing consent after initialization takes effect at once: the third character of
        // the privacy string turns to Y and AdSettings gets LDU.
        MLADSPlugin.UpdateConsentStatus(false, false);
        assertEquals("1YYN", InneractiveAdManager.usPrivacyString);
        assertEquals(true, AppLovinPrivacySettings.isDoNotSell);
        assertEquals(CCPA.CCPA_CONSENT.OPT_OUT_SALE, Chartboost.dataUseConsent.consent);
        assertEquals("true", IronSource.metaData.get("do_not_sell"));
        assertEquals(true, MBridgeSDKFactory.getMBridgeSDK().doNotTrackStatus);
        assertEquals(false, MetaData.committed.get("privacy.consent"));
        assertEquals(false, VunglePrivacySettings.ccpaStatus);
        assertEquals("LDU", AdSettings.dataProcessingOptions[0]);

        // In an opt-in country without consent the privacy string is 1---.
        MLADSPlugin.UpdateConsentStatus(true, false);
        assertEquals("1---", InneractiveAdManager.usPrivacyString);
    }

    @Test
    public void testModeSetsThisDevicesTestIdAndClearsIt() throws InterruptedException {
        // A known ANDROID_ID makes the expected id fixed: 32 upper-case hex digits, the form
        // AdmobUtils.getTestDeviceId builds from it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "host-android-id");
        initialize();

        MLADSPlugin.EnableTestMode(true);
        assertEquals(Collections.singletonList("DEBBBB73F2696E749DA7AAE739FD4E33"), MobileAds.requestConfiguration.getTestDeviceIds());

        // Turning test mode off leaves no test device ids at all.
        MLADSPlugin.EnableTestMode(false);
        assertTrue(MobileAds.requestConfiguration.getTestDeviceIds().isEmpty());
    }

    @Test
    public void muteIsRememberedThenSetOnTheSdk() throws InterruptedException {
        // Set before initialization, muting is applied when the network starts; afterwards it
        // reaches MobileAds at once.
        MLADSPlugin.SetAudioMuted(true);
        initialize();
        assertTrue(MobileAds.isAppMuted);

        MLADSPlugin.SetAudioMuted(false);
        assertFalse(MobileAds.isAppMuted);
    }

    @Test
    public void debugInspectorErrorsReachTheCallback() throws InterruptedException {
        // Empty settings fail initialization, and the inspector refusal then arrives
        // synchronously, since has is checked without waiting.
        MLADSPlugin.Initialize(activity, "", mediation);
        MLADSPlugin.OpenDebugInspector();
        assertTrue(mediation.has("inspector Mediation not initialized"));

        PluginHost.idleFor(0);
        initialize();
        MLADSPlugin.OpenDebugInspector();
        // Once initialized, the network's own inspector error reaches the callback with its code
        // in front.
        mediation.awaitEvent("inspector Error 0: Ad inspector is not available on this device");
    }

    @Test
    public void bannerLoadsShowsAtEachPositionAndHides() throws InterruptedException {
        MLADSPlugin.SetBannerCallback(ad);
        MLADSPlugin.UpdateAllowedTypes(true, false, false, false);
        initialize();

        MLADSPlugin.PutBannerOnTop();
        MLADSPlugin.ShowBanner();
        ad.awaitEvent("loaded AdMob");
        ad.awaitEvent("paid 1000");
        AdView banner = PluginHost.awaitOnContent(activity, AdView.class);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
        // Width is the full display width in pixels and height is 50 dp converted with the
        // density, within half a pixel for rounding.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, MLADSPlugin.GetBannerWidthInPixels(), 0);
        assertEquals(50 * activity.getResources().getDisplayMetrics().density, MLADSPlugin.GetBannerHeightInPixels(), 0.5);

        MLADSPlugin.PutBannerOnBottom();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        // An explicit position switches to left-top gravity and uses the two numbers as left and
        // top margins, so SetBannerPosition(10, 200) gives margins 10 and 200.
        MLADSPlugin.SetBannerPosition(10, 200);
        params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.LEFT | Gravity.TOP, params.gravity);
        assertEquals(10, params.leftMargin);
        assertEquals(200, params.topMargin);

        MLADSPlugin.HideBanner();
        // Hiding detaches the view from the content and pauses it.
        assertNull(banner.getParent());
        assertTrue(banner.isPaused);
    }

    @Test
    public void theBannerFollowsTheActivityOnceAndLetsGoOfItWhenItIsDestroyed() throws Exception {
        // Two back-to-back Initialize calls both report success, yet the banner is registered as
        // an activity lifecycle callback only once; twice would deliver each pause and resume
        // twice.
        MLADSPlugin.Initialize(activity, settings("Admob"), mediation);
        MLADSPlugin.Initialize(activity, settings("Admob"), mediation);
        waitUntil("both initializations", () -> mediation.count("initialized null") == 2);
        assertEquals(1, Collections.frequency(lifecycleCallbacks(), MLADSMediation.INSTANCE.banner));

        // Destroying the host activity removes the banner from the Application's callbacks, so it
        // no longer holds the banner.
        PluginHost.controller.pause().stop().destroy();
        assertFalse(lifecycleCallbacks().contains(MLADSMediation.INSTANCE.banner));
    }

    private List<?> lifecycleCallbacks() throws ReflectiveOperationException {
        Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        callbacks.setAccessible(true);
        // Application keeps its lifecycle callbacks in a private list; copying gives a snapshot
        // later registrations cannot change.
        return new ArrayList<>((List<?>) callbacks.get(activity.getApplication()));
    }

    @Test
    public void mrecShowsOnPositionAndLoadsAgainOnlyAfterTwoSecondsOnScreen() throws InterruptedException {
        MLADSPlugin.SetMrecCallback(ad);
        MLADSPlugin.UpdateAllowedTypes(false, true, false, false);
        initialize();

        // The two numbers become left and top margins, as for SetBannerPosition.
        MLADSPlugin.ShowMrecOnPosition(20, 40);
        ad.awaitEvent("loaded AdMob");
        AdView mrec = PluginHost.awaitOnContent(activity, AdView.class);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mrec.getLayoutParams();
        assertEquals(20, params.leftMargin);
        assertEquals(40, params.topMargin);
        float density = activity.getResources().getDisplayMetrics().density;
        // 300 by 250 dp in pixels, within half a pixel.
        assertEquals(300 * density, MLADSPlugin.GetMrecWidthInPixels(), 0.5);
        assertEquals(250 * density, MLADSPlugin.GetMrecHeightInPixels(), 0.5);
        assertEquals(1, mrec.loadCount);

        // After 0.5 s of looper time on screen, hiding must not request a new ad.
        PluginHost.idleFor(500);
        MLADSPlugin.HideMrec();
        assertNull(mrec.getParent());
        assertEquals("hidden after 0.5 s on screen: no new ad", 1, mrec.loadCount);

        MLADSPlugin.ShowMrec();
        // Time on screen adds up across shows: 0.5 s plus 1.6 s is 2.1 s, past 2 s, so this hide
        // requests exactly one new ad.
        PluginHost.idleFor(1600);
        MLADSPlugin.HideMrec();
        assertEquals("2 s on screen in all: a new ad", 2, mrec.loadCount);
    }

    @Test
    public void interstitialShowsThenLoadsANewAd() throws InterruptedException {
        MLADSPlugin.SetInterstitialCallback(ad);
        MLADSPlugin.UpdateAllowedTypes(false, false, true, false);
        initialize();
        // The interstitial loads after initialization without any call from the test.
        waitUntil("an interstitial", MLADSPlugin::IsInterstitialLoaded);

        assertTrue(MLADSPlugin.ShowInterstitial());
        // Showing consumes the loaded ad at once, before any callback.
        assertFalse(MLADSPlugin.IsInterstitialLoaded());
        // has searches the whole list, so these awaits pass in whatever order the callbacks
        // arrived.
        ad.awaitEvent("closed true");
        ad.awaitEvent("opening");
        ad.awaitEvent("paid 5000");
        // The second load is the new ad requested after the show.
        waitUntil("a new interstitial", () -> ad.count("loaded AdMob") == 2);
        assertTrue(MLADSPlugin.IsInterstitialLoaded());
    }

    @Test
    public void rewardedShowsAndRewards() throws InterruptedException {
        MLADSPlugin.SetRewardedCallback(ad);
        MLADSPlugin.UpdateAllowedTypes(false, false, false, true);
        initialize();
        waitUntil("a rewarded ad", MLADSPlugin::IsRewardedLoaded);

        assertTrue(MLADSPlugin.ShowRewarded());
        assertFalse(MLADSPlugin.IsRewardedLoaded());
        ad.awaitEvent("reward");
        ad.awaitEvent("closed true");
        ad.awaitEvent("opening");
        ad.awaitEvent("paid 20000");
    }
}
