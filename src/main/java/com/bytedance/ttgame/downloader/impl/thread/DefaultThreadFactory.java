/*
 * ThreadFactory that names each thread from a shared prefix and a counter, and marks each one
 * daemon or not as set at construction.
 */
package com.bytedance.ttgame.downloader.impl.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the pool's threads name-1, name-2, ...
 */
public class DefaultThreadFactory implements ThreadFactory {

    private final String mName;
    private final boolean mDaemon;
    private final AtomicInteger mCount = new AtomicInteger();

    public DefaultThreadFactory(String name, boolean daemon) {
        mName = name;
        mDaemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet starts at 1 and is atomic, so two threads created at once never get the
        // same name.
        Thread thread = new Thread(runnable, mName + "-" + mCount.incrementAndGet());
        thread.setDaemon(mDaemon);
        return thread;
    }
}
