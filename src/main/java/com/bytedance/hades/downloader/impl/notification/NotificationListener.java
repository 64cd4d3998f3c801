/*
 * Builds and posts one download's notification, replacing it on every call because the id stays
 * the same. Each lifecycle method picks a status text, an icon and whether the notification stays
 * pinned. show then fills the custom layout with these and the NotificationInfo figures, and
 * DownloadNotificationManager posts the result.
 */
package com.bytedance.hades.downloader.impl.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.text.format.Formatter;
import android.widget.RemoteViews;

import com.bytedance.hades.downloader.R;

/**
 * Shows one download's notification (id) from layout download_notification_layout: the app's
 * name, the bytes written of the total, the progress and the state.
 */
public class NotificationListener {

    private final Context mContext;
    private final int mId;

    public NotificationListener(Context context, int id) {
        mContext = context;
        mId = id;
    }

    /**
     * Start and progress look the same; only the figures in info change between calls.
     */
    public void OnStart(NotificationInfo info) {
        show(info, R.string.download_notification_downloading, android.R.drawable.stat_sys_download, true);
    }

    public void OnProgress(NotificationInfo info) {
        show(info, R.string.download_notification_downloading, android.R.drawable.stat_sys_download, true);
    }

    public void OnPause(NotificationInfo info) {
        show(info, R.string.download_notification_paused, android.R.drawable.ic_media_pause, false);
    }

    public void OnSuccess(NotificationInfo info) {
        show(info, R.string.download_notification_complete, android.R.drawable.stat_sys_download_done, false);
    }

    public void OnFail(NotificationInfo info) {
        show(info, R.string.download_notification_failed, android.R.drawable.stat_notify_error, false);
    }

    /**
     * Ongoing notifications cannot be swiped away and are not auto-cancelled; the paused, complete
     * and failed states can be dismissed and clear on tap.
     */
    private void show(NotificationInfo info, int statusRes, int icon, boolean ongoing) {
        CharSequence title = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
        String status = mContext.getString(statusRes);
        // The product is computed in long, so large sizes do not overflow int, and a total of 0 or
        // less gives 0 instead of dividing by zero. Example: 512 of 2048 bytes gives 51200 / 2048
        // = 25.
        int percent = info.totalBytes > 0 ? (int) (info.curBytes * 100 / info.totalBytes) : 0;

        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.download_notification_layout);
        views.setImageViewResource(R.id.download_icon, icon);
        views.setTextViewText(R.id.download_text, title);
        views.setTextViewText(R.id.download_size, Formatter.formatFileSize(mContext, info.curBytes)
                + "/" + Formatter.formatFileSize(mContext, info.totalBytes));
        views.setTextViewText(R.id.download_status, status);
        views.setProgressBar(R.id.download_progress_new, 100, percent, false);

        // The channel constructor exists only from Android 8; earlier versions use the
        // channel-less builder.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(mContext, DownloadNotificationManager.CHANNEL_ID)
                : new Notification.Builder(mContext);
        // setOnlyAlertOnce keeps the frequent progress updates from sounding or vibrating again
        // after the first post.
        builder.setSmallIcon(icon)
                .setContent(views)
                .setContentTitle(title)
                .setContentText(status)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setOnlyAlertOnce(true)
                .setVisibility(info.visibility);
        DownloadNotificationManager.getInstance().notify(mContext, mId, builder.build());
    }
}
