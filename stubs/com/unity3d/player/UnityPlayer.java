// Stand-in for the Unity engine's UnityPlayer class, which Unity ships inside its own player and
// no registry serves. Only the members that this plug-in uses are here.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    /** The game's activity; the engine sets it when the activity is created. */
    public static Activity currentActivity;

    /** Delivers a message to a method of a game object in the engine; here each one is logged. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
