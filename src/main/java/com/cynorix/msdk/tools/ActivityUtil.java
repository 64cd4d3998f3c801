/*
 * Process-wide holder for the activity the game last registered, plus a shared main-thread Handler
 * for posting UI work.
 */
package com.cynorix.msdk.tools;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity the game last handed to the SDK and runs tasks on the main thread.
 */
public class ActivityUtil {

    /**
     * Bound to the main looper when the class loads, so posted tasks run on the UI thread
     * whichever thread posts them.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * A weak reference, so holding the activity here does not keep it alive; getCurrentActivity
     * returns null before any set call or after the activity is collected.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private ActivityUtil() {
    }

    private static class ActivityUtilHolder {
        private static final ActivityUtil INSTANCE = new ActivityUtil();
    }

    public static ActivityUtil getInstance() {
        return ActivityUtilHolder.INSTANCE;
    }

    public void setCurrentActivity(Activity activity) {
        // Replaces the reference every time; passing null clears it.
        currentActivity = new WeakReference<>(activity);
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * Always posts, also from the main thread, so the task runs after the caller returns.
     */
    public static void runTaskOnUIThread(Runnable task) {
        MAIN_HANDLER.post(task);
    }
}
