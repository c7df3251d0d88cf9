/*
 * Pins down the rules the push jobs apply before posting: the managed-slot gates (recent play,
 * quiet hours, the three-hour cap, notifications off), the order in which CCFPushPolicyEngine
 * picks a payload, where resource and offline pushes land in time, priorities, the kill and user
 * switches, the capped stores in SharedPreferences, and how remote copy is resolved. Most tests
 * seed prefs with commit, so state is in place at once; they then drive a single entry point and
 * read back notifications, enqueued work or prefs. clockAt moves the local clock by changing the
 * default time zone, so elapsed-time keys written with ago stay valid.
 */
package com.dravorio.cakecrush.push;

import static com.dravorio.cakecrush.push.PushJobsTest.receiveRemote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;

/** The rules that the push jobs rest on: gates, policy order, deferral, priorities, switches, stores. */
public class PushRulesTest extends PushTestSupport {

    /**
     * A wall-clock timestamp ms milliseconds before now, for seeding the time keys in prefs.
     */
    private static long ago(long ms) {
        return System.currentTimeMillis() - ms;
    }

    /**
     * Marks only the first request under uniqueName as due, leaving all other work waiting, so a
     * test can choose which push runs first.
     */
    private void runOnly(String uniqueName) throws Exception {
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work(uniqueName).get(0).getId());
    }

    /**
     * True if any work tagged ccf_push is still enqueued; used after debugTriggerSlot with a
     * delay, whose request the test checks by tag.
     */
    private boolean debugWorkPending() throws Exception {
        return anyEnqueued(WorkManager.getInstance(app).getWorkInfosByTag("ccf_push").get());
    }

    // ── Managed slot gates ───────────────────────────────────────────────────

    @Test
    public void recentPlaySkipsTheDailySlotButNotTheOfflinePush() throws Exception {
        // Play ten minutes ago counts as recent: slot_A posts nothing but still enqueues its next
        // run, while offline_push ignores this gate and posts.
        prefs().edit().putLong("streak_last_play_at", ago(10 * 60_000L)).commit();
        CCFPushCore.debugTriggerSlot(app, "slot_A", 0);
        assertTrue(notifications().isEmpty());
        assertTrue("the daily chain goes on", pending("slot_A"));

        CCFPushCore.debugTriggerSlot(app, "offline_push", 0);
        assertEquals(1, notifications().size());
    }

    @Test
    public void quietHoursMoveTheDailySlotAndDropTheOfflinePush() throws Exception {
        // At 23:00 slot_A stays enqueued for later, while offline_push is dropped and no work is
        // left for it.
        clockAt(23, false);
        CCFPushCore.debugTriggerSlot(app, "slot_A", 0);
        CCFPushCore.debugTriggerSlot(app, "offline_push", 0);
        assertTrue(notifications().isEmpty());
        assertTrue(pending("slot_A"));
        assertFalse(pending("offline_push"));
    }

    @Test
    public void threeHourCapHoldsLocalAndRemotePushes() throws Exception {
        // A push one hour ago is within the three-hour cap, so each path below is held: slot_B
        // waits, offline_push is neither enqueued nor flagged, and even a forced remote push is
        // not shown.
        prefs().edit().putLong("last_push_at", ago(HOUR)).commit();
        CCFPushCore.debugTriggerSlot(app, "slot_B", 0);
        CCFPushCore.onActivityPause(app);
        runDueWork();
        receiveRemote("m1", "copy_id", "reengage_a", "force", "1");
        assertTrue(notifications().isEmpty());
        assertTrue(pending("slot_B"));
        assertFalse(pending("offline_push"));
        // The default true makes this pass only if offline_push_scheduled was written as false.
        assertFalse(prefs().getBoolean("offline_push_scheduled", true));
    }

    @Test
    public void notificationsOffEndTheDailyChainAndCancelOnResume() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are switched off after the slots were enqueued, so it is the resume hook
        // that cancels them.
        CCFPushCore.scheduleTimeSlots();
        shadowOf(nm).setNotificationsEnabled(false);
        CCFPushCore.onActivityResume(app);
        assertFalse(pending("slot_A") || pending("slot_B"));

        // With notifications off, a slot neither posts nor enqueues its next-day run.
        CCFPushCore.debugTriggerSlot(app, "slot_A", 0);
        assertFalse(pending("slot_A"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void forceSkipsOnlyTheRecentPlayGateOfARemotePush() throws Exception {
        // Play ten minutes ago blocks m1, which has no force.
        prefs().edit().putLong("streak_last_play_at", ago(10 * 60_000L)).commit();
        receiveRemote("m1", "copy_id", "reengage_a");
        // At 23:00 even a forced push is held, so force does not lift quiet hours.
        clockAt(23, false);
        receiveRemote("m2", "copy_id", "reengage_a", "force", "1");
        assertTrue(notifications().isEmpty());

        clockAt(14, false);
        // At 14:00, with play still recent, force lets m3 post; each message needs its own id.
        receiveRemote("m3", "copy_id", "reengage_a", "force", "1");
        assertEquals(1, notifications().size());
    }

    // ── Policy engine order ──────────────────────────────────────────────────

    private CCFPushPolicyEngine.Payload pick(String slot) {
        // pickPayload reads and writes the given prefs, and picks can advance the fallback
        // rotation, so repeated calls in one test are not independent.
        return CCFPushPolicyEngine.pickPayload(app, slot, prefs());
    }

    @Test
    public void levelFailWinsForTwelveHoursUntilConsumed() {
        // Install 30 hours ago would alone pick day1; the level failure one hour earlier, at level
        // 12, takes precedence.
        prefs().edit().putLong("level_fail_scheduled_at", ago(HOUR))
                .putInt("streak_current_level", 12)
                .putLong("streak_install_at", ago(30 * HOUR)).commit();
        CCFPushPolicyEngine.Payload payload = pick("slot_A");
        assertEquals("level_fail", payload.campaign);
        assertEquals("Level 12 is still waiting for you. Try it again!", payload.body);

        // Once level_fail_consumed_at is set, the level-fail copy stops and day1 wins.
        prefs().edit().putLong("level_fail_consumed_at", ago(1000)).commit();
        assertEquals("day1", pick("slot_A").campaign);
        // A failure 13 hours old is outside the twelve-hour window, so day1 wins without
        // consumption.
        prefs().edit().putLong("level_fail_scheduled_at", ago(13 * HOUR))
                .remove("level_fail_consumed_at").commit();
        assertEquals("day1", pick("slot_A").campaign);
    }

    @Test
    public void onboardingDaysFireInTheirTwelveHourWindows() {
        SharedPreferences p = prefs();
        // Day1 is picked at 30 hours after install; at 40 hours no onboarding day applies and the
        // fallback rotation is used.
        p.edit().putLong("streak_install_at", ago(30 * HOUR)).commit();
        CCFPushPolicyEngine.Payload day1 = pick("slot_B");
        assertEquals("Welcome back", day1.title);
        assertEquals("day1", day1.copyId);

        p.edit().putLong("streak_install_at", ago(40 * HOUR)).commit();
        assertEquals("daily_fallback", pick("slot_B").campaign);

        // day1_consumed_at is set alongside the move to 50 hours, where day2 is picked; at 170
        // hours day7 is picked.
        p.edit().putLong("streak_install_at", ago(50 * HOUR)).putLong("day1_consumed_at", ago(HOUR)).commit();
        assertEquals("day2", pick("slot_B").campaign);
        p.edit().putLong("streak_install_at", ago(170 * HOUR)).commit();
        assertEquals("day7", pick("slot_B").campaign);
    }

    @Test
    public void streakTextsFollowIdleTimeSlotAndWeekend() {
        // Seventy-two idle hours, a high score of 500 and level 23 give slot_B the high-score copy
        // and slot_A the milestone copy: 25 − 23 = 2 levels to go.
        prefs().edit().putLong("streak_last_play_at", ago(72 * HOUR))
                .putInt("streak_high_score", 500).putInt("streak_current_level", 23).commit();
        assertEquals("streak_high_score", pick("slot_B").campaign);

        CCFPushPolicyEngine.Payload near = pick("slot_A");
        assertEquals("Only 2 to go", near.title);
        assertEquals("Just 2 more levels to reach level 25!", near.body);

        // After the milestone copy is consumed, slot_A falls back on a Wednesday but gets the
        // weekend copy on a Saturday at 14:00.
        prefs().edit().putLong("streak_milestone_near_consumed_at", ago(HOUR)).commit();
        assertEquals("daily_fallback", pick("slot_A").campaign);
        clockAt(14, true);
        assertEquals("streak_weekend_chill", pick("slot_A").campaign);
    }

    @Test
    public void fallbackRotationWrapsAround() {
        // An index of −1 gives the last entry, v12, whose title is empty; the next pick wraps to
        // v0, and the one after that gives v1, titled Sweet break.
        prefs().edit().putInt("fallback_idx", -1).commit();
        CCFPushPolicyEngine.Payload last = pick("slot_A");
        assertEquals("daily_fallback_v12", last.copyId);
        assertEquals("", last.title);
        assertEquals("Level 25 is calling. Ready to play?", last.body);

        CCFPushPolicyEngine.Payload first = pick("slot_A");
        assertEquals("daily_fallback_v0", first.copyId);
        assertEquals("Something new", first.title);
        assertEquals("Sweet break", pick("slot_A").title);
    }

    // ── Resource-ready and offline scheduling ────────────────────────────────

    @Test
    public void resourcePushInQuietHoursWaitsForNineAndNonPositiveDelayCancels() throws Exception {
        // At 19:00 a two-hour delay would land at 21:00, within quiet hours, so the trigger moves
        // to 09:00 the next day; 1 s of slack covers the time the test takes.
        clockAt(19, false);
        CCFPushCore.scheduleDailyBonusPush(2 * HOUR);
        Calendar nine = Calendar.getInstance();
        nine.add(Calendar.DAY_OF_YEAR, 1);
        nine.set(Calendar.HOUR_OF_DAY, 9);
        nine.set(Calendar.MINUTE, 0);
        nine.set(Calendar.SECOND, 0);
        nine.set(Calendar.MILLISECOND, 0);
        long triggerAt = prefs().getLong("daily_bonus_trigger_at", 0L);
        assertTrue(Math.abs(triggerAt - nine.getTimeInMillis()) < 1000L);

        // A delay of 0 cancels the pending daily_bonus instead of firing it.
        CCFPushCore.scheduleDailyBonusPush(0L);
        assertFalse(pending("daily_bonus"));
    }

    @Test
    public void offlinePushLandingInQuietHoursIsDropped() throws Exception {
        // Pausing at 14:00 enqueues offline_push; pausing again at 20:00 removes it, since that
        // push would land in quiet hours.
        CCFPushCore.onActivityPause(app);
        assertTrue(pending("offline_push"));
        clockAt(20, false);
        CCFPushCore.onActivityPause(app);
        assertFalse(pending("offline_push"));
    }

    // ── Priorities ───────────────────────────────────────────────────────────

    @Test
    public void pendingHigherPriorityPushDefersALowerOneButNotAnEqualOne() throws Exception {
        // A pending streak push defers wheel_ready but not day1, the equal case in the test name.
        prefs().edit().putBoolean("streak_scheduled", true).commit();
        assertFalse(CCFPushCore.hasHigherPriorityScheduledPush(app, "day1"));
        assertTrue(CCFPushCore.hasHigherPriorityScheduledPush(app, "wheel_ready"));
        prefs().edit().putBoolean("streak_scheduled", false).commit();

        // level_fail is pending while daily_bonus runs first, so daily_bonus is skipped with
        // higher_priority_pending, and only then does level_fail post.
        CCFPushCore.onLevelFailed(5);
        CCFPushCore.scheduleDailyBonusPush(60_000L);
        runOnly("daily_bonus");
        assertTrue(notifications().isEmpty());
        assertEquals("higher_priority_pending", prefs().getString("daily_bonus_skip_reason", ""));
        runOnly("level_fail");
        assertEquals(1, notifications().size());
    }

    // ── Switches ─────────────────────────────────────────────────────────────

    @Test
    public void onlyTurningTheLocalSwitchOffCancels() throws Exception {
        // A delay of 60 keeps the debug request enqueued; switching local off cancels it.
        CCFPushCore.debugTriggerSlot(app, "slot_A", 60);
        CCFPushCore.setPushKillSwitchesFromUnity(false, true);
        assertFalse(debugWorkPending());

        CCFPushCore.debugTriggerSlot(app, "slot_A", 60);
        // Sending off again while already off is no change, so the new debug request survives.
        CCFPushCore.setPushKillSwitchesFromUnity(false, true);
        assertTrue("re-sending off cancels nothing", debugWorkPending());
        CCFPushCore.scheduleTimeSlots();
        assertFalse(pending("slot_A"));

        // The surviving debug slot_A runs while local pushes are off: it posts nothing, yet
        // enqueues the slot's next run.
        runDueWork();
        assertTrue(notifications().isEmpty());
        assertTrue("a managed slot keeps its chain while off", pending("slot_A"));
    }

    @Test
    public void userSwitchOffStopsScheduledPushes() throws Exception {
        CCFPushCore.scheduleWheelReadyPush(60_000L);
        // The user switch is turned off after scheduling, so the worker itself must check it; the
        // default true shows wheel_ready_scheduled was written as false.
        CCFPushCore.setUserPushEnabled(false);
        runDueWork();
        assertTrue(notifications().isEmpty());
        assertFalse(prefs().getBoolean("wheel_ready_scheduled", true));
    }

    @Test
    public void withoutNotificationPermissionNothingIsScheduled() throws Exception {
        // With POST_NOTIFICATIONS denied, neither the daily slots nor level_fail enqueue any work.
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        CCFPushCore.scheduleTimeSlots();
        CCFPushCore.onLevelFailed(4);
        assertFalse(pending("slot_A") || pending("slot_B") || pending("level_fail"));
    }

    // ── Stores ───────────────────────────────────────────────────────────────

    private static Intent openIntent(String deliveryId) {
        // from_push marks an open from a notification; the delivery id must match an unexpired
        // stored payload to be reported.
        return new Intent().putExtra("from_push", true).putExtra("push_delivery_id", deliveryId);
    }

    private void store(String deliveryId) {
        // Stores a fixed payload under deliveryId; the call must return true.
        assertTrue(CCFPushCore.storeTrustedNotificationPayload(
                app, deliveryId, "slot_B", "camp", "copy", "T", "B", "local", ""));
    }

    @Test
    public void trustedPayloadIsOpenedOnceUnexpiredAndTrimmedToFifty() throws Exception {
        // An id that was never stored is ignored, so a crafted intent reports nothing.
        CCFPushCore.onActivityNewIntent(app, openIntent("forged"));
        assertEquals("", CCFPushCore.consumePendingPushOpenJson());

        store("old");
        JSONObject stored = new JSONObject(prefs().getString("trusted_push_payloads_json", ""));
        // Backdating ts_ms by 31 days makes the entry too old to be opened.
        stored.getJSONObject("old").put("ts_ms", ago(31 * 24 * HOUR));
        prefs().edit().putString("trusted_push_payloads_json", stored.toString()).commit();
        CCFPushCore.onActivityNewIntent(app, openIntent("old"));
        assertEquals("", CCFPushCore.consumePendingPushOpenJson());

        // Fifty-one entries, d0 to d50, exceed the cap of fifty, so the oldest, d0, is gone while
        // d50 opens once.
        for (int i = 0; i <= 50; i++) store("d" + i);
        CCFPushCore.onActivityNewIntent(app, openIntent("d0"));
        assertEquals("", CCFPushCore.consumePendingPushOpenJson());
        CCFPushCore.onActivityNewIntent(app, openIntent("d50"));
        assertEquals("camp", new JSONObject(CCFPushCore.consumePendingPushOpenJson()).getString("campaign"));
        CCFPushCore.onActivityNewIntent(app, openIntent("d50"));
        assertEquals("", CCFPushCore.consumePendingPushOpenJson());
    }

    @Test
    public void receiveLogKeepsTheNewestFifty() throws Exception {
        // Fifty-one appends, s0 to s50, leave the newest fifty, so the log starts at s1.
        for (int i = 0; i <= 50; i++) CCFPushCore.appendPendingPushRecv(app, "s" + i, "c", "", "", 0L);
        JSONArray recv = new JSONArray(CCFPushCore.consumePendingPushRecvJson());
        assertEquals(50, recv.length());
        assertEquals("s1", recv.getJSONObject(0).getString("slot_key"));
        assertEquals("c", recv.getJSONObject(0).getString("copy_id"));
    }

    @Test
    public void streakHistoryKeepsTwoEntriesOfTheLastDay() {
        long now = System.currentTimeMillis();
        // Of these, the 25-hour entry is more than a day old and junk is not a number; appending
        // now keeps only the two newest entries, so the 2-hour entry drops too.
        prefs().edit().putString("streak_pushed_history",
                (now - 25 * HOUR) + "," + (now - 2 * HOUR) + ",junk," + (now - HOUR)).commit();
        assertEquals((now - HOUR) + "," + now, CCFPushCore.appendStreakHistoryEntry(prefs(), now));
    }

    // ── Remote copy ──────────────────────────────────────────────────────────

    private String remoteText(String id, String... data) {
        // Clearing last_push_at stops the three-hour cap from blocking the second and later
        // messages in one test; null means no notification was added.
        prefs().edit().remove("last_push_at").commit();
        int before = notifications().size();
        receiveRemote(id, data);
        if (notifications().size() == before) return null;
        android.app.Notification n = notifications().get(notifications().size() - 1);
        return title(n) + " | " + text(n);
    }

    @Test
    public void remoteCopyFallsBackToInlineTextOrIsSkipped() {
        // An unknown copy_id falls back to inline text, and so does push_level_fail, which remote
        // messages do not resolve.
        assertEquals("Hi | Inline", remoteText("r1", "copy_id", "no_such_copy", "title", "Hi", "body", "Inline"));
        assertEquals("Hi | Inline",
                remoteText("r2", "copy_id", "push_level_fail", "title", "Hi", "body", "Inline"));
        assertEquals("Sweet break | Take a moment and match some cakes.",
                remoteText("r3", "copy_id", "push_fallback_v1"));
        // With no resolvable copy and no inline text, nothing is shown.
        assertEquals(null, remoteText("r4", "campaign", "empty"));
    }
}
