/*
 * Default IDownloadServiceHandler. It starts DownloadService with a plain startService call and
 * catches the IllegalStateException that a refused start raises, so the caller never sees it.
 */
package com.bytedance.hades.downloader.impl.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DefaultDownloadServiceHandler implements IDownloadServiceHandler {

    private static final String TAG = "Hades-J-DownloadService";

    /**
     * Android 8 and later refuse a start from the background; that is only logged.
     */
    @Override
    public void startService(Context context) {
        try {
            context.startService(new Intent(context, DownloadService.class));
        } catch (IllegalStateException e) {
            Log.w(TAG, "startService, " + e);
        }
    }
}
