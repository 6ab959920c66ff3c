// Stand-in for Play Games Services (stubs/): the signed-in player, or a failure without one.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
    public Task<Player> getCurrentPlayer() {
        Player player = PlayGames.signedInPlayer;
        if (player == null) {
            return new Task<>(null, new IllegalStateException("The user is not signed in."), false);
        }
        return new Task<>(player, null, false);
    }
}
