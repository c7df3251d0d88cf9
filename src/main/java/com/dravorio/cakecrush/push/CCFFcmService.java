/*
 * Hands incoming Firebase Cloud Messaging data messages to the push system and caches refreshed
 * registration tokens. Each data message is read into plain string fields and given a notification
 * id derived from its campaign and copy id. The fields then go to CCFPushSlotWorker as a one-time
 * WorkManager request tagged "ccf_push", under slot key "remote_push". New tokens are written to
 * the "ccf_push_prefs" preferences under PREF_FCM_TOKEN. Both callbacks call CCFPushCore.init
 * before doing anything else.
 */
package com.dravorio.cakecrush.push;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;

public class CCFFcmService extends FirebaseMessagingService {

    private static final String TAG = "CCFFcm";
    public static final String PREF_FCM_TOKEN = "fcm_token";
    /**
     * Remote ids land in 2000..2999, because the remainder of a hash by 1000 lies in -999..999 and
     * its absolute value is added here. That range stays clear of the fixed slot ids 1001..1020
     * and 10001 in CCFNotificationHelper.
     */
    private static final int REMOTE_NOTIF_ID_BASE = 2000;

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        // Ensure the push system is initialized
        CCFPushCore.init(getApplicationContext());

        // A message carrying only a notification block and no data map is dropped here and never
        // reaches the worker.
        Map<String, String> data = message.getData();
        if (data == null || data.isEmpty()) {
            Log.w(TAG, "onMessageReceived: empty data payload, ignoring");
            return;
        }

        // orEmpty turns absent keys into "", so the id string and every Data field below are
        // non-null.
        String campaign = orEmpty(data.get("campaign"));
        String copyId   = orEmpty(data.get("copy_id"));
        String title    = orEmpty(data.get("title"));
        String body     = orEmpty(data.get("body"));
        String deeplink = orEmpty(data.get("deeplink"));
        // The FCM message id becomes the delivery id that later links the shown notification to
        // its stored payload. A random UUID stands in when FCM supplies none, so the id is never
        // empty.
        String trustedDeliveryId = orEmpty(message.getMessageId());
        if (TextUtils.isEmpty(trustedDeliveryId)) {
            trustedDeliveryId = UUID.randomUUID().toString();
        }
        // Only the exact string "1" sets force; "true", "yes" or a missing key all give false.
        boolean force = "1".equals(data.get("force"));

        // Derive a deterministic notif_id from campaign + copy_id.
        int notifId = REMOTE_NOTIF_ID_BASE
                + Math.abs((campaign + ":" + copyId).hashCode() % 1000);

        // Hand the payload to the slot worker as an expedited one-time work request.
        androidx.work.Data inputData = new androidx.work.Data.Builder()
                .putString("slot_key", "remote_push")
                .putInt ("notif_id",     notifId)
                .putString("push_title",    title)
                .putString("push_body",     body)
                .putString("push_copy_id",  copyId)
                .putString("push_campaign", campaign)
                .putString("push_deeplink", deeplink)
                .putString("push_delivery_id", trustedDeliveryId)
                .putBoolean("push_force",   force)
                .build();

        // An enqueue failure is logged and the message is lost; nothing retries it.
        try {
            // RUN_AS_NON_EXPEDITED_WORK_REQUEST makes WorkManager fall back to ordinary work when
            // the expedited quota is used up, instead of rejecting the request.
            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(CCFPushSlotWorker.class)
                    .setInputData(inputData)
                    .addTag("ccf_push")
                    .setExpedited(androidx.work.OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build();
            WorkManager.getInstance(getApplicationContext()).enqueue(req);
            Log.d(TAG, "remote push enqueued campaign=" + campaign
                    + " notif_id=" + notifId);
        } catch (Throwable t) {
            Log.w(TAG, "onMessageReceived enqueue failed", t);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        CCFPushCore.init(getApplicationContext());
        try {
            // The preferences file name matches CCFLocalPushReceiver.PREFS_NAME. apply() writes
            // asynchronously, so a read right after this call may still see the old token.
            getApplicationContext()
                    .getSharedPreferences("ccf_push_prefs", android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putString(PREF_FCM_TOKEN, token)
                    .apply();
            // Only the token length is logged, not the token.
            Log.d(TAG, "onNewToken cached (len=" + token.length() + ')');
        } catch (Throwable t) {
            Log.w(TAG, "onNewToken cache failed", t);
        }
    }

    @NonNull
    private static String orEmpty(String s) {
        // Maps both null and "" to "".
        return TextUtils.isEmpty(s) ? "" : s;
    }
}
