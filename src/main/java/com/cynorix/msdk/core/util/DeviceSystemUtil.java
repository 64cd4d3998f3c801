/*
 * Static readers of device, display, network, app and sensor facts, used as plain values. Every
 * reader that touches the context or a system service catches Throwable and falls back to "" or 0,
 * so callers never see an exception. Display readers share getDisplayMetrics, and sensor readers
 * share getSensor, so each of these returns an empty value when its helper gives null. String
 * results pass through nonNull, so a missing Build field also comes back as "".
 */
package com.cynorix.msdk.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Device facts, each read from the Android API it names; "" (or 0) where the device has none or
 * the read fails.
 */
public class DeviceSystemUtil extends BaseUtil {

    private static final String TAG = "DeviceSystemUtil";
    /**
     * The DRM scheme UUID that getDrmId opens MediaDrm with; changing it changes every reported
     * DRM id.
     */
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    public static String getSystemVersion() {
        return nonNull(Build.VERSION.RELEASE);
    }

    public static String getSystemLanguage() {
        // Locale.getLanguage never returns null, so no nonNull wrapper is needed here; the result
        // is a code such as "en".
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceManufacturer() {
        return nonNull(Build.MANUFACTURER);
    }

    public static String getSystemModel() {
        return nonNull(Build.MODEL);
    }

    public static int getDisplayWidth() {
        DisplayMetrics metrics = getDisplayMetrics();
        // Pixel sizes come from the context's resources; a failed read gives 0 rather than
        // throwing.
        return metrics != null ? metrics.widthPixels : 0;
    }

    public static int getDisplayHeight() {
        DisplayMetrics metrics = getDisplayMetrics();
        return metrics != null ? metrics.heightPixels : 0;
    }

    public static String getScreenDensity() {
        DisplayMetrics metrics = getDisplayMetrics();
        return metrics != null ? String.valueOf(metrics.densityDpi) : "";
    }

    /**
     * The diagonal in inches, one decimal.
     */
    public static String getPhysicsScreenSize() {
        DisplayMetrics metrics = getDisplayMetrics();
        // A zero dpi would make the division below meaningless, so such devices get "" instead.
        if (metrics == null || metrics.xdpi <= 0 || metrics.ydpi <= 0) {
            return "";
        }
        // Pixels divided by dots per inch gives inches. For example, 1080 by 2160 pixels at 400
        // dpi gives 2.7 and 5.4 inches, and the square root of 36.45 is formatted as "6.0".
        double w = metrics.widthPixels / metrics.xdpi;
        double h = metrics.heightPixels / metrics.ydpi;
        // Locale.US keeps the decimal point a dot whatever the device locale.
        return String.format(Locale.US, "%.1f", Math.sqrt(w * w + h * h));
    }

    public static String getCpuType() {
        // The first supported ABI is the device's preferred one, for example "arm64-v8a".
        return Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static int getCpuCores() {
        // This counts the processors currently available to the VM, which can be fewer than the
        // cores physically present.
        return Runtime.getRuntime().availableProcessors();
    }

    public static String getCpuBrand() {
        return nonNull(Build.HARDWARE);
    }

    /**
     * "wifi", "mobile", "ethernet" or "" when offline or unknown.
     */
    public static String getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network or no capabilities the result is ""; any exception along the
            // way is logged and also gives "".
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps == null) {
                return "";
            }
            // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular transports
            // is returned as "wifi".
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "mobile";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "ethernet";
            }
        } catch (Throwable e) {
            Log.e(TAG, "getNetworkType, Throwable: " + e.toString());
        }
        return "";
    }

    public static String getCarrier() {
        try {
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The operator name can be empty on a device with no SIM; a missing telephony service
            // ends in the catch.
            return nonNull(tm.getNetworkOperatorName());
        } catch (Throwable e) {
            Log.e(TAG, "getCarrier, Throwable: " + e.toString());
            return "";
        }
    }

    public static String getReadWritePath() {
        try {
            // The app's private files directory; this is also where XLogger creates its log
            // folder.
            return getContext().getFilesDir().getAbsolutePath();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The current offset from UTC in seconds.
     */
    public static String getZoneOffset() {
        // The offset for the current instant, so daylight time is included. For example, UTC+8
        // gives 28800000 ms divided by 1000, which is "28800".
        return String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
    }

    public static String getAppVersion() {
        try {
            Context context = getContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can be null in a package without one, and nonNull turns that into "".
            return nonNull(info.versionName);
        } catch (Throwable e) {
            Log.e(TAG, "getAppVersion, Throwable: " + e.toString());
            return "";
        }
    }

    /**
     * "1" when the build runs on an x86 ABI, "0" otherwise.
     */
    public static String IsEmulatorX86() {
        // A prefix match, so both "x86" and "x86_64" count.
        return getCpuType().startsWith("x86") ? "1" : "0";
    }

    /**
     * SHA-256 hex of the Widevine device id.
     */
    public static String getDrmId() {
        MediaDrm drm = null;
        try {
            // The MediaDrm object is closed in finally, so it is released on both success and
            // failure.
            drm = new MediaDrm(WIDEVINE_UUID);
            byte[] id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(id)) {
                // Lower-case hex, two characters per byte, so the 32-byte SHA-256 becomes 64
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        } finally {
            if (drm != null) {
                drm.close();
            }
        }
    }

    /**
     * "1" when an HTTP proxy is set, "0" otherwise.
     */
    public static String getNetworkProxyStatus() {
        // Only the VM's http.proxyHost property is read; proxies that do not set that property are
        // not seen here.
        return TextUtils.isEmpty(System.getProperty("http.proxyHost")) ? "0" : "1";
    }

    /**
     * "1" when an su binary is on one of the usual paths, "0" otherwise.
     */
    public static String getIsRoot() {
        // Any one of the three paths existing is enough to return "1".
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return "1";
            }
        }
        return "0";
    }

    public static String getAccelerometerBrand() {
        return sensorVendor(Sensor.TYPE_ACCELEROMETER);
    }

    public static String getAccelerometerModel() {
        return sensorName(Sensor.TYPE_ACCELEROMETER);
    }

    public static String getGyroscopeBrand() {
        return sensorVendor(Sensor.TYPE_GYROSCOPE);
    }

    public static String getGyroscopeModel() {
        return sensorName(Sensor.TYPE_GYROSCOPE);
    }

    public static String getGravityBrand() {
        return sensorVendor(Sensor.TYPE_GRAVITY);
    }

    public static String getGravityModel() {
        return sensorName(Sensor.TYPE_GRAVITY);
    }

    /**
     * Null when the service cannot be read or the device has no sensor of that type; both callers
     * map null to "".
     */
    private static Sensor getSensor(int type) {
        try {
            SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            return sm.getDefaultSensor(type);
        } catch (Throwable e) {
            return null;
        }
    }

    private static String sensorVendor(int type) {
        Sensor sensor = getSensor(type);
        return sensor != null ? nonNull(sensor.getVendor()) : "";
    }

    private static String sensorName(int type) {
        Sensor sensor = getSensor(type);
        return sensor != null ? nonNull(sensor.getName()) : "";
    }

    private static DisplayMetrics getDisplayMetrics() {
        try {
            return getContext().getResources().getDisplayMetrics();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Turns a missing value into "" so every string reader returns a non-null value.
     */
    private static String nonNull(String value) {
        return value != null ? value : "";
    }
}
