/*
 * Receives the requested player data, or a message saying why fetching failed.
 */
package com.jalvovio.android.leaderboards;

public interface IGetPlayerDataCallbacks {
    void onGetPlayerDataSuccess( String data );
    void onGetPlayerDataFailure( String message );
}
