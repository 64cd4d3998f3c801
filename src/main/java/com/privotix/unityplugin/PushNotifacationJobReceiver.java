/*
 * Turns a broadcast carrying name, title and body extras into a JobScheduler job for
 * PushNotifacationJobService and copies the three strings into the job's persistable extras. A
 * broadcast without extras or with an empty title or body is ignored.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.weltara.sdk.Utile;

public class PushNotifacationJobReceiver
        extends BroadcastReceiver {

    /**
     * Job ids count up from 0 in each process, and JobScheduler replaces a pending job that has
     * the same id.
     */
    private static int mJobId = 0;
    private static final String TAG = "PushNotifacationJobReceiver";

    /**
     * @see BroadcastReceiver#onReceive(Context, Intent)
     */

    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            String name = bundle.getString("name");
            String title = bundle.getString("title");
            String body = bundle.getString("body");
            if (body == null || body.length() == 0 || title == null || title.length() == 0) {
                return;
            }

            PersistableBundle extras = new PersistableBundle();
            // name may be null here; the job service substitutes "defaultName" for it.
            extras.putString("name", name);
            extras.putString("body", body);
            extras.putString("title", title);

            JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo.Builder builder = new JobInfo.Builder(mJobId++, new ComponentName(context.getPackageName(), PushNotifacationJobService.class.getName()));
            builder.setMinimumLatency(5000); // wait at least 5 seconds
            builder.setOverrideDeadline(6000); // run within 6 seconds at the latest
            builder.setExtras(extras);
            // With the service's own 1000 ms wait added, the notification appears about 6 to 7
            // seconds after the broadcast.
            jobScheduler.schedule(builder.build());

            // Result codes only carry meaning for ordered broadcasts, so one is set only then.
            if (isOrderedBroadcast()) {
                setResultCode(Activity.RESULT_OK);
            }

        } catch (Exception e) {
            // Any exception, such as one from scheduling, is dropped and only logged when
            // Utile.isDebug() is true.
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onReceive,Exception :" + e);
            }
        }
    }
}
