/*
 * Holds one process-wide HeartbeatManager and, inside it, a single HeartbeatLooper created on
 * first start, so every later start call reconfigures that same looper instead of adding another.
 */
package com.cynorix.msdk.core.heartbeat;

/**
 * Owns the one HeartbeatLooper of the SDK. The looper's Handler is made on the main thread.
 */
public class HeartbeatManager {

    private HeartbeatLooper looper;

    private HeartbeatManager() {
    }

    /**
     * The holder class is loaded on the first getInstance call, which gives lazy, thread-safe
     * creation without explicit locking.
     */
    private static class HeartbeatManagerHolder {
        private static final HeartbeatManager INSTANCE = new HeartbeatManager();
    }

    public static HeartbeatManager getInstance() {
        return HeartbeatManagerHolder.INSTANCE;
    }

    /**
     * Starts the heartbeat every intervalSeconds; a second call restarts it with the new interval.
     */
    public synchronized void startHeartbeat(int intervalSeconds) {
        // The looper is created under the method's lock, so two threads making the first call
        // together still end up with one looper.
        if (looper == null) {
            looper = new HeartbeatLooper();
        }
        // Stop is called even on a new looper, so every call goes through the same order: stop,
        // set the interval, then start.
        looper.stopLoop();
        looper.setTimeInterval(intervalSeconds);
        looper.startLoop();
    }

}
