/*
 * Reports total RAM and total data-partition size in whole megabytes, returning 0 when either
 * cannot be read.
 */
package com.cynorix.msdk.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

public class SystemMemoryUtil extends BaseUtil {

    /**
     * Total memory in MB, 0 when unknown.
     */
    public static int getSystemMemory() {
        try {
            ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            // Integer division truncates; for example, 4000000000 bytes divided by 1048576 gives
            // 3814.
            return (int) (info.totalMem / (1024 * 1024));
        } catch (Throwable e) {
            Log.e("SystemMemoryUtil", "getSystemMemory, Throwable: " + e.toString());
            return 0;
        }
    }

    /**
     * Total size of the data partition in MB, 0 when unknown.
     */
    public static int getSystemDiskMemory() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            // This is the partition's total size, not its free space, and it is truncated to whole
            // megabytes in the same way.
            return (int) (stat.getTotalBytes() / (1024 * 1024));
        } catch (Throwable e) {
            Log.e("SystemMemoryUtil", "getSystemDiskMemory, Throwable: " + e.toString());
            return 0;
        }
    }
}
