/*
 * Forwards analytics events to the Facebook SDK's AppEventsLogger through one shared instance from
 * getInstance. init must run first: it checks the Enabled flag, reads the app id and client token
 * from its parameters, configures and initializes FacebookSdk, and creates the logger. trackEvent
 * depends on that logger and drops every event while it is null. Parameters that carry revenue or
 * currency become a purchase with the other entries as string extras; any other parameters become
 * a named event.
 */
package com.cynorix.msdk.analytics.facebookads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.analytics.base.AnalyticsBase;
import com.cynorix.msdk.analytics.base.IAnalyticsListener;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class ShareFacebookAds extends AnalyticsBase {
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static ShareFacebookAds mInstance;

    private final String TAG = "ShareFacebookAds";
    /**
     * Created once by a successful init. trackEvent silently ignores events while this is still
     * null.
     */
    private AppEventsLogger mAppEventsLogger = null;

    /**
     * The null check runs once outside the class lock and again inside it, so calls after creation
     * skip the lock and racing first calls still build one instance.
     */
    public static ShareFacebookAds getInstance() {
        if (null == mInstance) {
            synchronized (ShareFacebookAds.class) {
                if (null == mInstance) {
                    mInstance = new ShareFacebookAds();
                }
            }
        }

        return mInstance;
    }

    @Override
    public String getSDKVersion() {
        return FacebookSdk.getSdkVersion();
    }

    @Override
    public void init(Context context, HashMap<String, Object> parameters) {
        // Null or empty parameters end init before the context is stored, so the logger is never
        // created.
        if (null == parameters || parameters.isEmpty()) {
            if (isDebug()) {
                Log.e(TAG, "init, parameters is null or empty");
            }

            return;
        }

        setContext(context);

        try {
            // An Enabled value of "0" or "false" stops init. A missing key, any other value, or an
            // error while reading it lets init continue.
            if (parameters.containsKey("Enabled")) {
                String enable = parameters.get("Enabled").toString();
                if (enable.equals("0") || enable.equals("false")) {
                    if (isDebug()) {
                        Log.w(TAG, "init, Enabled: " + enable);
                    }

                    return;
                }
            }
        } catch (Throwable e) {
        }

        try {
            String appId = "";
            // "app_id" is used before "AppId" when both are present. A missing or empty id returns
            // before the SDK is touched.
            if (parameters.containsKey("app_id")) {
                appId = parameters.get("app_id").toString();
            } else if (parameters.containsKey("AppId")) {
                appId = parameters.get("AppId").toString();
            }

            if (TextUtils.isEmpty(appId)) {
                if (isDebug()) {
                    Log.e(TAG, "init, appId is null or empty");
                }

                return;
            }

            String clientToken = "";
            if (parameters.containsKey("client_token")) {
                clientToken = parameters.get("client_token").toString();
            } else if (parameters.containsKey("ClientToken")) {
                clientToken = parameters.get("ClientToken").toString();
            }

            // An empty client token is only logged; the SDK is still given the empty token.
            if (TextUtils.isEmpty(clientToken) && isDebug()) {
                Log.e(TAG, "init, client token is null or empty");
            }

            // 手动添加appId和clientToken
            FacebookSdk.setApplicationId(appId);
            FacebookSdk.setClientToken(clientToken);
            // The id and token are set before sdkInitialize. The isInitialized check means a
            // repeated init only updates the id and token and does not initialize again.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(getContext());
            }

            // A repeated init keeps the first logger.
            if (null == mAppEventsLogger) {
                mAppEventsLogger = AppEventsLogger.newLogger(getContext());
            }
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "init, Throwable: " + e.toString());
            }
        }

        // Also logged when the try block failed; only the early returns skip it.
        Log.i(TAG, "init: version:"+FacebookSdk.getSdkVersion());
    }

    @Override
    public void setListener(IAnalyticsListener listener) {
        super.setListener(listener);
    }

    @Override
    public void trackEvent(String eventToken, HashMap<String, Object> parameters) {
        // An empty event name drops the event.
        if (TextUtils.isEmpty(eventToken)) {
            if (isDebug()) {
                Log.e(TAG, "trackEvent, eventToken is null or empty");
            }

            return;
        }

        if (mAppEventsLogger == null) {
            return;
        }

        try {
            // With no parameters the event is logged by name only.
            if (parameters == null || parameters.isEmpty()) {
                mAppEventsLogger.logEvent(eventToken);

                return;
            }

            // 获取支付金额
            String revenueType = "";
            // Either key alone makes it a purchase. For example, currency "USD" with no revenue
            // parses "" as a number, which fails, so the purchase amount is 0.
            if (parameters.containsKey("revenue") || parameters.containsKey("currency")) {
                revenueType = "Purchase";
            }

            String revenueAmount = "";
            // Both keys are removed from the caller's own map, so they are not sent again as
            // bundle extras.
            if (parameters.containsKey("revenue")) {
                // 支付金额
                revenueAmount = parameters.get("revenue").toString();
                // 移除不需要保存的数据
                parameters.remove("revenue");
            }

            String revenueCurrency = "";
            if (parameters.containsKey("currency")) {
                // 货币代码
                revenueCurrency = parameters.get("currency").toString();
                // 移除不需要保存的数据
                parameters.remove("currency");
            }

            // Stays 0 when the amount is missing or not numeric; "9.99" gives 9.99 and "abc" gives
            // 0.
            double dRevenueAmount = 0;
            try {
                dRevenueAmount = Double.parseDouble(revenueAmount);
            } catch (Throwable e) {
                if (isDebug()) {
                    Log.e(TAG, "trackEvent, Throwable: " + e.toString());
                }
            }

            if (revenueType.equals("Purchase")) {
                // 记录购买事件
                Log.i(TAG, "trackEvent: revenue "+BigDecimal.valueOf(dRevenueAmount));
                Bundle bundle = new Bundle();
                // Every remaining value is stored as its toString form, so numbers reach the SDK
                // as strings.
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue().toString();
                    bundle.putString(key, value);

                    if (isDebug()) {
                        Log.d(TAG, "logEvent, key: " + key + ", value: " + value);
                    }
                }

                // Currency.getInstance throws for a code it does not recognise. The outer catch
                // swallows that, so no purchase is logged.
                mAppEventsLogger.logPurchase(BigDecimal.valueOf(dRevenueAmount), Currency.getInstance(revenueCurrency), bundle);
            } else {
                // 记录普通事件
                Bundle bundle = new Bundle();
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue().toString();
                    bundle.putString(key, value);

                    if (isDebug()) {
                        Log.d(TAG, "logEvent, key: " + key + ", value: " + value);
                    }
                }

                if (bundle.isEmpty()) {
                    mAppEventsLogger.logEvent(eventToken);
                } else {
                    mAppEventsLogger.logEvent(eventToken, bundle);
                }
            }
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "trackEvent, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Broadcasts are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // do nothing
    }
}
