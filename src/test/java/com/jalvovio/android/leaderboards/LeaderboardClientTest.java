/*
 * Checks each LeaderboardClient call against the Play Games classes, as the game's scripts would
 * make them. PluginHost.start runs before each test, so no signed-in player or kept player data is
 * left from another test. Callback results are awaited with Events; submitScore is checked at once
 * on the leaderboards client.
 */
package com.jalvovio.android.leaderboards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.jalvovio.android.PluginHost;
import com.jalvovio.android.PluginHost.Events;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The leaderboard jobs through LeaderboardClient, as the game's scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardClientTest {
    private final Events events = new Events();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = PluginHost.start();
    }

    @Test
    public void signInSucceedsWithAnAccountAndFailsWithout() throws InterruptedException {
        // No signed-in player yet, so sign-in fails with the generic message.
        LeaderboardClient.signIn(events);
        events.awaitEvent("sign-in failed Something went wrong. Check the logcat for more info.");

        PlayGames.signedInPlayer = new Player("player-1", "Ada");
        LeaderboardClient.signIn(events);
        events.awaitEvent("signed in");
    }

    @Test
    public void submitScoreKeepsTheBestScore() {
        // The lower second score leaves 300 as the best one kept for the board.
        LeaderboardClient.submitScore("board-1", 300);
        LeaderboardClient.submitScore("board-1", 120);
        assertEquals(Long.valueOf(300), PlayGames.getLeaderboardsClient(activity).bestScores.get("board-1"));
    }

    @Test
    public void showLeaderboardStartsItsScreenOrReportsWhyNot() throws InterruptedException {
        LeaderboardClient.showLeaderboard("board-1", 1, 0, events);
        events.awaitEvent("shown");
        // The screen is started for a result, so its request code and intent extras can be
        // checked.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9004, started.requestCode);
        Intent intent = started.intent;
        assertEquals("board-1", intent.getStringExtra("leaderboardId"));
        assertEquals(1, intent.getIntExtra("timeSpan", -1));

        // A whitespace-only id counts as blank and is reported through the callback instead of
        // started.
        LeaderboardClient.showLeaderboard(" ", 1, 0, events);
        events.awaitEvent("not shown Leaderboard id must not be blank");
    }

    @Test
    public void playerDataIsFetchedOnceThenAnsweredFromTheCache() throws InterruptedException {
        LeaderboardClient.getPlayerId(events);
        events.awaitEvent("player failure The user is not signed in.");

        PlayGames.signedInPlayer = new Player("player-1", "Ada");
        LeaderboardClient.getPlayerId(events);
        events.awaitEvent("player player-1");

        // With the signed-in player cleared, the display name still comes back, so it is served
        // from the player kept by the earlier fetch.
        PlayGames.signedInPlayer = null;
        LeaderboardClient.getPlayerDisplayName(events);
        events.awaitEvent("player Ada");
    }
}
