/*
 * Concrete adapters implement version, init, event tracking and broadcast handling. setContext
 * stores the application context and derives the debug flag from it, so isDebug is false until
 * setContext gets a non-null context.
 */
package com.cynorix.msdk.analytics.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import java.util.HashMap;

/**
 * Base of the analytics adapters: keeps the context and the listener; debug logging is on when
 * the app is debuggable.
 */
public abstract class AnalyticsBase {

    private Context mContext;
    private IAnalyticsListener mListener;
    private boolean mDebug = false;

    public abstract String getSDKVersion();

    public abstract void init(Context context, HashMap<String, Object> parameters);

    public abstract void trackEvent(String eventToken, HashMap<String, Object> parameters);

    public abstract void onReceive(Context context, Intent intent);

    public void setListener(IAnalyticsListener listener) {
        mListener = listener;
    }

    protected void setContext(Context context) {
        // Storing the application context rather than the given one keeps an activity from being
        // held; null clears both the context and the debug flag.
        mContext = context == null ? null : context.getApplicationContext();
        mDebug = mContext != null && (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    protected Context getContext() {
        return mContext;
    }

    protected boolean isDebug() {
        return mDebug;
    }
}
