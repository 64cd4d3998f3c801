/*
 * Callback interface the game implements to give the downloader its context, identity and
 * settings. DownloadImpl reads the context, server region, settings text and canLoadSo from it.
 */
package com.bytedance.hades.tgrp.api;

import android.content.Context;

/**
 * What the game hands the resource downloader at init.
 */
public interface TGRPDepend {

    Context getContext();

    String getAppId();

    String getAppChannel();

    String getDeviceId();

    /** 0 for the mainland servers, any other value for overseas. */
    int getServerRegion();

    /** The download settings as a JSON object text; empty for the defaults. */
    String getDownloadSetting();

    /** Whether the engine's native library may be loaded. */
    boolean canLoadSo();
}
