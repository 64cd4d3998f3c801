/*
 * Singleton facade that wraps the native MSDK library for event tracking, user info and device id,
 * and starts the SDK's supporting services. The private constructor loads the native libraries
 * once, and init then loads config, sets up networking, runs native init, checks the environment,
 * starts logging, requests a config update, starts the heartbeat and starts push, in that order.
 * Each public wrapper catches any Throwable from its native call and logs it, so callers never see
 * native failures. The config update reports its outcome back through trackEvent, and so does a
 * push click handed to PerformIntent.
 */
package com.cynorix.msdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.heartbeat.HeartbeatManager;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MSDKManager
{
    private static final String TAG                     = "MSDKManager_Android";
    /**
     * Cached push manager found by reflection; it is static, so after the first successful lookup
     * later calls reuse it.
     */
    private static Object       pushManagerObject       = null;

    public void init()
    {
        // All steps share one try block, so a Throwable in any step skips every step after it.
        try
        {
            AppConfigManager.getMSDKAppConfig();
            initNetwork();
            nativeInit();
            AppConfigManager.checkMSDKEnvironment();
            initXLog();
            updateAppConfig();
            startHeartService();
            initPushManager();
        } catch (Throwable e)
        {
            BaseUtil.MSDKLogE(TAG, "MSDK init, Throwable " + e.toString());
        }
    }

    private MSDKManager()
    {
        // The two load groups have separate try blocks, so a failure loading the logging libraries
        // does not stop the MSDK library from loading. If MSDK is not loaded, each native call
        // later throws UnsatisfiedLinkError, which its wrapper catches.
        try
        {
            System.loadLibrary("c++_shared");
            System.loadLibrary("marsxlog");
        } catch (Throwable e)
        {
            BaseUtil.MSDKLogE(TAG, "loadLibrary, XLog'so, Throwable: " + e.toString());
        }

        try
        {
            System.loadLibrary("MSDK");
        } catch (Throwable e)
        {
            BaseUtil.MSDKLogE(TAG, "loadLibrary, MufSDK, Throwable: " + e.toString());
        }
    }

    public static MSDKManager getInstance()
    {
        // The holder class is first initialized here, so the constructor and its library loads run
        // on the first call.
        return MSDKManagerHolder.INSTANCE;
    }

    public void onApplicationPause(boolean isPause)
    {
        try
        {
            nativeOnApplicationPause(isPause);
        } catch (Throwable e)
        {
            BaseUtil.MSDKLogE(TAG, "onApplicationPause, Throwable: " + e.toString());
        }
    }

    public void trackEvent(String eventName, String eventDesc)
    {
        // Null or empty names are rejected before reaching native code.
        if (TextUtils.isEmpty(eventName))
        {
            BaseUtil.MSDKLogE(TAG, "trackEvent eventName is null or empty");
            return;
        }

        try
        {
            nativeTracKEvent(eventName, eventDesc);
        } catch (Throwable e)
        {
            BaseUtil.MSDKLogE(TAG, "MSDKManager trackEvent error, Throwable: " + e.toString());
        }
    }

    public void trackAttributionEvent(String eventName, String eventDesc)
    {
        if (TextUtils.isEmpty(eventName))
        {
            BaseUtil.MSDKLogE(TAG, "trackAttributionEvent eventName is null or empty");
            return;
        }
        try
        {
            nativeTrackAttributionEvent(eventName, eventDesc);
        } catch (Throwable e)
        {
            BaseUtil.MSDKLogE(TAG, "MSDKManager trackAttributionEvent error, Throwable: " + e.toString());
        }
    }

    public String getDid()
    {
        try
        {
            return nativeGetDid();
        } catch (Throwable e)
        {
            BaseUtil.MSDKLogE(TAG, "MSDKManager getDid error, Throwable: " + e.toString());
        }

        // Reached only when the native call throws, so callers get "" instead of an exception.
        return "";
    }

    public void setUserInfo(HashMap<String, String> userInfo)
    {
        // A null or empty map does nothing. A missing key becomes "", while a key present with a
        // null value passes null through.
        if (userInfo != null && !userInfo.isEmpty())
        {
            String account_id = userInfo.containsKey("accountId") ? userInfo.get("accountId") : "";
            String role_id = userInfo.containsKey("roleId") ? userInfo.get("roleId") : "";
            String zone_id = userInfo.containsKey("zoneId") ? userInfo.get("zoneId") : "";
            String user_level = userInfo.containsKey("level") ? userInfo.get("level") : "";
            String user_create_time = userInfo.containsKey("userCreateTime") ? userInfo.get("userCreateTime") : "";
            String user_current_diamond = userInfo.containsKey("currentDiamond") ? userInfo.get("currentDiamond") : "";
            String game_language = userInfo.containsKey("gameLanguage") ? userInfo.get("gameLanguage") : "";
            try
            {
                // Native code is updated first; if it throws, the Java-side copy is not updated
                // either.
                nativeSetUserDefault(account_id, role_id, zone_id, user_level, user_create_time, user_current_diamond, game_language);
                MSDKUserInfoManager.getInstance().setUserInfo(account_id, role_id, zone_id, user_level, user_create_time, user_current_diamond, game_language);
            } catch (Throwable e)
            {
                BaseUtil.MSDKLogE(TAG, "MSDKManager setUserInfo error, Throwable: " + e.toString());
            }
        }
    }

    public void updateClientVersion(String clientVersion)
    {
        if (TextUtils.isEmpty(clientVersion))
        {
            BaseUtil.MSDKLogE(TAG, "updateClientVersion clientVersion is null or empty");
            return;
        }

        try
        {
            nativeUpdateClientVersion(clientVersion);
            MSDKUserInfoManager.getInstance().setClientVersion(clientVersion);
        } catch (Throwable e)
        {
            BaseUtil.MSDKLogE(TAG, "MSDKManager updateClientVersion error, Throwable: " + e.toString());
        }
    }

    public String getCallbackInfo()
    {
        String callbackInfo = "";
        try
        {
            // If this throws, callbackInfo stays "", so the empty check below also fires and two
            // attribution events are sent.
            callbackInfo = nativeGetCallbackInfo();
        } catch (Throwable e)
        {
            BaseUtil.MSDKLogE(TAG, "MSDKManager getCallbackInfo error, Throwable: " + e.toString());
            trackAttributionEvent("msdk_callback_info", "{\"msg\":\"native get callback info error\"}");
        }
        if (TextUtils.isEmpty(callbackInfo))
        {
            trackAttributionEvent("msdk_callback_info",
                    "{\"msg\":\"callback info is empty\"}");
        }
        return callbackInfo;
    }

    private String MapToJson(HashMap<String, String> map)
    {
        String json = "";
        try
        {
            // A null or empty map gives "".
            if (null != map && !map.isEmpty())
            {
                JSONObject jsonObject = new JSONObject();
                for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();)
                {
                    try
                    {
                        // String.valueOf turns a null value into the text "null".
                        String key = String.valueOf(iterator.next());
                        String value = String.valueOf(map.get(key));
                        // Every value except the one under "rank" is URL-encoded, and '+' becomes
                        // "%20"; for example "a b" encodes to "a+b" and is stored as "a%20b".
                        if (!key.contentEquals("rank"))
                        {
                            String encoded = URLEncoder.encode(value);
                            if (null != encoded)
                            {
                                value = encoded.replace("+", "%20");
                            }
                        }

                        jsonObject.put(key, value);
                    } catch (Throwable e)
                    {
                        BaseUtil.MSDKLogE("JsonUtil", "MapToJson, JSONString  Throwable: " + e.toString());
                    }
                }
                json = jsonObject.toString();
            }
        } catch (Throwable e)
        {
            BaseUtil.MSDKLogE("JsonUtil", "MapToJson, Throwable: " + e.toString());
            json = "";
        }

        return null != json ? json : "";
    }

    public void updateAppConfig() {
        UpdateLocalAppConfig("MSDKApp-Config.json");
    }

    public void UpdateLocalAppConfig(final String localConfigFileName)
    {
        XLogger.d("update_config", "start request");
        BaseUtil.MSDKLogD(TAG, "通过本地版本号去请求获取更新配置文件：" + localConfigFileName);
        // Stored version key, e.g. "MSDKApp-Config.json_version" for the default file name.
        final String VERSION_CONFIG = localConfigFileName + "_version";

        String url = (String) AppConfigManager.getAppConfig("domain");
        Map<String, Object> params = new HashMap<String, Object>();
        int storeId = (Integer) AppConfigManager.getAppConfig("store_id");
        int regionId = (Integer) AppConfigManager.getAppConfig("region_id");
        // The locally stored config version is sent, so the server can tell which config the
        // client already has.
        String configVersion = AppConfigManager.getAppStringValue(VERSION_CONFIG);
        BaseUtil.MSDKLogD(TAG, "UpdateLocalAppConfig version:" + configVersion);
        params.put("store_id", storeId);
        params.put("region_id", regionId);
        params.put("config_version", configVersion);
        params.put("config_name", localConfigFileName);
        NetworkManager.getInstance().requestPost(params, url, "/config/v1/download", false, new Callback()
        {
            @Override
            public void onSuccess(int code, String msg, final String newAppConfigStr, String reqId, int time)
            {
                XLogger.d("update_config", "success");
                BaseUtil.MSDKLogD(TAG, "data=" + newAppConfigStr);
                // The body is kept only when code is 0 and it is longer than 10 characters.
                if (code == 0 && !TextUtils.isEmpty(newAppConfigStr) && newAppConfigStr.length() > 10)
                {
                    // The body is saved before parsing, so if parsing fails the new config stays
                    // saved while the stored version is left unchanged.
                    AppConfigManager.setAppStringValue(localConfigFileName, newAppConfigStr);

                    try
                    {
                        JSONObject jsonObj = new JSONObject(newAppConfigStr);
                        // getString throws if "version" is missing; the catch then reports a
                        // failed update.
                        String version = jsonObj.getString("version");
                        if (!TextUtils.isEmpty(version))
                        {
                            AppConfigManager.setAppStringValue(VERSION_CONFIG, version);
                        }
                        trackEventUpdateConfig(true, reqId, msg);
                    } catch (Exception e)
                    {
                        BaseUtil.MSDKLogD(TAG, "UpdateLocalAppConfig version error:" + e.toString());
                        trackEventUpdateConfig(false, reqId, e.toString());
                    }
                } else
                {
                    // No new config data in the response; still reported as success
                    trackEventUpdateConfig(true, reqId, msg);
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg, String reqId)
            {
                // Failures are reported with the request id, so the server error can be matched to
                // the request.
                trackEventUpdateConfig(false, reqId, errMsg);
                XLogger.e("update_config", "failed:msg:" + errMsg + " reqId:" + reqId);
            }
        });
    }

    public void initNetwork()
    {
        try
        {
            String app_name = (String) AppConfigManager.getAppConfig("app_name");
            String msdk_key = (String) AppConfigManager.getAppConfig("msdk_key");
            String payment_sign_key = (String) AppConfigManager.getAppConfig("payment_sign_key");
            // getDid calls into native code before nativeInit runs; an empty result just skips
            // setDid below.
            String did = getDid();
            // The three-key init is chosen when the payment key is also present; with only
            // app_name and msdk_key the two-key init is used, and otherwise NetworkManager is not
            // initialized here.
            if (!TextUtils.isEmpty(app_name) && !TextUtils.isEmpty(msdk_key) && !TextUtils.isEmpty(payment_sign_key))
            {
                NetworkManager.getInstance().init(app_name, msdk_key, payment_sign_key);
            } else if (!TextUtils.isEmpty(app_name) && !TextUtils.isEmpty(msdk_key))
            {
                NetworkManager.getInstance().init(app_name, msdk_key);
            }

            if (!TextUtils.isEmpty(did))
            {
                NetworkManager.getInstance().setDid(did);
            }
            BaseUtil.MSDKLogD(TAG, "MSDKManager initNetwork()");
        } catch (Exception e)
        {
            BaseUtil.MSDKLogE(TAG, "MSDKManager initNetwork error：" + e.toString());
        }
    }

    /**
     * Reports config-update outcomes as "__get_configuration_event__". For example, a failure with
     * errMsg "timeout" and reqId "r1" sends config_result_code 0 and config_result_message
     * "timeout reqID=r1"; a success sends code 1 and an empty message. Every exception is
     * swallowed, so reporting never disturbs the caller.
     */
    private void trackEventUpdateConfig(boolean success, String reqId, String errMsg) {
        try {
            int resultCode = success ? 1 : 0;
            String resultMessage = success ? "" : errMsg + " reqID=" + reqId;
            JSONObject ext = new JSONObject();
            try {
                ext.put("config_result_code", resultCode);
                ext.put("config_result_message", resultMessage);
                MSDKManager.getInstance().trackEvent("__get_configuration_event__", ext.toString());
            } catch (Exception ex) {
            }
        } catch (Exception e) {
        }
    }


    /**
     * Implemented in the MSDK library loaded by the constructor, and reached only through the
     * wrappers above, which catch any Throwable.
     */
    private static native void nativeInit();

    private static native void nativeOnApplicationPause(boolean isPause);

    private static native void nativeTracKEvent(String eventName, String eventDesc);

    private static native void nativeTrackAttributionEvent(String eventName, String eventDesc);

    private static native String nativeGetDid();

    private static native void nativeUpdateClientVersion(String clientVersion);

    private static native void nativeSetUserDefault(String account_id, String role_id, String zone_id, String user_level, String user_create_time, String user_current_diamond, String game_language);

    private static native String nativeGetCallbackInfo();

    /**
     * The JVM initializes this holder lazily and only once, which gives a thread-safe singleton
     * without locking.
     */
    private static class MSDKManagerHolder
    {
        private static MSDKManager INSTANCE = new MSDKManager();
    }

    private void startHeartService() {
        //心跳发送间隔
        int heartbeatInterval = AppConfigManager.config_heartbeat_interval;
        // The interval comes from a static field on AppConfigManager, so it reflects whatever
        // config was loaded before init reached this step.
        HeartbeatManager.getInstance().startHeartbeat(heartbeatInterval);
    }

    private void initXLog()
    {
        XLogger.getInstance().initXLog();
    }

    /**
     * 初始化push
     */
    public static void initPushManager()
    {
        try
        {
            // The push module is looked up by name, so if it is not packaged,
            // ClassNotFoundException is caught below and only logged.
            Class<?> pushManagerClazz = Class.forName("com.cynorix.msdk.push.MSDKPushManager");
            if (null == pushManagerObject)
            {
                // getDeclaredMethod throws rather than returning null when the method is absent,
                // so a missing getInstance goes to the catch. The no-arg constructor fallback is
                // used only when getInstance returns null.
                Method getInstanceMethod = pushManagerClazz.getDeclaredMethod("getInstance");
                if (null != getInstanceMethod)
                {
                    // The receiver argument is ignored for a static method, so passing the Class
                    // object works here.
                    pushManagerObject = getInstanceMethod.invoke(pushManagerClazz);
                }
                if (null == pushManagerObject)
                {
                    pushManagerObject = pushManagerClazz.newInstance();
                }
            }
            if (null != pushManagerObject)
            {
                // init is invoked on every call to initPushManager, even when the instance was
                // already cached.
                Method initMethod = pushManagerClazz.getMethod("init");
                if (null != initMethod)
                {
                    initMethod.invoke(pushManagerObject);
                }
            }
        } catch (Throwable e)
        {
            BaseUtil.MSDKLogE(TAG, "initPushManager:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 上报推送点击事件
     */
    public void PerformIntent(Bundle extras)
    {
        if (null != extras)
        {
            try
            {
                String taskId = extras.getString("msdk_task_id");
                String intentParam = extras.getString("msdk_diy_params");
                // msdk_diy_params is inserted into the JSON text without quotes, so it must itself
                // be JSON; "{}" is used when it is missing.
                if (TextUtils.isEmpty(intentParam))
                {
                    intentParam = "{}";
                }

                // A click is reported only when it carries a task id.
                if (!TextUtils.isEmpty(taskId))
                {
                    BaseUtil.MSDKLogD(TAG, "PerformIntent msdk_task_id=" + taskId);
                    // For example, taskId "t1" with no params gives {"msdk_task_id":
                    // "t1","msdk_diy_params":{}}.
                    String eventDesc = "{\"msdk_task_id\": \"" + taskId +"\",\"msdk_diy_params\":" + intentParam +  "}";
                    BaseUtil.MSDKLogD(TAG, "eventDesc=" + eventDesc);
                    MSDKManager.getInstance().trackEvent("__push_click__", eventDesc);
                }
            } catch (Exception e)
            {
                BaseUtil.MSDKLogE(TAG, "PerformIntent:" + e.getMessage());
            }
        }
    }
}
