/*
 * Resets the plug-in's JVM-wide state before each Robolectric test and plays the host's side
 * during it. start must come first: it clears the MLADSMediation enum singleton by reflection,
 * restores its flags and format objects, resets static SDK and leaderboard values, then sets up a
 * new activity as UnityPlayer.currentActivity. settings builds the JSON Initialize parses, Events
 * records callbacks, and the wait helpers run the main looper so work posted to the UI thread
 * happens while the test thread waits.
 */
package com.jalvovio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.games.PlayGames;
import com.jalvovio.android.leaderboards.IGetPlayerDataCallbacks;
import com.jalvovio.android.leaderboards.IShowLeaderboardCallbacks;
import com.jalvovio.android.leaderboards.ISignInCallbacks;
import com.jalvovio.android.leaderboards.LeaderboardClient;
import com.jalvovio.android.mediation.IMLADSBannerCallback;
import com.jalvovio.android.mediation.IMLADSInterstitialCallback;
import com.jalvovio.android.mediation.IMLADSMediationCallback;
import com.jalvovio.android.mediation.IMLADSMrecCallback;
import com.jalvovio.android.mediation.IMLADSRewardedCallback;
import com.jalvovio.android.mediation.implementation.MLADSMediation;
import com.jalvovio.android.mediation.implementation.type.MLADSBanner;
import com.jalvovio.android.mediation.implementation.type.MLADSInterstitial;
import com.jalvovio.android.mediation.implementation.type.MLADSMrec;
import com.jalvovio.android.mediation.implementation.type.MLADSRewarded;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the Unity host for the tests: a clean start for the plug-in's JVM-wide state, the game's
 * settings, callback objects that record what reaches them, and a main looper that runs while a
 * test waits.
 */
public final class PluginHost {
    /**
     * Unit ids of each network's shape; settings puts ADMOB_UNIT in all four unit keys for Admob
     * and MAX_UNIT for any other name.
     */
    public static final String ADMOB_UNIT = "ca-app-pub-1234567890/1111111111";
    public static final String MAX_UNIT = "0123456789abcdef";

    /** The host activity's controller, to take it through its lifecycle as Android does. */
    public static ActivityController<Activity> controller;

    private PluginHost() {
    }

    /** Resets the enum singleton and the SDK stand-ins, then sets a new activity as the host does. */
    public static Activity start() throws ReflectiveOperationException {
        // An enum constant lives as long as the JVM, so without this reset an initialized plug-in,
        // its activity and its callback would carry over from one test into the next.
        MLADSMediation mediation = MLADSMediation.INSTANCE;
        for (String name : new String[] {"activity", "mediationCallback", "mediationNetwork", "config"}) {
            set(mediation, name, null);
        }
        set(mediation, "isAudioMuted", false);
        ((HashMap<?, ?>) field(MLADSMediation.class, "mediationMap").get(null)).clear();
        // Banner, mrec and interstitial start allowed and rewarded not;
        // initializeReportsSuccessVersionsAndAdapterStatus relies on rewarded staying uncreated.
        mediation.isInitialized = false;
        mediation.isOptInCountry = false;
        mediation.isConsentGiven = false;
        mediation.isBannerAllowed = true;
        mediation.isMrecAllowed = true;
        mediation.isInterstitialAllowed = true;
        mediation.isRewardedAllowed = false;
        mediation.banner = new MLADSBanner();
        mediation.mrec = new MLADSMrec();
        mediation.interstitial = new MLADSInterstitial();
        mediation.rewarded = new MLADSRewarded();

        // Nulls the static AppLovinSdk instance and the player LeaderboardClient keeps;
        // LeaderboardClientTest needs _player empty to see its first getPlayerId fail.
        field(AppLovinSdk.class, "instance").set(null, null);
        field(LeaderboardClient.class, "_player").set(null, null);
        // Static SDK values the tests read back, set to known starting points: MaxAd.nextRevenue,
        // Admob's mute flag, a request configuration with no test device ids, and no signed-in
        // player.
        MaxAd.nextRevenue = 0.01;
        MobileAds.isAppMuted = false;
        MobileAds.requestConfiguration = new RequestConfiguration.Builder().build();
        PlayGames.signedInPlayer = null;

        // A device's clock stands at a real date, far from 0.
        SystemClock.setCurrentTimeMillis(1_750_000_000_000L);
        // setup takes the activity through create, start and resume, so its content view exists
        // and controller can later pause, stop and destroy it.
        controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /** The game's settings: every key MLADSConfig reads, with ad units for the network, then the overrides. */
    public static String settings(String mediationName, Object... keysAndValues) {
        // Any name but Admob, even an unregistered one, gets a non-empty key and MAX_UNIT, so
        // settings("Unknown") is still complete JSON.
        boolean admob = mediationName.equals("Admob");
        try {
            JSONObject json = new JSONObject()
                    .put("mediationName", mediationName)
                    .put("mediationKey", admob ? "" : "sdk-key")
                    .put("bannerAdUnit", admob ? ADMOB_UNIT : MAX_UNIT)
                    .put("mrecAdUnit", admob ? ADMOB_UNIT : MAX_UNIT)
                    .put("interstitialAdUnit", admob ? ADMOB_UNIT : MAX_UNIT)
                    .put("rewardedAdUnit", admob ? ADMOB_UNIT : MAX_UNIT)
                    .put("fastInterstitialAdUnit", "")
                    .put("fastRewardedAdUnit", "")
                    .put("bannerRefreshInSeconds", 0)
                    .put("amazonAppId", "")
                    .put("amazonBannerSlot", "")
                    .put("amazonInterstitialSlot", "")
                    .put("amazonRewardedSlot", "")
                    .put("amazonMrecSlot", "")
                    .put("amazonContentUrl", "");
            // Overrides come as key, value pairs and replace defaults because put overwrites:
            // settings("Admob", "bannerRefreshInSeconds", 30) gives a 30 s refresh. An odd count
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, its clock about as fast as real time, for
     * 10,000 steps at most. (This class is instrumented, so System time here is the looper's too.)
     */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int step = 0; !condition.getAsBoolean(); step++) {
            if (step == 10_000) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // The condition is checked before each step, so one that already holds returns at
            // once; each step runs what falls due in the next 1 ms of looper time, then sleeps so
            // other threads can post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(1);
        }
    }

    /** Waits until the activity's content holds one view, of the given type, and gives it. */
    public static <T extends View> T awaitOnContent(Activity activity, Class<T> type) throws InterruptedException {
        // Exactly one child is required, so a second view on the content keeps the wait going
        // until it times out.
        ViewGroup content = activity.findViewById(android.R.id.content);
        waitUntil(type.getSimpleName() + " on the content",
                () -> content.getChildCount() == 1 && type.isInstance(content.getChildAt(0)));
        return type.cast(content.getChildAt(0));
    }

    /** Lets the callback threads finish, then runs the main looper for the given time. */
    public static void idleFor(long millis) throws InterruptedException {
        // The first sleep lets other threads post, idle runs what is due now, idleFor advances the
        // clock by millis, and the second sleep and idle catch what those tasks set off;
        // idleFor(0) only flushes pending work.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        field(target.getClass(), name).set(target, value);
    }

    /** One recorder for every callback interface the game hands in. */
    public static class Events implements IMLADSMediationCallback, IMLADSBannerCallback, IMLADSMrecCallback,
            IMLADSInterstitialCallback, IMLADSRewardedCallback, ISignInCallbacks, IShowLeaderboardCallbacks,
            IGetPlayerDataCallbacks {
        /**
         * CopyOnWriteArrayList because callbacks may be added from other threads while the test
         * thread reads the list in waitUntil.
         */
        public final List<String> list = new CopyOnWriteArrayList<>();

        public boolean has(String event) {
            return list.contains(event);
        }

        /**
         * Counts repeats, which has cannot: two Initialize calls should leave two "initialized
         * null" entries.
         */
        public long count(String event) {
            return list.stream().filter(event::equals).count();
        }

        /**
         * The message, with the list in it, is built when awaitEvent is called, so a timeout shows
         * the events seen before the wait began.
         */
        public void awaitEvent(String event) throws InterruptedException {
            waitUntil(event + " in " + list, () -> has(event));
        }

        /**
         * Each callback appends a fixed word plus its argument, so success shows as "initialized
         * null"; onPresentScreen and onAdOpening both record "opening".
         */
        public void onMediationInitializedCallback(String errorMessage) { list.add("initialized " + errorMessage); }
        public void onAdInspectorFailedToOpenCallback(String errorMessage) { list.add("inspector " + errorMessage); }
        /**
         * Only the network is kept here, and only valueMicros for paid events, so price and
         * currency cannot be checked through the list.
         */
        public void onAdLoaded(float price, String network) { list.add("loaded " + network); }
        public void onPresentScreen() { list.add("opening"); }
        public void onDismissScreen() { list.add("dismissed"); }
        public void onPaidEvent(long valueMicros, String currencyCode, String network) { list.add("paid " + valueMicros); }
        public void onAdOpening() { list.add("opening"); }
        public void onAdClosed(boolean succeeded) { list.add("closed " + succeeded); }
        public void onRewardUser() { list.add("reward"); }
        public void onSignInSuccess() { list.add("signed in"); }
        public void onSignInFailure(String message) { list.add("sign-in failed " + message); }
        public void onLeaderboardShown() { list.add("shown"); }
        public void onLeaderboardNotShown(String message) { list.add("not shown " + message); }
        public void onGetPlayerDataSuccess(String data) { list.add("player " + data); }
        public void onGetPlayerDataFailure(String message) { list.add("player failure " + message); }
    }
}
