/*
 * Exercises MSDKManager end to end through its public calls, with every request going to
 * TestBackend and checked after its body is decrypted. setUp resets the backend's answers, answers
 * the device-id endpoints, lifts the getDid throttle and calls init, so each test starts with a
 * getDid and an upDeviceInfo request waiting to be taken. Tracked events are seen only when the
 * SDK flushes its queue, which reportWith triggers by reporting an app pause. The SDK keeps its
 * config in static fields across tests, so tests that change those fields put them back.
 */
package com.cynorix.msdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.heartbeat.HeartbeatLooper;
import com.cynorix.msdk.core.xlog.XLogger;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The core jobs as a game calls them, with the native library and TestBackend as the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class MSDKManagerTest {

    /**
     * The SDK singleton; the instance and its queued events carry over from one test to the next.
     */
    private final MSDKManager sdk = MSDKManager.getInstance();

    @Before
    public void setUp() {
        TestBackend.setUp();
        // Both device endpoints answer with the same did, so getDid and the events that follow
        // agree on did-test.
        TestBackend.answer("/api/v1/getDid", TestBackend.ok("{\"did\":\"did-test\"}"));
        TestBackend.answer("/api/v1/upDeviceInfo", TestBackend.ok("{\"did\":\"did-test\"}"));
        // Let the next getDid through the 5 s throttle, whatever ran before.
        ReflectionHelpers.setField(DidManager.getInstance(), "lastGetDidTime", 0L);
        // This init sends the getDid and upDeviceInfo requests that several tests take first.
        sdk.init();
    }

    /**
     * Sends the queue (the app pauses) and returns the report that holds an event named name.
     */
    private static JSONObject reportWith(String name) throws Exception {
        // Up to ten flushes, each waiting 1 s for a report; a report may hold only events queued
        // earlier, for example by init or by an earlier test, so reports without the named event
        // are skipped.
        for (int i = 0; i < 10; i++) {
            MSDKManager.getInstance().onApplicationPause(true);
            RecordedRequest request = TestBackend.take("/api/v1/report", 1000);
            if (request != null) {
                JSONObject report = TestBackend.body(request);
                if (event(report, name, "event") != null) {
                    return report;
                }
            }
        }
        // Reached when ten tries found no report holding the event.
        return null;
    }

    private static JSONObject event(JSONObject report, String value, String key) throws Exception {
        // Linear search on one field; key lets callers match on the event name or on event_desc.
        JSONArray events = report.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            if (value.equals(events.getJSONObject(i).getString(key))) {
                return events.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject reported(String name) throws Exception {
        return event(reportWith(name), name, "event");
    }

    @Test
    public void initLoadsConfigAndUpdatesRemoteConfig() throws Exception {
        // Takes the getDid sent by setUp's init before this test runs its own init.
        assertNotNull(TestBackend.take("/api/v1/getDid"));
        TestBackend.answer("/config/v1/download", TestBackend.ok("{\"version\":\"7\",\"report_strategy\":{}}"));
        sdk.init();
        // The config request names the file and carries store_id 3 and app_name testgame, both
        // from the info text TestBackend wrote.
        JSONObject body = TestBackend.body(TestBackend.take("/config/v1/download"));
        assertEquals("MSDKApp-Config.json", body.getString("config_name"));
        assertEquals(3, body.getInt("store_id"));
        assertEquals("testgame", body.getString("app_name"));
        // The downloaded version is stored asynchronously under the file name plus a _version
        // suffix, so the test polls for it.
        assertTrue(TestBackend.await(() -> "7".equals(AppConfigManager.getAppStringValue("MSDKApp-Config.json_version"))));
        JSONObject event = reported("__get_configuration_event__");
        // Result code 1 marks the successful download; remoteConfigFailureIsTracked sees 0 for a
        // failure.
        assertEquals(1, new JSONObject(event.getString("event_desc")).getInt("config_result_code"));
    }

    @Test
    public void didFromBackendIsReturnedSentAndUploaded() throws Exception {
        assertNotNull(TestBackend.take("/api/v1/getDid"));
        // upDeviceInfo follows getDid and carries the did the backend just returned.
        RecordedRequest upload = TestBackend.take("/api/v1/upDeviceInfo");
        assertNotNull(upload);
        assertEquals("did-test", TestBackend.body(upload).getString("did"));
        assertTrue(TestBackend.await(() -> "did-test".equals(sdk.getDid())));
        sdk.trackEvent("after_did", "");
        // Events tracked after the did is known carry it in each event.
        assertEquals("did-test", reported("after_did").getString("did"));
    }

    @Test
    public void getDidIsThrottledForFiveSeconds() throws Exception {
        assertNotNull(TestBackend.take("/api/v1/getDid"));
        // Right after setUp's request, this call falls inside the 5 s window and sends nothing.
        DidManager.getInstance().getDid();
        // Moving the last time 5.1 s back lets exactly the next call through; the call after it is
        // throttled again, so one request arrives and a second take times out.
        ReflectionHelpers.setField(DidManager.getInstance(), "lastGetDidTime", System.currentTimeMillis() - 5100);
        DidManager.getInstance().getDid();
        DidManager.getInstance().getDid();
        assertNotNull(TestBackend.take("/api/v1/getDid"));
        assertNull(TestBackend.take("/api/v1/getDid", 1000));
    }

    @Test
    public void trackedEventsReachReportSplitIntoCommonAndEvents() throws Exception {
        // Empty and null names are refused; their desc "refused" must not appear in any report,
        // which the last assertion checks.
        sdk.trackEvent("", "refused");
        sdk.trackEvent(null, "refused");
        sdk.trackEvent("level_up", "{\"level\":3}");
        sdk.trackAttributionEvent("install", "{}");
        JSONObject report = reportWith("level_up");
        JSONObject event = event(report, "level_up", "event");
        // event_desc keeps the given text as it was passed, and fields shared by every event, such
        // as app_id, move into the common object.
        assertEquals("{\"level\":3}", event.getString("event_desc"));
        assertFalse(event.has("app_id"));
        JSONObject common = report.getJSONObject("common");
        // app_id 7 comes from the info text TestBackend wrote; sdk_version comes from the SDK
        // constant.
        assertEquals("7", common.getString("app_id"));
        assertEquals("Android", common.getString("os"));
        assertEquals(AppConfigManager.SDK_VERSION, common.getString("sdk_version"));
        assertNotNull(event(report, "install", "event"));
        assertNull(event(report, "refused", "event_desc"));
    }

    @Test
    public void userInfoAndClientVersionShowInLaterEvents() throws Exception {
        HashMap<String, String> info = new HashMap<>();
        info.put("accountId", "acc-9");
        info.put("roleId", "role-2");
        info.put("gameLanguage", "fr");
        // The map keys are camelCase and the reported fields are snake_case; no zone was set, so
        // zone_id is reported as empty.
        sdk.setUserInfo(info);
        sdk.updateClientVersion("2.3.0");
        sdk.trackEvent("with_user", "");
        JSONObject event = reported("with_user");
        assertEquals("acc-9", event.getString("account_id"));
        assertEquals("role-2", event.getString("role_id"));
        assertEquals("", event.getString("zone_id"));
        assertEquals("fr", event.getString("game_language"));
        assertEquals("2.3.0", event.getString("client_version"));
    }

    @Test
    public void longAbsenceStartsNewSession() throws Exception {
        sdk.trackEvent("before_pause", "");
        String first = reported("before_pause").getString("session_uuid");
        // A resume after a short absence keeps the session.
        sdk.onApplicationPause(false);
        sdk.trackEvent("short_absence", "");
        assertEquals(first, reported("short_absence").getString("session_uuid"));

        // A timeout of 0 makes any absence long, and the 20 ms sleep makes sure time has passed;
        // finally restores 300, the background_timeout the test config also uses, because the
        // field is static.
        AppConfigManager.config_background_timeout = 0;
        try {
            Thread.sleep(20);
            sdk.onApplicationPause(false);
        } finally {
            AppConfigManager.config_background_timeout = 300;
        }
        sdk.trackEvent("long_absence", "");
        assertNotEquals(first, reported("long_absence").getString("session_uuid"));
    }

    @Test
    public void callbackInfoCarriesDidAndAdIds() throws Exception {
        // The callback info is read only once the did has arrived.
        assertTrue(TestBackend.await(() -> !sdk.getDid().isEmpty()));
        JSONObject info = new JSONObject(sdk.getCallbackInfo());
        assertEquals("did-test", info.getString("did"));
        // gps_asid must be filled, while gps_adid only has to be present, empty or not.
        assertFalse(info.getString("gps_asid").isEmpty());
        assertTrue(info.has("gps_adid"));
    }

    @Test
    public void pushClickIsTrackedOnlyWithTaskId() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("msdk_diy_params", "{\"from\":\"no-task\"}");
        // Without msdk_task_id the intent is not tracked, so the first __push_click__ found
        // belongs to task-5.
        sdk.PerformIntent(extras);
        extras.putString("msdk_task_id", "task-5");
        extras.putString("msdk_diy_params", "{\"from\":\"push\"}");
        sdk.PerformIntent(extras);
        // msdk_diy_params is passed as a string and reported as a nested object.
        JSONObject desc = new JSONObject(reported("__push_click__").getString("event_desc"));
        assertEquals("task-5", desc.getString("msdk_task_id"));
        assertEquals("push", desc.getJSONObject("msdk_diy_params").getString("from"));
        extras.remove("msdk_diy_params");
        sdk.PerformIntent(extras);
        desc = new JSONObject(reported("__push_click__").getString("event_desc"));
        // With no diy params the report still has the key, as an empty object.
        assertEquals(0, desc.getJSONObject("msdk_diy_params").length());
    }

    @Test
    public void heartbeatSendsEventEveryIntervalAndKeepsLog() throws Exception {
        // a looper given no interval waits its default of 60 seconds
        HeartbeatLooper looper = new HeartbeatLooper();
        // One second of main-looper time is far short of 60 s, so stopping the loop leaves no
        // heartbeat report.
        looper.startLoop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        looper.stopLoop();
        assertNull(TestBackend.take("/api/v1/report", 500));

        Context context = RuntimeEnvironment.getApplication();
        // The next init reads this cached config: a 2 s heartbeat, and log reporting with a 3 KB
        // file limit.
        context.getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString("MSDKApp-Config.json", "{\"version\":\"1\",\"report_strategy\":{\"online_heartbeat_interval\":2,"
                        + "\"background_timeout\":300},\"sdk_log_strategy\":{\"enable_sdk_log_report\":true,"
                        + "\"sdk_log_report_max_filesize\":3}}").commit();
        sdk.init();
        assertEquals(2, AppConfigManager.config_heartbeat_interval);
        // Two seconds of looper time reach one heartbeat, which is the last event of the flushed
        // report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JSONArray events = TestBackend.body(TestBackend.take("/api/v1/report")).getJSONArray("events");
        assertEquals("__heartbeat__", events.getJSONObject(events.length() - 1).getString("event"));
        // The SDK's log file, under the app's files folder.
        File log = new File(context.getFilesDir(), "msdk_xlog/msdk.log");
        assertTrue(log.length() > 0);
        // past the 3 KB limit a new file starts, so the latest lines are kept
        for (int i = 0; i < 100; i++) {
            XLogger.d("test", "line " + i + " of the log that rolls over");
        }
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("line 99 "));
        assertTrue(log.length() <= 3 * 1024);
        // Static settings are put back for later tests.
        AppConfigManager.config_heartbeat_interval = 60;
        AppConfigManager.config_sdk_log_report_max_filesize = 100;
    }

    @Test
    public void remoteConfigFailureIsTracked() throws Exception {
        // Drains the configuration event from setUp's init, so the next one found belongs to the
        // failed update.
        reported("__get_configuration_event__");
        TestBackend.answer("/config/v1/download", TestBackend.fail(5001, "no config"));
        // The backend answers code 5001, so the event reports result code 0 with the backend's msg
        // in its message.
        sdk.UpdateLocalAppConfig("MSDKApp-Config.json");
        JSONObject desc = new JSONObject(reported("__get_configuration_event__").getString("event_desc"));
        assertEquals(0, desc.getInt("config_result_code"));
        assertTrue(desc.getString("config_result_message").contains("no config"));
    }

    @Test
    public void configCacheWinsOverAsset() {
        Context context = RuntimeEnvironment.getApplication();
        // With no cache entry the shipped asset is returned, and it holds an interval of 60.
        assertTrue(AppConfigManager.GetLocalAppConfig("MSDKApp-Config.json").contains("\"online_heartbeat_interval\": 60"));
        context.getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString("MSDKApp-Config.json", "{\"version\":\"cached\"}").commit();
        // A cached copy that differs from any saved asset copy is returned in place of the asset.
        assertEquals("{\"version\":\"cached\"}", AppConfigManager.GetLocalAppConfig("MSDKApp-Config.json"));
        // the copy that an earlier version cached from its own asset gives way to the asset now shipped
        context.getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString("MSDKApp-Config.json", "{\"version\":\"old asset\"}")
                .putString("MSDKApp-Config.json_asset", "{\"version\":\"old asset\"}").commit();
        assertTrue(AppConfigManager.GetLocalAppConfig("MSDKApp-Config.json").contains("\"online_heartbeat_interval\": 60"));
        // app_name still comes from the info text written by TestBackend.
        assertEquals("testgame", AppConfigManager.getAppConfig("app_name"));
    }
}
