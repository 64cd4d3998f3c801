/*
 * Writes each downloader monitor event to the Android log at info level under one tag, with the
 * JSON params in their toString form.
 */
package com.bytedance.hades.downloader.impl.monitor;

import android.util.Log;

import org.json.JSONObject;

/**
 * Monitor events of the downloader, written to the log as "event params".
 */
public class DownloadMonitor {

    private static final String TAG = "Hades-J-Monitor";

    public static void onEvent(String event, JSONObject params) {
        Log.i(TAG, event + " " + params);
    }
}
