/*
 * Finds the running Application by reflection on android.app.ActivityThread. On top of it, the
 * class builds a private preferences file, a debuggable-build check, and log helpers gated by that
 * check and by AppConfigManager.isEvnProd.
 */
package com.cynorix.msdk.core.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.cynorix.msdk.core.config.AppConfigManager;

public class BaseUtil {

    private static SharedPreferences preferences = null;

    private static final String MSDK_ANALYTICS_PREFERENCES = "msdk_analytics_preferences";

    public static Context getContext() {
        return getApplication().getApplicationContext();
    }

    /**
     * Calls ActivityThread.currentActivityThread().getApplication() reflectively. Any failure is
     * swallowed and null is returned, in which case getContext throws NullPointerException.
     */
    private static Application getApplication() {
        Application application = null;
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
            application = (Application) activityThread.getMethod("getApplication").invoke(thread);
        } catch (Throwable e) {
        }
        return application;
    }

    /**
     * Created on the first call and reused afterwards; MODE_PRIVATE limits the file to this app.
     */
    public static SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = getContext().getSharedPreferences(MSDK_ANALYTICS_PREFERENCES, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public static boolean isApkInDebug() {
        try {
            ApplicationInfo info = getContext().getApplicationInfo();
            // Tests the FLAG_DEBUGGABLE bit of the app's flags; the result is logged on every
            // call.
            boolean ret = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            Log.d("BaseUtil:", "isApkDebug:" + ret);
            return ret;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Debug lines appear when isEvnProd is false or the build is debuggable. Info lines appear
     * only in a debuggable build, while warnings and errors always appear.
     */
    public static void MSDKLogD(String tag, String content) {
        if (!AppConfigManager.isEvnProd || isApkInDebug()) {
            Log.d(tag, content);
        }
    }

    public static void MSDKLogI(String tag, String content) {
        if (isApkInDebug()) {
            Log.i(tag, content);
        }
    }

    public static void MSDKLogW(String tag, String content) {
        Log.w(tag, content);
    }

    public static void MSDKLogE(String tag, String content) {
        Log.e(tag, content);
    }
}
