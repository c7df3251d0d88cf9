package com.dravorio.cakecrush.push;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's launcher activity. It hands each lifecycle step, and each intent that reaches it
 * (a tapped notification among them), to CCFPushCore.
 */
public class CCFGameActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CCFPushCore.onActivityCreate(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CCFPushCore.onActivityNewIntent(this, intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CCFPushCore.onActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CCFPushCore.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CCFPushCore.onActivityPause(this);
    }
}
