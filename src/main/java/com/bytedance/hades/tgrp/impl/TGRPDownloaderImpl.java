/*
 * Wraps a native downloader handle created for one resource pack. The handle is freed once by
 * deleteNativeTGRPDownloader and reset to 0, and every native read checks it first.
 */
package com.bytedance.hades.tgrp.impl;

import android.content.Context;

import com.bytedance.hades.tgrp.api.TGRPDownloader;

/**
 * Java peer of one engine downloader, keyed by its resId. After deleteNativeTGRPDownloader the
 * res info answers are empty.
 */
public class TGRPDownloaderImpl implements TGRPDownloader {

    private final String mKey;
    /**
     * 0 means freed or never created. All access is under the object's lock, so a delete cannot
     * run while a read is using the handle.
     */
    private long mNativeHandle;

    private static native long nativeCreateTGRPDownloader(String resId, String downloadPath, String netType);

    private static native void nativeDeleteTGRPDownloader(long handle);

    private static native String nativeGetResInfoResPath(long handle, int index);

    private static native String nativeGetResInfoMd5(long handle, int index);

    private TGRPDownloaderImpl(String resId, long nativeHandle) {
        mKey = resId;
        mNativeHandle = nativeHandle;
    }

    public static TGRPDownloaderImpl obtain(Context context, String resId, String downloadPath, String netType) {
        // If the native create returns 0, the object starts out as if already deleted, and its
        // reads give "".
        return new TGRPDownloaderImpl(resId, nativeCreateTGRPDownloader(resId, downloadPath, netType));
    }

    public String getKey() {
        return mKey;
    }

    public synchronized void deleteNativeTGRPDownloader() {
        // A second call finds 0 and does nothing, so the native side is freed at most once.
        if (mNativeHandle != 0) {
            nativeDeleteTGRPDownloader(mNativeHandle);
            mNativeHandle = 0;
        }
    }

    /** Path of the index-th resource file, or "" when there is none. */
    public synchronized String getResInfoResPath(int index) {
        return mNativeHandle == 0 ? "" : nativeGetResInfoResPath(mNativeHandle, index);
    }

    /** Lower-case hex MD5 of the index-th resource file, or "" when there is none. */
    public synchronized String getResInfoMd5(int index) {
        return mNativeHandle == 0 ? "" : nativeGetResInfoMd5(mNativeHandle, index);
    }
}
