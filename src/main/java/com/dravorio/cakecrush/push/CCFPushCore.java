/*
 * Schedules, cancels and tracks the game's local notifications as WorkManager one-time jobs that
 * run CCFPushSlotWorker, and keeps all push bookkeeping in the "ccf_push_prefs" SharedPreferences
 * file. Activity lifecycle hooks drive the flow: create and new-intent route push taps through a
 * single-use store of trusted payloads, start and resume cancel or restore jobs, and pause arms a
 * delayed offline reminder. Each push type has a unique work name plus "_scheduled", "_visible",
 * "_scheduled_at", "_trigger_at" and "_notif_id" preference keys that other methods read back, and
 * remote-config kill switches and a user opt-out gate scheduling. Opens and receipts are queued as
 * JSON strings for the caller to drain, and events go to Firebase Analytics. init must run first,
 * since almost every method returns early while the cached application context is null.
 */
package com.dravorio.cakecrush.push;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used only through static methods; the private constructor prevents instances.
 */
public final class CCFPushCore
{
    private static final String TAG = "CCFPushCore";
    private static final String PREFS_LAST_PUSH_AT = "last_push_at";

    public static final long PUSH_MIN_GAP_MS = 3 * 3600 * 1000L;
    /**
     * Thirty minutes: nextAnchorMs treats a last play within this span as recent enough to move an
     * imminent slot to the next day.
     */
    public static final long SLOT_SUPPRESS_MS = 30 * 60 * 1000L;

    /**
     * Delay between the app going to the background and the offline reminder, 1,800,000 ms.
     */
    private static final long OFFLINE_PUSH_DELAY = 30 * 60 * 1000L;

    /**
     * Daily slot times in local time, slot A at 12:01 and slot B at 18:51; nextAnchorMs turns them
     * into the next matching wall-clock instant.
     */
    private static final int SLOT_A_HOUR = 12;
    private static final int SLOT_A_MIN = 1;
    private static final int SLOT_B_HOUR = 18;
    private static final int SLOT_B_MIN = 51;

    /**
     * Quiet hours wrap past midnight: hours 20 through 23 and 0 through 8 are quiet, so 09:00 is
     * the first allowed time.
     */
    private static final int QUIET_START_HOUR = 20;
    private static final int QUIET_END_HOUR = 9;

    private static final String STREAK_PREFS_INSTALL_AT = "streak_install_at";
    /**
     * One day in ms, the sliding window appendStreakHistoryEntry keeps timestamps for.
     */
    private static final long STREAK_DAY_MS = 24L * 3600 * 1000L;
    private static final long STREAK_HOUR_MS = 3600 * 1000L;

    /**
     * Notification ids handed to the worker as notif_id and passed to NotificationManager.cancel;
     * separate ids let one push be removed while others stay on screen.
     */
    private static final int PUSH_SLOT_A = 1101;
    private static final int PUSH_SLOT_B = 1102;
    private static final int PUSH_SLOT_OFFLINE = 1103;

    /**
     * Ids for retention, level-fail and resource-ready pushes; retention ones (day1 to day7 and
     * streak) are cleared together through CCFNotificationHelper rather than by id.
     */
    private static final int PUSH_SLOT_DAY1       = 1001;
    private static final int PUSH_SLOT_DAY2       = 1002;
    private static final int PUSH_SLOT_DAY3       = 1003;
    private static final int PUSH_SLOT_DAY7       = 1007;
    private static final int PUSH_SLOT_STREAK     = 1020;
    private static final int PUSH_SLOT_LEVEL_FAIL = 1010;
    private static final int PUSH_SLOT_LIVES_REFILL = 1030;
    private static final int PUSH_SLOT_DAILY_BONUS  = 1032;
    private static final int PUSH_SLOT_WHEEL_READY  = 1031;

    /**
     * Comma-separated epoch-ms list in the form appendStreakHistoryEntry builds.
     */
    private static final String STREAK_PREFS_HISTORY = "streak_pushed_history";
    private static final String STREAK_PREFS_HIGH_SCORE = "streak_high_score";
    private static final String STREAK_PREFS_LEVEL = "streak_current_level";
    /**
     * Written on every activity start and read by enqueueSlotNextDay to decide whether an imminent
     * slot should be skipped.
     */
    private static final String STREAK_PREFS_LAST_PLAY = "streak_last_play_at";
    /**
     * User opt-out flag; an absent key counts as enabled.
     */
    private static final String PREF_USER_PUSH_ENABLED = "user_push_enabled";

    /**
     * At most this many streak timestamps survive in the history string, newest kept.
     */
    private static final int STREAK_DAILY_CAP = 2;

    /**
     * Remote-config kill switches written by setPushKillSwitchesFromUnity; both read as true when
     * never written.
     */
    private static final String PUSH_STATE_REMOTE_RC_ENABLED = "remote_push_rc_enabled";
    private static final String PUSH_STATE_LOCAL_RC_ENABLED = "local_push_rc_enabled";
    private static final String RETENTION_CASCADE_REQUESTED = "retention_cascade_requested";
    /**
     * One pending open object and an array of up to PENDING_RECV_MAX receipts, each drained by its
     * consume method.
     */
    private static final String PUSH_STATE_PENDING_OPEN_JSON = "pending_push_open_json";
    private static final String PUSH_STATE_PENDING_RECV_JSON = "pending_push_recv_json";
    /**
     * JSON object keyed by delivery id holding payloads stored for later taps; entries older than
     * TRUSTED_PAYLOAD_TTL_MS are pruned and the count is trimmed to TRUSTED_PAYLOAD_MAX.
     */
    private static final String PUSH_STATE_TRUSTED_PAYLOADS_JSON = "trusted_push_payloads_json";
    private static final int PENDING_RECV_MAX = 50;
    private static final int TRUSTED_PAYLOAD_MAX = 50;
    /**
     * 30 days is 2,592,000,000 ms, beyond the int range, so the leading 30L keeps the product in
     * long arithmetic.
     */
    private static final long TRUSTED_PAYLOAD_TTL_MS = 30L * 24 * 60 * 60 * 1000;

    /**
     * Application context cached by init and read by almost every method; volatile so a value set
     * on one thread is visible on others.
     */
    private static volatile Context appContext;
    /**
     * Set before FirebaseApp.initializeApp is attempted, so a failed attempt is not repeated on
     * later init calls.
     */
    private static volatile boolean firebaseInitRequested = false;

    private CCFPushCore() {}

    /**
     * Retention keys share one priority tier, one analytics push_type and one bulk notification
     * cancel; a null key is not a retention slot.
     */
    private static boolean isRetentionSlot(String slotKey)
    {
        return "day1".equals(slotKey) || "day2".equals(slotKey) || "day3".equals(slotKey)
            || "day7".equals(slotKey) || "streak".equals(slotKey);
    }

    /**
     * Public wrapper so other classes read the same priority table used for scheduled-push
     * comparisons.
     */
    public static int getLocalPushPriority(String pushType)
    {
        return getPushPriority(pushType);
    }

    /**
     * Higher number wins: level_fail 30, retention slots 10, and anything else, including slot_A,
     * slot_B, offline_push, resource-ready types or null, 0.
     */
    private static int getPushPriority(String pushType)
    {
        if ("level_fail".equals(pushType)) return 30;
        if (isRetentionSlot(pushType))     return 10;
        return 0;
    }

    /**
     * Counts a type only while its _scheduled or _visible flag is set, and never counts exceptType
     * itself, so a push is not outranked by its own earlier copy.
     */
    private static int getScheduledPriority(SharedPreferences sp, String pushType, String exceptType)
    {
        if (pushType.equals(exceptType)) return 0;
        if (!sp.getBoolean(pushType + "_scheduled", false)
            && !sp.getBoolean(pushType + "_visible", false))
        {
            return 0;
        }
        return getPushPriority(pushType);
    }

    /**
     * Only these six types are checked, so time slots and resource-ready pushes never raise the
     * maximum.
     */
    private static int getHighestScheduledPushPriority(SharedPreferences sp, String exceptType)
    {
        int max = 0;
        max = Math.max(max, getScheduledPriority(sp, "day1", exceptType));
        max = Math.max(max, getScheduledPriority(sp, "day2", exceptType));
        max = Math.max(max, getScheduledPriority(sp, "day3", exceptType));
        max = Math.max(max, getScheduledPriority(sp, "day7", exceptType));
        max = Math.max(max, getScheduledPriority(sp, "level_fail", exceptType));
        max = Math.max(max, getScheduledPriority(sp, "streak", exceptType));
        return max;
    }

    /**
     * Example: asking for day2 (priority 10) while level_fail_scheduled is true gives 30 > 10, so
     * true; asking for level_fail excludes its own flag and the best remaining is 10, so false. A
     * null context answers false.
     */
    public static boolean hasHigherPriorityScheduledPush(Context context, String pushType)
    {
        if (context == null) return false;
        SharedPreferences sp = context.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);
        return getHighestScheduledPushPriority(sp, pushType) > getPushPriority(pushType);
    }

    /**
     * Falls back to enabled when init has not run or the read throws, so a missing preference
     * never silences pushes.
     */
    public static boolean isLocalPushEnabled()
    {
        Context ctx = appContext;
        if (ctx == null)
        {
            return true;
        }
        try
        {
            SharedPreferences sp = ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);
            return sp.getBoolean(PUSH_STATE_LOCAL_RC_ENABLED, true);
        }
        catch(Throwable e)
        {
            Log.w(TAG, "isLocalPushEnabled: prefs read failed, defaulting to enabled", e);
            return true;
        }
    }

    /**
     * Does nothing unless init has run and the local flag is off; then it clears every queued and
     * visible local push and logs the activation with the given source.
     */
    public static void applyLocalPushKillSwitchIfNeeded(String source)
    {
        Context ctx = appContext;
        if (ctx == null) return;
        if (isLocalPushEnabled()) return;

        Log.w(TAG, "RC_LOCAL_PUSH_ENABLED=0 (source=" + source + ") \u2014 cancelling all pending local pushes");
        cancelAllLocalPush();
        reportLocalPushEvent(ctx, "local_push_kill_switch_activated", "all", 0, 0, source, "");
    }

    /**
     * Builds today's hour:minute in the default calendar and time zone, then adjusts it forward as
     * below.
     */
    private static long nextAnchorMs(int hour, int minute, long nowMs, long lastPlayMs)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nowMs);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long anchor = cal.getTimeInMillis();

        // Example: at 13:00 the 12:01 anchor has passed, so it moves 24 hours ahead to 12:01 next
        // day; at 11:00 it stays today.
        if(anchor <= nowMs) anchor += 24 * 3600 * 1000L;

        // Skip to the following day when the anchor is imminent and the user has just played
        long timeUntilAnchor = anchor - nowMs;
        // Example: at 11:58 slot A's 12:01 anchor is 3 minutes away (under 5), and a last play at
        // 11:40 is 18 minutes ago (under SLOT_SUPPRESS_MS), so the result becomes 12:01 tomorrow.
        // With lastPlayMs 0 the gap is huge and the anchor stays.
        boolean inWindow = timeUntilAnchor < 5 * 60 * 1000;
        boolean playedRecently = (nowMs - lastPlayMs) < SLOT_SUPPRESS_MS;
        if(inWindow && playedRecently)
        {
            anchor += 24 * 3600 * 1000L;
        }
        return anchor;
    }

    /**
     * Keeps the first application context it sees and attempts Firebase setup once; later calls
     * with other contexts do not replace the cached one.
     */
    public static void init(Context context)
    {
        if(context == null) return;
        if(appContext == null) appContext = context.getApplicationContext();
        if(!firebaseInitRequested)
        {
            firebaseInitRequested = true;
            try
            {
                FirebaseApp.initializeApp(appContext);
            }
            catch(Throwable e)
            {
                Log.w(TAG, "init: FirebaseApp init failed", e);
            }
        }
    }

    /**
     * Turns on auto-init and requests the token asynchronously; on success a non-empty token is
     * cached under fcm_token. The method returns before the listener runs, so getFcmToken may
     * still return the old or empty value right after.
     */
    public static void ensureFcmToken()
    {
        final Context ctx = appContext;
        if(ctx == null) return;
        try
        {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if(task.isSuccessful() && task.getResult() != null)
                {
                    String token = task.getResult();
                    if(TextUtils.isEmpty(token)) return;
                    try
                    {
                        ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE)
                            .edit()
                            .putString("fcm_token", token)
                            .apply();
                    }
                    catch(Throwable e)
                    {
                        Log.w(TAG, "ensureFcmToken: cache failed", e);
                    }
                }
                else
                {
                    Log.w(TAG, "ensureFcmToken: getToken failed", task.getException());
                }
            });
        }
        catch(Throwable e)
        {
            Log.w(TAG, "ensureFcmToken failed", e);
        }
    }

    /**
     * Returns only the cached token, empty until ensureFcmToken's callback has stored one or when
     * init has not run.
     */
    public static String getFcmToken()
    {
        Context ctx = appContext;
        if(ctx == null) return "";
        try
        {
            return ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE)
                .getString("fcm_token", "");
        }
        catch(Throwable e)
        {
            Log.w(TAG, "getFcmToken failed", e);
            return "";
        }
    }

    /**
     * BCP 47 tag of the default locale, such as en-US, or empty if the lookup throws.
     */
    public static String getLocaleTag()
    {
        try
        {
            return Locale.getDefault().toLanguageTag();
        }
        catch(Throwable e)
        {
            Log.w(TAG, "getLocaleTag failed", e);
            return "";
        }
    }

    /**
     * Read-and-clear: the stored open JSON is returned once and removed, so a second call gets an
     * empty string until another push is opened.
     */
    public static String consumePendingPushOpenJson()
    {
        Context ctx = appContext;
        if(ctx == null) return "";
        try
        {
            SharedPreferences sp = ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);
            String raw = sp.getString(PUSH_STATE_PENDING_OPEN_JSON, "");
            if(!TextUtils.isEmpty(raw))
            {
                sp.edit().remove(PUSH_STATE_PENDING_OPEN_JSON).apply();
                return raw;
            }
        }
        catch(Throwable e)
        {
            Log.w(TAG, "consumePendingPushOpenJson failed", e);
        }
        return "";
    }

    /**
     * Returns the whole receipt array appended by appendPendingPushRecv as one JSON string and
     * clears it; receipts appended afterwards start a new array.
     */
    public static String consumePendingPushRecvJson()
    {
        Context ctx = appContext;
        if(ctx == null) return "";
        try
        {
            SharedPreferences sp = ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);
            String raw = sp.getString(PUSH_STATE_PENDING_RECV_JSON, "");
            if(!TextUtils.isEmpty(raw))
            {
                sp.edit().remove(PUSH_STATE_PENDING_RECV_JSON).apply();
                return raw;
            }
        }
        catch(Throwable e)
        {
            Log.w(TAG, "consumePendingPushRecvJson failed", e);
        }
        return "";
    }

    /**
     * Reads the remote flag last stored by setPushKillSwitchesFromUnity; no context, an unset key
     * or a read failure all count as enabled.
     */
    public static boolean refreshAndIsRemotePushEnabled(Context context)
    {
        if(context == null) return true;
        try
        {
            SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);
            return sp.getBoolean(PUSH_STATE_REMOTE_RC_ENABLED, true);
        }
        catch(Throwable e)
        {
            Log.w(TAG, "refreshAndIsRemotePushEnabled failed; defaulting to enabled", e);
            return true;
        }
    }

    /**
     * A foreground start cancels any pending or shown level-fail reminder and stamps the last-play
     * time nextAnchorMs uses; cancelLocalPush relies on the context init has just cached.
     */
    public static void onActivityStart(Context context)
    {
        init(context);
        cancelLocalPush("level_fail", PUSH_SLOT_LEVEL_FAIL);
        Context ctx = appContext;
        if(ctx == null) return;
        SharedPreferences sp = ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);
        sp.edit().putLong(STREAK_PREFS_LAST_PLAY, System.currentTimeMillis()).apply();
    }

    /**
     * With notifications blocked everything is torn down; otherwise the offline reminder armed on
     * pause is dropped because the user is back, and time slots whose scheduled flag is false are
     * enqueued again.
     */
    public static void onActivityResume(Context context)
    {
        init(context);
        if(!CCFNotificationHelper.areNotificationsEnabled(context))
        {
            cancelAllLocalPush();
            return;
        }
        cancelOfflinePush();
        restoreTimeSlotsIfNeeded();
    }

    /**
     * Arms the offline reminder; REPLACE inside scheduleOfflinePush means repeated pauses keep
     * only the newest timer.
     */
    public static void onActivityPause(Context context)
    {
        init(context);
        scheduleOfflinePush();
    }

    /**
     * Both the create and new-intent paths handle push taps, so a tap is processed whether or not
     * the activity already exists.
     */
    public static void onActivityCreate(Context context, Intent intent)
    {
        init(context);
        handleDeepLink(context, intent);
    }

    public static void onActivityNewIntent(Context context, Intent intent)
    {
        init(context);
        handleDeepLink(context, intent);
    }

    /**
     * Only the time-slot scheduling paths read this flag; jobs already queued stay as they are.
     */
    public static void setUserPushEnabled(boolean enabled)
    {
        Context ctx = appContext;
        if(ctx == null) return;
        try
        {
            ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_USER_PUSH_ENABLED, enabled)
                .apply();
        }
        catch(Throwable e)
        {
            Log.w(TAG, "setUserPushEnabled failed", e);
        }
    }

    public static boolean isUserPushEnabled()
    {
        Context ctx = appContext;
        if(ctx == null) return true;
        try
        {
            return ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE)
                .getBoolean(PREF_USER_PUSH_ENABLED, true);
        }
        catch(Throwable e)
        {
            Log.w(TAG, "isUserPushEnabled failed, defaulting to enabled", e);
            return true;
        }
    }

    /**
     * Only intents flagged from_push are handled, and their content comes from the trusted store
     * looked up by push_delivery_id rather than from other extras, so an unknown, expired or
     * already used id ends processing.
     */
    private static void handleDeepLink(Context context, Intent intent)
    {
        if(intent == null) return;
        if(!intent.getBooleanExtra("from_push", false)) return;
        String deliveryId = intent.getStringExtra("push_delivery_id");
        JSONObject payload = consumeTrustedNotificationPayload(context, deliveryId);
        if(payload == null)
        {
            Log.w(TAG, "Ignoring untrusted/replayed push intent delivery_id=" + deliveryId);
            return;
        }
        String campaign = payload.optString("campaign", "");
        String slotKey = payload.optString("slot_key", "");
        String copyId = payload.optString("copy_id", "");
        String title = payload.optString("title", "");
        String body = payload.optString("body", "");
        String source = payload.optString("source", "local");
        String deeplink = payload.optString("deeplink", "");
        // Clearing _visible tells the priority check in hasHigherPriorityScheduledPush that this
        // push is no longer on screen.
        if(!TextUtils.isEmpty(slotKey))
        {
            context.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(slotKey + "_visible", false)
                .apply();
        }
        // The open is queued for the game first, then analytics receive the click event and the
        // push_open event.
        storePendingPushOpen(slotKey, campaign, copyId, title, body, source, deeplink);
        reportLocalPushEvent(context, "local_push_clicked", slotKey, 0, 0, "open_app", campaign);
        logNotificationOpen(slotKey, campaign);
    }

    /**
     * Returns the new history string without writing it, so the caller must persist it. Timestamps
     * 24 hours old or older and unparsable parts are dropped, nowMs is appended and only the
     * newest STREAK_DAILY_CAP remain.
     */
    public static String appendStreakHistoryEntry(SharedPreferences sp, long nowMs)
    {
        String existing = sp.getString(STREAK_PREFS_HISTORY, "");
        long windowStart = nowMs - STREAK_DAY_MS;
        ArrayList<Long> entries = new ArrayList<>();
        if(!existing.isEmpty())
        {
            String[] parts = existing.split(",");
            for(String part : parts)
            {
                try
                {
                    long ts = Long.parseLong(part);
                    if(ts > windowStart) entries.add(ts);
                }
                catch(NumberFormatException ignored) {}
            }
        }
        entries.add(nowMs);
        // Example: history 100,200,300 all inside the window plus nowMs 400 gives four entries;
        // removing from the front leaves 300,400.
        while(entries.size() > STREAK_DAILY_CAP)
            entries.remove(0);
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < entries.size(); ++i)
        {
            if(i > 0) sb.append(',');
            sb.append(entries.get(i));
        }
        return sb.toString();
    }

    /**
     * Cancels the unique work named pushType, removes the notification (all retention ones for
     * retention types, otherwise notifId), clears both flags and reports a cancel only if
     * something was scheduled or visible, so repeated calls stay silent in analytics.
     */
    public static void cancelLocalPush(String pushType, int notifId)
    {
        Context ctx = appContext;
        if(ctx == null) return;
        SharedPreferences sp = ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);
        // Flags are read before they are cleared below, since the report decision depends on the
        // old values.
        boolean hadScheduled = sp.getBoolean(pushType + "_scheduled", false);
        boolean hadVisible = sp.getBoolean(pushType + "_visible", false);
        WorkManager wm = getWorkManagerOrNull(ctx, "cancelLocalPush " + pushType);
        if(wm != null) wm.cancelUniqueWork(pushType);
        NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm != null)
        {
            if(isRetentionSlot(pushType))
                CCFNotificationHelper.cancelRetentionNotifications(nm);
            else
                nm.cancel(notifId);
        }
        sp.edit()
            .putBoolean(pushType + "_scheduled", false)
            .putBoolean(pushType + "_visible", false)
            .apply();
        if(hadScheduled || hadVisible)
            reportLocalPushEvent(ctx, "local_push_cancelled", pushType, notifId, 0, "manual", "");
        Log.d(TAG, "LocalPush: " + pushType + " cancelled");
    }

    /**
     * Test hook: enqueues a non-unique job with the given delay (negative becomes 0), so repeated
     * calls stack, and unknown slot names get id 9999; it writes no flags and skips the enabled
     * and permission checks used by normal scheduling.
     */
    public static void debugTriggerSlot(Context context, String slot, int delaySec)
    {
        init(context);
        int notifId = "slot_A".equals(slot) ? PUSH_SLOT_A
            : "slot_B".equals(slot) ? PUSH_SLOT_B
            : "offline_push".equals(slot) ? PUSH_SLOT_OFFLINE
            : 9999;
        Data data = new Data.Builder()
            .putString("slot_key", slot)
            .putInt("notif_id", notifId)
            .build();
        OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(CCFPushSlotWorker.class)
            .setInitialDelay(Math.max(0, delaySec), TimeUnit.SECONDS)
            .setInputData(data)
            .addTag("ccf_push")
            .build();
        WorkManager wm = getWorkManagerOrNull(context, "debugTriggerSlot " + slot);
        if(wm == null) return;
        wm.enqueue(worker);
        Log.i(TAG, "debugTriggerSlot enqueued slot=" + slot + " delaySec=" + delaySec);
    }

    /**
     * Logs push_open with the slot's priority; null arguments become empty strings and failures
     * are only logged.
     */
    public static void logNotificationOpen(String slotKey, String campaignId)
    {
        Context ctx = appContext;
        if(ctx == null) return;
        try
        {
            Bundle params = new Bundle();
            params.putString("slot_key", slotKey == null ? "" : slotKey);
            params.putString("campaign", campaignId == null ? "" : campaignId);
            params.putInt("priority", getPushPriority(slotKey));
            params.putLong("ts_ms", System.currentTimeMillis());
            FirebaseAnalytics.getInstance(ctx.getApplicationContext()).logEvent("push_open", params);
        }
        catch(Exception e)
        {
            Log.w(TAG, "logNotificationOpen failed", e);
        }
    }

    /**
     * Example: 19:59 is allowed, 20:00 and 08:59 are quiet, 09:00 is allowed again.
     */
    public static boolean isQuietHours(long nowMs)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nowMs);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        return hour >= QUIET_START_HOUR || hour < QUIET_END_HOUR;
    }

    /**
     * Schedules both daily slots with REPLACE, so pending slot jobs restart from the next anchor,
     * and reports each skip reason; the permission check applies only on Android 13 and later,
     * where POST_NOTIFICATIONS is a runtime permission.
     */
    public static void scheduleTimeSlots()
    {
        Context ctx = appContext;
        if(ctx == null) return;
        if(!isLocalPushEnabled())
        {
            reportLocalPushEvent(ctx, "local_push_schedule_skip", "time_slots", 0, 0, "rc_disabled", "");
            return;
        }
        if(!isUserPushEnabled())
        {
            reportLocalPushEvent(ctx, "local_push_schedule_skip", "time_slots", 0, 0, "user_disabled", "");
            return;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        {
            reportLocalPushEvent(ctx, "local_push_permission_denied", "time_slots", 0, 0, "schedule", "");
            return;
        }
        SharedPreferences sp = ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Install time is written only when absent, so it keeps the first scheduling time.
        if(sp.getLong(STREAK_PREFS_INSTALL_AT, 0L) == 0L)
            sp.edit().putLong(STREAK_PREFS_INSTALL_AT, now).apply();

        enqueueSlotNextDay(ctx, "slot_A", PUSH_SLOT_A);
        enqueueSlotNextDay(ctx, "slot_B", PUSH_SLOT_B);
    }

    /**
     * Lighter than scheduleTimeSlots: only slots whose _scheduled flag is false are enqueued, so
     * existing jobs keep their trigger time, and skips are not reported.
     */
    private static void restoreTimeSlotsIfNeeded()
    {
        Context ctx = appContext;
        if(ctx == null) return;
        if(!isLocalPushEnabled() || !isUserPushEnabled()) return;
        if(!CCFNotificationHelper.areNotificationsEnabled(ctx)) return;
        SharedPreferences sp = ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);
        if(sp.getLong(STREAK_PREFS_INSTALL_AT, 0L) == 0L)
            sp.edit().putLong(STREAK_PREFS_INSTALL_AT, System.currentTimeMillis()).apply();
        if(!sp.getBoolean("slot_A_scheduled", false))
            enqueueSlotNextDay(ctx, "slot_A", PUSH_SLOT_A);
        if(!sp.getBoolean("slot_B_scheduled", false))
            enqueueSlotNextDay(ctx, "slot_B", PUSH_SLOT_B);
    }

    /**
     * Keys other than slot_A and slot_B are ignored. The flag is set false when WorkManager is
     * unavailable so the next resume retries, and set true with trigger time and id only after
     * enqueueUniqueWork.
     */
    public static void enqueueSlotNextDay(Context context, String slotKey, int notifId)
    {
        int h, m;
        if("slot_A".equals(slotKey)) { h = SLOT_A_HOUR; m = SLOT_A_MIN; }
        else if("slot_B".equals(slotKey)) { h = SLOT_B_HOUR; m = SLOT_B_MIN; }
        else return;

        long now = System.currentTimeMillis();
        SharedPreferences sp = context.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);
        long lastPlay = sp.getLong(STREAK_PREFS_LAST_PLAY, 0L);
        long anchor = nextAnchorMs(h, m, now, lastPlay);
        long initialDelay = Math.max(0L, anchor - now);

        Data data = new Data.Builder()
            .putString("slot_key", slotKey)
            .putInt("notif_id", notifId)
            .build();
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(CCFPushSlotWorker.class)
            .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
            .setInputData(data)
            .addTag("ccf_push")
            .build();
        WorkManager wm = getWorkManagerOrNull(context, "scheduleManagedSlot " + slotKey);
        if(wm == null)
        {
            sp.edit().putBoolean(slotKey + "_scheduled", false).apply();
            return;
        }
        // REPLACE keeps one pending job per slot: a new request cancels the earlier one with the
        // same name.
        wm.enqueueUniqueWork(slotKey, ExistingWorkPolicy.REPLACE, req);

        sp.edit()
            .putBoolean(slotKey + "_scheduled", true)
            .putLong(slotKey + "_scheduled_at", now)
            .putLong(slotKey + "_trigger_at", anchor)
            .putInt(slotKey + "_notif_id", notifId)
            .apply();
        Log.d(TAG, "TimeSlot: " + slotKey + " work @ " + new Date(anchor));
    }

    /**
     * Resource-ready wrappers; the daily bonus and wheel pushes pass 0 as title, which
     * scheduleResourceReadyPush turns into an empty title.
     */
    public static void scheduleDailyBonusPush(long delayMs)
    {
        scheduleResourceReadyPush("daily_bonus", PUSH_SLOT_DAILY_BONUS, 0, R.string.push_daily_bonus_body, delayMs);
    }

    public static void scheduleLivesRefillPush(long delayMs)
    {
        scheduleResourceReadyPush("lives_refill", PUSH_SLOT_LIVES_REFILL, R.string.push_lives_refill_title, R.string.push_lives_refill_body, delayMs);
    }

    public static void scheduleWheelReadyPush(long delayMs)
    {
        scheduleResourceReadyPush("wheel_ready", PUSH_SLOT_WHEEL_READY, 0, R.string.push_wheel_ready_body, delayMs);
    }

    /**
     * These remove the queued job and clear its _scheduled flag.
     */
    public static void cancelDailyBonusPush()
    {
        cancelResourceReadyPush("daily_bonus");
    }

    public static void cancelLivesRefillPush()
    {
        cancelResourceReadyPush("lives_refill");
    }

    public static void cancelWheelReadyPush()
    {
        cancelResourceReadyPush("wheel_ready");
    }

    /**
     * Next 09:00 after a quiet-hour time: 22:30 moves to 09:00 the next day, 03:15 to 09:00 the
     * same day. For a daytime hour it returns that day's 09:00.
     */
    static long quietEndAfter(long fireAtMs)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(fireAtMs);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if(hour >= QUIET_START_HOUR) cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, QUIET_END_HOUR);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * A delay of zero or less means the resource is already ready, so any pending reminder is
     * cancelled instead of scheduled.
     */
    private static void scheduleResourceReadyPush(String pushType, int notifId, int titleRes, int bodyRes, long delayMs)
    {
        Context ctx = appContext;
        if(ctx == null) return;
        if(delayMs <= 0L)
        {
            cancelResourceReadyPush(pushType);
            return;
        }
        if(!isLocalPushEnabled())
        {
            reportLocalPushEvent(ctx, "local_push_schedule_skip", pushType, notifId, 0, "rc_disabled", "");
            return;
        }
        if(!CCFNotificationHelper.areNotificationsEnabled(ctx))
        {
            reportLocalPushEvent(ctx, "local_push_permission_denied", pushType, notifId, 0, "schedule", "");
            return;
        }
        long now = System.currentTimeMillis();
        long fireAt = now + delayMs;
        // Example: at 19:00 a 2 hour delay would fire at 21:00, inside quiet hours, so the delay
        // becomes the span to 09:00 next day, 14 hours.
        if(isQuietHours(fireAt))
        {
            long quietEnd = quietEndAfter(fireAt);
            delayMs = quietEnd - now;
            if(delayMs <= 0L) return;
        }
        // Strings are resolved at schedule time and carried to the worker as input data.
        String title = titleRes == 0 ? "" : ctx.getString(titleRes);
        String body = ctx.getString(bodyRes);
        Data data = new Data.Builder()
            .putString("slot_key", pushType)
            .putInt("notif_id", notifId)
            .putString("push_title", title)
            .putString("push_body", body)
            .putString("push_copy_id", pushType)
            .build();
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(CCFPushSlotWorker.class)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .setInputData(data)
            .addTag("ccf_push")
            .build();
        WorkManager wm = getWorkManagerOrNull(ctx, "schedule_" + pushType);
        if(wm == null) return;
        wm.enqueueUniqueWork(pushType, ExistingWorkPolicy.REPLACE, req);
        // trigger_at is based on the time after enqueueing, so it can differ from now plus the
        // delay by the ms spent building the request.
        long scheduledAt = System.currentTimeMillis();
        ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(pushType + "_scheduled", true)
            .putLong(pushType + "_scheduled_at", scheduledAt)
            .putLong(pushType + "_trigger_at", scheduledAt + delayMs)
            .putInt(pushType + "_notif_id", notifId)
            .apply();
        // The delay is reported in whole seconds as an int, and the title goes into the event's
        // title field.
        reportLocalPushEvent(ctx, "local_push_scheduled", pushType, notifId, (int)(delayMs / 1000L), "ok", title);
        Log.d(TAG, pushType + " work scheduled in " + (delayMs / 1000L) + "s");
    }

    private static void cancelResourceReadyPush(String pushType)
    {
        Context ctx = appContext;
        if(ctx == null) return;
        WorkManager wm = getWorkManagerOrNull(ctx, "cancel_" + pushType);
        if(wm != null) wm.cancelUniqueWork(pushType);
        ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(pushType + "_scheduled", false)
            .apply();
    }

    /**
     * An offline reminder that would land in quiet hours is dropped, not deferred: a pause at
     * 19:45 would fire at 20:15, which is quiet, so any pending one is cancelled and none is
     * queued.
     */
    private static void scheduleOfflinePush()
    {
        Context ctx = appContext;
        if(ctx == null) return;
        if(!isLocalPushEnabled()) return;
        long now = System.currentTimeMillis();
        long fireAt = now + OFFLINE_PUSH_DELAY;
        SharedPreferences sp = ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);
        if(isQuietHours(fireAt))
        {
            WorkManager wm = getWorkManagerOrNull(ctx, "scheduleOfflinePush quiet cancel");
            if(wm != null) wm.cancelUniqueWork("offline_push");
            sp.edit().putBoolean("offline_push_scheduled", false).apply();
            return;
        }
        Data data = new Data.Builder()
            .putString("slot_key", "offline_push")
            .putInt("notif_id", PUSH_SLOT_OFFLINE)
            .build();
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(CCFPushSlotWorker.class)
            .setInitialDelay(OFFLINE_PUSH_DELAY, TimeUnit.MILLISECONDS)
            .setInputData(data)
            .addTag("ccf_push")
            .build();
        WorkManager wm = getWorkManagerOrNull(ctx, "scheduleOfflinePush");
        if(wm == null)
        {
            sp.edit().putBoolean("offline_push_scheduled", false).apply();
            return;
        }
        wm.enqueueUniqueWork("offline_push", ExistingWorkPolicy.REPLACE, req);
        sp.edit()
            .putBoolean("offline_push_scheduled", true)
            .putLong("offline_push_scheduled_at", now)
            .putLong("offline_push_trigger_at", fireAt)
            .putInt("offline_push_notif_id", PUSH_SLOT_OFFLINE)
            .apply();
    }

    /**
     * Called on resume; clears the job and its flag.
     */
    private static void cancelOfflinePush()
    {
        Context ctx = appContext;
        if(ctx == null) return;
        WorkManager wm = getWorkManagerOrNull(ctx, "cancelOfflinePush");
        if(wm != null) wm.cancelUniqueWork("offline_push");
        ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("offline_push_scheduled", false)
            .apply();
    }

    /**
     * Schedules a fixed four-hour reminder naming the failed level, with no quiet-hour shift. Each
     * failure replaces the previous job, so the timer counts from the latest failure, and the next
     * activity start cancels it.
     */
    public static void onLevelFailed(int failLevel)
    {
        Context ctx = appContext;
        if(ctx == null) return;
        if(!isLocalPushEnabled())
        {
            reportLocalPushEvent(ctx, "local_push_schedule_skip", "level_fail", PUSH_SLOT_LEVEL_FAIL, 0, "rc_disabled", "");
            return;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        {
            reportLocalPushEvent(ctx, "local_push_permission_denied", "level_fail", PUSH_SLOT_LEVEL_FAIL, 0, "schedule", "");
            return;
        }

        // Levels of zero or below are shown as level 1.
        if(failLevel <= 0) failLevel = 1;
        // The level is formatted into the body now; the worker receives only the finished text.
        String body = ctx.getString(R.string.push_level_fail_body, failLevel);

        long fixedDelayMs = 4L * 3600 * 1000L; // T+4h
        long scheduledAt = System.currentTimeMillis();
        Data data = new Data.Builder()
            .putString("slot_key", "level_fail")
            .putInt("notif_id", PUSH_SLOT_LEVEL_FAIL)
            .putString("push_title", "")
            .putString("push_body", body)
            .putString("push_copy_id", "level_fail")
            .build();
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(CCFPushSlotWorker.class)
            .setInitialDelay(fixedDelayMs, TimeUnit.MILLISECONDS)
            .setInputData(data)
            .addTag("ccf_push")
            .build();
        WorkManager wm = getWorkManagerOrNull(ctx, "scheduleLevelFailPush");
        if(wm == null)
        {
            ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("level_fail_scheduled", false).apply();
            return;
        }
        wm.enqueueUniqueWork("level_fail", ExistingWorkPolicy.REPLACE, req);
        ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("level_fail_scheduled", true)
            .putLong("level_fail_scheduled_at", scheduledAt)
            .putLong("level_fail_trigger_at", scheduledAt + fixedDelayMs)
            .putInt("level_fail_notif_id", PUSH_SLOT_LEVEL_FAIL)
            .apply();
        reportLocalPushEvent(ctx, "local_push_scheduled", "level_fail", PUSH_SLOT_LEVEL_FAIL, (int)(fixedDelayMs / 1000L), "ok", "");
        Log.d(TAG, "level_fail work scheduled for T+4h, level=" + failLevel);
    }

    /**
     * Clears only the queued job and flag; cancelLocalPush with level_fail also removes a shown
     * notification and reports the cancel.
     */
    public static void cancelLevelFailPush()
    {
        Context ctx = appContext;
        if(ctx == null) return;
        WorkManager wm = getWorkManagerOrNull(ctx, "cancelLevelFailPush");
        if(wm != null) wm.cancelUniqueWork("level_fail");
        ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("level_fail_scheduled", false).apply();
    }

    /**
     * Persists the game's score and level under streak keys; no method in this class reads them.
     */
    public static void updateStreakState(int highScore, int currentLevel)
    {
        Context ctx = appContext;
        if(ctx == null) return;
        ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE)
            .edit()
            .putInt(STREAK_PREFS_HIGH_SCORE, highScore)
            .putInt(STREAK_PREFS_LEVEL, currentLevel)
            .apply();
    }

    /**
     * Every request built in this class carries the ccf_push tag, so one cancel-by-tag clears
     * slot, offline, level-fail, resource-ready and debug jobs. The listed flags and the retention
     * cascade request are reset so later restores start from unscheduled state.
     */
    public static void cancelAllLocalPush()
    {
        Context ctx = appContext;
        if(ctx == null) return;
        WorkManager wm = getWorkManagerOrNull(ctx, "cancelAllLocalPush");
        if(wm != null) wm.cancelAllWorkByTag("ccf_push");
        NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm != null)
        {
            nm.cancel(PUSH_SLOT_A);
            nm.cancel(PUSH_SLOT_B);
            nm.cancel(PUSH_SLOT_OFFLINE);
            nm.cancel(PUSH_SLOT_LEVEL_FAIL);
            CCFNotificationHelper.cancelRetentionNotifications(nm);
        }
        ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(RETENTION_CASCADE_REQUESTED, false)
            .putBoolean("slot_A_scheduled", false)
            .putBoolean("slot_B_scheduled", false)
            .putBoolean("offline_push_scheduled", false)
            .putBoolean("level_fail_scheduled", false)
            .putBoolean("streak_scheduled", false)
            .putBoolean("slot_A_visible", false)
            .putBoolean("slot_B_visible", false)
            .putBoolean("offline_push_visible", false)
            .putBoolean("level_fail_visible", false)
            .putBoolean("streak_visible", false)
            .apply();
        Log.d(TAG, "cancelAllLocalPush: WorkManager queue cleared + visible notifications removed");
    }

    /**
     * Stores both flags, then only a change of the local flag from on to off triggers a full
     * cancel; turning it back on does not reschedule, and if saving fails nothing is cancelled.
     */
    public static void setPushKillSwitchesFromUnity(boolean localEnabled, boolean remoteEnabled)
    {
        Context ctx = appContext;
        if(ctx == null) return;
        boolean oldLocal;
        try
        {
            SharedPreferences sp = ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);
            oldLocal = sp.getBoolean(PUSH_STATE_LOCAL_RC_ENABLED, true);
            sp.edit()
                .putBoolean(PUSH_STATE_LOCAL_RC_ENABLED, localEnabled)
                .putBoolean(PUSH_STATE_REMOTE_RC_ENABLED, remoteEnabled)
                .apply();
        }
        catch(Throwable e)
        {
            Log.w(TAG, "setPushKillSwitchesFromUnity persist failed", e);
            return;
        }
        if(oldLocal && !localEnabled)
            applyLocalPushKillSwitchIfNeeded("unity_exp");
    }

    /**
     * Keeps a single pending open, so a newer tap overwrites an unread one. An empty copy id falls
     * back to the campaign id and an empty source to local.
     */
    private static void storePendingPushOpen(String slotKey, String campaignId, String copyId,
        String title, String body, String source, String deeplink)
    {
        Context ctx = appContext;
        if(ctx == null) return;
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("slot_key", slotKey == null ? "" : slotKey);
            obj.put("campaign", campaignId == null ? "" : campaignId);
            obj.put("copy_id", TextUtils.isEmpty(copyId) ? (campaignId == null ? "" : campaignId) : copyId);
            obj.put("title", title == null ? "" : title);
            obj.put("body", body == null ? "" : body);
            obj.put("source", TextUtils.isEmpty(source) ? "local" : source);
            obj.put("deeplink", deeplink == null ? "" : deeplink);
            obj.put("priority", getLocalPushPriority(slotKey));
            obj.put("ts_ms", System.currentTimeMillis());
            ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString(PUSH_STATE_PENDING_OPEN_JSON, obj.toString())
                .apply();
        }
        catch(Throwable e)
        {
            Log.w(TAG, "storePendingPushOpen failed", e);
        }
    }

    /**
     * Retention keys are reported with push_type retention while slot_key keeps the exact key;
     * priority comes from the shared table. A null context or empty event name sends nothing.
     */
    public static void reportLocalPushEvent(Context context, String eventName, String pushType, int notifId, int delaySec, String reason, String title)
    {
        if(context == null || TextUtils.isEmpty(eventName)) return;
        try
        {
            Bundle params = new Bundle();
            params.putString("slot_key", pushType == null ? "" : pushType);
            params.putString("push_type", isRetentionSlot(pushType) ? "retention" : pushType);
            params.putString("reason", reason == null ? "" : reason);
            params.putString("title", title == null ? "" : title);
            params.putInt("notif_id", notifId);
            params.putInt("delay_sec", delaySec);
            params.putInt("priority", getLocalPushPriority(pushType));
            params.putLong("ts_ms", System.currentTimeMillis());
            FirebaseAnalytics.getInstance(context.getApplicationContext()).logEvent(eventName, params);
        }
        catch(Exception e)
        {
            Log.w(TAG, "LocalPush: report failed for " + eventName, e);
        }
    }

    /**
     * WorkManager.getInstance throws IllegalStateException when WorkManager has not been
     * initialised; returning null lets callers skip the work step and record the push as not
     * scheduled.
     */
    private static WorkManager getWorkManagerOrNull(Context context, String operation)
    {
        try
        {
            if(context == null) return null;
            return WorkManager.getInstance(context.getApplicationContext());
        }
        catch(IllegalStateException e)
        {
            Log.w(TAG, "WorkManager unavailable during " + operation, e);
            return null;
        }
        catch(Throwable e)
        {
            Log.w(TAG, "WorkManager lookup failed during " + operation, e);
            return null;
        }
    }

    /**
     * Stores a payload so a later tap can be matched by delivery id: expired entries are pruned,
     * the payload is stamped with the current time and stored, overwriting the same id, then the
     * store is trimmed. commit makes the write synchronous and its result is returned.
     */
    public static boolean storeTrustedNotificationPayload(
        Context context,
        String deliveryId,
        String slotKey,
        String campaignId,
        String copyId,
        String title,
        String body,
        String source,
        String deeplink
    )
    {
        if(context == null || TextUtils.isEmpty(deliveryId)) return false;
        // The lock covers the read-modify-write of the whole JSON store, so concurrent store,
        // consume and remove calls in this process do not lose each other's changes.
        synchronized(PUSH_PAYLOAD_LOCK)
        {
            try
            {
                Context appCtx = context.getApplicationContext();
                SharedPreferences sp = appCtx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);
                JSONObject store = parseJsonObject(sp.getString(PUSH_STATE_TRUSTED_PAYLOADS_JSON, ""));
                long now = System.currentTimeMillis();
                pruneTrustedPayloads(store, now);

                JSONObject payload = new JSONObject();
                payload.put("slot_key", slotKey == null ? "" : slotKey);
                payload.put("campaign", campaignId == null ? "" : campaignId);
                payload.put("copy_id", copyId == null ? "" : copyId);
                payload.put("title", title == null ? "" : title);
                payload.put("body", body == null ? "" : body);
                payload.put("source", TextUtils.isEmpty(source) ? "local" : source);
                payload.put("deeplink", deeplink == null ? "" : deeplink);
                payload.put("ts_ms", now);
                store.put(deliveryId, payload);
                trimTrustedPayloads(store);

                return sp.edit().putString(PUSH_STATE_TRUSTED_PAYLOADS_JSON, store.toString()).commit();
            }
            catch(Throwable e)
            {
                Log.w(TAG, "storeTrustedNotificationPayload failed", e);
                return false;
            }
        }
    }

    /**
     * Single use: the entry is removed and written back before it is validated, so a replayed
     * delivery id finds nothing. Missing, zero-timestamp or older-than-30-days payloads yield
     * null.
     */
    private static JSONObject consumeTrustedNotificationPayload(Context context, String deliveryId)
    {
        if(context == null || TextUtils.isEmpty(deliveryId)) return null;
        synchronized(PUSH_PAYLOAD_LOCK)
        {
            try
            {
                Context appCtx = context.getApplicationContext();
                SharedPreferences sp = appCtx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);
                JSONObject store = parseJsonObject(sp.getString(PUSH_STATE_TRUSTED_PAYLOADS_JSON, ""));
                JSONObject payload = store.optJSONObject(deliveryId);
                store.remove(deliveryId);
                sp.edit().putString(PUSH_STATE_TRUSTED_PAYLOADS_JSON, store.toString()).apply();
                if(payload == null) return null;
                long tsMs = payload.optLong("ts_ms", 0L);
                if(tsMs <= 0L) return null;
                long now = System.currentTimeMillis();
                if(now - tsMs > TRUSTED_PAYLOAD_TTL_MS) return null;
                return payload;
            }
            catch(Throwable e)
            {
                Log.w(TAG, "consumeTrustedNotificationPayload failed", e);
                return null;
            }
        }
    }

    /**
     * Drops a payload by delivery id without returning it; an unknown id leaves the contents
     * unchanged, though the store is still written back.
     */
    public static void removeTrustedNotificationPayload(Context context, String deliveryId)
    {
        if(context == null || TextUtils.isEmpty(deliveryId)) return;
        synchronized(PUSH_PAYLOAD_LOCK)
        {
            try
            {
                Context appCtx = context.getApplicationContext();
                SharedPreferences sp = appCtx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);
                JSONObject store = parseJsonObject(sp.getString(PUSH_STATE_TRUSTED_PAYLOADS_JSON, ""));
                store.remove(deliveryId);
                sp.edit().putString(PUSH_STATE_TRUSTED_PAYLOADS_JSON, store.toString()).commit();
            }
            catch(Throwable e)
            {
                Log.w(TAG, "removeTrustedNotificationPayload failed", e);
            }
        }
    }

    /**
     * Empty or unparsable text yields an empty store, so a corrupt value is replaced on the next
     * write.
     */
    private static JSONObject parseJsonObject(String raw)
    {
        if(TextUtils.isEmpty(raw)) return new JSONObject();
        try
        {
            return new JSONObject(raw);
        }
        catch(Throwable e)
        {
            return new JSONObject();
        }
    }

    /**
     * Removes through the iterator while walking keys; an entry that is not an object or lacks
     * ts_ms counts as timestamp 0 and is dropped.
     */
    private static void pruneTrustedPayloads(JSONObject store, long now)
    {
        Iterator<String> keys = store.keys();
        while(keys.hasNext())
        {
            String key = keys.next();
            JSONObject payload = store.optJSONObject(key);
            long tsMs = payload == null ? 0L : payload.optLong("ts_ms", 0L);
            if(tsMs <= 0L || now - tsMs > TRUSTED_PAYLOAD_TTL_MS)
            {
                keys.remove();
            }
        }
    }

    /**
     * Evicts the oldest entry one at a time until TRUSTED_PAYLOAD_MAX remain, with untimed entries
     * counted as 0 and going first; 51 entries after a store lose the one with the smallest ts_ms.
     * The null check stops the loop if no key beats Long.MAX_VALUE.
     */
    private static void trimTrustedPayloads(JSONObject store)
    {
        while(store.length() > TRUSTED_PAYLOAD_MAX)
        {
            Iterator<String> keys = store.keys();
            String oldestKey = null;
            long oldestTs = Long.MAX_VALUE;
            while(keys.hasNext())
            {
                String key = keys.next();
                JSONObject payload = store.optJSONObject(key);
                long tsMs = payload == null ? 0L : payload.optLong("ts_ms", 0L);
                if(tsMs < oldestTs)
                {
                    oldestTs = tsMs;
                    oldestKey = key;
                }
            }
            if(oldestKey == null) break;
            store.remove(oldestKey);
        }
    }

    /**
     * Shared monitor for the three trusted-payload methods.
     */
    private static final Object PUSH_PAYLOAD_LOCK = new Object();

    /**
     * Appends one receipt to a JSON array capped at PENDING_RECV_MAX by dropping the oldest; a
     * corrupt array is replaced by a new one, and a scheduledAtMs of zero or less falls back to
     * the current time.
     */
    public static void appendPendingPushRecv(Context context, String pushType, String campaignId,
                                             String copyId, String source, long scheduledAtMs)
    {
        if(context == null) return;
        try
        {
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);
            String raw = sp.getString(PUSH_STATE_PENDING_RECV_JSON, "");

            JSONArray arr;
            if(TextUtils.isEmpty(raw))
                arr = new JSONArray();
            else
            {
                try { arr = new JSONArray(raw); }
                catch(Throwable e) { arr = new JSONArray(); }
            }

            if(arr.length() >= PENDING_RECV_MAX)
            {
                JSONArray trimmed = new JSONArray();
                // Example: at 50 entries start is 1, so indices 1 to 49 are kept and the new
                // receipt makes 50 again.
                int start = arr.length() - (PENDING_RECV_MAX - 1);
                for(int i = start; i < arr.length(); ++i)
                    trimmed.put(arr.opt(i));
                arr = trimmed;
            }

            JSONObject obj = new JSONObject();
            obj.put("slot_key", pushType == null ? "" : pushType);
            obj.put("campaign", campaignId == null ? "" : campaignId);
            obj.put("copy_id", TextUtils.isEmpty(copyId) ? (campaignId == null ? "" : campaignId) : copyId);
            obj.put("source", TextUtils.isEmpty(source) ? "local" : source);
            obj.put("priority", getLocalPushPriority(pushType));
            obj.put("ts_ms", scheduledAtMs > 0L ? scheduledAtMs : System.currentTimeMillis());
            arr.put(obj);

            sp.edit().putString(PUSH_STATE_PENDING_RECV_JSON, arr.toString()).apply();
        }
        catch(Throwable e)
        {
            Log.w(TAG, "appendPendingPushRecv failed", e);
        }
    }

}
