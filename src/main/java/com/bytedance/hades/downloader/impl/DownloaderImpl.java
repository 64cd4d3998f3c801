/*
 * Builds the process-wide downloader from the game's TGRPDepend. The constructor hands the
 * application context to DownloadComponentManager, parses the settings text into DownloadSetting
 * and registers AppStatusManager. When the depend allows it, it also loads the native engine; both
 * throttle calls end in the native method, so they need that library loaded.
 */
package com.bytedance.hades.downloader.impl;

import android.app.Application;
import android.content.Context;

import com.bytedance.hades.downloader.api.Downloader;
import com.bytedance.hades.downloader.impl.settings.DownloadSetting;
import com.bytedance.hades.downloader.impl.util.AppStatusManager;
import com.bytedance.hades.tgrp.api.TGRPDepend;

/**
 * Keeps the depend (server region, settings), follows the app's foreground state and loads the
 * engine's native library, which the throttle is handed to.
 */
public class DownloaderImpl extends Downloader {

    private static final String ENGINE_LIBRARY = "tgrp";

    private static volatile DownloaderImpl sInstance;

    /**
     * Kept so getServerRegion asks the depend on every call instead of caching the value.
     */
    private final TGRPDepend mDepend;

    private static native void nativeSetThrottleNetSpeed(int id, int maxKbps, int onlyAboveKbps, boolean forRetry);

    private DownloaderImpl(TGRPDepend depend) {
        mDepend = depend;
        Context context = depend.getContext().getApplicationContext();
        DownloadComponentManager.setAppContext(context);
        DownloadSetting.getInstance().init(depend.getDownloadSetting());
        // The cast needs the application context to be an Application; otherwise it throws
        // ClassCastException and init fails.
        AppStatusManager.getInstance().register((Application) context);
        if (depend.canLoadSo()) {
            // Loading the same library again in this class loader does not load it twice, so a
            // repeated init with canLoadSo true does not reload the engine.
            System.loadLibrary(ENGINE_LIBRARY);
        }
    }

    /**
     * Synchronized so concurrent inits cannot interleave, and the last one wins; sInstance being
     * volatile lets getInstance on other threads see the new instance without locking.
     */
    public static synchronized void init(TGRPDepend depend) {
        sInstance = new DownloaderImpl(depend);
    }

    public static DownloaderImpl getInstance() {
        DownloaderImpl instance = sInstance;
        if (instance == null) {
            throw new IllegalStateException("Downloader.init not called!");
        }
        return instance;
    }

    public int getServerRegion() {
        return mDepend.getServerRegion();
    }

    @Override
    public void setThrottleNetSpeed(int id, int maxKbps) {
        // With onlyAboveKbps 0 the cap applies at any speed, and retries are left out.
        setThrottleNetSpeed(id, maxKbps, 0, false);
    }

    @Override
    public void setThrottleNetSpeed(int id, int maxKbps, int onlyAboveKbps, boolean forRetry) {
        nativeSetThrottleNetSpeed(id, maxKbps, onlyAboveKbps, forRetry);
    }
}
