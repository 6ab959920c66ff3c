/*
 * Told whether the leaderboard screen was started, with a reason if not.
 */
package com.jalvovio.android.leaderboards;

public interface IShowLeaderboardCallbacks {
    void onLeaderboardShown();
    void onLeaderboardNotShown( String message );
}
