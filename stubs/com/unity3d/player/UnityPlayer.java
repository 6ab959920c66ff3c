// Stand-in for Unity's player (stubs/): the Unity host sets the activity the plug-in works in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
