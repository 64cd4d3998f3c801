/*
 * Loads two JSON config files, the app info file and the SDK config file. A copy cached in
 * SharedPreferences is preferred over the packaged asset, and values are read from the result.
 * getAppConfig loads the app info JSON into localAppInfo on first use and reads single keys from
 * it. Loading the SDK config file also copies report and log settings into public static fields
 * through makeLocalConfig. getContextSetting is what assigns preferences, so before it runs the
 * set and get helpers do nothing or return "". checkMSDKEnvironment sets isEvnProd from the
 * environment key.
 */
package com.cynorix.msdk.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.core.util.BaseUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class AppConfigManager {

    /**
     * True only when the last checkMSDKEnvironment call read environment "prod".
     */
    public static boolean isEvnProd = false;

    private static final String CONFIG_FILE_NAME = "MSDKApp-Info.json";

    private static final String FILE_MSDK_APP_CONFIG = "MSDKApp-Config.json";

    private static String localAppConfig = "";

    /**
     * Raw app info JSON. While empty, getAppConfig loads it first.
     */
    private static String localAppInfo = "";

    public final static String SDK_VERSION = "1.1.6.5";

    /**
     * This field and the other config_ fields keep these defaults until makeLocalConfig parses
     * them from the SDK config file.
     */
    public static int config_heartbeat_interval = 60;

    public static boolean config_enable_sdk_log_report = true;

    public static int config_sdk_log_report_max_filesize = 100;

    private final static String TAG = "AppConfigManager";

    public static int config_background_timeout = 300;


    /**
     * Reassigned by every getContextSetting call and null before the first one.
     */
    private static SharedPreferences preferences;

    /***
     * 读取config文档的配置数据
     *
     * @param fileName 文档名称
     * @return 配置数据
     */
    public static String GetLocalAppConfig(String fileName) {
        // A cached value is used only when it is longer than 10 characters and is not the copy
        // cached from the asset. Shorter values and that copy fall through to the asset.
        String ret = getContextSetting(fileName);

        // Only a value stored under fileName that differs from the asset copy, such as one written
        // by a separate setAppStringValue call, wins over the asset. A two-character "{}" is
        // ignored.
        if (!TextUtils.isEmpty(ret) && ret.length() > 10 && !ret.equals(getAppStringValue(fileName + "_asset"))) {
            BaseUtil.MSDKLogD(TAG, "读取到SP缓存：" + fileName);

            // The app info JSON is kept in memory as well, so getAppConfig does not reload it.
            if (!TextUtils.isEmpty(fileName) && fileName.equals(CONFIG_FILE_NAME)) {
                localAppInfo = ret;
            }

            makeLocalConfig(fileName, ret);
            return ret;
        }

        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            // If opening fails, is stays null, the read below throws, and the outer catch takes
            // it. ret then keeps whatever getContextSetting returned, which may be "".
            Context context = BaseUtil.getContext();
            try {
                is = context.getResources()
                        .getAssets().open(fileName);
                BaseUtil.MSDKLogD(TAG, "GetLocalAppConfig, fileName: " + fileName);
            } catch (Throwable e) {
                BaseUtil.MSDKLogE(TAG, "GetLocalAppConfig, fileName: " + fileName + ", open Throwable: " + e.toString());
            }

            baos = new ByteArrayOutputStream();
            // Copies the asset into memory in 1024-byte chunks until read returns -1.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                baos.write(buffer, 0, length);

            }

            baos.flush();
            // The config files are UTF-8.
            ret = new String(baos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed in finally, whether or not the read succeeded.
            if (baos != null) {
                try {
                    baos.close();
                } catch (Throwable e) {
                    BaseUtil.MSDKLogE(TAG, "GetLocalAppConfig, close, Throwable: " + e.toString());
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Throwable e) {
                    BaseUtil.MSDKLogE(TAG, "GetLocalAppConfig, close, Throwable: " + e.toString());
                }
            }
        }

        if (!TextUtils.isEmpty(fileName) && fileName.equals(CONFIG_FILE_NAME)) {
            localAppInfo = ret;
        }

        // The asset's copy is also kept under fileName + "_asset", so it is read from the asset
        // again next time and an app update's changed asset is seen.
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(ret)) {
            setAppStringValue(fileName, ret);
            setAppStringValue(fileName + "_asset", ret);
        }

        // Runs on both the cache path and the asset path, so the static settings follow whichever
        // copy was used.
        makeLocalConfig(fileName, ret);
        return ret;
    }

    /**
     * 获取app_info中的具体配置信息
     *
     * @param key 参数名称
     * @return 对应的参数
     */
    public static Object getAppConfig(String key) {
        // A null or empty key gives null without loading anything.
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        // The first call loads the file. If that still leaves "", the JSONObject constructor
        // throws and null is returned; a missing key also throws in get and gives null.
        if (TextUtils.isEmpty(localAppInfo)) {
            GetLocalAppConfig(CONFIG_FILE_NAME);
        }

        try {
            JSONObject jsb = new JSONObject(localAppInfo);
            return jsb.get(key);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    
    private static String getContextSetting(String fileName) {
        Context context = BaseUtil.getContext();

        try {
            // The preferences file is opened on every call. Any failure, such as no context,
            // returns "" as if nothing were cached.
            preferences = context.getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_MULTI_PROCESS);
            String result = getAppStringValue(fileName);

            if (!TextUtils.isEmpty(result)) {
                BaseUtil.MSDKLogD(TAG, "getContextSetting:" + fileName + "  " + result);
                return result;
            }
        } catch (Exception e) {

        }

        return "";
    }

    public static void setAppStringValue(String key, String value) {
        if (preferences != null) {
            // commit writes synchronously. Like the other setters, this does nothing until
            // getContextSetting has assigned preferences.
            preferences.edit().putString(key, value).commit();
        }
    }

    public static void setAppBooleanValue(String key, Boolean value) {
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).commit();
        }
    }

    public static void setAppIntValue(String key, Integer value) {
        if (preferences != null) {
            preferences.edit().putInt(key, value).commit();
        }
    }

    public static String getAppStringValue(String key) {
        // A missing key and a stored empty string both return "".
        if (preferences != null && preferences.contains(key)) {
            return preferences.getString(key, "");
        }

        return "";
    }

    public static void makeLocalConfig(String fileName, String config) {
        // Only the SDK config file is parsed; other file names are ignored.
        if (FILE_MSDK_APP_CONFIG.equals(fileName)) {
            if (!TextUtils.isEmpty(config)) {
                try {
                    JSONObject jsonObject = new JSONObject(config);
                    JSONObject reportObject = jsonObject.getJSONObject("report_strategy");
                    // Each getInt throws when its key is missing, and the catch below stops
                    // parsing. Fields set before the failure keep their new values. For example, a
                    // missing background_timeout updates the heartbeat but leaves the timeout and
                    // log settings unchanged.
                    config_heartbeat_interval = reportObject.getInt("online_heartbeat_interval");
                    config_background_timeout = reportObject.getInt("background_timeout");

                    JSONObject jsonLogger = jsonObject.getJSONObject("sdk_log_strategy");
                    if (jsonLogger != null) {
                        config_enable_sdk_log_report = jsonLogger.getBoolean("enable_sdk_log_report");
                        config_sdk_log_report_max_filesize = jsonLogger.getInt("sdk_log_report_max_filesize");

                        // The log settings are also stored in preferences under the msdk_xlog_
                        // keys.
                        setAppBooleanValue("msdk_xlog_enable_sdk_log_report", config_enable_sdk_log_report);
                        setAppIntValue("msdk_xlog_sdk_log_report_max_filesize", config_sdk_log_report_max_filesize);
                        BaseUtil.MSDKLogD("AppConfigManager","makeLocalConfig jsonLogger config_enable_sdk_log_report="+ config_enable_sdk_log_report+" config_sdk_log_report_max_filesize="+config_sdk_log_report_max_filesize);
                    }

                    BaseUtil.MSDKLogD(TAG, "makeLocalConfig heartbeat_interval " + config_heartbeat_interval);
                } catch (Exception e) {
                    BaseUtil.MSDKLogE(TAG, "makeLocalConfig error " + e.toString());
                }
            }
        }
    }

    public static String getBackgroundTimeout(){
        // Returned as a decimal string, so the default 300 gives "300".
        return String.valueOf(config_background_timeout);
    }

    public static String getMSDKAppConfig() {
        return GetLocalAppConfig(FILE_MSDK_APP_CONFIG);
    }

    public static void checkMSDKEnvironment() {
        try {
            String environment = (String) getAppConfig("environment");
            // Any other value, including a missing one, gives false. A non-string value makes the
            // cast throw, and isEvnProd keeps its previous value.
            if ("prod".equals(environment)) {
                isEvnProd = true;
            } else {
                isEvnProd = false;
            }

            Log.w(TAG, "Environment is " + environment);
        } catch (Exception e) {
            // Nothing
        }
    }

    public static String getMSDKSDKVersion() {
        return SDK_VERSION;
    }

    private static native String nativeGetRemoteConfig(String pkgName);
}
