/*
 * Builds a NotificationChannelGroup from an id and display name; the constructor requires API 26.
 */
package com.zenbevio.androidnotifications;

import android.app.NotificationChannelGroup;

public final class NotificationChannelGroups {

    public static NotificationChannelGroup create(String id, CharSequence name) {
        return new NotificationChannelGroup(id, name);
    }
}
