/*
 * Every file operation is synchronized on the one instance, so lines from different threads never
 * interleave and the size check and delete happen together with the write. Calls to d and e before
 * initXLog reach logcat only.
 */
package com.cynorix.msdk.core.xlog;

import android.content.Context;
import android.util.Log;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.util.BaseUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's own log: every line goes to logcat and, once initXLog has run and while
 * enable_sdk_log_report is on, to msdk_xlog/msdk.log in the app's files folder.
 * A line that would take that file past sdk_log_report_max_filesize KB starts a new one, as
 * tryToDoWorkWithHeart, called on each heartbeat, does once the file has reached the limit.
 */
public class XLogger {

    private static final String TAG = "MSDK_XLog";
    private static final String LOG_DIR = "msdk_xlog";
    private static final String LOG_FILE = "msdk.log";

    /**
     * Stays null until initXLog succeeds; write and tryToDoWorkWithHeart both return early while
     * it is null.
     */
    private File logFile;

    private XLogger() {
    }

    private static class XLoggerHolder {
        private static final XLogger INSTANCE = new XLogger();
    }

    public static XLogger getInstance() {
        return XLoggerHolder.INSTANCE;
    }

    public synchronized void initXLog() {
        try {
            Context context = BaseUtil.getContext();
            File dir = new File(context.getFilesDir(), LOG_DIR);
            // An existing folder is reused. If the folder cannot be created, logFile stays null
            // and file logging remains off.
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e(TAG, "initXLog, cannot create " + dir);
                return;
            }
            logFile = new File(dir, LOG_FILE);
        } catch (Throwable e) {
            Log.e(TAG, "initXLog, Throwable: " + e.toString());
        }
    }

    public static void d(String tag, String msg) {
        // String.valueOf makes a null message show as "null" in logcat.
        Log.d(tag, String.valueOf(msg));
        getInstance().write("D", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        getInstance().write("E", tag, msg);
    }

    /**
     * Drops the log file once it has reached the size limit, so a new one starts.
     */
    public synchronized void tryToDoWorkWithHeart() {
        if (logFile == null || !logFile.exists()) {
            return;
        }
        // The limit is in KB, so for example a setting of 512 drops the file once it reaches
        // 524288 bytes.
        if (logFile.length() >= AppConfigManager.config_sdk_log_report_max_filesize * 1024L) {
            logFile.delete();
        }
    }

    private synchronized void write(String level, String tag, String msg) {
        if (logFile == null || !AppConfigManager.config_enable_sdk_log_report) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String line = time + " " + level + "/" + tag + ": " + msg + "\n";
        // For example, with a 1 KB limit, a 1000-byte file and a 40-character line, 1040 exceeds
        // 1024, so the file is deleted and the line begins a new file.
        if (logFile.length() + line.length() > AppConfigManager.config_sdk_log_report_max_filesize * 1024L) {
            logFile.delete();
        }
        // Append mode adds to the existing file, and after a delete this opens a new empty one.
        try (FileOutputStream out = new FileOutputStream(logFile, true)) {
            out.write(line.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "write, " + e.toString());
        }
    }
}
