/*
 * Runs a repeating heartbeat on an Android Handler. Each tick calls native code, lets XLogger do
 * its periodic work, then schedules the next tick. startLoop arms the first tick after one full
 * interval, and stopLoop removes every pending tick of the task.
 */
package com.cynorix.msdk.core.heartbeat;

import android.os.Handler;

import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;

public class HeartbeatLooper {

    private static final String TAG = "HeartbeatLooper";
    private static final long TIME_INTERVAL_DEFAULT = 60;
    private long timeInterval = TIME_INTERVAL_DEFAULT * 1000;
    /**
     * Bound to the Looper of the thread that creates this object, so every tick runs on that
     * thread.
     */
    private Handler mHandler = new Handler();
    private Runnable mTask = new Runnable() {
        @Override
        public void run() {
            try {
                BaseUtil.MSDKLogD(TAG, "on heartbeat");
                nativeOnHeartbeat();

                XLogger.getInstance().tryToDoWorkWithHeart();

                // The next tick is posted only after the work succeeds, so an exception ends the
                // loop until startLoop is called again.
                mHandler.postDelayed(this, timeInterval);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Takes seconds: 60 becomes 60000 ms. The new value applies from the next scheduled tick.
     */
    public void setTimeInterval(long timeInterval) {
        BaseUtil.MSDKLogD(TAG, "setTimeInterval: " + timeInterval);
        this.timeInterval = timeInterval * 1000;
    }

    public void startLoop() {
        BaseUtil.MSDKLogD(TAG, "startLoop: ");
        mHandler.postDelayed(mTask, timeInterval);
    }

    public void stopLoop() {
        BaseUtil.MSDKLogD(TAG, "stopLoop: ");
        mHandler.removeCallbacks(mTask);
    }

    private static native void nativeOnHeartbeat();
}
