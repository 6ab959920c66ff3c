// Stand-in for Play Games Services (stubs/): authenticated while PlayGames has a signed-in player.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class GamesSignInClient {
    public Task<AuthenticationResult> isAuthenticated() {
        return new Task<>(new AuthenticationResult(PlayGames.signedInPlayer != null), null, false);
    }
}
