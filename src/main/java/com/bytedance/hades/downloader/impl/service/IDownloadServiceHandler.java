/*
 * One-method interface so the service-start step can be swapped; DefaultDownloadServiceHandler is
 * the shown implementation.
 */
package com.bytedance.hades.downloader.impl.service;

import android.content.Context;

/**
 * Starts the service that keeps the app's process up while resources download.
 */
public interface IDownloadServiceHandler {

    void startService(Context context);
}
