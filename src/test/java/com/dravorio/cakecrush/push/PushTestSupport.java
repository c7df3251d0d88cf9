/*
 * Shared base for the push tests. Before each test it clears CCFPushCore's static appContext by
 * reflection and UnityPlayer.currentActivity, installs a test WorkManager whose
 * SynchronousExecutor runs work on the calling thread, grants POST_NOTIFICATIONS and sets the
 * clock to 14:00 on a Wednesday; only then does it call CCFPushCore.init, so init sees all of
 * these. After each test the work database is closed and the JVM's default zone restored. Helpers
 * read the push prefs, unique work, posted notifications and UnityPlayer log lines.
 */
package com.dravorio.cakecrush.push;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Shared set-up: a fresh CCFPushCore context, a synchronous test WorkManager, the notification
 * permission granted, and a local clock chosen through the default time zone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestSupport {
    /**
     * One hour in milliseconds; it fits an int, which clockAt relies on.
     */
    protected static final long HOUR = 3600_000L;
    /**
     * Captured at class load, before any test moves the clock.
     */
    private static final TimeZone ORIGINAL_ZONE = TimeZone.getDefault();

    protected Application app;

    @Before
    public void setUpPushCore() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // CCFPushCore keeps the first application context for good; each test has a new one.
        Field field = CCFPushCore.class.getDeclaredField("appContext");
        field.setAccessible(true);
        // Setting the static field to null lets the init call below store this test's application.
        field.set(null, null);
        UnityPlayer.currentActivity = null;
        // The synchronous executor makes a worker finish before setInitialDelayMet returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The clock is set before init, so anything init computes from local time uses 14:00.
        clockAt(14, false);
        CCFPushCore.init(app);
    }

    @After
    public void tearDownPushCore() {
        WorkManagerTestInitHelper.closeWorkDatabase();
        TimeZone.setDefault(ORIGINAL_ZONE);
    }

    /** Picks a time zone in which the present instant falls at hour:xx, on a weekday or a Saturday. */
    protected static void clockAt(int hour, boolean saturday) {
        long now = System.currentTimeMillis();
        for (int day = 0; day < 7; day++) {
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.setTimeInMillis(now);
            // Whole hours keep the minutes as they are; e.g. at 10:xx UTC with hour 14, day 0
            // gives +4 h and day 1 gives +28 h. The largest offset, (6 × 24 + 23) × 3,600,000 =
            // 601,200,000, fits an int.
            int offset = (day * 24 + hour - utc.get(Calendar.HOUR_OF_DAY)) * (int) HOUR;
            TimeZone.setDefault(new SimpleTimeZone(offset, "test"));
            Calendar local = Calendar.getInstance();
            local.setTimeInMillis(now);
            int dow = local.get(Calendar.DAY_OF_WEEK);
            // Seven consecutive days cover every weekday, so the loop always returns; a weekday
            // here means Wednesday.
            if (saturday ? dow == Calendar.SATURDAY : dow == Calendar.WEDNESDAY) return;
        }
    }

    protected SharedPreferences prefs() {
        // The same prefs file the tests expect CCFPushCore to use.
        return app.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);
    }

    protected List<WorkInfo> work(String uniqueName) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get();
    }

    protected boolean pending(String uniqueName) throws Exception {
        return anyEnqueued(work(uniqueName));
    }

    protected static boolean anyEnqueued(List<WorkInfo> infos) {
        for (WorkInfo info : infos) {
            if (info.getState() == WorkInfo.State.ENQUEUED) return true;
        }
        return false;
    }

    /** Runs every enqueued push work as if its initial delay had passed. */
    protected void runDueWork() throws Exception {
        // The tag list is read once, so work that the running workers enqueue stays pending, which
        // is how the tests see chained next-day runs.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag("ccf_push").get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(info.getId());
            }
        }
    }

    protected List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    protected static String title(Notification n) {
        // String.valueOf turns a missing title into the string "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    protected static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The messages that reached the Unity stand-in, as "object.method(message)". */
    protected static List<String> unityMessages() {
        // Runs messages queued on the main looper so that every UnitySendMessage call is logged
        // before reading.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) out.add(item.msg);
        return out;
    }
}
