/*
 * Defines the abstract base for the SDK's HTTP requests: callers set the host, path, params,
 * headers, signing and encoding flags, and keys through chained setters, then call execute.
 * execute asks the subclass hooks for either a GET URL or a POST body. It then builds a per-call
 * OkHttp client and sends the request asynchronously. The response is parsed as a JSON envelope
 * with code, msg, optional req_id, data and time, and mapped to onSuccess or onFailed. A nested
 * interceptor retries an https request once over plain http, and a nested event listener times
 * each connection phase and logs the totals to XLogger.
 */
package com.cynorix.msdk.core.network;

import android.text.TextUtils;

import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.LoggerItem;
import com.cynorix.msdk.core.xlog.XLogger;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 请求基类，提供基本的Get与Post请求。
 * 子类需实现 generateGetUrl()、generateRequest()、generateRequestBody()。
 */

public abstract class Request implements Serializable {

    private static final long serialVersionUID = -660999296633044872L;

    protected String mHost;
    protected String mPath;
    /**
     * Values are stored boxed under their key, so a later setParams with the same key replaces the
     * earlier value whatever its type.
     */
    Map<String, Object> mParams = new HashMap<>();
    Map<String, String> mHeaders = new HashMap<>();
    /**
     * Transient, so the tag and the runtime body are dropped when the request is serialized, while
     * host, path, params and headers are kept.
     */
    transient Object mTag;
    /**
     * 用于在运行时设置reqBody。
     */
    transient RequestBody requestBody;

    private RequestType requestType;//请求方法 get或者post
    private boolean needSign = false;//是否需要签名
    private boolean needEncode = false;//是否需要编码
    /**
     * Stays null when the constructor receives an empty host; execute treats that null as the
     * "empty host" failure instead of throwing.
     */
    private OkHttpClient mOkHttpClient;//okhttp
    private transient boolean canCallStart = true;
    /**
     * Zero or negative means execute falls back to 15 seconds for each of the connect, read and
     * write timeouts.
     */
    private transient long customTimeout;//自定义超时
    private String encryptKey;//加密key
    private String signatureKey;//签名key
    private List<String> unSignParams = new ArrayList<>();
    private String requestData;

    private static final String XLOG_NETWORK_REQUEST_ANALYSIS = "network_request_analysis";

    /**
     * An empty or null host returns early and leaves both mHost and mOkHttpClient null, so the
     * request can still be configured but always fails on execute.
     */
    protected Request(String host) {
        if (TextUtils.isEmpty(host)) {
            return;
        }
        mHost = host;
        mOkHttpClient = new OkHttpClient();
    }

    public Request needSign(boolean isSign) {
        this.needSign = isSign;
        return this;
    }

    public boolean getNeedSign() {
        return this.needSign;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    private RequestType getRequestType() {
        return this.requestType;
    }

    /**
     * The varargs form replaces the whole list with a fresh mutable copy, while a null or empty
     * argument keeps the current list untouched.
     */
    public Request setUnSignParams(String... params) {
        if (params != null && params.length > 0) {
            this.unSignParams = new ArrayList<>(Arrays.asList(params));
        }
        return this;
    }

    /**
     * The list form appends rather than replaces. For example, calling setUnSignParams("a") and
     * then setUnSignParams(list of "b") yields [a, b], but doing it in the reverse order yields
     * only [a].
     */
    public Request setUnSignParams(List<String> params) {
        if (params != null && params.size() > 0) {
            this.unSignParams.addAll(params);
        }
        return this;
    }

    /**
     * Returns the live list, so changes made by the caller alter this request's unsigned
     * parameters.
     */
    public List<String> getUnSignParams() {
        return this.unSignParams;
    }

    public Request setRequestPath(String path) {
        // Null or empty input is stored as "", so after this call mPath is never null.
        if (TextUtils.isEmpty(path)) {
            mPath = "";
        } else {
            mPath = path;
        }

        return this;
    }

    /**
     * 设置超时时间
     *
     * @param timeout 连接、读、写各自的超时时间（秒）
     */
    public Request setTimeout(long timeout) {
        customTimeout = timeout;
        return this;
    }

    /**
     * 用于在运行时设置reqBody。
     *
     * @param requestBody requestBody
     */
    public Request setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public Request tag(Object tag) {
        mTag = tag;
        return this;
    }


    /*--------------------------- 设置请求头----------------------*/
    public Request setHeaders(String key, String value) {
        // HashMap.put overwrites any earlier value for the same header name, so the last call
        // wins.
        this.mHeaders.put(key, value);
        return this;
    }

    public Request setHeaders(Map<String, String> headers) {
        // A null or empty map is ignored, and existing headers with matching names are
        // overwritten.
        if (headers != null && headers.size() > 0) {
            this.mHeaders.putAll(headers);
        }
        return this;
    }

    public Request removeAllHeaders() {
        mHeaders.clear();
        return this;
    }

    /*--------------------------- 设置请求参数 ----------------------*/

    public Request setParams(String key, String value) {
        mParams.put(key, value);
        return this;
    }

    public Request setParams(String key, Integer value) {
        mParams.put(key, value);
        return this;
    }

    public Request setParams(String key, Double value) {
        mParams.put(key, value);
        return this;
    }

    public Request setParams(String key, Float value) {
        mParams.put(key, value);
        return this;
    }

    public Request setParams(String key, Long value) {
        mParams.put(key, value);
        return this;
    }

    public Request setParams(String key, Boolean value) {
        mParams.put(key, value);
        return this;
    }

    public Request setParams(Map<String, Object> params) {
        // Merges into the current params without clearing them, and a null or empty map is a
        // no-op.
        if (params != null && params.size() > 0) {
            this.mParams.putAll(params);
        }
        return this;
    }

    public Request removeParams(String key) {
        this.mParams.remove(key);
        return this;
    }

    public Request setNeedEncode(boolean needEncode) {
        this.needEncode = needEncode;
        return this;
    }

    public boolean getNeedEncode() {
        return this.needEncode;
    }

    public Request setEncryptKey(String key) {
        this.encryptKey = key;
        return this;
    }

    public String getEncryptKey() {
        return this.encryptKey;
    }

    public Request setSignatureKey(String key) {
        this.signatureKey = key;
        return this;
    }

    public String getSignatureKey() {
        return this.signatureKey;
    }

    public String getRequestData() {
        return this.requestData;
    }

    public Request setRequestData(String data) {
        this.requestData = data;
        return this;
    }

    /**
     * 删除所有参数
     *
     * @return Request
     */
    public Request removeAllParams() {
        this.mParams.clear();
        return this;
    }

    /**
     * 执行请求
     *
     * @param callback 回调
     */
    public void execute(final Callback callback) {
        // A null client only happens after an empty host was passed to the constructor. The
        // callback must be non-null here and is invoked synchronously, before any network work.
        if (mOkHttpClient == null) {
            callback.onFailed(401, generateErrorString(mHost, -1, "empty host"), "");
            return;
        }
        okhttp3.Request request = null;
        // Any type other than POST, including null when setRequestType was never called, takes the
        // GET path.
        if (requestType == RequestType.POST) {
            request = generateRequest(generateRequestBody());
        } else {
            request = generateRequest(generateGetUrl());
        }

        // Derives a separate client for every call. For example, setTimeout(30) gives 30 s per
        // phase, and setTimeout(0) gives 15 s. A pool with zero idle connections means no
        // connection is kept for reuse after the call. Only HTTP/1.1 is negotiated.
        Call call = mOkHttpClient
                .newBuilder()
                .connectTimeout(customTimeout > 0 ? customTimeout : 15, TimeUnit.SECONDS)
                .readTimeout(customTimeout > 0 ? customTimeout : 15, TimeUnit.SECONDS)
                .writeTimeout(customTimeout > 0 ? customTimeout : 15, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 60, TimeUnit.SECONDS))
                .addInterceptor(new RetryInterceptor())
                .eventListener(new CustomEventListener())
                .protocols(Arrays.asList(Protocol.HTTP_1_1))
                .build()
                .newCall(request);
        // enqueue returns at once; both callback methods below run on an OkHttp dispatcher thread,
        // not the caller's thread.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached when the transport failed even after the retry interceptor's http
                // attempt, and reported as code 401 with an inner Code of -1.
                String url = call.request().url().toString();
                callback.onFailed(401, generateErrorString(url, -1, e.toString()), "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = "";
                try {
                    int code = response.code();
                    // Any status other than exactly 200 fails, including other 2xx codes. The
                    // unread body is closed here so that the connection is released.
                    if (code != 200) {
                        response.close();
                        String url = call.request().url().toString();
                        callback.onFailed(code, generateErrorString(url, code, response.message()), "");
                        return;
                    }
                    // string() reads the whole body into memory and closes it.
                    responseData = response.body().string();

                    // Missing "code" or "msg" keys, or a body that is not JSON, throws and is
                    // reported by the catch below with an inner Code of -2.
                    JSONObject dataJson = new JSONObject(responseData);
                    int retCode = dataJson.getInt("code");
                    String msg = dataJson.getString("msg");
                    String reqId = dataJson.has("req_id") ? dataJson.getString("req_id") : "";
                    // A non-zero business code is passed through as the callback code, together
                    // with req_id, which is "" when the field is absent.
                    if (retCode != 0) {
                        String url = call.request().url().toString();
                        callback.onFailed(retCode, generateErrorString(url, retCode, msg), reqId);
                    } else {
                        // String.valueOf turns an object, array or primitive under "data" into
                        // text. A missing "data" or "time" throws even when code is 0, so the
                        // result becomes a failure.
                        String data = String.valueOf(dataJson.get("data"));
                        int time = dataJson.getInt("time");
                        callback.onSuccess(retCode, msg, data, reqId, time);
                    }
                } catch (Throwable throwable) {
                    String url = call.request().url().toString();
                    // responseData is still "" if the failure came before the body was read. A
                    // null exception message appears as the text "null".
                    callback.onFailed(401, generateErrorString(url, -2, throwable.getMessage() + " responseData:" + responseData), "");
                }
            }
        });
    }


    private String generateErrorString(String url, int errCode, String errMsg) {
        String str = "";
        JSONObject data = new JSONObject();
        try {
            if (!TextUtils.isEmpty(url)) {
                data.put("url", url);
            }
            if (!TextUtils.isEmpty(errMsg)) {
                data.put("errorMsg", errMsg);
            }
            data.put("Code", errCode);
            str = data.toString();
        } catch (Exception ignore) {
        }

        return str;
    }

    /*
     * 生成GET请求的Url
     */
    protected abstract String generateGetUrl();

    /*
     * 生成POST请求的RequestBody
     */
    protected abstract RequestBody generateRequestBody();

    /*
     * 生成整个Request，传递RequestUrl或者RequestBody。
     */
    protected abstract okhttp3.Request generateRequest(String url);

    /**
     * The POST counterpart of the URL overload. execute passes it the body from
     * generateRequestBody().
     */
    protected abstract okhttp3.Request generateRequest(RequestBody requestBody);


    /**
     * https请求失败或异常时，改用http重试一次
     */
    private static class RetryInterceptor implements Interceptor {
        private static final String TAG = "RetryInterceptor";

        @Override
        public Response intercept(Chain chain) throws IOException {
            okhttp3.Request request = chain.request();

            Response response = null;
            try {
                response = chain.proceed(request);
                // isSuccessful covers 200 to 299, so a 204 is not retried here but execute still
                // reports it as a failure.
                if (!response.isSuccessful()) {
                    if (request.isHttps()) {
                        // Closes the first response so that its connection is released before the
                        // second proceed on the same chain.
                        response.close();
                        okhttp3.Request.Builder requestBuilder = request.newBuilder();
                        String oldUrl = request.url().url().toString();
                        String newUrl = request.url().newBuilder().scheme("http").build().toString();
                        BaseUtil.MSDKLogD(TAG, "RetryInterceptor:oldUrl=" + oldUrl + " newUrl=" + newUrl);
                        response = chain.proceed(requestBuilder.url(newUrl).build());
                    }
                }
            } catch (Exception e) {
                // 请求异常时，https请求改用http重试一次
                BaseUtil.MSDKLogD(TAG, "intercept catch exception: " + e.toString());
                // The http retry sits outside any try, so if it throws, that exception reaches
                // execute's onFailure.
                if (request.isHttps()) {
                    okhttp3.Request.Builder requestBuilder = request.newBuilder();
                    String oldUrl = request.url().url().toString();
                    String newUrl = request.url().newBuilder().scheme("http").build().toString();
                    BaseUtil.MSDKLogD(TAG, "RetryInterceptor:oldUrl=" + oldUrl + " newUrl=" + newUrl);
                    response = chain.proceed(requestBuilder.url(newUrl).build());
                } else {
                    // Non-https requests are not retried. Checked non-IO exceptions are wrapped,
                    // because intercept may only throw IOException.
                    throw e instanceof IOException ? (IOException) e : new IOException(e);
                }
            }
            return response;
        }
    }

    /**
     * okhttp事件监听
     */
    private static class CustomEventListener extends EventListener {
        /**
         * Start stamps begin at construction time, and each cost stays 0 until its end event
         * fires. For example, a plain-http call never fires the secure-connect events, so
         * costSecurityConnect remains 0. A new listener is created for each execute, so these
         * fields belong to one call.
         */
        private long TS_TOTAL = System.currentTimeMillis();
        private long TS_DNS = System.currentTimeMillis();
        private long TS_SECURITY_CONNECT = System.currentTimeMillis();
        private long TS_CONNECT = System.currentTimeMillis();
        private long TS_REQUEST_BODY = System.currentTimeMillis();
        private long TS_RESPONSE_HEAD = System.currentTimeMillis();
        private long TS_RESPONSE_BODY = System.currentTimeMillis();

        private long costDNS = 0;
        private long costSecurityConnect = 0;  //包括在costConnect内
        private long costConnect = 0;
        private long costRequestBody = 0;
        private long costResponseHead = 0;
        private long costResponseBody = 0;
        private long costTotal = 0;

        private String requestUrl = "";

        @Override
        public void callStart(Call call) {
            super.callStart(call);

            TS_TOTAL = System.currentTimeMillis();

            requestUrl = call.request().url().toString();
        }

        @Override
        public void dnsStart(Call call, String domainName) {
            super.dnsStart(call, domainName);

            TS_DNS = System.currentTimeMillis();

        }

        @Override
        public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
            super.dnsEnd(call, domainName, inetAddressList);

            // If the interceptor's retry opens a second connection, later start and end events
            // overwrite these values, so the phase costs describe the last attempt while costTotal
            // spans both.
            costDNS = System.currentTimeMillis() - TS_DNS;
        }

        @Override
        public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
            super.connectStart(call, inetSocketAddress, proxy);

            TS_CONNECT = System.currentTimeMillis();

        }

        @Override
        public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
            super.connectEnd(call, inetSocketAddress, proxy, protocol);

            costConnect = System.currentTimeMillis() - TS_CONNECT;

        }

        /**
         * No timing is recorded on a failed connect, so costConnect keeps its earlier value, or 0
         * if there was none.
         */
        @Override
        public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
            super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        }

        @Override
        public void secureConnectStart(Call call) {
            super.secureConnectStart(call);

            TS_SECURITY_CONNECT = System.currentTimeMillis();
        }

        @Override
        public void secureConnectEnd(Call call, Handshake handshake) {
            super.secureConnectEnd(call, handshake);

            costSecurityConnect = System.currentTimeMillis() - TS_SECURITY_CONNECT;
        }

        @Override
        public void requestBodyStart(Call call) {
            super.requestBodyStart(call);

            TS_REQUEST_BODY = System.currentTimeMillis();

        }

        @Override
        public void requestBodyEnd(Call call, long byteCount) {
            super.requestBodyEnd(call, byteCount);

            costRequestBody = System.currentTimeMillis() - TS_REQUEST_BODY;

        }

        @Override
        public void responseHeadersStart(Call call) {
            super.responseHeadersStart(call);

            TS_RESPONSE_HEAD = System.currentTimeMillis();
        }

        @Override
        public void responseHeadersEnd(Call call, Response response) {
            super.responseHeadersEnd(call, response);

            costResponseHead = System.currentTimeMillis() - TS_RESPONSE_HEAD;
        }

        @Override
        public void responseBodyStart(Call call) {
            super.responseBodyStart(call);

            TS_RESPONSE_BODY = System.currentTimeMillis();
        }

        @Override
        public void responseBodyEnd(Call call, long byteCount) {
            super.responseBodyEnd(call, byteCount);

            costResponseBody = System.currentTimeMillis() - TS_RESPONSE_BODY;
        }

        @Override
        public void callEnd(Call call) {
            super.callEnd(call);

            // callEnd fires only for calls that complete. callFailed is not overridden, so failed
            // calls produce no timing summary or XLogger entry.
            costTotal = System.currentTimeMillis() - TS_TOTAL;

            BaseUtil.MSDKLogD("OkHttpEventListener", "callEnd ");

            BaseUtil.MSDKLogD("OkHttpEventListener",
                    "summary:"
                            + "\ncostDNS:" + costDNS + "ms"
                            + "\ncostSecurityConnect:" + costSecurityConnect + "ms" + "  included in costConnect:" + costConnect + "ms"
                            + "\ncostRequestBody:" + costRequestBody + "ms"
                            + "\ncostResponseHead:" + costResponseHead + "ms"
                            + "\ncostResponseBody:" + costResponseBody + "ms"
                            + "\ncostTotal:" + costTotal);


            // All costs are stored as millisecond strings together with the URL from callStart,
            // then serialized through LoggerItem.MapToJson2 under the network analysis tag.
            Map<String, Object> info = new HashMap<>();
            info.put("cost_dns", String.valueOf(costDNS));
            info.put("cost_security_connect", String.valueOf(costSecurityConnect));
            info.put("cost_connect", String.valueOf(costConnect));
            info.put("cost_request_body", String.valueOf(costRequestBody));
            info.put("cost_response_head", String.valueOf(costResponseHead));
            info.put("cost_response_body", String.valueOf(costResponseBody));
            info.put("cost_total", String.valueOf(costTotal));

            info.put("requestUrl", requestUrl);

            XLogger.d(XLOG_NETWORK_REQUEST_ANALYSIS, LoggerItem.MapToJson2(info));
        }
    }
}
