/*
 * Handles the "notification_clicked" broadcast by starting the app's launch activity and copying
 * the "name" value from the notification's bundle into it. It does nothing when the action differs
 * or the package has no launch activity.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.weltara.sdk.Utile;

/**
 * Receives the click on a local notification and opens the game's launch activity with the
 * notification's "name" extra.
 */
public class NotificationClickReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationClickReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver is ignored.
        if (!"notification_clicked".equals(intent.getAction())) {
            return;
        }

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onReceive, no launch activity");
            }
            return;
        }

        // The bundle is optional; without it the launch intent simply carries no "name".
        Bundle bundle = intent.getBundleExtra("NotificationClickReceiver-bundle");
        if (bundle != null) {
            launch.putExtra("name", bundle.getString("name"));
        }
        // NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP reuses an
        // activity already on top instead of stacking a new one.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(launch);
    }
}
