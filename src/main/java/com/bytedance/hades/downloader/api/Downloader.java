/*
 * Static front of the download layer. init and getInstance forward to DownloaderImpl, which holds
 * the single instance, and the abstract throttle methods are what that instance implements.
 */
package com.bytedance.hades.downloader.api;

import com.bytedance.hades.downloader.impl.DownloaderImpl;
import com.bytedance.hades.tgrp.api.TGRPDepend;

/**
 * The download layer under TGRPService. init must run before getInstance.
 */
public abstract class Downloader {

    /**
     * Each call builds a new instance that replaces the previous one.
     */
    public static void init(TGRPDepend depend) {
        DownloaderImpl.init(depend);
    }

    /**
     * Throws IllegalStateException until init has run.
     */
    public static Downloader getInstance() {
        return DownloaderImpl.getInstance();
    }

    /**
     * Caps the speed of downloader id (0 = every download) at maxKbps.
     */
    public abstract void setThrottleNetSpeed(int id, int maxKbps);

    /**
     * As above, applied only while the speed is above onlyAboveKbps, and to retries when forRetry.
     */
    public abstract void setThrottleNetSpeed(int id, int maxKbps, int onlyAboveKbps, boolean forRetry);
}
