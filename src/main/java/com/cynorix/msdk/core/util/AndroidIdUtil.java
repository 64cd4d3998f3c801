/*
 * Reads Settings.Secure.ANDROID_ID through the application context and returns "" when the lookup
 * throws or yields null.
 */
package com.cynorix.msdk.core.util;

import android.provider.Settings;
import android.util.Log;

public class AndroidIdUtil extends BaseUtil {
    public static String getAndroidId() {
        String androidId = "";
        try {
            // getContext can throw when no Application is found, and the catch turns that into an
            // empty result.
            androidId = Settings.Secure.getString(getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            Log.e("AndroidIdUtil",
                    "getAndroidId, Throwable: " + e.toString());
        }
        if (androidId == null) {
            androidId = "";
        }
        return androidId;
    }
}
