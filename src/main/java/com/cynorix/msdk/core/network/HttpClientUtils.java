/*
 * Factory for three Request subclasses that differ only in how they build the URL, the body and
 * the OkHttp request. GetRequest puts the params into the URL and sends no body. PostRequest
 * builds a body from the params unless one was set beforehand. DataReportRequest keeps
 * PostRequest's URL and request building but makes its body from the request data. Each doX call
 * returns a new object, so no request state is shared through this singleton.
 */
package com.cynorix.msdk.core.network;

import okhttp3.RequestBody;

/**
 * Hands out a new request of each kind for a host; the caller sets it up and executes it.
 */
public class HttpClientUtils {

    private HttpClientUtils() {
    }

    /**
     * The holder class is loaded only on the first getInstance call, which gives lazy, thread-safe
     * creation.
     */
    private static class HttpClientUtilsHolder {
        private static final HttpClientUtils INSTANCE = new HttpClientUtils();
    }

    public static HttpClientUtils getInstance() {
        return HttpClientUtilsHolder.INSTANCE;
    }

    /**
     * Encrypted (and, when asked, signed) JSON of the params with the common params.
     */
    public Request doPost(String host) {
        return new PostRequest(host);
    }

    /**
     * The params as the query of host + path.
     */
    public Request doGet(String host) {
        return new GetRequest(host);
    }

    /**
     * The request data as it is, encrypted.
     */
    public Request doDataReport(String host) {
        return new DataReportRequest(host);
    }

    /**
     * Both generateRequest overloads end in the URL-based one, so a body handed to a GET request
     * is never sent.
     */
    static class GetRequest extends Request {
        GetRequest(String host) {
            super(host);
            setRequestType(RequestType.GET);
        }

        @Override
        protected String generateGetUrl() {
            return HttpUtils.generateRequestUrl(mParams, mHost, mPath);
        }

        @Override
        protected RequestBody generateRequestBody() {
            return null;
        }

        @Override
        protected okhttp3.Request generateRequest(String url) {
            // Headers are applied first, then the URL, mTag for lookup on the OkHttp call, and the
            // GET method.
            return HttpUtils.appendHeaders(new okhttp3.Request.Builder(), mHeaders).url(url).tag(mTag).get().build();
        }

        @Override
        protected okhttp3.Request generateRequest(RequestBody requestBody) {
            // The requestBody argument is dropped, and the URL is built again from the params,
            // host and path.
            return generateRequest(generateGetUrl());
        }
    }

    static class PostRequest extends Request {
        PostRequest(String host) {
            super(host);
            setRequestType(RequestType.POST);
        }

        @Override
        protected String generateGetUrl() {
            return mHost + mPath;
        }

        @Override
        protected RequestBody generateRequestBody() {
            // A body set beforehand takes precedence over one generated from mParams.
            if (requestBody != null) {
                return requestBody;
            }
            return HttpUtils.generateRequestBody(mParams, getUnSignParams(), getNeedSign(), getNeedEncode(),
                    getEncryptKey(), getSignatureKey());
        }

        @Override
        protected okhttp3.Request generateRequest(String url) {
            // The url argument is ignored; the body is generated here and the URL comes again from
            // generateGetUrl.
            return generateRequest(generateRequestBody());
        }

        @Override
        protected okhttp3.Request generateRequest(RequestBody requestBody) {
            // A body that could not be built is sent empty.
            RequestBody body = requestBody != null ? requestBody : RequestBody.create(null, new byte[0]);
            return HttpUtils.appendHeaders(new okhttp3.Request.Builder(), mHeaders)
                    .url(generateGetUrl()).tag(mTag).post(body).build();
        }
    }

    /**
     * Only the body source changes: the body comes from getRequestData and the encrypt key alone,
     * and a preset requestBody is not consulted as it is in PostRequest.
     */
    static class DataReportRequest extends PostRequest {
        DataReportRequest(String host) {
            super(host);
        }

        @Override
        protected RequestBody generateRequestBody() {
            return HttpUtils.generateRequestBody(getRequestData(), getEncryptKey());
        }
    }
}
