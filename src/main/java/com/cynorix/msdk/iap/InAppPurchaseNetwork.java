/*
 * Makes the two server calls of a Google Play purchase. requestBuy asks the server to open an
 * order and passes back its pay_id; uploadReceipt sends the store receipt for an order. Each
 * builds a POST parameter map from user info, app config and a list of device field names, and
 * sends it through NetworkManager to IAP_API_DOMAIN, which init sets from the "domain" config.
 * Nothing is returned to Java callers: each outcome goes to one of four native callbacks, success
 * with one field of the reply and failure with JSON {Code, errorMsg}. Request failures also send
 * the MSDK_CURL_ERROR attribution event.
 */
package com.cynorix.msdk.iap;

import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.MSDKUserInfoManager;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.xlog.XLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// 本类是iap请求的处理逻辑: 向服务器下单和上报购买凭证

public class InAppPurchaseNetwork {
    private static final String TAG = "InAppPurchaseNetwork";

    /**
     * If the config value is null, String.valueOf stores the text "null", not an empty string.
     */
    public static void init() {
        IAP_API_DOMAIN = String.valueOf(AppConfigManager.getAppConfig("domain"));
    }

    /**
     * Attribution event name sent with the response text when a request fails.
     */
    public static final String MSDK_CURL_ERROR = "msdk_curl_error";
    /**
     * Empty until init runs, so requests made earlier post to an empty domain.
     */
    private static String IAP_API_DOMAIN = "";
    /**
     * Paths passed with the domain to NetworkManager.requestPost.
     */
    private static String IAP_API_REQUEST_BUY = "/payment/v1/request-buy";
    private static String IAP_API_UPDATE_RECEIPT = "/payment/v1/upload-receipt";

    public static void requestBuy(String productId) {
        // sub_product_id is always empty here, unlike in uploadReceipt. The timestamp is in
        // milliseconds, sent as a string.
        Map<String, Object> paramMap = new HashMap();
        paramMap.put("pay_channel", "GP");
        paramMap.put("product_id", productId);
        paramMap.put("sub_product_id", "");
        paramMap.put("zone_id", MSDKUserInfoManager.getInstance().getZoneId());
        paramMap.put("role_id", MSDKUserInfoManager.getInstance().getRoleId());
        paramMap.put("account_id", MSDKUserInfoManager.getInstance().getAccountId());
        paramMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
        paramMap.put("store_name", AppConfigManager.getAppConfig("store"));
        paramMap.put("app_version", MSDKUserInfoManager.getInstance().getClientVersion());
        paramMap.put("client_version", ShareDeviceUtils.getInstance().GetAppVersion());

        // Only field names are passed to requestPost; this class collects no values for them.
        // uploadReceipt uses the same list.
        List<String> devInfoList = new ArrayList<>();
        devInfoList.add("android_id");
        devInfoList.add("app_id");
        devInfoList.add("brand");
        devInfoList.add("build_serial");
        devInfoList.add("carrier");
        devInfoList.add("drm_id");
        devInfoList.add("gps_adid");
        devInfoList.add("gps_asid");
        devInfoList.add("idfa");
        devInfoList.add("idfv");
        devInfoList.add("imei");
        devInfoList.add("is_emulator");
        devInfoList.add("mac");
        devInfoList.add("manufacturer");
        devInfoList.add("model");
        devInfoList.add("network_type");
        devInfoList.add("oaid");
        devInfoList.add("os");
        devInfoList.add("os_version");
        devInfoList.add("region_id");
        devInfoList.add("store_id");
        XLogger.d("iap_request_buy", "start request");
        NetworkManager.getInstance().requestPost(paramMap, IAP_API_DOMAIN, IAP_API_REQUEST_BUY, devInfoList, true, new Callback() {
            @Override
            public void onSuccess(int ID, String URL, String rets, String errmsg, int retcode) {
                Log.i(TAG, "onSuccess: "+rets);
                try{
                    // The reply must be JSON with a string pay_id. An unparsable body or a missing
                    // key is reported as a failure with Code -1 and the exception message.
                    JSONObject jsonObject = new JSONObject(rets);
                    nativeOnRequestBuyCallback(jsonObject.getString("pay_id"));
                    XLogger.d("iap_request_buy", "request success");
                } catch (Throwable throwable) {
                    JSONObject jsonObject = new JSONObject();
                    try{
                        jsonObject.put("Code",-1);
                        jsonObject.put("errorMsg",throwable.getMessage());
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    nativeOnRequestBuyFailedCallback(jsonObject.toString());
                    XLogger.d("iap_buy", "request failed, msg: "+throwable.getMessage());
                }
            }

            @Override
            public void onFailed(int errcode, String rets, String errmsg) {
                // errcode becomes Code and the response text becomes errorMsg; errmsg is only
                // passed in, not sent on.
                Log.i(TAG, "onFailed: "+errcode+rets);
                JSONObject jsonObject = new JSONObject();
                try{
                    jsonObject.put("Code",errcode);
                    jsonObject.put("errorMsg",rets);
                }catch (Exception e){
                    e.printStackTrace();
                }
                nativeOnRequestBuyFailedCallback(jsonObject.toString());
                // Tracked after the native failure callback, with the raw response text.
                MSDKManager.getInstance().trackAttributionEvent(MSDK_CURL_ERROR, rets);
                XLogger.d("iap_request_buy", "request failed, error code:"+errcode+" error msg: "+rets);
            }
        });
    }

    /**
     * Argument names and keys differ: localeSymbol is sent as local_price, locale as
     * local_currency, purchaseToken as receipt_data and purchaseData as receipt_signature. Null or
     * empty values are sent as "".
     */
    public static void uploadReceipt(final String productId, String subProductId, final String payId, String thirdPayId, String localeSymbol, String locale, String purchaseToken, String purchaseData) {
        Map<String, Object> paramMap = new HashMap();
        paramMap.put("pay_channel", "GP");
        paramMap.put("product_id", productId);
        paramMap.put("sub_product_id", subProductId);
        paramMap.put("zone_id", MSDKUserInfoManager.getInstance().getZoneId());
        paramMap.put("role_id", MSDKUserInfoManager.getInstance().getRoleId());
        paramMap.put("account_id", MSDKUserInfoManager.getInstance().getAccountId());
        paramMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
        paramMap.put("store_name", AppConfigManager.getAppConfig("store"));
        paramMap.put("app_version", MSDKUserInfoManager.getInstance().getClientVersion());
        paramMap.put("client_version", ShareDeviceUtils.getInstance().GetAppVersion());
        paramMap.put("pay_id", TextUtils.isEmpty(payId) ? "" : payId);
        paramMap.put("local_price", TextUtils.isEmpty(localeSymbol) ? "" : localeSymbol);
        paramMap.put("local_currency", TextUtils.isEmpty(locale) ? "" : locale);
        paramMap.put("receipt_data", TextUtils.isEmpty(purchaseToken) ? "" : purchaseToken);
        paramMap.put("receipt_signature", TextUtils.isEmpty(purchaseData) ? "" : purchaseData);
        // Always an empty JSON object in text form.
        paramMap.put("extends", "{}");
        paramMap.put("third_pay_id", TextUtils.isEmpty(thirdPayId) ? "" : thirdPayId);
        Log.i(TAG, "uploadReceipt: "+thirdPayId);

        List<String> devInfoList = new ArrayList<>();
        devInfoList.add("android_id");
        devInfoList.add("app_id");
        devInfoList.add("brand");
        devInfoList.add("build_serial");
        devInfoList.add("carrier");
        devInfoList.add("drm_id");
        devInfoList.add("gps_adid");
        devInfoList.add("gps_asid");
        devInfoList.add("idfa");
        devInfoList.add("idfv");
        devInfoList.add("imei");
        devInfoList.add("is_emulator");
        devInfoList.add("mac");
        devInfoList.add("manufacturer");
        devInfoList.add("model");
        devInfoList.add("network_type");
        devInfoList.add("oaid");
        devInfoList.add("os");
        devInfoList.add("os_version");
        devInfoList.add("region_id");
        devInfoList.add("store_id");
        XLogger.d("iap_update_receipt", "start receipt");
        NetworkManager.getInstance().requestPost(paramMap, IAP_API_DOMAIN, IAP_API_UPDATE_RECEIPT, devInfoList, true, new Callback() {
            @Override
            public void onSuccess(int ID, String URL, String rets, String errmsg, int retcode) {
                Log.i(TAG, "onSuccess: "+rets);
                try{
                    // Passes the product_id read from the reply, not the productId argument. A
                    // reply without it is reported as a failure with Code -1.
                    JSONObject jsonObject = new JSONObject(rets);
                    nativeOnUploadReceiptCallback(jsonObject.getString("product_id"));
                    XLogger.d("iap_update_receipt", "request success");
                } catch (Throwable throwable) {
                    JSONObject jsonObject = new JSONObject();
                    try{
                        jsonObject.put("Code",-1);
                        jsonObject.put("errorMsg",throwable.getMessage());
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    nativeOnUploadReceiptFailedCallback(jsonObject.toString());
                    XLogger.d("iap_update_receipt", "request failed, error msg: "+throwable.getMessage());
                }
            }

            @Override
            public void onFailed(int errcode, String rets, String errmsg) {
                Log.i(TAG, "onFailed: "+rets);
                JSONObject jsonObject = new JSONObject();
                try{
                    jsonObject.put("Code",errcode);
                    jsonObject.put("errorMsg",rets);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Same {Code, errorMsg} shape as request-buy failures, followed by the attribution
                // event.
                nativeOnUploadReceiptFailedCallback(jsonObject.toString());
                MSDKManager.getInstance().trackAttributionEvent(MSDK_CURL_ERROR, rets);
                XLogger.d("iap_update_receipt", "request failed, error code: "+errcode+"error msg: "+rets);
            }
        });
    }

    //request buy 的回调事件
    private static native void nativeOnRequestBuyCallback(String str);
    //request buy 失败的回调事件
    private static native void nativeOnRequestBuyFailedCallback(String failedData);
    //receipt 回传回调事件
    private static native void nativeOnUploadReceiptCallback(String str);
    //receipt 回传失败的回调事件
    private static native void nativeOnUploadReceiptFailedCallback(String failedData);

}
