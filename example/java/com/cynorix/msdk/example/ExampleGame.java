package com.cynorix.msdk.example;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bytedance.hades.tgrp.api.TGRPDepend;
import com.bytedance.hades.tgrp.api.TGRPDownloader;
import com.bytedance.hades.tgrp.impl.TGRPServiceImpl;
import com.cynorix.msdk.MSDKManager;
import com.privotix.unityplugin.PushNotifacationJobReceiver;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * A short host that plays the game's part against the backend stand-in started by example/run,
 * with the settings of src/main/assets as they ship, and prints what each call gave back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    private static void print(String line) {
        System.out.println("[game] " + line);
    }

    /**
     * Runs the main looper until the condition holds or 10 s have passed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void play() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MSDKManager sdk = MSDKManager.getInstance();

        sdk.init();
        print("MSDKManager.init() done");

        HashMap<String, String> user = new HashMap<>();
        user.put("accountId", "player-1");
        user.put("roleId", "hero-1");
        user.put("zoneId", "eu-1");
        sdk.setUserInfo(user);
        print("setUserInfo(" + user + ")");

        sdk.trackEvent("tutorial_done", "{\"step\":3}");
        print("trackEvent(tutorial_done) queued; sent when the app pauses");

        await(() -> !sdk.getDid().isEmpty());
        print("getDid() -> " + sdk.getDid());
        sdk.onApplicationPause(true);
        sdk.onApplicationPause(false);

        TGRPServiceImpl.init(new TGRPDepend() {
            @Override
            public Context getContext() {
                return activity.getApplicationContext();
            }

            @Override
            public String getAppId() {
                return "7";
            }

            @Override
            public String getAppChannel() {
                return "example";
            }

            @Override
            public String getDeviceId() {
                return sdk.getDid();
            }

            @Override
            public int getServerRegion() {
                return 1;
            }

            @Override
            public String getDownloadSetting() {
                return "";
            }

            @Override
            public boolean canLoadSo() {
                return true;
            }
        });
        TGRPDownloader downloader = TGRPServiceImpl.getInstance().obtain(activity, "pack-1");
        print("TGRPServiceImpl.obtain(pack-1) -> " + downloader);

        Intent schedule = new Intent(activity, PushNotifacationJobReceiver.class);
        schedule.putExtra("name", "daily");
        schedule.putExtra("title", "Daily reward");
        schedule.putExtra("body", "Your reward is waiting");
        activity.sendBroadcast(schedule);
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        print("local notification broadcast -> scheduled jobs: " + scheduler.getAllPendingJobs().size()
                + ", extras " + (scheduler.getAllPendingJobs().isEmpty() ? "" : scheduler.getAllPendingJobs().get(0).getExtras()));
    }
}
