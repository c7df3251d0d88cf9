/*
 * Runs each push job end to end through the same entry points its caller uses: CCFPushCore's
 * static calls, the FCM service's onMessageReceived, and the launcher activity's lifecycle. Each
 * test then reads the result in three places: notifications on the shadow NotificationManager,
 * unique WorkManager work still enqueued, and keys in the push SharedPreferences. Scheduling only
 * enqueues work; runDueWork from PushTestSupport marks delays as met, so the synchronous executor
 * runs the workers at once. tap and receiveRemote replay a notification tap and a remote message.
 * Every test starts from the fresh state PushTestSupport builds, at 14:00 on a Wednesday.
 */
package com.dravorio.cakecrush.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.zenbevio.androidnotifications.NotificationBuilders;
import com.zenbevio.androidnotifications.NotificationChannelGroups;
import com.zenbevio.androidnotifications.NotificationHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** One test for each push job, run the way its caller runs it. */
public class PushJobsTest extends PushTestSupport {

    /**
     * Fails unless exactly one notification is showing, so every caller also proves that nothing
     * extra or duplicate was posted.
     */
    private Notification onlyNotification() {
        assertEquals(1, notifications().size());
        return notifications().get(0);
    }

    /**
     * Package-private and static so PushRulesTest can import it; keyValues alternate key and
     * value, e.g. ("m1", "copy_id", "reengage_a") adds the single data entry copy_id=reengage_a.
     */
    static void receiveRemote(String messageId, String... keyValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender").setMessageId(messageId);
        // Steps by two, so an odd number of keyValues throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < keyValues.length; i += 2) builder.addData(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(CCFFcmService.class).onMessageReceived(builder.build());
    }

    /** Taps a notification: its content intent reaches the launcher activity. */
    static void tap(Notification n) {
        // getSavedIntent unwraps the PendingIntent, so the activity gets exactly the extras the
        // notification was built with.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        // setup runs create, start and resume in that order, so onCreate hands the tap intent to
        // CCFPushCore before the start and resume hooks run.
        Robolectric.buildActivity(CCFGameActivity.class, intent).setup();
    }

    @Test
    public void activityLifecycleDrivesThePushCore() throws Exception {
        // The work is enqueued before any activity exists, so the start hook below has a pending
        // level_fail to cancel.
        CCFPushCore.onLevelFailed(3);
        assertTrue(pending("level_fail"));

        // Each assertion below belongs to one hook of setup: start cancels level_fail and stamps
        // streak_last_play_at, and resume enqueues both daily slots again.
        ActivityController<CCFGameActivity> game = Robolectric.buildActivity(CCFGameActivity.class).setup();
        assertFalse("start cancels the level-fail push", pending("level_fail"));
        assertTrue(prefs().getLong("streak_last_play_at", 0L) > 0L);
        assertTrue("resume re-enqueues the daily slots", pending("slot_A") && pending("slot_B"));

        // offline_push is pending only between pause and resume.
        game.pause();
        assertTrue(pending("offline_push"));
        game.resume();
        assertFalse(pending("offline_push"));
    }

    @Test
    public void dailySlotPostsOnTheChannelAndChainsToTheNextDay() throws Exception {
        // Both daily slots are enqueued here; the id of slot_A's first request is kept so the
        // chained request can be told apart from it.
        CCFPushCore.scheduleTimeSlots();
        String firstId = work("slot_A").get(0).getId().toString();
        runDueWork();

        Notification n = onlyNotification();
        assertEquals(CCFNotificationHelper.CHANNEL_ID, n.getChannelId());
        assertEquals("Something new", title(n));
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
        // Per the assertion message, slot_B runs into the three-hour cap once slot_A has posted,
        // so it posts nothing; both slots still enqueue their next run.
        assertTrue("slot_B meets the three-hour cap and moves on", pending("slot_A") && pending("slot_B"));
        // The unique name lists the finished request and the chained one; the test takes the
        // newest from the end of the list.
        assertNotEquals(firstId, work("slot_A").get(work("slot_A").size() - 1).getId().toString());
    }

    @Test
    public void offlinePushFiresOnceAfterPause() throws Exception {
        // The application itself is passed as the activity argument, and the pause hook still
        // enqueues offline_push, which runDueWork fires at once.
        CCFPushCore.onActivityPause(app);
        runDueWork();

        onlyNotification();
        assertFalse(pending("offline_push"));
        assertTrue(prefs().getBoolean("offline_push_visible", false));
    }

    @Test
    public void streakStateFeedsTheHighScoreText() throws Exception {
        // The score 900 reappears in the copy below.
        CCFPushCore.updateStreakState(900, 23);
        // Seventy-two idle hours put slot_B on the high-score copy; apply updates the in-memory
        // preferences at once, so the worker sees the value even before the disk write ends.
        prefs().edit().putLong("streak_last_play_at", System.currentTimeMillis() - 72 * HOUR).apply();
        // A delay of 0 posts before the call returns: onlyNotification finds the notification
        // without runDueWork.
        CCFPushCore.debugTriggerSlot(app, "slot_B", 0);

        Notification n = onlyNotification();
        assertEquals("Beat 900?", title(n));
        assertEquals("Your best score is 900. Can you top it today?", text(n));
    }

    @Test
    public void resourceReadyPushPostsAndCancels() throws Exception {
        // Both resource pushes use the same one-minute delay; cancelling only the wheel means the
        // single notification must be the lives refill.
        CCFPushCore.scheduleLivesRefillPush(60_000L);
        CCFPushCore.scheduleWheelReadyPush(60_000L);
        CCFPushCore.cancelWheelReadyPush();
        assertFalse(pending("wheel_ready"));
        runDueWork();

        Notification n = onlyNotification();
        assertEquals("Lives refilled", title(n));
        assertEquals("Your lives are full again. Time to play!", text(n));
    }

    @Test
    public void levelFailPushFiresFourHoursLaterWithTheLevel() throws Exception {
        CCFPushCore.onLevelFailed(7);
        // The initial delay is exactly 4 × 3,600,000 = 14,400,000 ms.
        assertEquals(4 * HOUR, work("level_fail").get(0).getInitialDelayMillis());
        runDueWork();

        assertEquals("Level 7 is still waiting for you. Try it again!", text(onlyNotification()));
        // 30 for level_fail ranks above day1 at 10 and slot_A at 0 in
        // queriesAnswerFromStoredState.
        assertEquals(30, CCFPushCore.getLocalPushPriority("level_fail"));

        // The second failure enqueues again first, so the cancel is checked against a live
        // request.
        CCFPushCore.onLevelFailed(8);
        CCFPushCore.cancelLevelFailPush();
        assertFalse(pending("level_fail"));
    }

    @Test
    public void switchesCancelAndGatePushes() throws Exception {
        // A slot_A notification is already showing and both slots are enqueued, so the switch
        // below must both remove the notification and cancel the work.
        CCFPushCore.debugTriggerSlot(app, "slot_A", 0);
        CCFPushCore.scheduleTimeSlots();
        // The first argument is the local switch and the second the remote one, as the two queries
        // below show.
        CCFPushCore.setPushKillSwitchesFromUnity(false, true);

        assertFalse(CCFPushCore.isLocalPushEnabled());
        assertTrue("visible local pushes are removed", notifications().isEmpty());
        assertFalse(pending("slot_A") || pending("slot_B"));

        CCFPushCore.setPushKillSwitchesFromUnity(true, false);
        assertFalse(CCFPushCore.refreshAndIsRemotePushEnabled(app));
        // Turning the remote switch off drops the message, so nothing posts.
        receiveRemote("m1", "copy_id", "reengage_a");
        assertTrue("the remote switch gates remote pushes", notifications().isEmpty());

        // The user switch gates on its own: the local kill switch is back on, yet
        // scheduleTimeSlots enqueues nothing.
        CCFPushCore.setUserPushEnabled(false);
        assertFalse(CCFPushCore.isUserPushEnabled());
        CCFPushCore.scheduleTimeSlots();
        assertFalse(pending("slot_A"));

        CCFPushCore.setUserPushEnabled(true);
        CCFPushCore.scheduleLivesRefillPush(60_000L);
        // cancelLocalPush removes the lives_refill request it names.
        CCFPushCore.cancelLocalPush("lives_refill", 1030);
        assertFalse(pending("lives_refill"));
        CCFPushCore.scheduleTimeSlots();
        CCFPushCore.cancelAllLocalPush();
        assertFalse(pending("slot_A") || pending("slot_B"));
    }

    @Test
    public void remotePushResolvesBundledCopyByCopyId() throws Exception {
        // Inline title and body arrive with copy_id, yet the bundled copy for reengage_a is what
        // shows; inline text is only used when the copy_id is not resolved.
        receiveRemote("m1", "campaign", "winback", "copy_id", "reengage_a",
                "title", "inline title", "body", "inline body", "deeplink", "game://shop");

        Notification n = onlyNotification();
        assertEquals("We saved you a slice", title(n));
        assertEquals("Come back and finish your cake collection.", text(n));
        // Posting a remote push sets remote_push_visible.
        assertTrue(prefs().getBoolean("remote_push_visible", false));
    }

    @Test
    public void fcmTokenIsCachedAndReturned() {
        // onNewToken caches the token that getFcmToken returns.
        Robolectric.setupService(CCFFcmService.class).onNewToken("token-1");
        // Firebase has no project here: asking it for a token fails inside and changes nothing.
        CCFPushCore.ensureFcmToken();
        // ensureFcmToken must leave the cached token unchanged when fetching a new one fails.
        assertEquals("token-1", CCFPushCore.getFcmToken());
    }

    @Test
    public void tappedSlotNotificationReportsItsPayloadOnce() throws Exception {
        // With fresh prefs the policy engine falls to the fallback rotation's first entry,
        // daily_fallback_v0.
        CCFPushCore.debugTriggerSlot(app, "slot_A", 0);
        Notification n = onlyNotification();
        tap(n);

        // consumePendingPushOpenJson hands out the open record once; the next call returns an
        // empty string.
        JSONObject open = new JSONObject(CCFPushCore.consumePendingPushOpenJson());
        assertEquals("slot_A", open.getString("slot_key"));
        assertEquals("daily_fallback", open.getString("campaign"));
        assertEquals("daily_fallback_v0", open.getString("copy_id"));
        assertEquals("Something new", open.getString("title"));
        assertEquals("Fresh cake patterns are waiting for you.", open.getString("body"));
        assertEquals("local", open.getString("source"));
        assertEquals("", CCFPushCore.consumePendingPushOpenJson());
        // Opening the push also clears slot_A_visible; the default true makes the check fail if
        // the key was never written.
        assertFalse(prefs().getBoolean("slot_A_visible", true));

        // The second tap carries the same delivery id, whose stored payload the first open used
        // up.
        tap(n);
        assertEquals("a replayed tap is not trusted", "", CCFPushCore.consumePendingPushOpenJson());
    }

    @Test
    public void tappedRemotePushReportsItsCampaignAndDeeplink() throws Exception {
        // slot_key and source are fixed for remote pushes; campaign, copy_id and deeplink are
        // taken from the message data.
        receiveRemote("m2", "campaign", "winback", "copy_id", "reengage_a", "deeplink", "game://shop");
        tap(onlyNotification());

        JSONObject open = new JSONObject(CCFPushCore.consumePendingPushOpenJson());
        assertEquals("remote_push", open.getString("slot_key"));
        assertEquals("winback", open.getString("campaign"));
        assertEquals("reengage_a", open.getString("copy_id"));
        assertEquals("game://shop", open.getString("deeplink"));
        assertEquals("remote", open.getString("source"));
    }

    @Test
    public void receiveLogListsShownPushesAndClears() throws Exception {
        // daily_bonus posts through its worker and slot_A posts directly; both land in one receive
        // log, in the order they were posted.
        CCFPushCore.scheduleDailyBonusPush(60_000L);
        runDueWork();
        CCFPushCore.debugTriggerSlot(app, "slot_A", 0);

        JSONArray recv = new JSONArray(CCFPushCore.consumePendingPushRecvJson());
        assertEquals(2, recv.length());
        assertEquals("daily_bonus", recv.getJSONObject(0).getString("slot_key"));
        assertEquals("slot_A", recv.getJSONObject(1).getString("slot_key"));
        assertEquals("daily_fallback", recv.getJSONObject(1).getString("campaign"));
        // Consuming empties the log, so a second read returns an empty string.
        assertEquals("", CCFPushCore.consumePendingPushRecvJson());
    }

    @Test
    public void swipingANotificationMarksItsSlotNotVisible() throws Exception {
        CCFPushCore.debugTriggerSlot(app, "slot_A", 0);
        Notification n = onlyNotification();
        assertTrue(prefs().getBoolean("slot_A_visible", false));

        // The delete intent is sent the way a swipe sends it; the loop waits up to 100 × 20 ms = 2
        // s for slot_A_visible to clear before asserting.
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && prefs().getBoolean("slot_A_visible", true); i++) Thread.sleep(20);
        assertFalse(prefs().getBoolean("slot_A_visible", true));
        assertTrue(prefs().getLong("slot_A_dismissed_at", 0L) > 0L);

        // After the swipe the stored payload for this delivery is gone, so a tap reports nothing.
        tap(n);
        assertEquals("the stored payload is gone", "", CCFPushCore.consumePendingPushOpenJson());
    }

    @Test
    public void debugTriggerFiresTheNamedSlotAfterTheDelay() throws Exception {
        // A non-zero delay enqueues work instead of posting, so nothing shows until runDueWork
        // marks the delay met.
        CCFPushCore.debugTriggerSlot(app, "slot_B", 30);
        assertTrue(notifications().isEmpty());
        runDueWork();
        assertEquals(1, notifications().size());
    }

    @Test
    public void queriesAnswerFromStoredState() {
        assertEquals(java.util.Locale.getDefault().toLanguageTag(), CCFPushCore.getLocaleTag());
        assertEquals(10, CCFPushCore.getLocalPushPriority("day1"));
        assertEquals(0, CCFPushCore.getLocalPushPriority("slot_A"));
        assertFalse(CCFPushCore.hasHigherPriorityScheduledPush(app, "slot_A"));
        // The clock is set to 14:00, which is outside quiet hours, while 14 + 7 = 21:00 is inside
        // them.
        assertFalse(CCFPushCore.isQuietHours(System.currentTimeMillis()));
        assertTrue(CCFPushCore.isQuietHours(System.currentTimeMillis() + 7 * HOUR));
        assertTrue(CCFPushCore.refreshAndIsRemotePushEnabled(app));
        // areNotificationsEnabled follows the NotificationManager's setting, as flipping the
        // shadow shows.
        assertTrue(CCFNotificationHelper.areNotificationsEnabled(app));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(CCFNotificationHelper.areNotificationsEnabled(app));
    }

    @Test
    public void notificationHelpersBuildForAChannel() {
        // Checks the notification helper library directly: a builder made for a channel id carries
        // that id, and a channel group keeps its id.
        NotificationHelper.init();
        assertEquals("news", NotificationBuilders.createBuilder(app, "news").build().getChannelId());
        assertEquals("group", NotificationChannelGroups.create("group", "Group").getId());
    }
}
