/*
 * Relays messages both ways between Unity and Java. sendToUnity forwards to UnitySendMessage, and
 * onJavaSide hands the command and argument to the registered ICallback, or only logs when none is
 * set.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityBridge {
    public static void sendToUnity(String objectName, String methodName, String message) {
        UnityPlayer.UnitySendMessage(objectName, methodName, message);
    }

    public interface ICallback {
        void onJavaSide(String command, String argument);
    }

    /**
     * Holds a single callback; setCallback overwrites it and accepts null, after which onJavaSide
     * only logs.
     */
    private static ICallback callback;

    public static void setCallback(ICallback value) { UnityBridge.callback = value; }

    /**
     * Forwards a script message to the registered callback.
     */
    public static void onJavaSide(String command, String argument) {
        Log.i("onJavaSide", "onScript  command= " + command);
        if (callback != null) {
            Log.w("UnityBridge", "onScript callback != null");
            callback.onJavaSide(command, argument);
        } else {
            Log.w("UnityBridge", "onScript Callback not set.");
        }
    }
}
