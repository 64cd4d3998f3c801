/*
 * Reads the Google Play advertising id synchronously and returns "" on any failure or when the
 * user has limited ad tracking.
 */
package com.cynorix.msdk.core.util;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GoogleAdIdUtil extends BaseUtil {

    /**
     * Blocks while the ad id is read, so callers stay off the main thread. "" when it can't be
     * read or the user limited ad tracking.
     */
    public static String getPlayAdId() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
            // The id is withheld, not just flagged, when limit-ad-tracking is on.
            if (info != null && !info.isLimitAdTrackingEnabled() && info.getId() != null) {
                return info.getId();
            }
        } catch (Throwable e) {
            Log.e("GoogleAdIdUtil", "getPlayAdId, Throwable: " + e.toString());
        }
        return "";
    }
}
