/*
 * Holds the connect and read timeouts as process-wide static values; they are volatile, so a value
 * set on one thread is seen by the others.
 */
package com.bytedance.hades.downloader.impl.okhttp;

/**
 * The HttpURLConnection path used instead of OkHttp at API 19 and below: holds its timeouts.
 */
public class URLRealConnection {

    private static volatile int sConnectTimeout;
    private static volatile int sReadTimeout;

    public static void setTimeout(int connectTimeout, int readTimeout) {
        sConnectTimeout = connectTimeout;
        sReadTimeout = readTimeout;
    }
}
