// Stand-in for the Facebook Android SDK's FacebookSdk, which no registry here serves: keeps the initialised state.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    /**
     * Fixed text here; the SDK returns its version number.
     */
    public static String getSdkVersion() {
        return "stand-in";
    }

    public static void setApplicationId(String id) {
    }

    public static void setClientToken(String token) {
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
