/*
 * Handles the broadcast sent when the user swipes away a notification posted by
 * CCFNotificationHelper, whose delete intent targets this receiver. For ACTION_DISMISSED it calls
 * goAsync and moves the work to a background thread. There it removes the stored payload for the
 * delivery id and, if the slot was flagged visible, clears that flag, stamps the dismiss time and
 * reports a "local_push_dismissed" event through CCFPushCore. Every other action is ignored.
 */
package com.dravorio.cakecrush.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CCFLocalPushReceiver extends BroadcastReceiver {

    private static final String TAG = "LocalPush";
    /**
     * A single shared thread runs dismiss handling one broadcast at a time, in arrival order.
     * Marking it daemon keeps it from holding the process open.
     */
    private static final Executor WORKER_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CCFLocalPushReceiver-async");
        t.setDaemon(true);
        return t;
    });

    public static final String PREFS_NAME = "ccf_push_prefs";

    public static final String ACTION_DISMISSED = "com.dravorio.cakecrush.push.ACTION_DISMISSED";
    public static final String EXTRA_SLOT_KEY   = "slot_key";
    public static final String EXTRA_NOTIF_ID   = "notif_id";
    public static final String EXTRA_PUSH_TYPE  = "push_type";
    public static final String EXTRA_TITLE      = "push_title";
    public static final String EXTRA_BODY       = "push_body";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        CCFPushCore.init(context);

        String action = intent.getAction();
        if (ACTION_DISMISSED.equals(action)) {
            String slotKey = intent.getStringExtra(EXTRA_SLOT_KEY);
            if (slotKey == null) slotKey = "unknown";
            String deliveryId = intent.getStringExtra("push_delivery_id");
            // If the intent lacks a notif id, the event is reported against
            // RETENTION_NOTIFICATION_ID.
            int notifId = intent.getIntExtra(EXTRA_NOTIF_ID, CCFNotificationHelper.RETENTION_NOTIFICATION_ID);
            final String finalSlotKey = slotKey;
            // goAsync lets the work outlive onReceive. The pending result must be finished exactly
            // once, which is why finish sits in the finally block and runs even when handling
            // throws.
            BroadcastReceiver.PendingResult result = goAsync();
            Context appContext = context.getApplicationContext();
            WORKER_EXECUTOR.execute(() -> {
                try {
                    // Removing the payload comes before the visibility check, so it runs even when
                    // handleDismissed returns early.
                    CCFPushCore.removeTrustedNotificationPayload(appContext, deliveryId);
                    handleDismissed(appContext, finalSlotKey, notifId);
                } catch (Throwable t) {
                    Log.w(TAG, "handleDismissed threw on async worker", t);
                } finally {
                    result.finish();
                }
            });
        }
    }

    private static void handleDismissed(Context context, String slotKey, int notifId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean wasVisible = prefs.getBoolean(slotKey + "_visible", false);
        // Only a slot currently flagged "<slotKey>_visible" is handled. A second dismiss, or a
        // slot that was never flagged (including "unknown"), changes nothing and reports nothing.
        if (!wasVisible) return;

        prefs.edit()
                .putBoolean(slotKey + "_visible", false)
                .putLong(slotKey + "_dismissed_at", System.currentTimeMillis())
                .apply();

        // The event uses 0 for its numeric argument and "swipe" as the dismiss source.
        CCFPushCore.reportLocalPushEvent(context, "local_push_dismissed",
                slotKey, notifId, 0, "swipe", "");
        Log.d(TAG, slotKey + " dismissed by swipe");
    }
}
