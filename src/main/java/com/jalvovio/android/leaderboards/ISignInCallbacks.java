/*
 * Told the outcome of signing in, with a message on failure.
 */
package com.jalvovio.android.leaderboards;

public interface ISignInCallbacks {
    void onSignInSuccess();
    void onSignInFailure( String message );
}
