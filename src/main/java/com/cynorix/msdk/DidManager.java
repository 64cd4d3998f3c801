/*
 * Requests and uploads a device identifier by posting a map of device properties to two endpoints
 * under a configured domain. The returned "did" is stored in NetworkManager and handed to native
 * code. init must run first to load the domain; getDid checks it is non-empty, while uploadDid
 * does not. getDid starts at most one request per 5 seconds and signals native code on both
 * success and failure. Request failures are logged and tracked as attribution events.
 */
package com.cynorix.msdk;

import android.text.TextUtils;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DidManager {

    /**
     * Start time in milliseconds of the last getDid request; the initial 0 lets the first call
     * through.
     */
    private long lastGetDidTime = 0;

    private DidManager() {

    }

    public static DidManager getInstance() {
        return DidSingletonHolder.INSTANCE;
    }

    private static class DidSingletonHolder {
        //We can also save resource when we declare INSTANCE here since INSTANCE will be created only when the class is loaded
        private static DidManager INSTANCE = new DidManager();
    }

    /**
     * Static and empty until init reads it from the app config.
     */
    private static String API_DOMAIN = "";
    private final static String TAG = "DidManager";

    private static final String API_GET_DID = "/api/v1/getDid";
    private static final String API_UPLOAD_DID = "/api/v1/upDeviceInfo";

    public static final String MSDK_CURL_ERROR = "msdk_curl_error";

    public void init() {

        // The config value is cast to String, so a non-String value throws ClassCastException
        // here; a null value is later treated as empty by getDid's check.
        API_DOMAIN = (String) AppConfigManager.getAppConfig("domain");
        initParams();
    }

    private void initParams() {
        ShareDeviceUtils.getInstance().GetGoogleAdId();
        ShareDeviceUtils.getInstance().GetGoogleAsId();
    }

    public void getDid() {

        // For example, calls at 10,000 ms and 13,000 ms are 3,000 ms apart, so the second returns
        // without a request. The timestamp is set before the domain check, so a call that stops on
        // an empty domain still starts the 5-second window.
        if (System.currentTimeMillis() - lastGetDidTime < 5000) {
            return;
        }

        lastGetDidTime = System.currentTimeMillis();

        XLogger.d("get_did", "start request");

        // API_GET_DID is a non-empty constant, so only the domain can fail this check.
        if (TextUtils.isEmpty(API_DOMAIN) || TextUtils.isEmpty(API_GET_DID)) {
            XLogger.d("get_did", "API domain is empty");
            return;
        }

        NetworkManager.getInstance().requestPost(generatePostParam(), API_DOMAIN, API_GET_DID, false, new Callback() {
            @Override
            public void onSuccess(int resCode, String resMsg, String data, String reqID, int time) {
                BaseUtil.MSDKLogD("DidManager", "onSuccess: " + resMsg + data);

                String did = null;

                try {
                    JSONObject obj = new JSONObject(data);
                    // getString throws if "did" is absent, and the throw is caught below. In that
                    // case, and when did is empty, neither the stored did nor either native
                    // callback is updated.
                    did = obj.getString("did");
                    if (!TextUtils.isEmpty(did)) {
                        NetworkManager.getInstance().setDid(did);
                        nativeOnGetDidCallback(did);
                        nativeOnGetDid();
                    }
                    XLogger.d("get_did", "success:" + did);
                } catch (Throwable e) {
                    XLogger.e("get_did", "failed:" + e);
                }

            }

            @Override
            public void onFailed(int errCode, String errMsg, String reqID) {
                BaseUtil.MSDKLogD("DidManager", "onFailed: " + errMsg);
                // nativeOnGetDid runs here without a did, as well as after a successful non-empty
                // did, so native code hears from each completed request except a success that
                // carries no usable did.
                nativeOnGetDid();
                MSDKManager.getInstance().trackAttributionEvent(MSDK_CURL_ERROR, errMsg);
                XLogger.e("get_did", "failed: msg:" + errMsg + " reqID=" + reqID);
            }
        });

    }

    /**
     * Unlike getDid this has no rate limit or domain check, and it reports to native code only
     * through nativeOnUploadDidCallback on a non-empty did.
     */
    public void uploadDid() {
        XLogger.d("upload_did", "start request");
        NetworkManager.getInstance().requestPost(generatePostParam(), API_DOMAIN, API_UPLOAD_DID, false, new Callback() {
            @Override
            public void onSuccess(int resCode, String resMsg, String data, String reqID, int time) {
                BaseUtil.MSDKLogD("DidManager", "onSuccess: uploadDid" + data);
                String did = null;

                try {
                    JSONObject obj = new JSONObject(data);
                    did = obj.getString("did");
                    if (!TextUtils.isEmpty(did)) {
                        NetworkManager.getInstance().setDid(did);
                        nativeOnUploadDidCallback(did);
                    }
                    XLogger.d("upload_did", "success:" + did);
                } catch (Throwable e) {
                    XLogger.e("upload_did", "failed:" + e);
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg, String reqID) {
                BaseUtil.MSDKLogD("DidManager", "onFailed: " + errMsg);
                MSDKManager.getInstance().trackAttributionEvent(MSDK_CURL_ERROR, errMsg);
                XLogger.e("upload_did", "failed:meg:" + errMsg + " reqId:" + reqID);
            }
        });
    }

    private Map<String, Object> generatePostParam() {
        // A new map is built per request, so each post carries the ShareDeviceUtils values read at
        // call time.
        Map<String, Object> params = new HashMap<>();
        params.put("system_language", ShareDeviceUtils.getInstance().GetSystemLanguage());
        params.put("system_disk", ShareDeviceUtils.getInstance().GetSystemDisk());
        params.put("system_memory", ShareDeviceUtils.getInstance().GetSystemMemory());
        params.put("screen_height", ShareDeviceUtils.getInstance().GetScreenHeight());
        params.put("screen_width", ShareDeviceUtils.getInstance().GetScreenWidth());
        params.put("cpu_type", ShareDeviceUtils.getInstance().GetCpuType());
        params.put("cpu_cores", ShareDeviceUtils.getInstance().GetCpuCores());
        params.put("firebase_instance_id", ShareDeviceUtils.getInstance().GetFirebaseId());
        params.put("drm_id", ShareDeviceUtils.getInstance().GetDrmId());
        return params;
    }


    private native void nativeOnGetDidCallback(String did);

    private native void nativeOnUploadDidCallback(String did);

    private native void nativeOnGetDid();

}
