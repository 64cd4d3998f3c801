/*
 * Gathers device, app and advertising identifiers for a native layer through one shared instance.
 * Most getters pass straight through to the utility classes, with absent values turned into empty
 * strings. init starts the Firebase lookup and the reads of the Google ad id and app set id. Each
 * read keeps its value in a field and reports it to native code through nativeOnGoogleAdIdRead or
 * nativeOnGoogleAsIdRead. Until a read finishes, the matching getters return "", and
 * GetHardwareInfo packs CPU, screen and sensor details into one JSON string.
 */
package com.cynorix.msdk.core.platform;

import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.core.util.AndroidIdUtil;
import com.cynorix.msdk.core.util.DeviceSystemUtil;
import com.cynorix.msdk.core.util.FirebaseUtil;
import com.cynorix.msdk.core.util.GoogleAdIdUtil;
import com.cynorix.msdk.core.util.GoogleAsidReadCallback;
import com.cynorix.msdk.core.util.GoogleAsidUtil;
import com.cynorix.msdk.core.util.PackageInfoUtil;
import com.cynorix.msdk.core.util.SystemMemoryUtil;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class ShareDeviceUtils {

    private static final String TAG = "ShareDeviceUtils";

    /**
     * Filled from SingletonHolder on the first getInstance call; volatile so that other threads
     * see the assigned reference.
     */
    private volatile static ShareDeviceUtils mInstance;

    private String mGoogleAdid;
    private String mGoogleAsid;

    private ShareDeviceUtils() {

    }

    /**
     * INSTANCE is created when this holder class is first used, which the JVM does once under its
     * class-initialization lock, so every caller gets the same object.
     */
    private static class SingletonHolder {
        private static final ShareDeviceUtils INSTANCE = new ShareDeviceUtils();
    }

    public static ShareDeviceUtils getInstance() {
        if (mInstance == null) {
            mInstance = SingletonHolder.INSTANCE;
        }

        return mInstance;
    }

    /**
     * The Firebase return value is discarded; GetFirebaseId later reads
     * FirebaseUtil.getFirebaseIdCache instead.
     */
    public void init() {
        FirebaseUtil.getFirebaseId();
        initGoogleAdid();
        initGoogleAsid();
    }

    public String GetOs() {
        return "Android";
    }

    /**
     * IMEI, MAC, serial and OAID are not collected: these getters always return an empty string.
     */
    public String GetIMEI() {
        return "";
    }

    public String GetMac() {
        return "";
    }
    
    public String GetSerial() {
        return "";
    }
    
    public String GetAndroidId() {
        return AndroidIdUtil.getAndroidId();
    }
    
    public String GetOaid() {
        return "";
    }

    /**
     * Reads the Play advertising id, reports it to native code and keeps it in mGoogleAdid for
     * GetGoogleAdId and GetGoogleAdidCache.
     */
    public void  initGoogleAdid() {

        // Off the main thread the id is read synchronously as well
        if (Looper.myLooper()!= Looper.getMainLooper()) {
            Log.d(TAG, formatString("GoogleAdId being read in the background"));
            String adid = GoogleAdIdUtil.getPlayAdId();
            Log.d(TAG, formatString("GoogleAdId read " + adid));
            nativeOnGoogleAdIdRead(adid);
            mGoogleAdid = adid;
        }
        // This task runs on every call, whether or not the block above ran. doInBackground does
        // the blocking read off the calling thread, and onPostExecute delivers the result on the
        // main thread, where native code is notified and the field is overwritten.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String adid = GoogleAdIdUtil.getPlayAdId();
                Log.d(TAG, formatString("GoogleAdId read " + adid));
                return adid;
            }

            @Override
            protected void onPostExecute(String adid) {
                nativeOnGoogleAdIdRead(adid);
                mGoogleAdid = adid;
            }
        }.execute();
    }

    /**
     * Returns "" while no read has completed, and also when the read itself produced null.
     */
    public String GetGoogleAdId() {
        return mGoogleAdid != null ? mGoogleAdid : "";
    }

    /**
     * On success the id is stored and forwarded. On failure or cancel, "" is forwarded and
     * mGoogleAsid is left as it was, so GetGoogleAsId keeps returning "" unless an earlier read
     * succeeded.
     */
    public void initGoogleAsid() {
        GoogleAsidUtil.getPlayAsid(new GoogleAsidReadCallback() {
            @Override
            public void onGoogleAsidReadSuccess(String asid) {
                mGoogleAsid = asid;
                nativeOnGoogleAsIdRead(asid);
            }

            @Override
            public void onGoogleAsidReadFailed(Exception e) {
                nativeOnGoogleAsIdRead("");
            }

            @Override
            public void onGoogleAsidReadCancel() {
                nativeOnGoogleAsIdRead("");
            }
        });
    }

    public String GetGoogleAsId() {
        return mGoogleAsid != null ? mGoogleAsid : "";
    }

    /**
     * Reads the same field as GetGoogleAdId, so the two always return identical values.
     */
    public String GetGoogleAdidCache() {
        return mGoogleAdid != null ? mGoogleAdid : "";
    }

    public String GetGoogleAsidCache() {
        return mGoogleAsid != null ? mGoogleAsid : "";
    }

    /**
     * Not cached: each call returns a fresh random UUID, so two calls give two different
     * 36-character strings. Any Throwable yields "".
     */
    public String GetClientRandomId() {
        try {
            return UUID.randomUUID().toString();
        } catch (Throwable e) {
            return "";
        }
    }

    public String GetPackageName() {
        return PackageInfoUtil.getPackageName();
    }

    public String GetPackageSh1() {
        return PackageInfoUtil.getPackageSh1();
    }

    public int GetSystemMemory() {
        return SystemMemoryUtil.getSystemMemory();
    }

    public int GetSystemDisk() {
        return SystemMemoryUtil.getSystemDiskMemory();
    }

    public String GetFirebaseId() {
        return FirebaseUtil.getFirebaseIdCache();
    }
    
    /**
     * Locale.US keeps digits and separators independent of the device language.
     */
    public String formatString(String fmt, Object... args) {
        return String.format(Locale.US, fmt, args);
    }

    public String GetOsVersion() {
        return DeviceSystemUtil.getSystemVersion();
    }

    public String GetSystemLanguage() {
        return DeviceSystemUtil.getSystemLanguage();
    }

    public String GetManufacture() {
        return DeviceSystemUtil.getDeviceManufacturer();
    }

    /**
     * Reads the manufacturer, so it returns the same string as GetManufacture.
     */
    public String GetBrand() {
        return DeviceSystemUtil.getDeviceManufacturer();
    }

    public String GetDeviceModel() {
        return DeviceSystemUtil.getSystemModel();
    }

    /**
     * Taking the smaller side makes the value independent of orientation. A 1080x2400 display
     * reports 1080 here and 2400 from GetScreenHeight, whether it is held upright or sideways.
     */
    public String GetScreenWidth() {
        int width = Math.min(DeviceSystemUtil.getDisplayWidth(), DeviceSystemUtil.getDisplayHeight());
        return String.valueOf(width);
    }

    public String GetScreenHeight() {
        int height = Math.max(DeviceSystemUtil.getDisplayHeight(), DeviceSystemUtil.getDisplayWidth());
        return String.valueOf(height);
    }

    public String GetCpuType() {
        return DeviceSystemUtil.getCpuType();
    }

    /**
     * The int core count is returned as its decimal string, for example 8 becomes "8".
     */
    public String GetCpuCores() {
        return String.valueOf(DeviceSystemUtil.getCpuCores());
    }

    public String GetNetworkType() {
        return DeviceSystemUtil.getNetworkType();
    }

    public String GetCarrier() {
        return DeviceSystemUtil.getCarrier();
    }

    public String GetReadWritePath() {
        return DeviceSystemUtil.getReadWritePath();
    }

    public String GetZoneOffset() {
        return DeviceSystemUtil.getZoneOffset();
    }
    
    public String GetAppVersion() {
        return DeviceSystemUtil.getAppVersion();
    }

    public String GetEmulatorType() {
        return DeviceSystemUtil.IsEmulatorX86();
    }

    public String GetDrmId() {
        return DeviceSystemUtil.getDrmId();
    }

    public String GetProxyStatus() {
        return DeviceSystemUtil.getNetworkProxyStatus();
    }

    public String GetIsRoot() {
        return DeviceSystemUtil.getIsRoot();
    }

    /**
     * Each key is added only when its getter gives a non-empty value, so a device with no such
     * data yields "{}". Any exception while building returns "" instead. Each getter is called
     * twice, once for the check and once for the value.
     */
    public String GetHardwareInfo() {
        String hardwareInfo = "";
        try {
            JSONObject hardwareJo = new JSONObject();
            if (!TextUtils.isEmpty(DeviceSystemUtil.getCpuBrand())) {
                hardwareJo.put("cpu_brand", DeviceSystemUtil.getCpuBrand());
            }
            if (!TextUtils.isEmpty(DeviceSystemUtil.getPhysicsScreenSize())) {
                hardwareJo.put("screen_size", DeviceSystemUtil.getPhysicsScreenSize());
            }
            if (!TextUtils.isEmpty(DeviceSystemUtil.getScreenDensity())) {
                hardwareJo.put("screen_density", DeviceSystemUtil.getScreenDensity());
            }
            if (!TextUtils.isEmpty(DeviceSystemUtil.getAccelerometerBrand())) {
                hardwareJo.put("accelerometer_brand", DeviceSystemUtil.getAccelerometerBrand());
            }
            if (!TextUtils.isEmpty(DeviceSystemUtil.getAccelerometerModel())) {
                hardwareJo.put("accelerometer_model", DeviceSystemUtil.getAccelerometerModel());
            }
            if (!TextUtils.isEmpty(DeviceSystemUtil.getGyroscopeBrand())) {
                hardwareJo.put("gyroscope_brand", DeviceSystemUtil.getGyroscopeBrand());
            }
            if (!TextUtils.isEmpty(DeviceSystemUtil.getGyroscopeModel())) {
                hardwareJo.put("gyroscope_model", DeviceSystemUtil.getGyroscopeModel());
            }
            if (!TextUtils.isEmpty(DeviceSystemUtil.getGravityBrand())) {
                hardwareJo.put("gravity_brand", DeviceSystemUtil.getGravityBrand());
            }
            if (!TextUtils.isEmpty(DeviceSystemUtil.getGravityModel())) {
                hardwareJo.put("gravity_model", DeviceSystemUtil.getGravityModel());
            }
            hardwareInfo = hardwareJo.toString();
        } catch (Exception e) {
            
        }
        return hardwareInfo;
    }


    /**
     * Implemented in native code. The library must be loaded before a read completes, otherwise
     * the call throws UnsatisfiedLinkError.
     */
    private static native void nativeOnGoogleAdIdRead(String aid);

    private static native void nativeOnGoogleAsIdRead(String asid);
}
