/*
 * Shared static helpers for local notifications: a process-wide id counter and a lookup of the
 * notification channel id that creates the channel when needed.
 */
package com.privotix.unityplugin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.weltara.sdk.muf_res.R;

/**
 * Shared state of the local notifications: the id counter and the notification channel.
 */
public class PushNotification {

    /**
     * Starts at 0 and is not saved, so ids restart at 1 whenever the process restarts.
     */
    private static int notifacationId = 0;

    /**
     * The next notification id (1, 2, ...), unique within the process.
     */
    public static synchronized int incNotifacationId() {
        // synchronized so two threads can never receive the same id.
        return ++notifacationId;
    }

    /**
     * The channel named by the string notification_channelid; from Android 8.0 on it is created
     * when the app doesn't have it yet.
     */
    public static String getChannelId(Context context) {
        String channelId = context.getString(R.string.notification_channelid);
        // Notification channels exist only from API 26, so earlier versions just get the id string
        // back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                // The id doubles as the channel's user-visible name, and the channel is created
                // with default importance.
                manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return channelId;
    }
}
