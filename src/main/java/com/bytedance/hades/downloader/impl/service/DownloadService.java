/*
 * A started service with no work of its own, neither sticky nor bindable.
 */
package com.bytedance.hades.downloader.impl.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started when a resource download starts, so the process keeps running while the engine
 * downloads; it does no work of its own.
 */
public class DownloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: if the system kills the process, the service is not recreated until it is
        // started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service is only started.
        return null;
    }
}
