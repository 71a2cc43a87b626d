package com.torvotro.bookshelf.v4.util;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class NotificationUtils {

    /**
     * True when the user allows this app to post notifications (system settings / POST_NOTIFICATIONS).
     */
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
