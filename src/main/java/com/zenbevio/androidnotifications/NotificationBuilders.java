/*
 * Creates a Notification.Builder for a given channel id; this constructor requires API 26 or
 * later.
 */
package com.zenbevio.androidnotifications;

import android.app.Notification;
import android.content.Context;

public final class NotificationBuilders  {

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
