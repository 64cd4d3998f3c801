/*
 * Holds the settings shared by every request: the App-Name header value, the encryption and
 * signature keys, and a device id. Each request method turns its arguments into one chained
 * HttpClientUtils call that carries these settings. The settings are read when a request is built,
 * so init or the setters must run before any request that depends on them. HttpUtils also reads
 * the device id when it builds common params.
 */
package com.cynorix.msdk.core.network;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class NetworkManager {

    private static final String APP_NAME = "App-Name";

    /**
     * Null until setDid receives a non-empty value. Later empty values are ignored.
     */
    private String did;
    private String appName;
    private String encryptKey;
    private String signatureKey;



    private static class SingletonHolder {
        private static NetworkManager INSTANCE = new NetworkManager();
    }

    public static NetworkManager getInstance() {
        return NetworkManager.SingletonHolder.INSTANCE;
    }


    private NetworkManager() {
    }

    /**
     * Null or empty arguments become "". This overload also resets the signature key to "".
     */
    public void init(String appName, String encryptKey) {
        this.appName = TextUtils.isEmpty(appName) ? "" : appName;
        this.encryptKey = TextUtils.isEmpty(encryptKey) ? "" : encryptKey;
        this.signatureKey = "";
    }

    public void init(String appName, String encryptKey, String signatureKey) {
        this.appName = TextUtils.isEmpty(appName) ? "" : appName;
        this.encryptKey = TextUtils.isEmpty(encryptKey) ? "" : encryptKey;
        this.signatureKey = TextUtils.isEmpty(signatureKey) ? "" : signatureKey;
    }

    public void setDid(String did) {
        if (!TextUtils.isEmpty(did)) {
            this.did = did;
        }
    }

    public String getDid() {
        return did;
    }

    /**
     * The setters ignore null or empty values, so they can replace a setting but never clear it.
     * Only init can set a value back to "".
     */
    public void setEncryptKey(String encryptKey) {
        if (TextUtils.isEmpty(encryptKey)) {
            return;
        }
        this.encryptKey = encryptKey;
    }

    private String getEncryptKey() {
        return encryptKey;
    }

    public void setAppName(String appName) {
        if (TextUtils.isEmpty(appName)) {
            return;
        }
        this.appName = appName;
    }

    private String getAppName() {
        return appName;
    }

    public void setSignatureKey(String signatureKey) {
        if (TextUtils.isEmpty(signatureKey)) {
            return;
        }
        this.signatureKey = signatureKey;
    }

    private String getSignatureKey() {
        return signatureKey;
    }

    /**
     * Signs only when needSign is true, but the signature and encryption keys are passed either
     * way.
     */
    public void requestPost(Map<String, Object> params, String baseUrl, String requestPath, boolean needSign, Callback callback) {
        HttpClientUtils.getInstance().
                doPost(baseUrl).
                setRequestPath(requestPath)
                .setParams(params)
                .setHeaders(APP_NAME, getAppName())
                .needSign(needSign)
                .setSignatureKey(getSignatureKey())
                .setEncryptKey(getEncryptKey())
                .execute(callback);
    }

    /**
     * Always asks for signing and passes unSignParams and needEncode on, together with both keys.
     */
    public void requestPost(Map<String, Object> params, String baseUrl, String requestPath,
                            List<String> unSignParams, boolean needEncode, Callback callback) {
        HttpClientUtils.getInstance().
                doPost(baseUrl).
                setRequestPath(requestPath).
                setParams(params).
                setHeaders(APP_NAME, getAppName()).
                needSign(true).
                setSignatureKey(signatureKey).
                setUnSignParams(unSignParams).
                setEncryptKey(getEncryptKey())
                .setNeedEncode(needEncode)
                .execute(callback);
    }

    /**
     * A GET carries only the params and the App-Name header. No keys are passed.
     */
    public void requestGet(Map<String, Object> params, String baseUrl, String requestPath, Callback callback) {
        HttpClientUtils.getInstance().
                doGet(baseUrl).
                setRequestPath(requestPath).
                setParams(params).
                setHeaders(APP_NAME, getAppName()).
                execute(callback);
    }

    /**
     * Sends an already-built string body with the current encryption key and no signature key.
     * DataReportManager calls this with an empty path.
     */
    public void requestDataReport(String sendData, String baseUrl, String requestPath, Callback callback) {
        HttpClientUtils.getInstance().
                doDataReport(baseUrl).
                setRequestPath(requestPath).
                setRequestData(sendData).
                setHeaders(APP_NAME, getAppName()).
                setEncryptKey(getEncryptKey()).
                execute(callback);
    }
}
