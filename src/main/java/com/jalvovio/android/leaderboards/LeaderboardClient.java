/*
 * Wraps Google Play Games calls for a Unity game: checking sign-in, submitting scores, opening a
 * leaderboard screen and fetching the current player's ID or display name. Every call works
 * against UnityPlayer.currentActivity. Each asynchronous Task result is turned into a callback
 * that runs on a newly started thread. Player data is fetched once and cached in a static field,
 * which the ID and name getters read, going to the players client only while the cache is empty. A
 * null callback object means results are only logged or dropped.
 */
package com.jalvovio.android.leaderboards;

import android.util.Log;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.unity3d.player.UnityPlayer;

public class LeaderboardClient {
    private static final String TAG = "LDBR-CLIENT";
    /**
     * Request code handed to startActivityForResult when the leaderboard screen is launched.
     */
    private static final int LEADERBOARD_INTENT_REQUEST_CODE = 9004;

    /**
     * Cached current player; null until getPlayerData succeeds, and never cleared afterwards in
     * this class.
     */
    private static Player _player;

    /**
     * Asks the sign-in client whether the user is already authenticated, and exactly one of the
     * three listeners reports the outcome. A check that completes with isAuthenticated false is
     * reported as a failure with a generic message, while a failed Task passes on its exception
     * message.
     */
    public static void signIn( final ISignInCallbacks callbacks )
    {
        PlayGames.getGamesSignInClient( UnityPlayer.currentActivity ).isAuthenticated()
                .addOnSuccessListener( result -> {
                    // With no callback object the success listener returns before logging
                    // anything.
                    if (callbacks == null) {
                        return;
                    }

                    if ( result.isAuthenticated() ) {
                        Log.d(TAG, "User signed in.");
                        new Thread( callbacks::onSignInSuccess ).start();
                    } else {
                        Log.d(TAG, "Sign in failed");
                        new Thread(() -> callbacks
                                .onSignInFailure( "Something went wrong. Check the logcat for more info." )
                        ).start();
                    }
                } ).addOnFailureListener( e -> {
                    Log.d(TAG, "Sign in failed: " + e.getMessage() );

                    if (callbacks != null) {
                        new Thread( () -> callbacks.onSignInFailure( e.getMessage() ) ).start();
                    }
                } ).addOnCanceledListener( () -> {
                    Log.d(TAG, "Sing in failed: Task canceled." );

                    if (callbacks != null) {
                        new Thread( () -> callbacks.onSignInFailure( "Task canceled." ) ).start();
                    }
                } );

        PlayGamesSdk.initialize(UnityPlayer.currentActivity);
    }

    /**
     * The returned Task is not observed, so neither success nor failure reaches the caller.
     */
    public static void submitScore( String leaderboardId, long score )
    {
        PlayGames.getLeaderboardsClient( UnityPlayer.currentActivity ).submitScore( leaderboardId, score );
    }

    /**
     * timeSpan and leaderboardScope go straight to getLeaderboardIntent without checks. The
     * callback hears that the leaderboard was shown as soon as the activity launch is requested,
     * not when the screen appears or closes.
     */
    public static void showLeaderboard(
            String leaderboardId,
            int timeSpan,
            int leaderboardScope,
            final IShowLeaderboardCallbacks callbacks )
    {
        PlayGames.getLeaderboardsClient( UnityPlayer.currentActivity )
                .getLeaderboardIntent(leaderboardId, timeSpan, leaderboardScope)
                .addOnSuccessListener( intent -> {
                    Log.i(TAG, "Leaderboard shown. Intent: " + intent.toString());
                    UnityPlayer.currentActivity.startActivityForResult(intent, LEADERBOARD_INTENT_REQUEST_CODE);

                    if (callbacks != null) {
                        new Thread( callbacks::onLeaderboardShown ).start();
                    }
                } ).addOnFailureListener( e -> {
                    Log.w(TAG, "Leaderboard failed to show with error: " + e.getMessage() );

                    if (callbacks != null) {
                        new Thread( () -> callbacks.onLeaderboardNotShown( e.getMessage() ) ).start();
                    }
                } ).addOnCanceledListener( () -> {
                    if (callbacks != null) {
                        new Thread( () -> callbacks.onLeaderboardNotShown( "Task canceled." ) ).start();
                    }
                } );
    }

    /**
     * Serves the ID from the cached player when present. Otherwise it fetches the player first and
     * reads the ID from the cache, which getPlayerData fills before it starts its callback, so the
     * string handed to the inner success callback is ignored.
     */
    public static void getPlayerId( final IGetPlayerDataCallbacks callbacks )
    {
        if (_player != null) {
            if (callbacks != null) {
                new Thread( () -> callbacks.onGetPlayerDataSuccess( _player.getPlayerId() ) ).start();
            }
            return;
        }

        getPlayerData( new IGetPlayerDataCallbacks() {
            @Override
            public void onGetPlayerDataSuccess(String data) {
                if (callbacks != null) {
                    // _player was assigned in getPlayerData before this callback was started.
                    new Thread( () -> callbacks.onGetPlayerDataSuccess( _player.getPlayerId() ) ).start();
                }
            }

            @Override
            public void onGetPlayerDataFailure(String message) {
                if (callbacks != null) {
                    new Thread( () -> callbacks.onGetPlayerDataFailure( message ) ).start();
                }
            }
        } );
    }

    /**
     * Same flow as getPlayerId, but returns the display name.
     */
    public static void getPlayerDisplayName( final IGetPlayerDataCallbacks callbacks )
    {
        if (_player != null) {
            if (callbacks != null) {
                new Thread( () -> callbacks.onGetPlayerDataSuccess( _player.getDisplayName() ) ).start();
            }
            return;
        }

        getPlayerData( new IGetPlayerDataCallbacks() {
            @Override
            public void onGetPlayerDataSuccess(String data) {
                if (callbacks != null) {
                    new Thread( () -> callbacks.onGetPlayerDataSuccess( _player.getDisplayName() ) ).start();
                }
            }

            @Override
            public void onGetPlayerDataFailure(String message) {
                if (callbacks != null) {
                    new Thread( () -> callbacks.onGetPlayerDataFailure( message ) ).start();
                }
            }
        } );
    }

    /**
     * Loads the current player, stores it in _player and reports success with the player's
     * toString text. Failure and cancellation leave the cache unchanged.
     */
    private static void getPlayerData( final IGetPlayerDataCallbacks callbacks )
    {
        PlayGames.getPlayersClient( UnityPlayer.currentActivity ).getCurrentPlayer()
                .addOnSuccessListener( player -> {
                    _player = player;

                    if (callbacks != null) {
                        new Thread( () -> callbacks.onGetPlayerDataSuccess( player.toString() ) ).start();
                    }
                } ).addOnFailureListener( e -> {
                    if (callbacks != null) {
                        new Thread( () -> callbacks.onGetPlayerDataFailure( e.getMessage() ) ).start();
                    }
                } ).addOnCanceledListener( () -> {
                    if ( callbacks != null ) {
                        new Thread( () -> callbacks.onGetPlayerDataFailure( "Task canceled." ) ).start();
                    }
                } );
    }
}
