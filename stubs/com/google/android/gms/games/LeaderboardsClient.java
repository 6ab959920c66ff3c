// Stand-in for Play Games Services (stubs/): keeps the best score per leaderboard, and gives the
// Intent of a leaderboard's screen.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public final Map<String, Long> bestScores = new ConcurrentHashMap<>();

    public void submitScore(String leaderboardId, long score) {
        // Keeps only the higher score locally, unlike Play Games, which sends each score to its
        // servers and ranks by the leaderboard's order, where lower can win.
        bestScores.merge(leaderboardId, score, Math::max);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId, int timeSpan, int collection) {
        if (leaderboardId == null || leaderboardId.trim().isEmpty()) {
            return new Task<>(null, new IllegalArgumentException("Leaderboard id must not be blank"), false);
        }
        Intent intent = new Intent(ACTION_SHOW_LEADERBOARD)
                .putExtra("leaderboardId", leaderboardId)
                .putExtra("timeSpan", timeSpan)
                .putExtra("collection", collection);
        return new Task<>(intent, null, false);
    }
}
