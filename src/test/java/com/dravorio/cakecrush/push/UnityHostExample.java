package com.dravorio.cakecrush.push;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dravorio.moelib.Unity2Android;
import com.unity3d.player.MoeGamesWrapper;
import com.unity3d.player.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The README's example: plays Unity's part on Android under Robolectric. It starts the launcher
 * activity, makes the calls that the game's C# scripts make, lets the due work run through
 * WorkManager's test driver, and prints what came back. The default test run leaves it out; run it
 * with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private Application app;

    @Test
    public void playUnitysPart() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); // the player allows it
        Activity game = Robolectric.buildActivity(CCFGameActivity.class).setup().get();
        System.out.println("Local time: " + new Date());

        // The game's C# scripts, in the order a session makes them.
        CCFPushCore.init(game);
        CCFPushCore.scheduleTimeSlots();
        CCFPushCore.updateStreakState(1200, 48);
        CCFPushCore.scheduleLivesRefillPush(20 * 60_000L);
        runDueWork();
        CCFPushCore.onLevelFailed(12);
        runDueWork();
        String received = CCFPushCore.consumePendingPushRecvJson();

        String uuid = MoeGamesWrapper.getPersistentUUID();
        UnityBridge.onJavaSide("GetMoeAppChn", "");
        Unity2Android unity2Android = new Unity2Android();
        unity2Android.copyToClipboard(game, "invite-42");
        String clipboard = unity2Android.GetClipboardContent();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Notifications posted:");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("  [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("consumePendingPushRecvJson: " + received);
        System.out.println("getPersistentUUID: " + uuid);
        System.out.println("GetClipboardContent: " + clipboard);
        System.out.println("Reached UnityPlayer.UnitySendMessage:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("  " + item.msg);
        }
    }

    /** Runs the enqueued push work in the order of its fire times, as the clock would. */
    private void runDueWork() throws Exception {
        List<WorkInfo> due = WorkManager.getInstance(app).getWorkInfosByTag("ccf_push").get();
        due.sort(Comparator.comparingLong(WorkInfo::getNextScheduleTimeMillis));
        for (WorkInfo info : due) {
            if (WorkManager.getInstance(app).getWorkInfoById(info.getId()).get().getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(info.getId());
            }
        }
    }
}
