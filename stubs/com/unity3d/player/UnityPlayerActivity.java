// Stand-in for the Unity engine's UnityPlayerActivity, the activity that hosts the game in
// Unity's player; no registry serves it. Like the engine's, it makes itself the current activity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
