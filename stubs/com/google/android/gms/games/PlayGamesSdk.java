// Stand-in for Play Games Services (stubs/).
package com.google.android.gms.games;

import android.content.Context;

public class PlayGamesSdk {
    public static boolean isInitialized;

    public static void initialize(Context context) {
        isInitialized = true;
    }
}
