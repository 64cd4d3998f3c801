/*
 * Collects analytics events and posts them to a configured URL as one payload. A caller sets the
 * target with setSendUrl, then passes a JSON array of flat event objects to sendReport.
 * processSendData splits each object's keys into per-event fields and a shared common block, and
 * NetworkManager posts the result. A failed post is forwarded through trackAttribution, which
 * calls a trackAttributionEvent method looked up by reflection on another manager class.
 */
package com.cynorix.msdk.core.datareport;

import android.text.TextUtils;

import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataReportManager {
    private static final String TAG = "DataReportManager";
    private static final String MSDK_CURL_ERROR = "msdk_curl_error";
    private static final String MSDK_DATA_REPORT_ERROR = "msdk_data_report_error";

    private String sendUrl;
    /**
     * These key names stay on each event, and any other key goes to the common block. Only the
     * names matter: the constructor copies them into eventParams so they can be looked up as keys.
     */
    private String[] eventParamsList = new String[]{
            "event",
            "event_desc",
            "event_time",
            "event_uuid",
            "session_uuid",
            "client_version",
            "account_id",
            "role_id",
            "zone_id",
            "level",
            "user_create_time",
            "current_diamond",
            "game_language",
            "network_type",
            "carrier",
            "idfa",
            "idfv",
            "gps_adid",
            "gps_asid",
            "android_id",
            "did",
            "drm_id",
            "block_id"
    };
    private HashMap<String, String> eventParams = new HashMap();


    /**
     * The JVM initializes this holder class on the first getInstance call, so the single instance
     * is created lazily and once, without explicit locking.
     */
    private static class DataReportManagerHolder {
        private static DataReportManager INSTANCE = new DataReportManager();
    }

    public static DataReportManager getInstance() {
        return DataReportManagerHolder.INSTANCE;
    }

    private DataReportManager() {
        for (int index = 0; index < eventParamsList.length; index++) {
            eventParams.put(eventParamsList[index], "");
        }
    }

    public void setSendUrl(String sendUrl) {
        BaseUtil.MSDKLogD(TAG, "setSendUrl: " + sendUrl);
        this.sendUrl = sendUrl;
    }

    public void setSendData(String sendData) {
        BaseUtil.MSDKLogD(TAG, "setSendData: " + sendData);
    }

    /**
     * The raw data is reshaped before it is sent. If it is empty or not a JSON array, an empty
     * string is sent instead. Only a failure does more than log: its message is reported as an
     * attribution event.
     */
    public void sendReport(String sendData) {
        BaseUtil.MSDKLogD(TAG, "sendReport: " + sendData);
        String processedSendData = processSendData(sendData);
        NetworkManager.getInstance().requestDataReport(processedSendData, this.sendUrl, "", new Callback() {
            @Override
            public void onSuccess(int code, String message, String data, String reqId, int time) {
                BaseUtil.MSDKLogD(TAG, "onSuccess: " + message);
            }

            @Override
            public void onFailed(int code, String message, String reqId) {
                BaseUtil.MSDKLogW(TAG, "onFailed: " + message);
                trackAttribution(MSDK_CURL_ERROR, message);
            }
        });
    }

    /**
     * Target object for attribution calls. It is shared by all calls once resolved.
     */
    private static Object trackAttributionObject = null;

    public static void trackAttribution(String eventName, String eventData) {
        Class<?> thisClass;
        try {
            String classPath = "com.cynorix.msdk.";
            classPath += "MSDKManager";
            thisClass = Class.forName(classPath);
            // The target is resolved once. The static getInstance result is preferred, and a new
            // instance from the no-argument constructor is used only if that result is null.
            if (null == trackAttributionObject) {
                Method instanceMethod = thisClass.getDeclaredMethod("getInstance");
                if (null != instanceMethod) {
                    trackAttributionObject = instanceMethod.invoke(thisClass);
                }

                if (null == trackAttributionObject) {
                    trackAttributionObject = thisClass.newInstance();
                }
            }

            if (null != trackAttributionObject) {
                Method actionMethod = thisClass.getMethod("trackAttributionEvent", String.class, String.class);
                if (null != actionMethod) {
                    actionMethod.invoke(trackAttributionObject, eventName, eventData);
                }
            }
        } catch (Throwable t) {
            // Any reflection or target failure, including a missing class or method, lands here
            // and is only logged, so reporting never throws to the caller.
            BaseUtil.MSDKLogE(TAG, "trackAttribution: " + t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Returns {"common":{...},"events":[...]}. For input
     * [{"event":"a","x":1},{"event":"b","x":2}], common is {"x":1} and events is
     * [{"event":"a"},{"event":"b"}]. Listed keys stay on their event, read as strings. Other keys
     * go to common, and the first value seen for a key wins, so x=2 is dropped. Any parse error is
     * logged and gives an empty string.
     */
    private String processSendData(String sendData) {
        String mapStr = "";
        try {
            if (TextUtils.isEmpty(sendData)) {
                return mapStr;
            }
            //to split send data
            JSONArray jsonArrayData = new JSONArray(sendData);

            JSONArray eventArray = new JSONArray();
            HashMap commonMap = new HashMap();
            for (int i = 0; i < jsonArrayData.length(); i++) {
                JSONObject newJsonObject = new JSONObject(jsonArrayData.get(i).toString());
                Iterator<String> iterator = newJsonObject.keys();
                HashMap eventMap = new HashMap();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (eventParams.containsKey(key)) {
                        eventMap.put(key, newJsonObject.getString(key));
                    } else if (!commonMap.containsKey(key)) {
                        commonMap.put(key, newJsonObject.get(key));
                    }
                }
                eventArray.put(new JSONObject(eventMap));
            }

            JSONObject sendJsonData = new JSONObject();
            sendJsonData.put("common", new JSONObject(commonMap));
            sendJsonData.put("events", eventArray);

            mapStr = sendJsonData.toString();
        } catch (Throwable throwable) {
            XLogger.d(MSDK_DATA_REPORT_ERROR,throwable.getMessage());
        }

        return mapStr;
    }

    private native String nativeDataReportSend();
}
