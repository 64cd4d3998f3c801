/*
 * Drives the SDK the way a game would, inside one Robolectric test. It starts MSDKManager, sets
 * the user and an event, and waits for the device id. It then runs account init and account info,
 * the store's init and product query, a resource downloader and a local notification broadcast.
 * Each asynchronous step writes its outcome into a one-element array from its callback, and await
 * spins the main looper until that slot is filled, so the steps run strictly one after another.
 * Nothing is asserted; the printed lines are the whole output.
 */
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
import com.cynorix.msdk.account.MSDKAccountManager;
import com.cynorix.msdk.account.bean.MSDKAccount;
import com.cynorix.msdk.account.callback.MSDKAccountInfoCallback;
import com.cynorix.msdk.account.callback.MSDKAccountInitCallback;
import com.cynorix.msdk.iap.InAppPurchaseListener;
import com.cynorix.msdk.iap.InAppPurchaseManager;
import com.cynorix.msdk.iap.SkuDetail;
import com.privotix.unityplugin.PushNotifacationJobReceiver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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

    /**
     * Every line carries the "[game]" prefix so the host's output can be told apart from the SDK's
     * own logging.
     */
    private static void print(String line) {
        System.out.println("[game] " + line);
    }

    /**
     * Runs the main looper until the condition holds or 10 s have passed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, so with the 50 ms sleep the condition is checked
        // roughly 200 times. On timeout the method just returns instead of failing, and the
        // caller's print then shows whatever the slot holds, usually null.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Robolectric keeps posted main-thread work queued until the looper is idled, so
            // callbacks delivered through the main handler only run here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void play() throws Exception {
        // setup() takes the activity through create, start and resume, so the SDK calls below see
        // a resumed activity.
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

        // The account init below is handed the device id, so the test first waits until getDid
        // returns a non-empty value.
        await(() -> !sdk.getDid().isEmpty());
        print("getDid() -> " + sdk.getDid());
        // Pausing and resuming at once triggers the send of the queued event without leaving the
        // app in the paused state.
        sdk.onApplicationPause(true);
        sdk.onApplicationPause(false);

        // A one-element array lets the anonymous callback, which can only capture effectively
        // final locals, hand its result back to the test thread.
        final String[] answer = new String[1];
        MSDKAccountManager.getInstance().init(activity, sdk.getDid(), new MSDKAccountInitCallback() {
            @Override
            public void initCallbackSuccess() {
                answer[0] = "success";
            }

            @Override
            public void initCallbackFailed(int resCode, String resMsg) {
                answer[0] = "failed " + resCode + " " + resMsg;
            }
        });
        // Either callback fills the slot, so the wait ends on success and on failure alike.
        await(() -> answer[0] != null);
        print("MSDKAccountManager.init -> " + answer[0]);

        // Cleared so the next await waits for this request's answer, not the previous one.
        answer[0] = null;
        MSDKAccountManager.getInstance().requestAccountInfo(new MSDKAccountInfoCallback() {
            @Override
            public void accountInfoSuccess(MSDKAccount account) {
                answer[0] = String.valueOf(account);
            }

            @Override
            public void accountInfoFailed(int resCode, String resMsg) {
                answer[0] = "failed " + resCode + " " + resMsg;
            }
        });
        await(() -> answer[0] != null);
        print("requestAccountInfo -> " + answer[0]);

        // The store uses its own slot, and the listener is set before initIAP, which reports
        // through it.
        final String[] store = new String[1];
        InAppPurchaseManager.setPurchaseListener(new InAppPurchaseListener() {
            @Override
            public void onInitSuccess() {
                store[0] = "onInitSuccess";
            }

            @Override
            public void onError(int ret, String message) {
                store[0] = "onError(" + ret + ", " + message + ")";
            }

            @Override
            public void onQuerySuccess(List<SkuDetail> skuDetailList) {
                store[0] = "onQuerySuccess(" + skuDetailList.size() + " products the store stand-in sells)";
            }

            @Override
            public void onPurchaseSuccess(String purchaseJson) {
                store[0] = "onPurchaseSuccess(" + purchaseJson + ")";
            }
        });
        InAppPurchaseManager.initIAP(activity);
        await(() -> store[0] != null);
        print("InAppPurchaseManager.initIAP -> " + store[0]);
        // Reset so the wait below ends only on the query's callback; onError ends it as well.
        store[0] = null;
        InAppPurchaseManager.queryProductsDetail(Arrays.asList("gems_100", "gems_500"));
        await(() -> store[0] != null);
        print("queryProductsDetail([gems_100, gems_500]) -> " + store[0]);

        // The depend is implemented inline; getDeviceId reads the SDK's device id on each call
        // rather than keeping a copy.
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
                // Per TGRPDepend, any nonzero region means the overseas servers.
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
        // The explicit intent is delivered only to PushNotifacationJobReceiver.
        activity.sendBroadcast(schedule);
        // Broadcast delivery is queued on the main looper, so idling it runs the receiver before
        // the scheduler is read.
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // When no job is pending, the extras part is empty; otherwise only the first pending job's
        // extras are shown.
        print("local notification broadcast -> scheduled jobs: " + scheduler.getAllPendingJobs().size()
                + ", extras " + (scheduler.getAllPendingJobs().isEmpty() ? "" : scheduler.getAllPendingJobs().get(0).getExtras()));
    }
}
