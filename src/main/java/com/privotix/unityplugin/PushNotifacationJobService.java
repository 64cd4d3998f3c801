/*
 * Shows the notification for a job scheduled by PushNotifacationJobReceiver, about one second
 * after the job starts. onStartJob posts a delayed Runnable and returns true, which keeps the job
 * open until the Runnable's finally block calls jobFinished on every path. The Runnable skips the
 * notification while the app is in the foreground or when the title or body is missing. Otherwise
 * it takes a new id from PushNotification and builds the notification with the platform builder on
 * Android O and later, or with NotificationCompat before that.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;

import androidx.core.app.NotificationCompat;

import com.weltara.sdk.Utile;

import java.util.List;

public class PushNotifacationJobService extends JobService {

    private static final String TAG = "PushNotifacationJobService";
    /**
     * Static, so it is shared across instances in the process: it holds the body of the last
     * notification built and is cleared in onStartCommand.
     */
    private static String notifacationText = "";

    /**
     * True only when a process named packageName or packageName plus ":UnityKillsMe" has
     * foreground importance, e.g. a.b or a.b:UnityKillsMe for package a.b. Unlike the copy in the
     * alarm service, an exception here reaches the caller, where the Runnable's catch handles it.
     */
    public boolean isAppOnForeground(String packageName) {
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null)
            return false;

        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if ((appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) ||
                    (appProcess.processName.equals(packageName + ":UnityKillsMe") && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)){
                return true;
            }
        }

        return false;
    }

    private void resetNotifacation() {
        notifacationText = "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        resetNotifacation();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // new Handler() binds to the calling thread's looper; JobService callbacks run on the main
        // thread, so the Runnable and all notification work run there after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = getApplicationContext();
                    if (context == null) {
                        return;
                    }

                    NotificationManager notifacationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
                    if (notifacationManager == null) {
                        return;
                    }

                    String packageName = context.getPackageName();
                    // Returns early while the app is visible; the finally block still finishes the
                    // job.
                    if (isAppOnForeground(packageName)) {
                        return;
                    }

                    // These extras are the PersistableBundle the receiver passed to setExtras.
                    PersistableBundle params_bundle = params.getExtras();
                    if (params_bundle == null) {
                        return;
                    }

                    String name = params_bundle.getString("name");
                    if (name == null) {
                        name = "defaultName";
                    }

                    String title = params_bundle.getString("title");
                    if (title == null || title.isEmpty()) {
                        return;
                    }

                    String body = params_bundle.getString("body");
                    if (body == null || body.isEmpty()) {
                        return;
                    }

                    // The small icon is resolved at runtime by the drawable name "not";
                    // getIdentifier yields 0 if no such drawable exists.
                    int logo = context.getResources().getIdentifier("not", "drawable", packageName);
                    String channelId = PushNotification.getChannelId(context);

                    // Intent
                    Intent intent = new Intent(context, NotificationClickReceiver.class);
                    intent.setAction("notification_clicked");

                    int type = 1024;
                    intent.putExtra("type", type);

                    Bundle bundle = new Bundle();
                    bundle.putString("name", name);

                    intent.putExtra("NotificationClickReceiver-bundle", bundle);

                    // The id doubles as the PendingIntent request code. Extras do not tell
                    // PendingIntents apart, so a distinct code keeps each notification's name
                    // under FLAG_UPDATE_CURRENT, and notify with a repeated id replaces the shown
                    // notification.
                    int notifacationId = PushNotification.incNotifacationId();

                    // PendingIntent
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifacationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // Notification
                    notifacationText = body;
                    // From Android O each notification needs a channel and takes its sound and
                    // lights from that channel's settings. The older branch sets sound and light
                    // defaults instead and adds BigTextStyle so the full body shows when expanded.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Notification notification = new Notification.Builder(context, channelId)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .setContentTitle(title)
                                .setContentText(notifacationText)
                                .setTicker(title)
                                .setSmallIcon(logo)
                                .setGroup("_NOTIFACATIONS_")
                                .setVisibility(Notification.VISIBILITY_PRIVATE)
                                .setChannelId(channelId)
                                .build();
                        notifacationManager.notify(notifacationId, notification);
                    } else {
                        Notification notification = (new NotificationCompat.Builder(PushNotifacationJobService.this))
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .setContentTitle(title)
                                .setContentText(notifacationText)
                                .setTicker(title)
                                .setSmallIcon(logo)
                                .setGroup("_NOTIFACATIONS_")
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(notifacationText))
                                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                                .build();
                        notifacationManager.notify(notifacationId, notification);
                    }

                } catch (Exception e) {
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "onStartJob Exception " + e);
                    }

                    e.printStackTrace();
                } finally {
                    // false reports the job as done and asks for no reschedule, also after an early return.
                    jobFinished(params, false);
                }
            }
        }, 1000);

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onStartJob");
        }
        // true tells the system the work goes on elsewhere; the job stays active until the
        // Runnable calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onStopJob");
        }
        // false asks the system not to reschedule the job when it is stopped before finishing.
        return false;
    }
}
