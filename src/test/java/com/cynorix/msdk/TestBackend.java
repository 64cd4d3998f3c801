/*
 * Stands in for the SDK's server: url starts one MockWebServer on the loopback address the first
 * time it is called, and its dispatcher records every request and answers it from a map keyed by
 * path. Tests set answers with answer, ok and fail, then read what the SDK sent with take, which
 * polls the recorded list, and with body, which decrypts it. While they wait, take and await idle
 * the Robolectric main looper, so work the SDK posts to the main thread keeps running.
 */
package com.cynorix.msdk;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/**
 * The backend for every test: one MockWebServer for the whole run, since the SDK keeps its config
 * (and so the domain) in static state for the life of the test JVM. Answers by path; a path with
 * no answer set gets code 0 with empty data.
 */
public final class TestBackend {

    /**
     * Sixteen ASCII characters, so its bytes form an AES-128 key; it goes into the info config and
     * is used again by body, so the two uses must stay equal.
     */
    public static final String MSDK_KEY = "test0123456789ab";
    public static final String SIGN_KEY = "test-sign-key";

    private static MockWebServer server;
    /**
     * Read on the server's threads, hence the concurrent map.
     */
    private static final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Filled by the dispatcher and drained by tests; every access below holds the list's own lock.
     */
    private static final List<RecordedRequest> requests = new ArrayList<>();

    private TestBackend() {
    }

    public static synchronized String url() {
        // Created once per JVM; later calls only return the same address.
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    synchronized (requests) {
                        requests.add(request);
                    }
                    MockResponse answer = answers.get(path(request));
                    // A path with no answer set gets a success envelope with an empty object as
                    // data.
                    return answer != null ? answer : ok("{}");
                }
            });
            try {
                // Port 0 lets the system choose a free port, which getPort reads back below.
                server.start(InetAddress.getByName("127.0.0.1"), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return "http://127.0.0.1:" + server.getPort();
    }

    /**
     * Writes the test's MSDKApp-Info.json into the SDK's config cache (before the first
     * getAppConfig of the run it decides the config; later it is the same text), forgets earlier
     * answers and requests.
     */
    public static void setUp() {
        // Clearing the answers keeps one test's answer, such as a failing config download, from
        // reaching the next test.
        answers.clear();
        synchronized (requests) {
            requests.clear();
        }
        // Both domains point at this server, so every SDK call lands in the dispatcher.
        String info = "{\"app_id\":7,\"app_name\":\"testgame\",\"msdk_key\":\"" + MSDK_KEY + "\","
                + "\"payment_sign_key\":\"" + SIGN_KEY + "\",\"domain\":\"" + url() + "\","
                + "\"admin_domain\":\"" + url() + "\",\"store_id\":3,\"region_id\":4,\"store\":\"google\","
                + "\"environment\":\"test\",\"package_name\":\"com.cynorix.msdk\"}";
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_PRIVATE)
                .edit().putString("MSDKApp-Info.json", info).commit();
    }

    public static MockResponse ok(String data) {
        // data is inserted raw, so it must already be JSON text, such as {} or an object.
        return new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\",\"data\":" + data + ",\"req_id\":\"req-1\",\"time\":1}");
    }

    public static MockResponse fail(int code, String msg) {
        // msg is inserted without escaping, so it must not contain quotes or backslashes.
        return new MockResponse().setBody("{\"code\":" + code + ",\"msg\":\"" + msg + "\",\"data\":{},\"req_id\":\"req-2\",\"time\":1}");
    }

    /**
     * Sets the answer for a path (without query).
     */
    public static void answer(String path, MockResponse response) {
        answers.put(path, response);
    }

    /**
     * The oldest request not yet taken to this path (without query), running the main looper while it waits;
     * null after 10 s (or millis).
     */
    public static RecordedRequest take(String path) throws InterruptedException {
        return take(path, 10000);
    }

    public static RecordedRequest take(String path, long millis) throws InterruptedException {
        // Wall-clock deadline; each pass checks the list, then idles the main looper and sleeps 20
        // ms, so take(path, 1000) polls about fifty times.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            synchronized (requests) {
                for (RecordedRequest request : requests) {
                    if (path.equals(path(request))) {
                        // Removing while iterating works here only because the loop returns right
                        // after the removal.
                        requests.remove(request);
                        return request;
                    }
                }
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * The decrypted body of a POST (AES/ECB/PKCS5Padding keyed with msdk_key, as EncryptUtils
     * encrypts it).
     */
    public static JSONObject body(RecordedRequest request) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Uses the same key bytes as the info config; ECB mode takes no IV.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MSDK_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return new JSONObject(new String(cipher.doFinal(request.getBody().readByteArray()), StandardCharsets.UTF_8));
    }

    /**
     * Runs the main looper until the condition holds; false after 10 s.
     */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any wait, so one that already holds returns true at
        // once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    private static String path(RecordedRequest request) {
        String path = request.getPath();
        // Strips the query, so /api/v1/report?a=1 becomes /api/v1/report.
        int query = path.indexOf('?');
        return query >= 0 ? path.substring(0, query) : path;
    }
}
