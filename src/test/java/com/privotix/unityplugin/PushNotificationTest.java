/*
 * Tests drive PushNotifacationJobReceiver, PushNotifacationJobService and
 * PushNotifacationAlarmService under Robolectric and check what they post through
 * NotificationManager's shadow. A broadcast with name, title and body extras should schedule a
 * job, and the test then feeds that job's extras back to onStartJob. The alarm service gets the
 * same three extras on its intent. setUp marks the process as cached before every test, so the
 * code under test sees the game in the background. The helpers require exactly one posted
 * notification and read the name that its click intent carries.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PersistableBundle;

import com.cynorix.msdk.TestBackend;
import com.weltara.sdk.muf_res.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * The local-notification plugin as the game and the system drive it: the game's broadcast, the
 * scheduled job, the alarm service's intent and the click on the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        // Posts are expected only while the game is in the background, and
        // nothingPostedWhileAppInForeground replaces this entry to check that.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    @Test
    public void broadcastSchedulesJobThatPostsNotification() {
        app.sendBroadcast(message("daily", "Title", "Body"));
        // a device makes a new receiver object for each broadcast
        new PushNotifacationJobReceiver().onReceive(app, message("daily", "Title", "Body"));
        shadowOf(Looper.getMainLooper()).idle();

        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Two jobs are pending: one from the broadcast, delivered once the looper idles, and one
        // from the direct onReceive call. So a second delivery adds a job instead of replacing the
        // first.
        assertEquals(2, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(PushNotifacationJobService.class.getName(), job.getService().getClassName());
        assertEquals(5000, job.getMinLatencyMillis());

        // The scheduler shadow never runs pending jobs, so runJob starts the service by hand with
        // the pending job's extras.
        ServiceController<PushNotifacationJobService> service = runJob(job.getExtras());
        // The service must call jobFinished once its delayed work has posted the notification.
        assertTrue(shadowOf(service.get()).getIsJobFinished());
        Notification posted = single();
        assertEquals("Title", shadowOf(posted).getContentTitle());
        assertEquals("Body", shadowOf(posted).getContentText());
        assertEquals("game_notification", posted.getChannelId());
        // The channel has to exist after the post, so the code under test creates it.
        assertNotNull(notifications.getNotificationChannel("game_notification"));
        assertEquals(R.drawable.not, posted.getSmallIcon().getResId());
        assertEquals("daily", clickName(posted));
    }

    @Test
    public void alarmServicePostsNotificationOfItsIntent() throws Exception {
        Intent intent = new Intent(app, PushNotifacationAlarmService.class)
                .putExtra("name", "weekly").putExtra("title", "Alarm").putExtra("body", "Wake up");
        // startCommand goes through IntentService.onStartCommand, which hands the intent to the
        // service's worker thread. The test therefore waits for a notification instead of reading
        // one at once, as alarm() can.
        Robolectric.buildIntentService(PushNotifacationAlarmService.class, intent).create().startCommand(0, 1);

        assertTrue(TestBackend.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty()));
        Notification posted = single();
        assertEquals("Alarm", shadowOf(posted).getContentTitle());
        // The alarm path puts the body in a big-text style, while the job path above sets it as
        // plain content text.
        assertEquals("Wake up", shadowOf(posted).getBigText());
        assertEquals("game_notification", posted.getChannelId());
        assertEquals(R.drawable.not, posted.getSmallIcon().getResId());
        assertEquals("weekly", clickName(posted));
    }

    @Test
    public void clickOpensGameWithNotificationName() throws Exception {
        ComponentName game = new ComponentName(app, "com.cynorix.msdk.GameActivity");
        // Registers a launcher activity so that the click resolves to the game's launch component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        alarm(new Intent().putExtra("name", "first_chest").putExtra("title", "T").putExtra("body", "B"));
        Notification first = single();
        // The first notification's click must still carry first_chest, so posting a second one
        // must not overwrite the first PendingIntent's extras.
        alarm(new Intent().putExtra("name", "second_chest").putExtra("title", "T").putExtra("body", "B"));

        first.contentIntent.send();
        // send() only queues the click broadcast, and idling runs the receiver that starts the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(game, started.getComponent());
        assertEquals("first_chest", started.getStringExtra("name"));
    }

    @Test
    public void nothingPostedWhileAppInForeground() {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        ServiceController<PushNotifacationJobService> service = runJob(extras("n", "T", "B"));
        alarm(new Intent().putExtra("name", "n").putExtra("title", "T").putExtra("body", "B"));

        // The job finishes even when it posts nothing, so the system does not keep waiting on it.
        assertTrue(shadowOf(service.get()).getIsJobFinished());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void missingTitleOrBodyIsDropped() {
        app.sendBroadcast(message("n", "T", null));
        app.sendBroadcast(message("n", null, "B"));
        shadowOf(Looper.getMainLooper()).idle();
        // An empty title counts as missing here, just like null.
        runJob(extras("n", "", "B"));
        runJob(extras("n", "T", null));
        alarm(new Intent().putExtra("title", "T"));
        alarm(new Intent().putExtra("body", "B"));

        // Broadcasts without a title or body schedule nothing at all.
        assertEquals(0, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void missingNameDefaults() {
        app.sendBroadcast(message(null, "T", "B"));
        shadowOf(Looper.getMainLooper()).idle();
        runJob(app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getExtras());
        assertEquals("defaultName", clickName(single()));

        // Clears the job's notification so that single() sees only the alarm's.
        notifications.cancelAll();
        alarm(new Intent().putExtra("title", "T").putExtra("body", "B"));
        assertEquals("defaultName", clickName(single()));
    }

    private Intent message(String name, String title, String body) {
        return new Intent(app, PushNotifacationJobReceiver.class)
                .putExtra("name", name).putExtra("title", title).putExtra("body", body);
    }

    private static PersistableBundle extras(String name, String title, String body) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("name", name);
        extras.putString("title", title);
        extras.putString("body", body);
        return extras;
    }

    /** Starts the job as the scheduler does and lets its 1 s delay pass. */
    private static ServiceController<PushNotifacationJobService> runJob(PersistableBundle extras) {
        ServiceController<PushNotifacationJobService> service = Robolectric.buildService(PushNotifacationJobService.class).create();
        // The parameters are built directly because no scheduler runs the job; only the extras
        // carry data.
        JobParameters params = new JobParameters(null, null, 0, extras, null, null, 0, false, false, false, null, null, null);
        // true means the work continues after onStartJob returns, on a delayed post, and ends with
        // jobFinished.
        assertTrue(service.get().onStartJob(params));
        // idleFor moves the main looper's clock ahead 1000 ms, running posts due within it. A
        // delay over 1 s would leave the notification unposted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return service;
    }

    private static void alarm(Intent intent) {
        // handleIntent calls onHandleIntent on the test thread, so the post is done when this
        // returns.
        Robolectric.buildIntentService(PushNotifacationAlarmService.class, intent).create().handleIntent();
    }

    private Notification single() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String clickName(Notification notification) {
        // The click PendingIntent must be immutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("notification_clicked", click.getAction());
        // The name travels inside a bundle extra, not as a top-level extra, so it is read back
        // from that bundle.
        return click.getBundleExtra("NotificationClickReceiver-bundle").getString("name");
    }

    /** The importance the host reports for the app's process. */
    public static void setImportance(int importance) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // The pid and package name let the process be found as the app's own among the running
        // processes.
        process.pid = android.os.Process.myPid();
        process.processName = app.getPackageName();
        process.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }
}
