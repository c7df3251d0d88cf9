package com.unity3d.player;

import android.util.Log;

public class UnityBridge {
    public static void sendToUnity(String objectName, String methodName, String message) {
        UnityPlayer.UnitySendMessage(objectName, methodName, message);
    }

    public interface ICallback {
        void onJavaSide(String arg0, String arg1);
    }

    /**
     * A single callback; setCallback replaces it.
     */
    private static ICallback callback;

    public static void setCallback(ICallback value) { UnityBridge.callback = value; }

    /**
     * Forwards a script message to the registered callback.
     */
    public static void onJavaSide(String arg0, String arg1) {
        Log.i("onJavaSide", "onScript  arg0= " + arg0);
        // Without a registered callback the message is logged and dropped.
        if (callback != null) {
            Log.w("UnityBridge", "onScript callback != null");
            callback.onJavaSide(arg0, arg1);
        } else {
            Log.w("UnityBridge", "onScript Callback not set.");
        }
    }
}
