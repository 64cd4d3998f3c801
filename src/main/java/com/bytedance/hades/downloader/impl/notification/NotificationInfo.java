/*
 * Immutable snapshot of one download's progress, status and lock-screen visibility, which
 * NotificationListener reads to build the notification.
 */
package com.bytedance.hades.downloader.impl.notification;

/**
 * One download notification's figures.
 */
public class NotificationInfo {

    /**
     * curBytes is the written byte count and totalBytes the size; a total of 0 or less shows as 0
     * %.
     */
    final long curBytes;
    final long totalBytes;
    /** 2 started, 4 running, -2 paused, -3 succeeded, -1 failed. */
    final int status;
    /** The notification's lock-screen visibility (Notification.VISIBILITY_*). */
    final int visibility;

    public NotificationInfo(long curBytes, long totalBytes, int status, int visibility) {
        this.curBytes = curBytes;
        this.totalBytes = totalBytes;
        this.status = status;
        this.visibility = visibility;
    }
}
