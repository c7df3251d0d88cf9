/*
 * Decides, each time WorkManager fires a scheduled push slot, whether to post a notification,
 * passing the slot through a chain of gates. doWork initialises CCFPushCore and then runs all
 * handling under one static lock. The slot key in the input data picks one of three paths: remote,
 * policy-managed or legacy. Each path reads and writes the shared "ccf_push_prefs" file, mainly
 * per-slot "_scheduled", "_visible" and "_shown_at" keys and the "last_push_at" timestamp. The
 * managed and remote paths both check "last_push_at" for the rate gap. Every branch returns
 * Result.success, so a skip is recorded in prefs or events, and WorkManager never retries it.
 */
package com.dravorio.cakecrush.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * CCFPushSlotWorker.java
 *
 * WorkManager worker that fires when a scheduled push slot arrives.
 * Handles legacy slots, policy-managed slots and the remote-push path.
 */
public class CCFPushSlotWorker extends Worker {

    private static final String TAG = "CCFPushSlotWorker";

    public static final String TAG_PUSH = "ccf_push";

    /**
     * Slot key that sends work to the remote path. It also prefixes the remote prefs keys and is
     * the default campaign when the input has none.
     */
    public static final String SLOT_REMOTE = "remote_push";

    /** Serializes deliveries so only one slot is processed at a time. */
    private static final Object DELIVERY_LOCK = new Object();

    // ── Keys passed in Data by scheduler ─────────────────────────────────────
    public static final String KEY_SLOT          = "slot_key";
    /**
     * A missing id reads as 0 and is passed unchanged to every event report and notification call.
     */
    public static final String KEY_NOTIF_ID      = "notif_id";
    public static final String KEY_TITLE         = "push_title";
    public static final String KEY_BODY          = "push_body";
    /**
     * In the remote path this is matched against bundled string resources. In the legacy path a
     * non-empty value replaces the slot key as the campaign.
     */
    public static final String KEY_COPY_ID       = "push_copy_id";
    public static final String KEY_CAMPAIGN      = "push_campaign";
    public static final String KEY_DEEPLINK      = "push_deeplink";
    public static final String KEY_DELIVERY_ID   = "push_delivery_id";
    /**
     * Read only by the remote path, where true bypasses just the recent-activity check. Quiet
     * hours, the rate cap and the notification setting still apply.
     */
    public static final String KEY_FORCE         = "push_force";

    public CCFPushSlotWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Returns from inside the synchronized block, so the lock is released however the handler
     * exits.
     */
    @NonNull
    @Override
    public Result doWork() {
        // Called before the lock is taken, so workers that are waiting to deliver may each run
        // init at the same time.
        CCFPushCore.init(getApplicationContext());
        // The lock is a static field, so it serialises deliveries across every worker instance in
        // this process.
        synchronized (DELIVERY_LOCK) {
            return doWorkSerialized();
        }
    }

    @NonNull
    private Result doWorkSerialized() {
        final Data inputData = getInputData();
        final String slotKey = inputData.getString(KEY_SLOT);
        final int notifId    = inputData.getInt(KEY_NOTIF_ID, 0);

        // A malformed request counts as finished rather than failed, which stops WorkManager from
        // retrying it.
        if (slotKey == null || slotKey.isEmpty()) {
            Log.w(TAG, "doWork: missing slot_key, skipping");
            return Result.success();
        }

        final Context ctx   = getApplicationContext();
        // Every path reads and writes this one file, and builds its keys by adding a suffix to the
        // slot key.
        final SharedPreferences prefs = ctx.getSharedPreferences("ccf_push_prefs", Context.MODE_PRIVATE);

        // The remote slot branches off before the local-push and user toggles below, then runs its
        // own remote-config and user checks.
        if (SLOT_REMOTE.equals(slotKey)) {
            return runRemoteSlot(ctx, prefs, notifId, inputData);
        }

        final boolean isManaged       = CCFPushPolicyEngine.isManagedSlot(slotKey);
        // offline_push is handled differently in every managed skip path. It is never re-enqueued;
        // only its _scheduled flag is cleared.
        final boolean isOfflineReengage = "offline_push".equals(slotKey);

        if (!CCFPushCore.isLocalPushEnabled()) {
            CCFPushCore.reportLocalPushEvent(
                    ctx, "local_push_receive_skip",
                    slotKey, notifId, 0, "rc_disabled", "");
            // Managed slots other than offline_push keep their daily cadence by rescheduling.
            // Every other slot only has its _scheduled flag cleared.
            if (isManaged && !isOfflineReengage) {
                CCFPushCore.enqueueSlotNextDay(ctx, slotKey, notifId);
            } else {
                prefs.edit()
                        .putBoolean(slotKey + "_scheduled", false)
                        .apply();
            }
            return Result.success();
        }

        // Handled exactly like the remote-config gate above; only the reported reason differs.
        if (!CCFPushCore.isUserPushEnabled()) {
            CCFPushCore.reportLocalPushEvent(
                    ctx, "local_push_receive_skip",
                    slotKey, notifId, 0, "user_disabled", "");
            if (isManaged && !isOfflineReengage) {
                CCFPushCore.enqueueSlotNextDay(ctx, slotKey, notifId);
            } else {
                prefs.edit()
                        .putBoolean(slotKey + "_scheduled", false)
                        .apply();
            }
            return Result.success();
        }

        if (isManaged) {
            return runManagedSlot(ctx, prefs, slotKey, notifId, isOfflineReengage);
        }

        // Any key that is not remote and not managed falls through to the legacy path.
        return runLegacySlot(ctx, prefs, slotKey, notifId, inputData);
    }

    /**
     * Looks up bundled copy for a copy id; falls back to the inline text when no
     * resource exists or the resource needs format arguments.
     */
    @Nullable
    private static String resolveRemoteCopy(
            @NonNull Context context,
            @Nullable String copyId,
            boolean wantTitle,
            @Nullable String inlineFallback) {
        // A null context or empty copy id skips the resource lookup and returns the inline text as
        // is, which may itself be null.
        if (context == null || TextUtils.isEmpty(copyId)) {
            return inlineFallback;
        }
        // Characters outside letters, digits and underscore become underscores to form a resource
        // name. For example, copy id "spring-sale.v2" with wantTitle true looks up
        // "spring_sale_v2_title".
        final String base = copyId.replaceAll("[^A-Za-z0-9_]", "_");
        final String resourceName = base + (wantTitle ? "_title" : "_body");
        int resId = context.getResources().getIdentifier(
                resourceName, "string", context.getPackageName());
        // Only bodies fall back to the bare base name. "spring_sale_v2_body" retries as
        // "spring_sale_v2", while a missing title goes straight to the inline text.
        if (!wantTitle && resId == 0) {
            resId = context.getResources().getIdentifier(base, "string", context.getPackageName());
        }
        if (resId == 0) {
            return inlineFallback;
        }
        try {
            String value = context.getString(resId);
            // A positional placeholder such as %1$s means the string needs format arguments this
            // path cannot supply, so the inline text is preferred. With no inline text, the raw
            // template is still returned below.
            if (value.matches(".*%\\d+\\$[a-zA-Z].*")
                    && !TextUtils.isEmpty(inlineFallback)) {
                return inlineFallback;
            }
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        } catch (Throwable t) {
            Log.w(TAG, "remote copy resolve failed resource=" + resourceName, t);
        }
        // Reached when the resource string is empty or the lookup threw.
        return inlineFallback;
    }

    /**
     * Unlike the managed and remote paths, legacy shows never read or write last_push_at, so they
     * bypass the shared rate gap and do not count toward it.
     */
    @NonNull
    private Result runLegacySlot(
            @NonNull Context ctx,
            @NonNull SharedPreferences prefs,
            @NonNull String slotKey,
            int notifId,
            @NonNull Data inputData
    ) {
        final String title    = inputData.getString(KEY_TITLE);
        final String body     = inputData.getString(KEY_BODY);
        final String copyId   = inputData.getString(KEY_COPY_ID);
        // For example, a null or empty copy id with slot "streak" gives campaign "streak".
        final String campaign = copyId != null && !copyId.isEmpty() ? copyId : slotKey;
        final long now        = System.currentTimeMillis();

        // Keys starting with "test_" skip the priority check and go straight to the
        // notification-setting gate.
        if (!slotKey.startsWith("test_")
                && CCFPushCore.hasHigherPriorityScheduledPush(ctx, slotKey)) {
            // Records when and why the slot was dropped. Nothing is re-enqueued, so the slot stays
            // unscheduled until something schedules it again.
            prefs.edit()
                    .putBoolean(slotKey + "_scheduled", false)
                    .putLong(slotKey + "_skipped_at", now)
                    .putString(slotKey + "_skip_reason", "higher_priority_pending")
                    .apply();
            CCFPushCore.reportLocalPushEvent(
                    ctx, "local_push_receive_skip",
                    slotKey, notifId, 0, "higher_priority_pending", title);
            Log.d(TAG, slotKey + " (legacy) deferred to higher-priority slot");
            return Result.success();
        }

        // The legacy path also clears _visible here, which the managed path's equivalent branch
        // does not do.
        if (!CCFNotificationHelper.areNotificationsEnabled(ctx)) {
            prefs.edit()
                    .putBoolean(slotKey + "_scheduled", false)
                    .putBoolean(slotKey + "_visible", false)
                    .apply();
            CCFPushCore.reportLocalPushEvent(
                    ctx, "local_push_receive_skip",
                    slotKey, notifId, 0, "notifications_disabled", title);
            Log.d(TAG, slotKey + " (legacy) skipped reason=notifications_disabled");
            return Result.success();
        }

        final boolean shown = CCFNotificationHelper.showNotification(
                ctx, title, body, campaign, slotKey, "", slotKey, notifId);

        if (shown) {
            SharedPreferences.Editor ed = prefs.edit()
                    .putBoolean(slotKey + "_scheduled", false)
                    .putBoolean(slotKey + "_visible", true)
                    .putLong(slotKey + "_shown_at", now);
            // Only the streak slot keeps a history. The new list is built from the current prefs
            // and written in the same edit as the show markers.
            if ("streak".equals(slotKey)) {
                ed.putString("streak_pushed_history",
                        CCFPushCore.appendStreakHistoryEntry(prefs, now));
            }
            ed.apply();
            CCFPushCore.reportLocalPushEvent(
                    ctx, "local_push_shown",
                    slotKey, notifId, 0, "ok", title);
            // For legacy slots the slot key also fills the campaign argument, and the campaign
            // value fills the copy-id argument.
            CCFPushCore.appendPendingPushRecv(ctx, slotKey, slotKey, campaign, "local", now);
            Log.d(TAG, slotKey + " (legacy) fired title=\"" + title + "\"");
        } else {
            prefs.edit()
                    .putBoolean(slotKey + "_scheduled", false)
                    .putBoolean(slotKey + "_visible", false)
                    .putLong(slotKey + "_show_failed_at", now)
                    .apply();
            CCFPushCore.reportLocalPushEvent(
                    ctx, "local_push_show_failed",
                    slotKey, notifId, 0, "notify_failed", title);
            Log.w(TAG, slotKey + " (legacy) notification show failed");
        }

        // A failed show is recorded in prefs and events but still reported as success, so it is
        // not retried.
        return Result.success();
    }

    /**
     * Runs gates in this order: recent activity, quiet hours, the 3-hour rate cap, payload choice,
     * then the notification setting. pickPayload is only reached after every timing gate has
     * passed.
     */
    @NonNull
    private Result runManagedSlot(
            @NonNull Context ctx,
            @NonNull SharedPreferences prefs,
            @NonNull String slotKey,
            int notifId,
            boolean isOfflineReengage
    ) {
        final long now = System.currentTimeMillis();

        // R1: skip when the player was active within the last 30 minutes
        if (!isOfflineReengage) {
            // 0 means no play has been recorded, so R1 cannot trigger.
            final long lastActive = prefs.getLong("streak_last_play_at", 0L);
            // Recent play defers the slot to the next day instead of dropping it. offline_push
            // never reaches this check.
            if (lastActive > 0L
                    && (now - lastActive) < CCFPushCore.SLOT_SUPPRESS_MS) {
                CCFPushCore.reportLocalPushEvent(
                        ctx, "local_push_receive_skip",
                        slotKey, notifId, 0, "r1_recent_active", "");
                Log.d(TAG, slotKey + " skipped reason=r1_recent_active");
                CCFPushCore.enqueueSlotNextDay(ctx, slotKey, notifId);
                return Result.success();
            }
        }

        // Quiet hours also apply to offline_push, which is then dropped by clearing its flag
        // rather than rescheduled.
        if (CCFPushCore.isQuietHours(now)) {
            CCFPushCore.reportLocalPushEvent(
                    ctx, "local_push_receive_skip",
                    slotKey, notifId, 0, "r2_quiet_hours", "");
            Log.d(TAG, slotKey + " skipped reason=r2_quiet_hours");
            if (isOfflineReengage) {
                prefs.edit()
                        .putBoolean(slotKey + "_scheduled", false)
                        .apply();
            } else {
                CCFPushCore.enqueueSlotNextDay(ctx, slotKey, notifId);
            }
            return Result.success();
        }

        // R3: at most one push every 3 hours
        final long lastPushAt = prefs.getLong("last_push_at", 0L);
        // Both managed and remote shows write last_push_at, so they share this cap.
        if (lastPushAt > 0L
                && (now - lastPushAt) < CCFPushCore.PUSH_MIN_GAP_MS) {
            CCFPushCore.reportLocalPushEvent(
                    ctx, "local_push_receive_skip",
                    slotKey, notifId, 0, "r3_rate_cap_3h", "");
            Log.d(TAG, slotKey + " skipped reason=r3_rate_cap_3h");
            if (isOfflineReengage) {
                prefs.edit()
                        .putBoolean(slotKey + "_scheduled", false)
                        .apply();
            } else {
                CCFPushCore.enqueueSlotNextDay(ctx, slotKey, notifId);
            }
            return Result.success();
        }

        final CCFPushPolicyEngine.Payload payload =
                CCFPushPolicyEngine.pickPayload(ctx, slotKey, prefs);
        // A null payload means the policy engine chose nothing to send for this slot.
        if (payload == null) {
            CCFPushCore.reportLocalPushEvent(
                    ctx, "local_push_receive_skip",
                    slotKey, notifId, 0, "policy_no_payload", "");
            if (isOfflineReengage) {
                prefs.edit()
                        .putBoolean(slotKey + "_scheduled", false)
                        .apply();
            } else {
                CCFPushCore.enqueueSlotNextDay(ctx, slotKey, notifId);
            }
            return Result.success();
        }

        // Unlike the other skips here, disabled notifications only clear the flag and return, so
        // the slot is not re-enqueued by this path.
        if (!CCFNotificationHelper.areNotificationsEnabled(ctx)) {
            prefs.edit()
                    .putBoolean(slotKey + "_scheduled", false)
                    .apply();
            CCFPushCore.reportLocalPushEvent(
                    ctx, "local_push_receive_skip",
                    slotKey, notifId, 0, "notifications_disabled", payload.title);
            Log.d(TAG, slotKey + " skipped reason=notifications_disabled (no re-enqueue)");
            return Result.success();
        }

        final boolean shown = CCFNotificationHelper.showNotification(
                ctx,
                payload.title,
                payload.body,
                payload.copyId,
                slotKey,
                "",
                payload.campaign,
                notifId);

        // last_push_at is stamped only on a successful show, so a failed show does not start the
        // rate gap. The chosen campaign also gets a _consumed_at timestamp.
        if (shown) {
            prefs.edit()
                    .putLong("last_push_at", now)
                    .putLong(payload.campaign + "_consumed_at", now)
                    .putBoolean(slotKey + "_scheduled", false)
                    .putBoolean(slotKey + "_visible", true)
                    .putLong(slotKey + "_shown_at", now)
                    .apply();
            CCFPushCore.reportLocalPushEvent(
                    ctx, "local_push_shown",
                    slotKey, notifId, 0, payload.campaign, payload.title);
            CCFPushCore.appendPendingPushRecv(
                    ctx, slotKey, payload.campaign, payload.copyId, "local", now);
            Log.d(TAG, slotKey + " fired campaign=" + payload.campaign
                    + " notif_id=" + notifId);
        } else {
            prefs.edit()
                    .putBoolean(slotKey + "_scheduled", false)
                    .apply();
            CCFPushCore.reportLocalPushEvent(
                    ctx, "local_push_show_failed",
                    slotKey, notifId, 0, "notify_failed", payload.title);
            Log.w(TAG, slotKey + " notification show failed");
        }

        // Whether shown or failed, a managed slot other than offline_push is rescheduled for the
        // next day.
        if (!isOfflineReengage) {
            CCFPushCore.enqueueSlotNextDay(ctx, slotKey, notifId);
        }
        return Result.success();
    }

    /**
     * Remote delivery: resolves copy, then applies the R1/R2/R3 gates before showing.
     */
    @NonNull
    private Result runRemoteSlot(
            @NonNull Context ctx,
            @NonNull SharedPreferences prefs,
            int notifId,
            @NonNull Data inputData
    ) {
        final long now = System.currentTimeMillis();
        final String fallbackTitle = inputData.getString(KEY_TITLE);
        final String fallbackBody = inputData.getString(KEY_BODY);
        final String copyId = inputData.getString(KEY_COPY_ID);
        final String campaign = inputData.getString(KEY_CAMPAIGN);
        final String deeplink = inputData.getString(KEY_DEEPLINK);
        final String deliveryId = inputData.getString(KEY_DELIVERY_ID);
        final boolean force = inputData.getBoolean(KEY_FORCE, false);
        // A null copy id becomes "", which makes resolveRemoteCopy return the inline fallback
        // without any resource lookup.
        final String cid = copyId != null ? copyId : "";
        // A missing or empty campaign defaults to "remote_push".
        final String camp = (campaign != null && !campaign.isEmpty()) ? campaign : SLOT_REMOTE;

        final String resolvedTitle = resolveRemoteCopy(ctx, cid, true, fallbackTitle);
        final String resolvedBody = resolveRemoteCopy(ctx, cid, false, fallbackBody);
        // Both texts must end up non-empty. Every remote skip from here on only reports an event
        // and returns, writing no prefs and scheduling nothing.
        if (TextUtils.isEmpty(resolvedTitle) || TextUtils.isEmpty(resolvedBody)) {
            CCFPushCore.reportLocalPushEvent(
                    ctx, "remote_push_skip",
                    SLOT_REMOTE, notifId, 0, "invalid_copy", resolvedTitle);
            Log.w(TAG, "remote_push skipped: title/body unresolved copy_id=" + cid);
            return Result.success();
        }

        if (!CCFPushCore.refreshAndIsRemotePushEnabled(ctx)) {
            CCFPushCore.reportLocalPushEvent(
                    ctx, "remote_push_skip",
                    SLOT_REMOTE, notifId, 0, "rc_disabled", resolvedTitle);
            return Result.success();
        }
        if (!CCFPushCore.isUserPushEnabled()) {
            CCFPushCore.reportLocalPushEvent(
                    ctx, "remote_push_skip",
                    SLOT_REMOTE, notifId, 0, "user_disabled", resolvedTitle);
            return Result.success();
        }

        if (!force) {
            final long lastActive = prefs.getLong("streak_last_play_at", 0L);
            if (lastActive > 0L
                    && (now - lastActive) < CCFPushCore.SLOT_SUPPRESS_MS) {
                CCFPushCore.reportLocalPushEvent(
                        ctx, "remote_push_skip",
                        SLOT_REMOTE, notifId, 0, "r1_recent_active", resolvedTitle);
                return Result.success();
            }
        }

        if (CCFPushCore.isQuietHours(now)) {
            CCFPushCore.reportLocalPushEvent(
                    ctx, "remote_push_skip",
                    SLOT_REMOTE, notifId, 0, "r2_quiet_hours", resolvedTitle);
            return Result.success();
        }

        // Uses the same last_push_at key as managed shows, so a recent managed push also holds
        // back a remote one.
        final long lastPushAt = prefs.getLong("last_push_at", 0L);
        if (lastPushAt > 0L
                && (now - lastPushAt) < CCFPushCore.PUSH_MIN_GAP_MS) {
            CCFPushCore.reportLocalPushEvent(
                    ctx, "remote_push_skip",
                    SLOT_REMOTE, notifId, 0, "r3_rate_cap_3h", resolvedTitle);
            return Result.success();
        }

        if (!CCFNotificationHelper.areNotificationsEnabled(ctx)) {
            CCFPushCore.reportLocalPushEvent(
                    ctx, "remote_push_skip",
                    SLOT_REMOTE, notifId, 0, "notifications_disabled", resolvedTitle);
            Log.d(TAG, "remote_push skipped reason=notifications_disabled");
            return Result.success();
        }

        // The ten-argument form also passes the deeplink (which may be null), the "remote" source
        // and the delivery id.
        final boolean shown = CCFNotificationHelper.showNotification(
                ctx,
                resolvedTitle,
                resolvedBody,
                cid,
                SLOT_REMOTE,
                deeplink,
                camp,
                notifId,
                "remote",
                deliveryId);

        if (shown) {
            // The remote path keeps no _scheduled flag; it records only visibility, the show time
            // and the shared rate timestamp.
            prefs.edit()
                    .putLong("last_push_at", now)
                    .putBoolean(SLOT_REMOTE + "_visible", true)
                    .putLong(SLOT_REMOTE + "_shown_at", now)
                    .apply();
            CCFPushCore.reportLocalPushEvent(
                    ctx, "remote_push_shown",
                    SLOT_REMOTE, notifId, 0, camp, resolvedTitle);
            CCFPushCore.appendPendingPushRecv(
                    ctx, SLOT_REMOTE, camp, cid, "remote", now);
            Log.d(TAG, "remote_push fired campaign=" + camp + " notif_id=" + notifId);
        } else {
            // A failed remote show changes no prefs, so it does not affect the rate gap.
            CCFPushCore.reportLocalPushEvent(
                    ctx, "remote_push_show_failed",
                    SLOT_REMOTE, notifId, 0, "notify_failed", resolvedTitle);
            Log.w(TAG, "remote_push notification show failed");
        }
        return Result.success();
    }
}
