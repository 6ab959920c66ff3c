// Stand-in for ironSource (stubs/): keeps its metadata and whether the activity is paused.
package com.ironsource.mediationsdk;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class IronSource {
    public static final Map<String, String> metaData = new HashMap<>();
    public static boolean isPaused;

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void onPause(Activity activity) {
        isPaused = true;
    }

    public static void onResume(Activity activity) {
        isPaused = false;
    }
}
