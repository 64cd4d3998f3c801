/*
 * Process-wide holder of the parsed download settings. init swaps in a whole new JSONObject, and
 * the opt getters read from whichever object is current.
 */
package com.bytedance.hades.downloader.impl.settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The depend's downloadSetting JSON. Empty or malformed text leaves every key at its default.
 */
public class DownloadSetting {

    private static final DownloadSetting sInstance = new DownloadSetting();

    /**
     * Volatile so a swap by init is seen at once by readers on other threads.
     */
    private volatile JSONObject mSetting = new JSONObject();

    public static DownloadSetting getInstance() {
        return sInstance;
    }

    public void init(String json) {
        JSONObject setting = new JSONObject();
        if (json != null && !json.isEmpty()) {
            try {
                setting = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mSetting = setting;
    }

    public int optInt(String key, int defaultValue) {
        return mSetting.optInt(key, defaultValue);
    }

    public long optLong(String key, long defaultValue) {
        return mSetting.optLong(key, defaultValue);
    }
}
