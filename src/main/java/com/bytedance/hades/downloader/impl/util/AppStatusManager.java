/*
 * Singleton that tracks whether the app is in the foreground by counting started activities.
 * register seeds the state from the process's importance and subscribes to activity callbacks.
 * Start and resume mark the app foreground, and the stop that brings the count to zero marks it
 * background. Create, pause, save and destroy events are ignored.
 */
package com.bytedance.hades.downloader.impl.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Bundle;

/**
 * Foreground while an activity of the app is started or resumed, background once the last started
 * one stops; until the first activity event after register, the process's importance decides.
 */
public class AppStatusManager implements Application.ActivityLifecycleCallbacks {

    public enum AppStatus {
        FOREGROUND, BACKGROUND
    }

    private static final AppStatusManager sInstance = new AppStatusManager();

    private Application mApplication;
    private int mStartedCount;
    private volatile AppStatus mAppStatus = AppStatus.BACKGROUND;

    public static AppStatusManager getInstance() {
        return sInstance;
    }

    public synchronized void register(Application application) {
        // Registering the same Application again is a no-op, so the callbacks are never added
        // twice and the count is not reset.
        if (application != mApplication) {
            mApplication = application;
            // Activities started before register are not counted, so their later stops are
            // absorbed by the floor at zero in onActivityStopped.
            mStartedCount = 0;
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(process);
            mAppStatus = process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    ? AppStatus.FOREGROUND : AppStatus.BACKGROUND;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public AppStatus getAppStatus() {
        return mAppStatus;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        mStartedCount++;
        mAppStatus = AppStatus.FOREGROUND;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Left unsynchronized, since it only writes the volatile status.
        mAppStatus = AppStatus.FOREGROUND;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        // Example: two started activities give a count of 2. The first stop leaves 1 and the app
        // in the foreground; the second brings the count to 0 and the app to background.
        if (mStartedCount > 0) {
            mStartedCount--;
        }
        if (mStartedCount == 0) {
            mAppStatus = AppStatus.BACKGROUND;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
