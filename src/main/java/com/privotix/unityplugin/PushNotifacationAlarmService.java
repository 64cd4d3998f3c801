/*
 * Posts a local notification from an intent's extras on the IntentService worker thread, but only
 * when the app is not in the foreground. Each start first clears the static text in
 * onStartCommand. The base class then queues the intent for onHandleIntent. That method requires a
 * non-empty title and body and takes a new id from PushNotification. It posts a notification whose
 * tap broadcasts the name to NotificationClickReceiver, and a failing step ends the handling
 * without one.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.weltara.sdk.Utile;

import java.util.List;

public class PushNotifacationAlarmService extends IntentService {
    final static String TAG = "PushNotifacationAlarmService";
    /**
     * Static, so one value is shared by every instance in the process: it holds the last posted
     * body and is cleared on each start.
     */
    private static String notifacationText = "";

    public PushNotifacationAlarmService() {
        super("PushNotifacationAlarmService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the base class queues the intent, so the text is cleared
        // even if onHandleIntent later returns early.
        resetNotifacation();
        return super.onStartCommand(intent, flags, startId);
    }

    private void resetNotifacation() {
        notifacationText = "";
    }

    /**
     * Returns true only if a running process named packageName, or packageName plus
     * ":UnityKillsMe", has foreground importance; for package a.b that is process a.b or
     * a.b:UnityKillsMe. A missing ActivityManager, a null process list or any throwable yields
     * false.
     */
    public boolean isAppOnForeground(String packageName) {
        try {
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
        } catch (Throwable ex) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "isAppOnForeground, Throwable: " + ex.toString());
            }
        }

        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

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
            // Returns early while the app is visible, so no notification is shown over the running
            // app.
            if (isAppOnForeground(packageName)) {
                return;
            }

            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            String name = bundle.getString("name");
            // A missing name falls back to "defaultName" instead of aborting, while a null or
            // empty title or body ends the handling below.
            if (name == null) {
                name = "defaultName";
            }

            String title = bundle.getString("title");
            if (title == null || title.isEmpty()) {
                return;
            }

            String body = bundle.getString("body");
            if (body == null || body.isEmpty()) {
                return;
            }

            int notifacationId = PushNotification.incNotifacationId();

            notifacationText = body;
            // The icon is looked up at runtime by the drawable name "not"; getIdentifier yields 0
            // when no such drawable exists.
            int logo = context.getResources().getIdentifier("not", "drawable", context.getPackageName());

            // Intent
            Intent notifacationIntent = new Intent(this, NotificationClickReceiver.class);
            notifacationIntent.setAction("notification_clicked");

            int type = 1024;
            notifacationIntent.putExtra("type", type);

            Bundle notifactionBundle = new Bundle();
            notifactionBundle.putString("name", name);

            // The click receiver gets the name inside a nested bundle under
            // "NotificationClickReceiver-bundle", with the type extra beside it.
            notifacationIntent.putExtra("NotificationClickReceiver-bundle", notifactionBundle);

            // PendingIntent
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notifacationId, notifacationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Notification
            Notification notification = (new NotificationCompat.Builder(this, PushNotification.getChannelId(this)))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setTicker(title)
                        .setSmallIcon(logo)
                        .setGroup("_NOTIFACATIONS_")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(body))
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                        .build();

            // The same id is the PendingIntent request code and the notification id. Extras do not
            // tell PendingIntents apart, so with FLAG_UPDATE_CURRENT a repeated id would overwrite
            // the earlier name, and notify with a repeated id replaces the shown notification.
            notifacationManager.notify(notifacationId, notification);

        } catch (Exception e) {
            // Exceptions are logged only when Utile.isDebug() is true; the stack trace is printed
            // either way.
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onHandleIntent Exception " + e);
            }

            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
