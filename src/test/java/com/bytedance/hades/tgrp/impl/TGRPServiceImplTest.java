/*
 * Tests TGRPServiceImpl under Robolectric by reaching its private entry points through reflection.
 * fresh clears the static singleton and inits it with an anonymous TGRPDepend, engine stands in
 * for the native engine's state callback, and unity feeds the JSON init path. Results are read
 * back through the service's res-info getters, the DownloaderImpl and DownloadSetting singletons,
 * the shadow NotificationManager and log lines. The singleton and the process importance are
 * static and outlive a test, so each test calls fresh or reset first, and setUp puts the
 * importance back before each test.
 */
package com.bytedance.hades.tgrp.impl;

import static com.privotix.unityplugin.PushNotificationTest.setImportance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bytedance.hades.downloader.R;
import com.bytedance.hades.downloader.impl.DownloaderImpl;
import com.bytedance.hades.downloader.impl.service.DownloadService;
import com.bytedance.hades.downloader.impl.settings.DownloadSetting;
import com.bytedance.hades.tgrp.api.TGRPDepend;
import com.bytedance.hades.tgrp.api.TGRPDownloader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TGRPServiceImplTest {

    /**
     * State codes handed to notifyNotificationFromNative in place of the native engine; each
     * engine call picks one.
     */
    private static final int START = 1, PAUSE = 2, SUCCESS = 3, FAIL = 4, PROGRESS = 5, QUEUE_EMPTY = 11;

    /**
     * The Robolectric application, used as the context for obtain, the unity init and the
     * notification and service shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The host reports the app in the background unless a test says otherwise. */
    @Before
    public void setUp() {
        // A test may raise the importance, so it is set back before every test;
        // showNotificationSettingAndAppInFront raises it from this starting point.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    /** Drops the process-wide service (static state outlives a test) and inits it for this app. */
    public static TGRPServiceImpl fresh(int region, String setting) throws Exception {
        // Without clearing sInstance, init would keep the earlier test's instance, as the second
        // init in initWithDependAndFromUnityJson shows.
        reset();
        TGRPServiceImpl.init(depend(region, setting));
        return TGRPServiceImpl.getInstance();
    }

    /**
     * Only the region and the download setting JSON vary between tests, and those are what the
     * tests check through DownloaderImpl and DownloadSetting.
     */
    private static TGRPDepend depend(int region, String setting) {
        Context context = RuntimeEnvironment.getApplication();
        return new TGRPDepend() {
            public Context getContext() { return context; }
            public String getAppId() { return "1"; }
            public String getAppChannel() { return "test"; }
            public String getDeviceId() { return "device"; }
            public int getServerRegion() { return region; }
            public String getDownloadSetting() { return setting; }
            public boolean canLoadSo() { return true; }
        };
    }

    private static void reset() throws Exception {
        // The singleton field is private, so reflection nulls it; afterwards getInstance throws
        // IllegalStateException until the next init.
        Field instance = TGRPServiceImpl.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The engine's call: config is its task handle, whose low 32 bits are the notification id. */
    private static void engine(TGRPServiceImpl service, long config, int state, long written, long total) throws Exception {
        // The method is private and called from the native side, so it is looked up by its exact
        // signature; anything it throws reaches the test wrapped in InvocationTargetException.
        Method notify = TGRPServiceImpl.class.getDeclaredMethod("notifyNotificationFromNative",
                long.class, int.class, long.class, long.class);
        notify.setAccessible(true);
        notify.invoke(service, config, state, written, total);
    }

    /** The game's init: a JSON text handed to the private unityInitInstance. */
    private void unity(String json) throws Exception {
        // The method is static, hence the null receiver; a text that does not parse leaves no
        // instance behind, as the last test asserts.
        Method unity = TGRPServiceImpl.class.getDeclaredMethod("unityInitInstance", Context.class, String.class);
        unity.setAccessible(true);
        unity.invoke(null, app, json);
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private View shown(int id) {
        // The posted notification carries a RemoteViews layout; applying it to a throwaway
        // FrameLayout inflates real views whose text and progress can be read.
        Notification notification = shadowOf(notifications()).getNotification(id);
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private String status(int id) {
        return ((TextView) shown(id).findViewById(R.id.download_status)).getText().toString();
    }

    private static File file(File dir, String name, String content) throws Exception {
        // Creates missing parent folders, then writes the content as UTF-8 and returns the written
        // file.
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), content.getBytes("UTF-8")).toFile();
    }

    @Test
    public void initWithDependAndFromUnityJson() throws Exception {
        // Region 1 and the thread count come from this first init; the second init, with region 5
        // and an empty setting, is ignored once an instance exists.
        TGRPServiceImpl service = fresh(1, "{\"max_download_thread_count\":2}");
        TGRPServiceImpl.init(depend(5, ""));
        assertSame(service, TGRPServiceImpl.getInstance());
        assertEquals(1, DownloaderImpl.getInstance().getServerRegion());
        assertEquals(2, DownloadSetting.getInstance().optInt("max_download_thread_count", 4));

        // The downloadSetting value is itself JSON text, so its quotes are escaped twice: once for
        // Java and once inside the outer JSON.
        reset();
        unity("{\"appId\":\"7\",\"serverRegion\":2,\"downloadSetting\":\"{\\\"show_notification\\\":0}\"}");
        assertNotSame(service, TGRPServiceImpl.getInstance());
        assertEquals(2, DownloaderImpl.getInstance().getServerRegion());
        assertEquals(0, DownloadSetting.getInstance().optInt("show_notification", 2));
    }

    @Test
    public void obtainKeepsOneDownloaderPerResIdUntilRelease() throws Exception {
        TGRPServiceImpl service = fresh(0, "");
        // A file in the default external tgrp folder, which obtain uses for level-1 when no path
        // is given.
        File pack = file(app.getExternalFilesDir("tgrp"), "level-1.pak", "x");
        TGRPDownloader downloader = service.obtain(app, "level-1");
        // The same resId returns the cached downloader even though the path and net type differ,
        // so the first obtain's folder stays in use.
        assertSame(downloader, service.obtain(app, "level-1", "/elsewhere", "wifi"));
        assertEquals(pack.getAbsolutePath(), service.getResInfoResPath("level-1", 0));

        // After release the res info is gone, giving an empty path, and the next obtain builds a
        // new downloader.
        service.release(downloader);
        assertEquals("", service.getResInfoResPath("level-1", 0));
        assertNotSame(downloader, service.obtain(app, "level-1"));
    }

    @Test
    public void resInfoIsTheIthFileByNameWithItsMd5() throws Exception {
        TGRPServiceImpl service = fresh(0, "");
        File dir = new File(app.getFilesDir(), "levels");
        // b.pak is written before a.pak, so the order of indexes can only come from sorting by
        // name, not from creation order.
        file(dir, "b.pak", "hello");
        File a = file(dir, "a.pak", "abc");
        // A subfolder whose name sorts first; it is not counted, because index 0 is still a.pak
        // and index 2 is past the end.
        new File(dir, "0-folder").mkdir();
        service.obtain(app, "levels", dir.getAbsolutePath());

        assertEquals(a.getAbsolutePath(), service.getResInfoResPath("levels", 0));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", service.getResInfoMd5("levels", 0));
        assertEquals("5d41402abc4b2a76b9719d911017c592", service.getResInfoMd5("levels", 1));
        // An out-of-range index and an unknown resId both give an empty string rather than null or
        // an exception.
        assertEquals("", service.getResInfoResPath("levels", 2));
        assertEquals("", service.getResInfoMd5("unknown", 0));
    }

    @Test
    public void engineStatesShowTheDownloadNotification() throws Exception {
        TGRPServiceImpl service = fresh(0, "{\"show_bytes_threshold\":1000}");
        // A handle with 5 in the high 32 bits and 7 in the low bits, so the notification is posted
        // under id 7 and the high part plays no role in the id.
        long config = (5L << 32) | 7;
        // A total of 4000 is above the 1000-byte threshold, so START posts the notification and
        // also starts DownloadService.
        engine(service, config, START, 0, 4000);
        assertEquals(DownloadService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.download_notification_downloading), status(7));

        engine(service, config, PROGRESS, 1000, 4000);
        View view = shown(7);
        // Progress is written over total as a percentage: 1000 of 4000 gives 25.
        assertEquals(25, ((ProgressBar) view.findViewById(R.id.download_progress_new)).getProgress());
        assertEquals(Formatter.formatFileSize(app, 1000) + "/" + Formatter.formatFileSize(app, 4000),
                ((TextView) view.findViewById(R.id.download_size)).getText().toString());
        // While bytes are still arriving, the notification is marked as ongoing.
        assertTrue((shadowOf(notifications()).getNotification(7).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        engine(service, config, PAUSE, 1000, 4000);
        assertEquals(app.getString(R.string.download_notification_paused), status(7));
        engine(service, config, FAIL, 1000, 4000);
        assertEquals(app.getString(R.string.download_notification_failed), status(7));
        engine(service, config, SUCCESS, 4000, 4000);
        assertEquals(app.getString(R.string.download_notification_complete), status(7));
        // Every state reused id 7, so each later state replaced the notification instead of adding
        // one.
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void throttleAndLogLevelReachTheEngine() throws Exception {
        TGRPServiceImpl service = fresh(0, "");
        // Both setters reach the engine, which logs under TGRP-Engine; the messages show the
        // defaults that the one-argument throttle fills in.
        service.setLogLevel(3);
        service.setGlobalThrottleSpeed(512);
        service.setGlobalThrottleSpeed(512, 128, true);
        List<String> engine = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TGRP-Engine")) {
            engine.add(item.msg);
        }
        // Both calls use throttle id 0; the one-argument call sends 0 for only_above_kbps and
        // for_retry, while the three-argument call carries 128, and true as 1.
        assertEquals(Arrays.asList("log level 3", "throttle id=0 max_kbps=512 only_above_kbps=0 for_retry=0",
                "throttle id=0 max_kbps=512 only_above_kbps=128 for_retry=1"), engine);
    }

    @Test
    public void showNotificationSettingAndAppInFront() throws Exception {
        // the game inits the downloader from its resumed activity
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // In the foreground, show_notification 2 posts nothing, 1 posts one and 0 adds nothing;
        // each call's total is above the 10-byte threshold and uses its own id, so the counts add
        // up.
        engine(fresh(0, "{\"show_notification\":2,\"show_bytes_threshold\":10}"), 2, START, 0, 100);
        assertEquals(0, shadowOf(notifications()).size());
        engine(fresh(0, "{\"show_notification\":1,\"show_bytes_threshold\":10}"), 3, START, 0, 100);
        assertEquals(1, shadowOf(notifications()).size());
        engine(fresh(0, "{\"show_notification\":0,\"show_bytes_threshold\":10}"), 1, START, 0, 100);
        assertEquals(1, shadowOf(notifications()).size());
        // A service start was still recorded for one of these START calls.
        assertNotNull(shadowOf(app).getNextStartedService());

        // the game's activity starts and stops: the app is in the background
        Robolectric.buildActivity(Activity.class).setup().stop();
        engine(fresh(0, "{\"show_notification\":2,\"show_bytes_threshold\":10}"), 4, START, 0, 100);
        assertEquals(2, shadowOf(notifications()).size());
    }

    @Test
    public void byteThresholdQueueEmptyAndBytesLeft() throws Exception {
        TGRPServiceImpl service = fresh(0, "{\"show_bytes_threshold\":100}");
        // Private map, read by reflection to see which tasks got a notification listener.
        Field field = TGRPServiceImpl.class.getDeclaredField("mNotificationListenerMap");
        field.setAccessible(true);
        Map<?, ?> listeners = (Map<?, ?>) field.get(service);

        // A total of 99 is under the 100 threshold, so task 1 gets no listener, while QUEUE_EMPTY
        // registers task 2 with the same total.
        engine(service, 1, START, -1, 99);
        engine(service, 2, QUEUE_EMPTY, -1, 99);
        assertFalse(listeners.containsKey(1));
        assertTrue(listeners.containsKey(2));

        // The threshold is checked against bytes left: 120 − 50 = 70 is under 100, so nothing is
        // posted; with 0 written, 120 bytes are left and the START passes.
        engine(service, 3, START, 50, 120);
        assertNull(shadowOf(notifications()).getNotification(3));
        engine(service, 3, START, 0, 120);
        engine(service, 3, PROGRESS, 60, 120);
        // 60 of 120 gives 50, and task 3's is the only notification, since tasks 1 and 2 posted
        // none.
        assertEquals(50, ((ProgressBar) shown(3).findViewById(R.id.download_progress_new)).getProgress());
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void defaultFolderOnlyWithoutPathAndNetTypeAndInitFirst() throws Exception {
        TGRPServiceImpl service = fresh(0, "");
        File pack = file(app.getExternalFilesDir("tgrp"), "default.pak", "x");
        // With an empty path, a net type keeps the default folder away, so with-net finds nothing;
        // plain has no net type and falls back to the default folder.
        service.obtain(app, "with-net", "", "wifi");
        service.obtain(app, "plain", "", "");
        assertEquals("", service.getResInfoResPath("with-net", 0));
        assertEquals(pack.getAbsolutePath(), service.getResInfoResPath("plain", 0));

        reset();
        // After reset nothing is initialised, and an unparsable unity JSON does not create an
        // instance either.
        assertThrows(IllegalStateException.class, TGRPServiceImpl::getInstance);
        unity("not json");
        assertThrows(IllegalStateException.class, TGRPServiceImpl::getInstance);
    }
}
