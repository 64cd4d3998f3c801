/*
 * Shared singleton that posts download notifications for NotificationListener and tells whether
 * the user allows them. On Android 8 and later, each post first creates the low-importance
 * "hades_download" channel that NotificationListener's builders name.
 */
package com.bytedance.hades.downloader.impl.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Posts the download notifications on their own channel.
 */
public class DownloadNotificationManager {

    static final String CHANNEL_ID = "hades_download";
    private static final String CHANNEL_NAME = "Download";

    private static final DownloadNotificationManager sInstance = new DownloadNotificationManager();

    public static DownloadNotificationManager getInstance() {
        return sInstance;
    }

    /**
     * Before Android 7 there is no per-app switch to read, so notifications count as enabled.
     */
    public boolean areNotificationsEnabled(Context context) {
        // The short-circuit also keeps getSystemService(Class), an API 23 call, from running on
        // older versions.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    void notify(Context context, int id, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same values does nothing, so calling
            // this before every post is cheap and makes sure the channel is there.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW));
        }
        manager.notify(id, notification);
    }
}
