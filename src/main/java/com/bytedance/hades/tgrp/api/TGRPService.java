/*
 * Abstract entry the game uses to get and give back per-pack downloaders, set the log level and
 * cap the speed of all downloads. Each obtain takes the pack's resId, and optionally a download
 * path and a network type.
 */
package com.bytedance.hades.tgrp.api;

import android.content.Context;

/**
 * The resource downloader's entry point for the game.
 */
public abstract class TGRPService {

    public abstract TGRPDownloader obtain(Context context, String resId);

    public abstract TGRPDownloader obtain(Context context, String resId, String downloadPath);

    public abstract TGRPDownloader obtain(Context context, String resId, String downloadPath, String netType);

    public abstract void release(TGRPDownloader downloader);

    public abstract void setLogLevel(int logLevel);

    public abstract void setGlobalThrottleSpeed(int maxKbps);

    public abstract void setGlobalThrottleSpeed(int maxKbps, int onlyAboveKbps, boolean forRetry);
}
