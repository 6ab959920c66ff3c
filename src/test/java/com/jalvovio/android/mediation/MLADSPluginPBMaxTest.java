/*
 * Runs MLADSPlugin with the PBMax mediation, where the MAX ad for each format competes on revenue
 * with an Admob price-floor waterfall built from the waterfallAdUnits settings. withWaterfall
 * gives one format a single Admob level at a chosen floor. Tests set MaxAd.nextRevenue to decide
 * which network pays more. PluginHost.idleFor then steps looper time past banner refreshes, hold
 * times and expiries. Results are read from the ad callback's "loaded AppLovin", "loaded AdMob"
 * and paid events, and from which view class sits on the activity's content view.
 */
package com.jalvovio.android.mediation;

import static com.jalvovio.android.PluginHost.ADMOB_UNIT;
import static com.jalvovio.android.PluginHost.settings;
import static com.jalvovio.android.PluginHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdView;
import com.jalvovio.android.PluginHost;
import com.jalvovio.android.PluginHost.Events;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.MLADSPBMaxMediation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PBMax through MLADSPlugin: MAX competes by revenue with an Admob waterfall for each format. */
@RunWith(RobolectricTestRunner.class)
public class MLADSPluginPBMaxTest {
    private final Events mediation = new Events();
    private final Events ad = new Events();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = PluginHost.start();
        // Registers PBMax before every test; showInterstitialWhenMaxPays repeats this after its
        // own restart.
        MLADSPBMaxMediation.Register();
    }

    /** Settings whose waterfall for the format has one Admob level at the floor. */
    private static String withWaterfall(String format, double floor) throws JSONException {
        // Tries and uplift are zero for every format, so the waterfall starts at its highest level
        // and the minimum is not raised; only the named format gets a level. The banner's key is
        // bannerUpliftPerc, while the other formats use the UpliftPercentage form.
        JSONObject waterfall = new JSONObject()
                .put("bannerNumTries", 0).put("bannerUpliftPerc", 0)
                .put("mrecNumTries", 0).put("mrecUpliftPercentage", 0)
                .put("interstitialNumTries", 0).put("interstitialUpliftPercentage", 0)
                .put("rewardedNumTries", 0).put("rewardedUpliftPercentage", 0)
                .put(format, new JSONArray().put(new JSONObject().put("floorPrice", floor).put("adUnit", ADMOB_UNIT)));
        // The 30-second banner refresh is what the banner tests step over with idleFor(30_000).
        return settings("PBMax", "bannerRefreshInSeconds", 30, "waterfallAdUnits", waterfall);
    }

    /**
     * Initializes and blocks until the success event, so every later step runs against an
     * initialized plugin.
     */
    private void initialize(String settings) throws InterruptedException {
        MLADSPlugin.Initialize(activity, settings, mediation);
        mediation.awaitEvent("initialized null");
    }

    @Test
    public void emptyKeyIsRefusedThenConsentAndTestModeReachTheSdk() throws Exception {
        MLADSPlugin.Initialize(activity, settings("PBMax", "mediationKey", ""), mediation);
        // As with Max, an empty key fails at once, without waiting.
        assertEquals("initialized Invalid SDK Key", mediation.list.get(0));

        initialize(settings("PBMax"));
        // With these flags AppLovin records user consent and no do-not-sell.
        MLADSPlugin.UpdateConsentStatus(false, true);
        assertEquals(true, AppLovinPrivacySettings.hasUserConsent);
        assertEquals(false, AppLovinPrivacySettings.isDoNotSell);
        MLADSPlugin.EnableTestMode(true);
        assertTrue(AppLovinSdk.getInstance(activity).getSettings().isVerboseLoggingEnabled);
    }

    @Test
    public void bannerGoesToAdmobOnlyWhenItPaysMoreAndBackToMaxAfter15Seconds() throws Exception {
        MLADSPlugin.SetBannerCallback(ad);
        MLADSPlugin.UpdateAllowedTypes(true, false, false, false);
        // Admob's only banner level sits at 0.05.
        initialize(withWaterfall("banner", 0.05));
        MLADSPlugin.ShowBanner();
        ad.awaitEvent("loaded AppLovin");
        PluginHost.awaitOnContent(activity, MaxAdView.class);
        // Lets the first banner settle before changing the revenue of the next MAX ads.
        PluginHost.idleFor(500);

        // The next MAX ads pay 0.05, equal to Admob's floor.
        MaxAd.nextRevenue = 0.05;
        // Steps over one 30-second refresh.
        PluginHost.idleFor(30_000);
        waitUntil("a refreshed MAX banner", () -> ad.count("loaded AppLovin") == 2);
        // This fits the waterfall rule tested elsewhere: a floor equal to the minimum does not
        // load.
        assertFalse("a tie keeps MAX", ad.has("loaded AdMob"));

        // MAX now pays 0.01, below Admob's 0.05, so the next refresh switches the banner to
        // Admob's AdView.
        MaxAd.nextRevenue = 0.01;
        PluginHost.idleFor(30_000);
        ad.awaitEvent("loaded AdMob");
        AdView admob = PluginHost.awaitOnContent(activity, AdView.class);

        // At 14 s after the switch MAX has not loaded again, and by 15.5 s a MaxAdView is back on
        // screen.
        PluginHost.idleFor(14_000);
        assertEquals(2, ad.count("loaded AppLovin"));
        PluginHost.idleFor(1_500);
        MaxAdView max = PluginHost.awaitOnContent(activity, MaxAdView.class);

        // Disallowing the banner destroys both the MAX view and the Admob view, not only the one
        // on screen.
        MLADSPlugin.UpdateAllowedTypes(false, false, false, false);
        assertTrue("disallowed: both views are destroyed", max.isDestroyed && admob.isDestroyed);
        assertNull("and off the screen", max.getParent());
    }

    @Test
    public void bannerWaterfallStillRunsAfterTheBannerIsDestroyedAndCreatedAgain() throws Exception {
        MLADSPlugin.SetBannerCallback(ad);
        MLADSPlugin.UpdateAllowedTypes(true, false, false, false);
        initialize(withWaterfall("banner", 0.05));
        MLADSPlugin.ShowBanner();
        ad.awaitEvent("loaded AppLovin");

        // Disallowing and then allowing again destroys the banner and creates a new one.
        MLADSPlugin.UpdateAllowedTypes(false, false, false, false);
        MLADSPlugin.UpdateAllowedTypes(true, false, false, false);
        waitUntil("the new MAX banner", () -> ad.count("loaded AppLovin") == 2);
        // One refresh later, the recreated banner's Admob waterfall still answers with a load.
        PluginHost.idleFor(30_500);
        ad.awaitEvent("loaded AdMob");
    }

    @Test
    public void aDisallowedMrecDestroysItsMaxView() throws Exception {
        MLADSPlugin.UpdateAllowedTypes(false, true, false, false);
        // There is no waterfall here, so only MAX serves the mrec.
        initialize(settings("PBMax"));
        MLADSPlugin.ShowMrec();
        MaxAdView max = PluginHost.awaitOnContent(activity, MaxAdView.class);

        // Disallowing the mrec destroys the MAX view on screen and detaches it.
        MLADSPlugin.UpdateAllowedTypes(false, false, false, false);
        assertTrue(max.isDestroyed);
        assertNull("and off the screen", max.getParent());
    }

    @Test
    public void amazonBidsAnsweringAfterTheirFormatIsDisallowedAreDropped() throws Exception {
        MLADSPlugin.SetMrecCallback(ad);
        // Same sequence as in the Max test: nothing may load until the flags change.
        MLADSPlugin.UpdateAllowedTypes(false, false, false, false);
        initialize(settings("PBMax", "amazonBannerSlot", "banner-slot", "amazonMrecSlot", "mrec-slot",
                "amazonInterstitialSlot", "interstitial-slot", "amazonRewardedSlot", "rewarded-slot"));

        MLADSPlugin.UpdateAllowedTypes(true, true, true, true);
        MLADSPlugin.UpdateAllowedTypes(false, false, false, false);
        // None of the four late bids may produce a loaded mrec.
        PluginHost.idleFor(100); // the four bids answer for destroyed ads
        assertFalse(ad.has("loaded AppLovin"));
    }

    @Test
    public void mrecShowsAdmobWhenItPaysMore() throws Exception {
        MLADSPlugin.SetMrecCallback(ad);
        MLADSPlugin.UpdateAllowedTypes(false, true, false, false);
        // MAX loads first, then Admob's 0.05 level loads, and its AdView is what reaches the
        // screen.
        initialize(withWaterfall("mrec", 0.05));
        MLADSPlugin.ShowMrec();

        ad.awaitEvent("loaded AppLovin");
        ad.awaitEvent("loaded AdMob");
        PluginHost.awaitOnContent(activity, AdView.class);
    }

    @Test
    public void aMaxMrecThatPaysMoreThanTheHeldAdmobAdIsDelivered() throws Exception {
        MLADSPlugin.SetMrecCallback(ad);
        MLADSPlugin.UpdateAllowedTypes(false, true, false, false);
        initialize(withWaterfall("mrec", 0.05));
        MLADSPlugin.ShowMrec();
        PluginHost.awaitOnContent(activity, AdView.class);
        PluginHost.idleFor(2_000);

        // Hidden, the held MAX ad comes back while Admob loads again; it is shown before Admob answers.
        MLADSPlugin.HideMrec();
        // Polls for up to about 5 s for the held MAX ad to be delivered again while hidden; the
        // loop does not fail if the count stays below 2.
        for (int i = 0; i < 5_000 && ad.count("loaded AppLovin") < 2; i++) {
            Thread.sleep(1);
        }
        MLADSPlugin.ShowMrec();
        // Moves the system clock 2 s ahead before the next hide.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 2_000);
        // The next MAX ad pays 0.10, above Admob's 0.05, so it is delivered as the third MAX load.
        MaxAd.nextRevenue = 0.10;
        MLADSPlugin.HideMrec();
        waitUntil("the new MAX ad, which beats Admob's 0.05", () -> ad.count("loaded AppLovin") == 3);
    }

    /** A fresh start whose MAX ads pay the revenue, an interstitial waterfall at 0.05, and one interstitial shown. */
    private Events showInterstitialWhenMaxPays(double maxRevenue) throws Exception {
        // Restarts the host and registers PBMax again, so the helper can run twice in one test.
        activity = PluginHost.start();
        MLADSPBMaxMediation.Register();
        // Set before Initialize, so the first MAX interstitial already carries this revenue.
        MaxAd.nextRevenue = maxRevenue;
        // Drops the previous run's mediation events before this run initializes.
        mediation.list.clear();
        Events interstitial = new Events();
        MLADSPlugin.SetInterstitialCallback(interstitial);
        MLADSPlugin.UpdateAllowedTypes(false, false, true, false);
        initialize(withWaterfall("interstitial", 0.05));
        waitUntil("an interstitial", MLADSPlugin::IsInterstitialLoaded);
        // Gives both networks time to answer, so the show chooses between two loaded ads.
        PluginHost.idleFor(500);
        assertTrue(MLADSPlugin.ShowInterstitial());
        interstitial.awaitEvent("closed true");
        return interstitial;
    }

    @Test
    public void interstitialShowsWhicheverPaysMore() throws Exception {
        // MAX at 0.01 against Admob's 0.05: the Admob ad is shown and only its paid event arrives.
        Events admobPaysMore = showInterstitialWhenMaxPays(0.01);
        admobPaysMore.awaitEvent("paid 5000");
        assertFalse("Admob's 0.05 beats MAX's 0.01", admobPaysMore.has("paid 10000"));

        // MAX at 0.10 beats 0.05, so MAX's paid event arrives instead.
        Events maxPaysMore = showInterstitialWhenMaxPays(0.10);
        maxPaysMore.awaitEvent("paid 100000");
        assertFalse("MAX's 0.10 beats Admob's 0.05", maxPaysMore.has("paid 5000"));
    }

    @Test
    public void rewardedShowsAdmobWhenItPaysMore() throws Exception {
        MLADSPlugin.SetRewardedCallback(ad);
        MLADSPlugin.UpdateAllowedTypes(false, false, false, true);
        initialize(withWaterfall("rewarded", 0.05));
        waitUntil("a rewarded ad", MLADSPlugin::IsRewardedLoaded);
        PluginHost.idleFor(500);

        // The ad shown is Admob's, told apart by the paid event that follows the reward and close.
        assertTrue(MLADSPlugin.ShowRewarded());
        ad.awaitEvent("reward");
        ad.awaitEvent("closed true");
        ad.awaitEvent("paid 20000");
    }
}
