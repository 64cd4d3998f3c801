/*
 * Builds and sends account analytics events for login, cancellation, account switch, binding and
 * unbinding. Each track method packs its arguments into a JSONObject under that event's key
 * constants and hands the JSON text to trackEvent. trackEvent logs it and forwards it to the
 * MSDKManager singleton, and the method then writes the same text to XLogger under the matching
 * log name. The wrapper methods catch every exception and log it, so analytics failures never
 * reach their callers; trackEvent alone has no such guard.
 */
package com.cynorix.msdk.account.request;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;

import org.json.JSONObject;

public class MSDKEventConst {

    //Const
    public static final int RESULT_SUCCESS = 1;
    /**
     * The track methods take resCode as any int and never check it against these two values.
     */
    public static final int RESULT_FAILED = 0;

    //Event
    public static final String CONST_LOGIN_METHOD_AUTO = "autologin";
    /**
     * trackEventLogin sends this name with a payload keyed by the three constants below.
     */
    public static final String EVENT_ACCOUNT_LOGIN = "__account_login_event__";
    public static final String EVENT_LOGIN_METHOD = "login_method";
    public static final String EVENT_LOGIN_RESULT_CODE = "login_result_code";
    public static final String EVENT_LOGIN_RESULT_MESSAGE = "login_result_message";

    public static final String EVENT_ACCOUNT_CANCELLATION = "__account_cancellation_event__";
    /**
     * These are values for the step argument of trackEventCancellation; nothing here enforces that
     * a caller passes one of them.
     */
    public static final int CONST_CANCELLATION_STEP_REQUEST = 1;
    public static final int CONST_CANCELLATION_STEP_QUERY = 2;
    public static final int CONST_CANCELLATION_STEP_CANCEL = 3;
    public static final String EVENT_ACCOUNT_CANCELLATION_SETP = "cancellation_step";
    public static final String EVENT_ACCOUNT_CANCELLATION_RESULT_CODE = "cancellation_result_code";
    public static final String EVENT_ACCOUNT_CANCELLATION_RESULT_MSG = "cancellation_result_message";

    public static final String EVENT_ACCOUNT_SWITCH = "__account_switch_event__";
    /**
     * trackEventAccountSwitch stores its int type under this key, and resCode and resMsg under the
     * next two.
     */
    public static final String EVENT_ACCOUNT_SWITCH_TYPE = "switch_type";
    public static final String EVENT_ACCOUNT_SWITCH_CODE = "switch_result_code";
    public static final String EVENT_ACCOUNT_SWITCH_MSG = "switch_result_message";

    public static final String EVENT_ACCOUNT_BIND = "__account_bind_event__";
    /**
     * Bind and unbind steps share one numbering, 1 and 2 for binding and 3 and 4 for unbinding,
     * though each event writes its step under its own key.
     */
    public static final int CONST_ACCOUNT_BINDING_STEP_THIRD = 1;
    public static final int CONST_ACCOUNT_BINDING_STEP_API = 2;
    public static final int CONST_ACCOUNT_UNBINDING_STEP_THIRD = 3;
    public static final int CONST_ACCOUNT_UNBINDING_STEP_API = 4;
    public static final String EVENT_ACCOUNT_BIND_TYPE = "bind_type";
    public static final String EVENT_ACCOUNT_BIND_STEP = "bind_step";
    public static final String EVENT_ACCOUNT_BIND_RESULT_CODE = "bind_result_code";
    public static final String EVENT_ACCOUNT_BIND_RESULT_MSG = "bind_result_message";

    public static final String EVENT_ACCOUNT_UNBIND = "__account_unbind_event__";
    public static final String EVENT_ACCOUNT_UNBIND_TYPE = "unbind_type";
    public static final String EVENT_ACCOUNT_UNBIND_STEP = "unbind_step";
    public static final String EVENT_ACCOUNT_UNBIND_RESULT_CODE = "unbind_result_code";
    public static final String EVENT_ACCOUNT_UNBIND_RESULT_MSG = "unbind_result_message";

    //XLOG log name
    public static final String XLOG_INIT_ACCOUNT = "init_account";
    /**
     * Each track method passes one of these as the XLogger tag; for example, login events go under
     * login_auto.
     */
    public static final String XLOG_INIT_FACEBOOK = "init_facebook";
    public static final String XLOG_INIT_GOOGLEPLAY = "init_googleplay";
    public static final String XLOG_LOGIN_AUTO = "login_auto";
    public static final String XLOG_ACCOUNT_SWITCH = "account_switch";
    public static final String XLOG_ACCOUNT_INFO = "account_info";
    public static final String XLOG_ACCOUNT_CANCELLATION = "account_cancellation";
    public static final String XLOG_ACCOUNT_BIND = "account_bind";
    public static final String XLOG_ACCOUNT_UNBIND = "account_unbind";

    public static void trackEventLogin(String method, int resCode, String resMsg){
        try {
            // For trackEventLogin("autologin", 1, "ok") the payload holds login_method
            // "autologin", login_result_code 1 and login_result_message "ok".
            JSONObject jsonData = new JSONObject();
            jsonData.put(EVENT_LOGIN_METHOD, method);
            jsonData.put(EVENT_LOGIN_RESULT_CODE, resCode);
            // org.json drops a key whose value is null, so a null resMsg leaves the message key
            // out of the payload.
            jsonData.put(EVENT_LOGIN_RESULT_MESSAGE, resMsg);
            // trackEvent runs first, so if it throws, the XLogger line is skipped and only the
            // error log is written.
            trackEvent(EVENT_ACCOUNT_LOGIN, jsonData.toString());
            XLogger.d(XLOG_LOGIN_AUTO, jsonData.toString());
        } catch (Exception ex) {
            BaseUtil.MSDKLogE(MSDKEventConst.class.toString(), ex.toString());
        }
    }

    public static void trackEventCancellation(int step, int resCode, String resMsg){
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put(EVENT_ACCOUNT_CANCELLATION_SETP, step);
            jsonData.put(EVENT_ACCOUNT_CANCELLATION_RESULT_CODE, resCode);
            jsonData.put(EVENT_ACCOUNT_CANCELLATION_RESULT_MSG, resMsg);
            trackEvent(EVENT_ACCOUNT_CANCELLATION, jsonData.toString());
            XLogger.d(XLOG_ACCOUNT_CANCELLATION, jsonData.toString());
        } catch (Exception ex) {
            BaseUtil.MSDKLogE(MSDKEventConst.class.toString(), ex.toString());
        }
    }

    public static void trackEventAccountSwitch(int type, int resCode, String resMsg){
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put(EVENT_ACCOUNT_SWITCH_TYPE, type);
            jsonData.put(EVENT_ACCOUNT_SWITCH_CODE, resCode);
            jsonData.put(EVENT_ACCOUNT_SWITCH_MSG, resMsg);
            trackEvent(EVENT_ACCOUNT_SWITCH, jsonData.toString());
            XLogger.d(XLOG_ACCOUNT_SWITCH, jsonData.toString());
        } catch (Exception ex) {
            BaseUtil.MSDKLogE(MSDKEventConst.class.toString(), ex.toString());
        }
    }

    /**
     * Same shape as the other track methods, with the provider type and step both stored as ints.
     * A step value outside 1 to 4 is sent as it is.
     */
    public static void trackEventAccountBind(int bindType, int bindStep, int resCode, String resMsg){
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put(EVENT_ACCOUNT_BIND_TYPE, bindType);
            jsonData.put(EVENT_ACCOUNT_BIND_STEP, bindStep);
            jsonData.put(EVENT_ACCOUNT_BIND_RESULT_CODE, resCode);
            jsonData.put(EVENT_ACCOUNT_BIND_RESULT_MSG, resMsg);
            trackEvent(EVENT_ACCOUNT_BIND, jsonData.toString());
            XLogger.d(XLOG_ACCOUNT_BIND, jsonData.toString());
        } catch (Exception ex) {
            BaseUtil.MSDKLogE(MSDKEventConst.class.toString(), ex.toString());
        }
    }

    /**
     * Writes the unbind_* keys and the unbind event name, so unbinding must go through this method
     * rather than trackEventAccountBind, even though the step constants are shared.
     */
    public static void trackEventAccountUnBind(int unbindType, int unbindStep, int resCode, String resMsg) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put(EVENT_ACCOUNT_UNBIND_TYPE, unbindType);
            jsonData.put(EVENT_ACCOUNT_UNBIND_STEP, unbindStep);
            jsonData.put(EVENT_ACCOUNT_UNBIND_RESULT_CODE, resCode);
            jsonData.put(EVENT_ACCOUNT_UNBIND_RESULT_MSG, resMsg);
            trackEvent(EVENT_ACCOUNT_UNBIND, jsonData.toString());
            XLogger.d(XLOG_ACCOUNT_UNBIND, jsonData.toString());
        } catch (Exception ex) {
            BaseUtil.MSDKLogE(MSDKEventConst.class.toString(), ex.toString());
        }
    }

    public static void trackEvent(String eventName, String eventDesc){
        // Debug-logs the name and payload before forwarding, so every tracked event also appears
        // in the regular log.
        BaseUtil.MSDKLogD(MSDKEventConst.class.toString(), "eventName:" +eventName+" eventDesc:" + eventDesc);
        // Not wrapped in try, so an exception here reaches direct callers, while the track methods
        // above catch it.
        MSDKManager.getInstance().trackEvent(eventName, eventDesc);
    }
}
