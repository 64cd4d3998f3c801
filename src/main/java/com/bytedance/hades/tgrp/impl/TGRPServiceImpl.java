/*
 * Singleton service that sets up the downloader and native layer once, then hands out one
 * TGRPDownloader per resource id from a concurrent cache until release drops it. init, or
 * unityInitInstance, which builds the dependency from a JSON string, must complete before
 * getInstance, which throws otherwise. Native download events arrive in
 * notifyNotificationFromNative. It reads notification settings lazily on the first event and keeps
 * one NotificationListener per config id to drive Android notifications. Throttling and log-level
 * calls are passed on to the downloader and native layer.
 */
package com.bytedance.hades.tgrp.impl;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.bytedance.hades.downloader.api.Downloader;
import com.bytedance.hades.downloader.impl.DownloadComponentManager;
import com.bytedance.hades.downloader.impl.notification.DownloadNotificationManager;
import com.bytedance.hades.downloader.impl.notification.NotificationInfo;
import com.bytedance.hades.downloader.impl.notification.NotificationListener;
import com.bytedance.hades.downloader.impl.settings.DownloadSetting;
import com.bytedance.hades.downloader.impl.util.AppStatusManager;
import com.bytedance.hades.tgrp.api.TGRPDepend;
import com.bytedance.hades.tgrp.api.TGRPDownloader;
import com.bytedance.hades.tgrp.api.TGRPService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TGRPServiceImpl extends TGRPService {

    private static final String TAG = "TGRP";

    /**
     * Volatile so the double-checked locking in init publishes a fully constructed instance to
     * other threads.
     */
    private static volatile TGRPServiceImpl sInstance;

    private final Context mContext;
    /**
     * Keyed by resource id; obtain adds entries and release removes them, so a released id gets a
     * fresh downloader on its next obtain.
     */
    private final Map<String, TGRPDownloader> mDownloaderMap;

    protected static final int INIT_FAIL = -2;
    protected static final int INIT_SUCCESS = -1;

    // download tgrp
    protected static final int DOWNLOAD_RES_START = 1;
    /**
     * Codes 1 to 15 are the state values received in notifyNotificationFromNative; only the
     * DOWNLOAD_RES_* codes and DOWNLOAD_QUEUE_EMPTY change its behaviour.
     */
    protected static final int DOWNLOAD_RES_PAUSE = 2;
    protected static final int DOWNLOAD_RES_SUCCESS = 3;
    protected static final int DOWNLOAD_RES_FAIL = 4;
    protected static final int DOWNLOAD_RES_PROGRESS = 5;

    // download batch
    protected static final int DOWNLOAD_BATCH_START = 6;
    protected static final int DOWNLOAD_BATCH_PROGRESS = 7;
    protected static final int DOWNLOAD_BATCH_END = 8;

    protected static final int ADD_TO_DOWNLOAD_QUEUE = 9;
    protected static final int DOWNLOAD_PROGRESS = 10;
    protected static final int DOWNLOAD_QUEUE_EMPTY = 11;
    protected static final int ALL_RES_DOWNLOAD_SUCCESS = 12;

    protected static final int RES_CHECK_START = 13;
    protected static final int RES_CHECK_PROGRESS = 14;
    protected static final int RES_CHECK_END = 15;


    /**
     * Keyed by the int form of the native config value; once a listener is created for an id it is
     * reused for every later event with that id.
     */
    private final HashMap<Integer, NotificationListener> mNotificationListenerMap = new HashMap<>();
    private DownloadSetting mDownloadSetting;
    /**
     * Both stay null until the first native event, then hold the setting values read at that
     * moment for the life of the instance.
     */
    Integer showNotificationCode = null;
    Long threshold = null;


    private native void nativeInitTGRPService();

    private native void nativeSetLogLevel(int level);


    private TGRPServiceImpl(TGRPDepend depend) {
        // The application context is kept rather than the caller's, so a short-lived component
        // passed in depend is not held by the singleton.
        mContext = depend.getContext().getApplicationContext();
        //init Downloader
        Downloader.init(depend);

        // A false canLoadSo only logs; nativeInitTGRPService below is still called.
        if (!depend.canLoadSo()) {
            Log.i(TAG, "init, depend can't load so");
        }
        //init Native
        nativeInitTGRPService();

        //mDownloaderMap
        mDownloaderMap = new ConcurrentHashMap<>();

        //mDownloadSetting
        mDownloadSetting = DownloadSetting.getInstance();
    }


    /**
     * The null check runs before locking; once an instance exists, later calls with a different
     * depend are ignored.
     */
    public static void init(TGRPDepend depend) {
        Objects.requireNonNull(depend);
        if (sInstance == null) {
            synchronized (TGRPServiceImpl.class) {
                if (sInstance == null) {
                    sInstance = new TGRPServiceImpl(depend);
                }
            }
        }

    }

    private static void unityInitInstance(Context context, String jsonObject) {
        try {
            JSONObject obj = new JSONObject(jsonObject);
            final String appId = obj.optString("appId", "");
            final String appChannel = obj.optString("appChannel", "");
            final String deviceId = obj.optString("deviceId", "");
            final int serverRegion = obj.optInt("serverRegion", 0);
            final String downloadSetting = obj.optString("downloadSetting", "");
            // Missing keys fall back to empty strings, region 0 and canLoadSo 1; any other
            // canLoadSo value, such as 0 or 2, yields false. Malformed JSON is only printed and
            // init is skipped, so a later getInstance throws.
            final boolean canLoadSo = obj.optInt("canLoadSo",  1) == 1;

            init(new TGRPDepend() {
                @Override
                public Context getContext() {
                    return context;
                }

                @Override
                public String getAppId() {
                    return appId;
                }

                @Override
                public String getAppChannel() {
                    return appChannel;
                }

                @Override
                public String getDeviceId() {
                    return deviceId;
                }

                @Override
                public int getServerRegion() {
                    return serverRegion;
                }

                @Override
                public String getDownloadSetting() {
                    return downloadSetting;
                }

                @Override
                public boolean canLoadSo() {
                    return canLoadSo;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws IllegalStateException whenever no instance exists yet, for example before init or
     * after unityInitInstance failed to parse its JSON.
     */
    public static TGRPServiceImpl getInstance() {
        if (sInstance == null) {
            synchronized (TGRPService.class) {
                if (sInstance == null)
                    throw new IllegalStateException("init not called!");
            }
        }
        return sInstance;
    }


    @Override
    public TGRPDownloader obtain(Context context, String resId) {
        return obtain(context, resId, "", "");
    }

    @Override
    public TGRPDownloader obtain(Context context, String resId, String downloadPath) {
        return obtain(context, resId, downloadPath, "");
    }

    @Override
    public TGRPDownloader obtain(Context context, String resId, String downloadPath, String netType) {

        // The default path is used only when both strings are empty. obtain(ctx, id) therefore
        // gets the tgrp directory, but an empty path with a non-empty netType stays empty. Null
        // arguments throw on isEmpty.
        if (downloadPath.isEmpty() && netType.isEmpty()) {
            File path = mContext.getExternalFilesDir("tgrp");
            if (path != null) {
                downloadPath = path.getAbsolutePath();
            } else {
                // Fallback when getExternalFilesDir returns null, for example when external
                // storage is unavailable; it builds the same app-specific path by hand.
                downloadPath = Environment.getExternalStorageDirectory().
                        getAbsolutePath() + "/Android/data/" + mContext.getPackageName() + "/files/tgrp";
            }
        }

        // A cached downloader is returned as is, even if this call's downloadPath or netType
        // differ from those it was created with.
        TGRPDownloader tgrpDownloader = mDownloaderMap.get(resId);
        if (tgrpDownloader == null) {
            tgrpDownloader = TGRPDownloaderImpl.obtain(context, resId, downloadPath, netType);
            mDownloaderMap.put(resId, tgrpDownloader);
        }
        return tgrpDownloader;
    }


    /**
     * Called from native code to update the download notification.
     */
    private void notifyNotificationFromNative(long config, int state, long bytesWritten, long total_bytes) {
        // do notification
        int id = (int) config;
        if (showNotificationCode == null) {
            showNotificationCode = mDownloadSetting.optInt("show_notification", 2);
        }
        if (threshold == null) {
            // The default threshold is 50 * 1024 * 1024 = 52,428,800 bytes, i.e. 50 MB.
            threshold = mDownloadSetting.optLong("show_bytes_threshold", 50 * 1024 * 1024L);
        }


        // A notification is allowed only if all of these hold. The setting is non-zero. The state
        // is DOWNLOAD_QUEUE_EMPTY or total_bytes reaches the threshold. Notifications are enabled.
        // The app is not in the foreground, or the setting is not 2. With the default of 2 a
        // foreground app shows nothing, while a setting of 1 also shows in the foreground.
        boolean showNotification = showNotificationCode != 0 && (state == DOWNLOAD_QUEUE_EMPTY || total_bytes >= threshold) && DownloadNotificationManager.getInstance().areNotificationsEnabled(mContext) && (AppStatusManager.getInstance().getAppStatus() != AppStatusManager.AppStatus.FOREGROUND || showNotificationCode != 2);

        NotificationListener notificationListener = null;
        if (showNotification) {
            notificationListener = mNotificationListenerMap.get(id);
            // A listener is created only when the remaining bytes reach the threshold. For
            // example, total 60 MB with 20 MB written leaves 40 MB, below 50 MB, so no new
            // listener is made, but an existing one for this id still gets the event.
            if (notificationListener == null && (total_bytes - bytesWritten >= threshold)) {
                notificationListener = new NotificationListener(mContext, id);
                mNotificationListenerMap.put(id, notificationListener);
            }
        }

        NotificationInfo notificationInfo = null;
        switch (state) {
            case DOWNLOAD_RES_START:
                // The download service is started on every start event, whether or not a
                // notification is shown.
                DownloadComponentManager.getDownloadServiceHandler().startService(mContext);
                if (notificationListener != null) {
                    // Each branch passes its own fixed status value as the third NotificationInfo
                    // argument.
                    notificationInfo = new NotificationInfo(bytesWritten, total_bytes, 2, 1);
                    notificationListener.OnStart(notificationInfo);
                }
                break;
            case DOWNLOAD_RES_PAUSE:
                if (notificationListener != null) {
                    notificationInfo = new NotificationInfo(bytesWritten, total_bytes, -2, 1);
                    notificationListener.OnPause(notificationInfo);
                }
                break;
            case DOWNLOAD_RES_SUCCESS:
                if (notificationListener != null) {
                    notificationInfo = new NotificationInfo(bytesWritten, total_bytes, -3, 1);
                    notificationListener.OnSuccess(notificationInfo);
                }
                break;
            case DOWNLOAD_RES_FAIL:
                if (notificationListener != null) {
                    notificationInfo = new NotificationInfo(bytesWritten, total_bytes, -1, 1);
                    notificationListener.OnFail(notificationInfo);
                }
                break;
            case DOWNLOAD_RES_PROGRESS:
                if (notificationListener != null) {
                    notificationInfo = new NotificationInfo(bytesWritten, total_bytes, 4, 1);
                    notificationListener.OnProgress(notificationInfo);
                }
                break;
            case DOWNLOAD_QUEUE_EMPTY:
                // Queue-empty only affects the showNotification decision above and needs no
                // listener call.
                break;
        }
    }

    /**
     * release tgrp downloader
     *
     * @param downloader TGRPDownloader
     */
    @Override
    public void release(TGRPDownloader downloader) {
        // The cast requires a TGRPDownloaderImpl; any other TGRPDownloader throws
        // ClassCastException before the map is touched.
        TGRPDownloaderImpl tgrpDownloader = (TGRPDownloaderImpl) downloader;
        mDownloaderMap.remove(tgrpDownloader.getKey());
        tgrpDownloader.deleteNativeTGRPDownloader();
    }

    /**
     * set log level for the tgrp
     *
     * @param logLevel native log level
     */
    @Override
    public void setLogLevel(int logLevel) {
        nativeSetLogLevel(logLevel);
    }

    @Override
    public void setGlobalThrottleSpeed(int maxKbps) {
        Downloader.getInstance().setThrottleNetSpeed(0, maxKbps);
    }

    @Override
    public void setGlobalThrottleSpeed(int maxKbps, int onlyAboveKbps, boolean forRetry) {
        Downloader.getInstance().setThrottleNetSpeed(0, maxKbps, onlyAboveKbps, forRetry);
    }

    /**
     * Returns an empty string when the id has no cached downloader, for example after release;
     * otherwise the lookup is delegated with the index unchanged.
     */
    public String getResInfoResPath(String id, int index) {
        TGRPDownloaderImpl tgrpDownloader = (TGRPDownloaderImpl) mDownloaderMap.get(id);
        if (tgrpDownloader != null) {
            return tgrpDownloader.getResInfoResPath(index);
        }
        return "";
    }

    public String getResInfoMd5(String id, int index) {
        TGRPDownloaderImpl tgrpDownloader = (TGRPDownloaderImpl) mDownloaderMap.get(id);
        if (tgrpDownloader != null) {
            return tgrpDownloader.getResInfoMd5(index);
        }
        return "";
    }
}
