/*
 * Runs one whole game session through the plug-in's public entry points and prints each callback
 * as it comes. Callbacks and allowed formats are set and the Admob network registered before
 * Initialize; each later step waits for the event string the one before should produce: a bottom
 * banner, an interstitial and a rewarded ad shown once loaded, then sign-in, a score and a
 * leaderboard screen. A callback worded otherwise ends the run with an AssertionError.
 */
package com.jalvovio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.jalvovio.android.leaderboards.IShowLeaderboardCallbacks;
import com.jalvovio.android.leaderboards.ISignInCallbacks;
import com.jalvovio.android.leaderboards.LeaderboardClient;
import com.jalvovio.android.mediation.IMLADSBannerCallback;
import com.jalvovio.android.mediation.IMLADSInterstitialCallback;
import com.jalvovio.android.mediation.IMLADSMediationCallback;
import com.jalvovio.android.mediation.IMLADSRewardedCallback;
import com.jalvovio.android.mediation.MLADSPlugin;
import com.jalvovio.android.mediation.implementation.mediation.admob.MLADSAdmobMediation;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the Unity host under Robolectric: the game's scripts set the activity, register a network
 * and call the plug-in, and this prints each callback as it arrives. Run it with
 * mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Every key the settings parser needs is present even when empty; mrecAdUnit is empty and mrec
     * is disallowed below, so no mrec is requested.
     */
    private static final String SETTINGS = "{"
            + "\"mediationName\":\"Admob\",\"mediationKey\":\"\","
            + "\"bannerAdUnit\":\"ca-app-pub-3940256099942544/6300978111\",\"mrecAdUnit\":\"\","
            + "\"interstitialAdUnit\":\"ca-app-pub-3940256099942544/1033173712\",\"fastInterstitialAdUnit\":\"\","
            + "\"rewardedAdUnit\":\"ca-app-pub-3940256099942544/5224354917\",\"fastRewardedAdUnit\":\"\","
            + "\"bannerRefreshInSeconds\":0,\"amazonAppId\":\"\",\"amazonBannerSlot\":\"\","
            + "\"amazonInterstitialSlot\":\"\",\"amazonRewardedSlot\":\"\",\"amazonMrecSlot\":\"\",\"amazonContentUrl\":\"\"}";

    /**
     * A concurrent set because callbacks may be added off the test thread; it records only that an
     * event arrived, not how often.
     */
    private final Set<String> events = ConcurrentHashMap.newKeySet();

    @Test
    public void playTheHost() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // With a signed-in player set, the later sign-in succeeds; without one it fails, as
        // LeaderboardClientTest shows.
        PlayGames.signedInPlayer = new Player("player-1", "Example Player");

        // Registering must come before Initialize, which has to find the network named by
        // mediationName.
        MLADSAdmobMediation.Register();
        MLADSPlugin.SetBannerCallback(new IMLADSBannerCallback() {
            public void onAdLoaded(float price, String network) { event("banner loaded from " + network); }
            public void onPresentScreen() { event("banner opened a screen"); }
            public void onDismissScreen() { event("banner closed its screen"); }
            public void onPaidEvent(long valueMicros, String currencyCode, String network) { event("banner paid " + valueMicros + " " + currencyCode); }
        });
        MLADSPlugin.SetInterstitialCallback(new IMLADSInterstitialCallback() {
            public void onAdLoaded(float price, String network) { event("interstitial loaded from " + network); }
            public void onAdOpening() { event("interstitial opened"); }
            public void onAdClosed(boolean succeeded) { event("interstitial closed (" + succeeded + ")"); }
            public void onPaidEvent(long valueMicros, String currencyCode, String network) { event("interstitial paid " + valueMicros + " " + currencyCode); }
        });
        MLADSPlugin.SetRewardedCallback(new IMLADSRewardedCallback() {
            public void onAdLoaded(float price, String network) { event("rewarded loaded from " + network); }
            public void onAdOpening() { event("rewarded opened"); }
            public void onAdClosed(boolean succeeded) { event("rewarded closed (" + succeeded + ")"); }
            public void onRewardUser() { event("reward given"); }
            public void onPaidEvent(long valueMicros, String currencyCode, String network) { event("rewarded paid " + valueMicros + " " + currencyCode); }
        });
        // Banner, mrec, interstitial, rewarded: everything but mrec is allowed.
        MLADSPlugin.UpdateAllowedTypes(true, false, true, true);
        MLADSPlugin.Initialize(activity, SETTINGS, new IMLADSMediationCallback() {
            public void onMediationInitializedCallback(String errorMessage) { event("initialized with " + errorMessage); }
            public void onAdInspectorFailedToOpenCallback(String errorMessage) { event("inspector failed: " + errorMessage); }
        });
        waitFor("initialized with null");
        // Before initialization this getter gives an empty string.
        System.out.println("Network SDK version: " + MLADSPlugin.GetNetworkSDKVersion());

        // The position is set before ShowBanner, so the banner appears at the bottom when it is
        // added.
        MLADSPlugin.PutBannerOnBottom();
        MLADSPlugin.ShowBanner();
        // Events name the network AdMob, spelled unlike the mediationName Admob.
        waitFor("banner loaded from AdMob");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The newest child of the content is the banner just added; its size comes from the
        // plug-in in pixels.
        System.out.println("On the activity's content: " + content.getChildAt(content.getChildCount() - 1).getClass().getSimpleName()
                + ", " + MLADSPlugin.GetBannerWidthInPixels() + "x" + MLADSPlugin.GetBannerHeightInPixels() + " px");

        // Interstitial and rewarded ads load by themselves after initialization, so the example
        // only waits for them before showing.
        waitFor("interstitial loaded from AdMob");
        MLADSPlugin.ShowInterstitial();
        waitFor("interstitial closed (true)");

        waitFor("rewarded loaded from AdMob");
        MLADSPlugin.ShowRewarded();
        // A rewarded show should produce both the reward and the close, waited for separately.
        waitFor("reward given");
        waitFor("rewarded closed (true)");

        LeaderboardClient.signIn(new ISignInCallbacks() {
            public void onSignInSuccess() { event("signed in"); }
            public void onSignInFailure(String message) { event("sign-in failed: " + message); }
        });
        waitFor("signed in");
        // No callback for a score; LeaderboardClientTest shows a lower later score does not
        // replace a higher one.
        LeaderboardClient.submitScore("leaderboard-1", 1200);
        // The second argument is the time span put on the leaderboard screen's intent.
        LeaderboardClient.showLeaderboard("leaderboard-1", 2, 0, new IShowLeaderboardCallbacks() {
            public void onLeaderboardShown() { event("leaderboard shown"); }
            public void onLeaderboardNotShown(String message) { event("leaderboard not shown: " + message); }
        });
        waitFor("leaderboard shown");
    }

    private void event(String event) {
        System.out.println("callback: " + event);
        events.add(event);
    }

    /** Runs the main looper, as the host's UI thread would, until the event has arrived. */
    private void waitFor(String event) throws InterruptedException {
        // Up to 1000 steps of 10 ms looper time, each with a 10 ms sleep, so about 10 s; because
        // events is a set filled across the whole session, an event recorded earlier satisfies a
        // later wait at once.
        for (int i = 0; i < 1000 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        if (!events.contains(event)) {
            throw new AssertionError("No callback: " + event);
        }
    }
}
