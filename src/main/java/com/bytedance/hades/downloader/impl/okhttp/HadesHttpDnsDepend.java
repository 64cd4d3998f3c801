/*
 * Implements HttpDns.HttpDnsDepend for the downloader and holds the context given at construction;
 * no interface methods are overridden here.
 */
package com.bytedance.hades.downloader.impl.okhttp;

import android.content.Context;

import com.bytedancehttpdns.httpdns.HttpDns;

/**
 * What the downloader hands HttpDns about the app: its context.
 */
public class HadesHttpDnsDepend implements HttpDns.HttpDnsDepend {

    private final Context mContext;

    public HadesHttpDnsDepend(Context context) {
        mContext = context;
    }
}
