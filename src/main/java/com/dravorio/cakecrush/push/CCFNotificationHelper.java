/*
 * Posts the game's notifications and keeps them tied to payloads stored through CCFPushCore. The
 * showNotification overloads fill in defaults and end in one full version, which runs in a fixed
 * order. It checks the notification switches, ensures the channel exists and builds a launcher
 * content intent plus a delete intent aimed at CCFLocalPushReceiver, both carrying the same push
 * delivery id. It then stores the payload and only afterwards posts, undoing the store if posting
 * throws. Fixed ids for the retention and streak slots let cancelRetentionNotifications clear them
 * as a group.
 */
package com.dravorio.cakecrush.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class CCFNotificationHelper {

    private static final String TAG = "CCFPush";

    /** Notification channel id. */
    public static final String CHANNEL_ID = "cakecrush";

    /** Retention-related notification ids. */
    public static final int RETENTION_NOTIFICATION_ID = 10001;

    /** Day-based slot notification ids. */
    public static final int RETENTION_SLOT_DAY1_ID = 1001;
    public static final int RETENTION_SLOT_DAY2_ID = 1002;
    public static final int RETENTION_SLOT_DAY3_ID = 1003;
    public static final int RETENTION_SLOT_DAY7_ID = 1007;

    /** Streak slot notification id. */
    public static final int STREAK_SLOT_ID = 1020;

    /**
     * Offset added to a notif_id to derive the dismiss {@link PendingIntent} request code,
     * keeping it apart from the content request code that uses the plain notif_id.
     */
    private static final int DELETE_REQUEST_CODE_BASE = 100_000;

    /**
     * Holds only static members and is never instantiated.
     */
    private CCFNotificationHelper() {}

    /**
     * Returns false if notifications are off for the whole app or, on API 26+, if this app's
     * channel has been set to IMPORTANCE_NONE.
     */
    public static boolean areNotificationsEnabled(Context context) {
        if (context == null) return false;
        try {
            Context app = context.getApplicationContext();
            NotificationManagerCompat compat = NotificationManagerCompat.from(app);
            if (!compat.areNotificationsEnabled()) return false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager)
                        app.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // showNotification runs this check before ensureChannel, so on a first post
                    // the channel may not exist yet. A null channel counts as enabled.
                    NotificationChannel ch = nm.getNotificationChannel(CHANNEL_ID);
                    if (ch != null
                            && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable t) {
            // If the lookup fails, assume notifications are enabled.
            Log.w(TAG, "areNotificationsEnabled failed, assuming enabled", t);
            // Any failure during the lookup still lets the post go ahead.
            return true;
        }
    }

    /**
     * Cancels only the six fixed retention and streak ids. Remote push ids (2000..2999) and any
     * other ids are left alone.
     */
    public static void cancelRetentionNotifications(NotificationManager nm) {
        if (nm == null) return;
        nm.cancel(RETENTION_NOTIFICATION_ID);
        nm.cancel(RETENTION_SLOT_DAY1_ID);
        nm.cancel(RETENTION_SLOT_DAY2_ID);
        nm.cancel(RETENTION_SLOT_DAY3_ID);
        nm.cancel(RETENTION_SLOT_DAY7_ID);
        nm.cancel(STREAK_SLOT_ID);
    }

    /**
     * Runs before every post. On API 26+ creating a channel whose id already exists does not
     * override the importance or sound the user has set, so edits made here only take effect for a
     * new channel.
     */
    private static void ensureChannel(Context context, NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.push_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.push_channel_description));
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setShowBadge(true);
        // Use the default notification sound.
        channel.setSound(
                android.media.RingtoneManager.getDefaultUri(
                        android.media.RingtoneManager.TYPE_NOTIFICATION),
                new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        nm.createNotificationChannel(channel);
    }

    /**
     * Treats null and "" alike and returns the fallback for both.
     */
    private static String firstNonEmpty(String a, String fallback) {
        return TextUtils.isEmpty(a) ? fallback : a;
    }

    /**
     * Picks the small icon. The listed OEMs get the launcher mipmap ({@code mipmap/app_icon});
     * other devices prefer {@code drawable/ic_notification} when it exists. Falls back to the
     * application icon when nothing was resolved.
     */
    private static int resolveSmallIcon(Context context) {
        // Locale.US keeps the lowercase match independent of the device language.
        String manufacturer = Build.MANUFACTURER.toLowerCase(java.util.Locale.US);
        boolean cheapOem =
                manufacturer.contains("samsung")
                || manufacturer.contains("xiaomi")
                || manufacturer.contains("oppo")
                || manufacturer.contains("vivo")
                || manufacturer.contains("huawei")
                || manufacturer.contains("honor")
                || manufacturer.contains("realme")
                || manufacturer.contains("oneplus");

        // getIdentifier returns 0 for a missing resource, and 0 is also what each variable keeps
        // if its lookup throws.
        int iconApp = 0, iconMonochrome = 0;

        try {
            iconApp = context.getResources().getIdentifier(
                    "app_icon", "mipmap", context.getPackageName());
        } catch (Throwable t) {
            Log.w(TAG, "resolve app_icon failed", t);
        }
        try {
            iconMonochrome = context.getResources().getIdentifier(
                    "ic_notification", "drawable", context.getPackageName());
        } catch (Throwable t) {
            Log.w(TAG, "resolve ic_notification failed", t);
        }

        // Worked cases: a Samsung device gets app_icon even when ic_notification exists; another
        // maker's device gets ic_notification when it exists, else app_icon. If both lookups give
        // 0, the application icon is used, and that too can be 0.
        int pick = iconApp;
        if (!cheapOem && iconMonochrome != 0) pick = iconMonochrome;
        if (pick == 0) pick = context.getApplicationInfo().icon;
        return pick;
    }

    /**
     * Shortcut that marks the post as "local" and passes an empty push id, so the full method
     * generates a fresh UUID.
     */
    public static boolean showNotification(Context context,
                                           String title,
                                           String body,
                                           String copyId,
                                           String slotKey,
                                           String deeplink,
                                           String campaign,
                                           int notifId) {
        return showNotification(context, title, body, copyId, slotKey, deeplink, campaign, notifId, "local", "");
    }

    /**
     * Shortcut with an explicit push type and an empty push id, which again yields a generated
     * UUID.
     */
    public static boolean showNotification(Context context,
                                           String title,
                                           String body,
                                           String copyId,
                                           String slotKey,
                                           String deeplink,
                                           String campaign,
                                           int notifId,
                                           String pushType) {
        return showNotification(context, title, body, copyId, slotKey, deeplink, campaign, notifId, pushType, "");
    }

    /**
     * Returns true only if the payload was stored and notify did not throw. Each earlier return of
     * false leaves nothing posted and nothing stored.
     */
    public static boolean showNotification(Context context,
                                           String title,
                                           String body,
                                           String copyId,
                                           String slotKey,
                                           String deeplink,
                                           String campaign,
                                           int notifId,
                                           String pushType,
                                           String pushId) {
        if (context == null) return false;
        Context app = context.getApplicationContext();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;

        // The check runs before ensureChannel, so when notifications are off no channel is
        // created.
        if (!areNotificationsEnabled(app)) {
            Log.w(TAG, "Notifications disabled — skipping notify(notifId=" + notifId + ")");
            return false;
        }

        ensureChannel(app, nm);

        // Empty title and body fall back to string resources. An empty deeplink falls back to the
        // slot key, and an empty push type falls back to "local".
        String finalTitle    = firstNonEmpty(title, app.getString(R.string.push_title));
        String finalBody     = firstNonEmpty(body,  app.getString(R.string.push_default_body));
        String finalSlotKey  = firstNonEmpty(slotKey, "");
        String finalCopyId   = firstNonEmpty(copyId, "");
        String finalDeeplink = firstNonEmpty(deeplink, finalSlotKey);
        String finalCampaign = firstNonEmpty(campaign, "");
        String finalPushType = firstNonEmpty(pushType, "local");
        // A single id per post is shared by the content intent, the delete intent and the stored
        // payload. That is how CCFLocalPushReceiver later removes the right payload.
        String finalPushId   = firstNonEmpty(pushId, java.util.UUID.randomUUID().toString());

        Intent contentIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Without a launcher activity there is nothing to open on tap, so the post is abandoned
        // before any payload is stored.
        if (contentIntent == null) {
            Log.w(TAG, "showNotification: no launch intent for package");
            return false;
        }
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        contentIntent.putExtra("from_push", true);
        contentIntent.putExtra("push_delivery_id", finalPushId);
        // The campaign goes into the intent data. Because intent matching compares data, posts
        // with the same notifId but different campaigns get separate content PendingIntents.
        if (!TextUtils.isEmpty(finalCampaign)) {
            contentIntent.setData(android.net.Uri.parse(finalCampaign));
        }

        // The request code is the notif id. FLAG_UPDATE_CURRENT means a later post with the same
        // id and campaign replaces the extras of the earlier PendingIntent, and FLAG_IMMUTABLE is
        // required on API 31+.
        PendingIntent contentPi = PendingIntent.getActivity(app, notifId, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // An explicit component intent, so only CCFLocalPushReceiver receives the dismiss
        // broadcast.
        Intent deleteIntent = new Intent(app, CCFLocalPushReceiver.class);
        deleteIntent.setAction(CCFLocalPushReceiver.ACTION_DISMISSED);
        deleteIntent.putExtra(CCFLocalPushReceiver.EXTRA_SLOT_KEY, finalSlotKey);
        deleteIntent.putExtra(CCFLocalPushReceiver.EXTRA_NOTIF_ID, notifId);
        deleteIntent.putExtra("push_delivery_id", finalPushId);
        // Offset request code for the dismiss PendingIntent.
        PendingIntent deletePi = PendingIntent.getBroadcast(app, DELETE_REQUEST_CODE_BASE + notifId, deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A zero icon makes the post fail, so it aborts here before any payload is stored.
        int smallIcon = resolveSmallIcon(app);
        if (smallIcon == 0) {
            Log.w(TAG, "showNotification: no usable small icon resource");
            return false;
        }

        // Auto-cancel removes the notification on tap. HIGH priority and the sound and vibrate
        // defaults apply on devices below API 26, where there are no channels.
        Notification notification = new NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(finalTitle)
                .setContentText(finalBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(finalBody))
                .setContentIntent(contentPi)
                .setDeleteIntent(deletePi)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();

        // The payload is stored before the notification appears, so a tap or dismiss never arrives
        // for an id with nothing stored. If storing fails, nothing is shown.
        if (!CCFPushCore.storeTrustedNotificationPayload(
                app,
                finalPushId,
                finalSlotKey,
                finalCampaign,
                finalCopyId,
                finalTitle,
                finalBody,
                finalPushType,
                finalDeeplink)) {
            Log.w(TAG, "Unable to persist trusted payload for notifId=" + notifId);
            return false;
        }

        try {
            // Cancelling first makes a repeat of the same id a fresh post instead of a silent
            // in-place update.
            nm.cancel(notifId);
            nm.notify(notifId, notification);
            return true;
        } catch (Throwable t) {
            // Undoes the store above, so a failed post leaves no payload behind.
            CCFPushCore.removeTrustedNotificationPayload(app, finalPushId);
            Log.w(TAG, "showNotification failed for notifId=" + notifId, t);
            return false;
        }
    }
}
