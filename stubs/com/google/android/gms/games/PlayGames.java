// Stand-in for Play Games Services (stubs/): the signed-in account is the player that the host or
// a test sets here; with none, nobody is signed in.
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames {
    public static volatile Player signedInPlayer;
    private static final LeaderboardsClient leaderboardsClient = new LeaderboardsClient();

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return leaderboardsClient;
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }
}
