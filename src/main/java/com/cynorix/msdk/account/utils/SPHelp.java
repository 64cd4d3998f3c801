/*
 * Thin wrapper over the default SharedPreferences of the application context, created fresh on
 * each getInstance call.
 */
package com.cynorix.msdk.account.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * String values by key in the app's default SharedPreferences.
 */
public class SPHelp {

    private final SharedPreferences preferences;

    private SPHelp(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * The platform keeps one SharedPreferences object per file, so a helper is made per call and
     * always reads the preferences of the context it is given.
     */
    public static SPHelp getInstance(Context context) {
        return new SPHelp(context);
    }

    /**
     * A missing key gives "".
     */
    public String getStringValue(String key) {
        // getString throws ClassCastException if the key holds a value that is not a string.
        return preferences.getString(key, "");
    }

    public void setStringValue(String key, String value) {
        // apply updates memory at once and writes the file in the background, so a read right
        // after already sees the new value.
        preferences.edit().putString(key, value).apply();
    }
}
