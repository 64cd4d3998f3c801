/*
 * Reads the app's own package name and the SHA-1 fingerprint of its signing certificate; both
 * readers catch everything, log it, and return "".
 */
package com.cynorix.msdk.core.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.security.MessageDigest;

public class PackageInfoUtil extends BaseUtil {

    public static String getPackageName() {
        try {
            return getContext().getPackageName();
        } catch (Throwable e) {
            Log.e("PackageInfoUtil", "getPackageName, Throwable: " + e.toString());
            return "";
        }
    }

    /**
     * The SHA-1 of the app's first signing certificate as upper-case hex pairs joined by ':'; ""
     * when unsigned or unreadable.
     */
    public static String getPackageSh1() {
        try {
            PackageInfo info = getContext().getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            // Only the first certificate is hashed, even when the package lists several.
            byte[] digest = MessageDigest.getInstance("SHA1").digest(info.signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // Upper-case pairs with a colon before every byte except the first, so the 20-byte
                // SHA-1 becomes 59 characters, for example "0A:1B:…".
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Throwable e) {
            Log.e("PackageInfoUtil", "getPackageSh1, Throwable: " + e.toString());
            return "";
        }
    }
}
