/*
 * Minimal logging helpers: a debug check through Log.isLoggable on the tag "Utile", and a debug
 * print that tolerates a null message.
 */
package com.weltara.sdk;

import android.util.Log;

/**
 * Logging helpers of the notification plugin. Debug logging is on while the tag is loggable at
 * DEBUG (setprop log.tag.Utile DEBUG).
 */
public final class Utile {

    private static final String TAG = "Utile";

    private Utile() {
    }

    public static boolean isDebug() {
        // Without a log.tag property set, Log.isLoggable's default threshold is INFO, so this
        // returns false.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void LogDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
