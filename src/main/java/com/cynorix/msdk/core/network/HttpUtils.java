/*
 * Builds the pieces of an OkHttp request: headers, encrypted octet-stream bodies and GET URLs. The
 * map overload of generateRequestBody merges device and app values from generateCommonParams into
 * the caller's map. It can sign the URL-encoded string values through a native routine, then
 * serializes the map to JSON with MapToJson and encrypts it. The string overload only encrypts.
 * Each body holds its encrypted bytes and writes them into the sink it is given.
 */
package com.cynorix.msdk.core.network;

import android.text.TextUtils;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.json.JSONObject;

/**
 * @Description 网络请求的工具类
 */
public class HttpUtils {

    private static final String TAG = "HttpUtils";

    /**
     * Adds each header with a non-null value onto the same builder and returns it, so calls can be
     * chained. A null or empty map leaves the builder unchanged.
     */
    public static okhttp3.Request.Builder appendHeaders(okhttp3.Request.Builder builder, Map<String, String> headers) {
        if (null == headers || headers.isEmpty()) {
            return builder;
        }
        String value;
        for (String key : headers.keySet()) {
            value = headers.get(key);
            if (null != value) {
                builder.addHeader(key, value);
            }
        }
        return builder;
    }

    /**
     * Builds the encrypted octet-stream body. Common params are merged into jsonMap in place,
     * filling only the names the caller did not set, and the map also receives "signature". Returns
     * null for a null or empty jsonMap, or on any failure.
     */
    public static RequestBody generateRequestBody(final Map<String, Object> jsonMap,
                                                  final List<String> ignoredSignParams,
                                                  boolean needSignature,
                                                  boolean needEncode,
                                                  String encryptKey,
                                                  String signatureKey) {
        try {
            Map<String, Object> commonMap = generateCommonParams();
            if (null == jsonMap || jsonMap.isEmpty()) {
                return null;
            }
            if (null != commonMap && !commonMap.isEmpty()) {
                // The order matters. Copying the caller's map over the common one first lets
                // caller values win. For example, a caller app_id of 9 stays 9 and the common
                // app_id is dropped. The merged set is then copied back into jsonMap.
                commonMap.putAll(jsonMap);
                jsonMap.putAll(commonMap);//把公共参数添加至业务参数
            }

            // only URL-encoded string values take part in the signature
            Map<String, Object> encodeMap = new HashMap<>();
            // With needEncode false nothing is added here, so the signature is computed over an
            // empty string. Numbers, booleans and nested values are skipped either way.
            for (String key : jsonMap.keySet()) {
                if (needEncode && jsonMap.get(key) instanceof String) {
                    // UTF-8 form encoding turns a space into + and / into %2F, so the value "a b"
                    // is signed as "a+b".
                    String limitedUrlEncodeValue = URLEncoder.encode(String.valueOf(jsonMap.get(key)), "UTF-8");
                    encodeMap.put(key, limitedUrlEncodeValue);
                }
            }

            byte[] encryptRequestContent;
            if (needSignature) {

                StringBuilder sb = new StringBuilder();
                // TreeMap iterates keys in ascending String order, so {b=2, a=x} is joined as
                // a=x&b=2 whatever the order of the source map.
                Map<String, String> treeMap = new TreeMap<>();
                for (String key : encodeMap.keySet()) {//先排序 再拼接
                    // Names in ignoredSignParams are left out of the signed string but stay in
                    // jsonMap, so they are still encrypted and sent.
                    if (null != ignoredSignParams &&
                            ignoredSignParams.size() > 0 &&
                            ignoredSignParams.contains(key)) {
                        continue;//排除忽略验签的参数
                    }

                    treeMap.put(key, String.valueOf(encodeMap.get(key)));
                }

                for (String key : treeMap.keySet()) {
                    sb.append(key).append("=").append(treeMap.get(key)).append("&");
                }
                // Drops the trailing "&"; with nothing encoded the string stays empty.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                // The signature is added after the string is built, so it is not part of its own
                // input. It travels inside the encrypted JSON.
                jsonMap.put("signature", nativeSignature(signatureKey, sb.toString()));

                //将明文参数 + signature 一起加密
                String newRequestContent = MapToJson(jsonMap);
                encryptRequestContent = EncryptUtils.encrypt(newRequestContent, encryptKey);
            } else {
                //直接加密请求参数
                String newRequestContent = MapToJson(jsonMap);
                encryptRequestContent = EncryptUtils.encrypt(newRequestContent, encryptKey);
            }
            BaseUtil.MSDKLogD(TAG, "generateRequestBody: " + MapToJson(jsonMap));
            // The encrypted bytes are computed once, before the body exists. writeTo only copies
            // them out, then flushes and closes the sink.
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse("application/octet-stream");
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    try {
                        sink.write(encryptRequestContent);
                        sink.flush();
                        sink.close();
                    } catch (Exception e) {
                        // Write errors are printed and thrown on, so the request fails.
                        e.printStackTrace();
                        throw e;
                    }
                }
            };
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return null;
    }

    /**
     * Encrypts the given text as is, with no common params and no signature. Null or empty text,
     * or an encryption failure, gives null.
     */
    public static RequestBody generateRequestBody(String fileContent, String encryptKey) {
        try {
            if (TextUtils.isEmpty(fileContent)) {
                return null;
            }
            byte[] encryptRequestContent = EncryptUtils.encrypt(fileContent, encryptKey);
            BaseUtil.MSDKLogD(TAG, "generateRequestBody: " + fileContent);
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse("application/octet-stream");
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    try {
                        sink.write(encryptRequestContent);
                        sink.flush();
                        sink.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
            };
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return null;
    }

    /**
     * 生成请求url
     *
     */
    public static String generateRequestUrl(Map<String, Object> params, String baseUrl, String path) {
        // Returns "" when baseUrl or path is empty, and also when params is null. Values are
        // appended without encoding and the trailing & is kept. For example, {a=1} gives baseUrl +
        // path + "?a=1&", and an empty map gives baseUrl + path + "?".
        StringBuilder sb = new StringBuilder();
        if(TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(path)){
            return "";
        }
        if (null != params) {
            sb.append(baseUrl).append(path).append("?");//url拼接

            //参数拼接
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
        }
        return sb.toString();
    }

    /**
     * A key whose value cannot be put is logged and left out, and the other keys are kept. A null
     * or empty map gives "".
     */
    private static String MapToJson(Map<String, Object> paramsMap) {
        String jsonRequest = "";
        try {
            if (paramsMap != null && !paramsMap.isEmpty()) {
                JSONObject j = new JSONObject();
                Iterator iter = paramsMap.keySet().iterator();
                while (iter.hasNext()) {
                    try {
                        String key = String.valueOf(iter.next());
                        Object value = paramsMap.get(key);
                        j.put(key, value);

                    } catch (Throwable tr) {
                        BaseUtil.MSDKLogE("JsonUtil", "MapToJson, JSONString  Throwable: " + tr.toString());
                    }
                }

                jsonRequest = j.toString();
            }
        } catch (Throwable tr) {
            BaseUtil.MSDKLogE("JsonUtil", "MapToJson, Throwable: " + tr.toString());
        }

        return null != jsonRequest ? jsonRequest : "";
    }

    /**
     * 添加公共参数
     */
    private static Map<String, Object> generateCommonParams() {
        // Collects the device and app values merged into every map-based body. If a getter throws,
        // the entries added before it are kept and the rest are missing. idfa and idfv are always
        // empty strings.
        Map<String, Object> map = new HashMap<>();
        try {
            map.put("android_id", ShareDeviceUtils.getInstance().GetAndroidId());
            map.put("app_id", AppConfigManager.getAppConfig("app_id"));
            map.put("app_name", AppConfigManager.getAppConfig("app_name"));
            map.put("app_version", ShareDeviceUtils.getInstance().GetAppVersion());
            map.put("brand", ShareDeviceUtils.getInstance().GetBrand());
            map.put("build_serial", ShareDeviceUtils.getInstance().GetSerial());
            map.put("carrier", ShareDeviceUtils.getInstance().GetCarrier());
            map.put("did", NetworkManager.getInstance().getDid());
            map.put("drm_id", ShareDeviceUtils.getInstance().GetDrmId());
            map.put("proxy_type", ShareDeviceUtils.getInstance().GetProxyStatus());
            map.put("gps_adid", ShareDeviceUtils.getInstance().GetGoogleAdidCache());
            map.put("gps_asid", ShareDeviceUtils.getInstance().GetGoogleAsidCache());
            map.put("idfa", "");
            map.put("idfv", "");
            map.put("imei", ShareDeviceUtils.getInstance().GetIMEI());
            map.put("is_emulator", ShareDeviceUtils.getInstance().GetEmulatorType());
            map.put("mac", ShareDeviceUtils.getInstance().GetMac());
            map.put("manufacturer", ShareDeviceUtils.getInstance().GetManufacture());
            map.put("model", ShareDeviceUtils.getInstance().GetDeviceModel());
            map.put("network_type", ShareDeviceUtils.getInstance().GetNetworkType());
            map.put("oaid", ShareDeviceUtils.getInstance().GetOaid());
            map.put("os", ShareDeviceUtils.getInstance().GetOs());
            map.put("os_version", ShareDeviceUtils.getInstance().GetOsVersion());
            map.put("package_name", AppConfigManager.getAppConfig("package_name"));
            map.put("region_id", AppConfigManager.getAppConfig("region_id"));
            map.put("sdk_version", AppConfigManager.SDK_VERSION);
            map.put("store_id", AppConfigManager.getAppConfig("store_id"));
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return map;
    }


    //native验签
    private static native String nativeSignature(String signatureKey, String content);
}
