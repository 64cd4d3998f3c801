/*
 * Robolectric tests for DownloadComponentManager's download client, its DNS lookup and its worker
 * pools. The DNS results are checked against the "download_http_dns" monitor events that the
 * manager writes to logcat under "Hades-J-Monitor", read through ShadowLog. fresh, from
 * TGRPServiceImplTest, sets up each case with an int and a JSON config string. withHttpDns swaps
 * HttpDns's static service by reflection so a test controls what it answers.
 */
package com.bytedance.hades.downloader.impl;

import static com.bytedance.hades.tgrp.impl.TGRPServiceImplTest.fresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bytedancehttpdns.httpdns.DnsResult;
import com.bytedancehttpdns.httpdns.HttpDns;
import com.bytedancehttpdns.httpdns.Source;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadComponentManagerTest {

    private static final String LOCAL = "127.0.0.1";

    /** The last download_http_dns monitor event. */
    private static JSONObject event() throws Exception {
        // Takes the newest line for the tag; with no line logged, get throws and the test fails
        // there.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Hades-J-Monitor");
        String message = logs.get(logs.size() - 1).msg;
        assertTrue(message.startsWith("download_http_dns "));
        // Everything after the event name and its space is parsed as JSON.
        return new JSONObject(message.substring("download_http_dns ".length()));
    }

    private static String lookup(String host) throws Exception {
        // The client is created again before each lookup, so every lookup runs with the settings
        // from the latest fresh call.
        DownloadComponentManager.createDownloadClient(5000, 5000);
        StringBuilder list = new StringBuilder();
        for (InetAddress address : DownloadComponentManager.getDownloadClient().dns().lookup(host)) {
            list.append(address.getHostAddress()).append(' ');
        }
        // Addresses are joined by single spaces in the order the resolver returned them.
        return list.toString().trim();
    }

    /** Runs body with HttpDns answering as answer does (null: the stand-in itself). */
    private static void withHttpDns(Callable<DnsResult> answer, Callable<Void> body) throws Exception {
        // The private static field sService holds the instance that HttpDns.getService returns.
        Field field = HttpDns.class.getDeclaredField("sService");
        field.setAccessible(true);
        // The current instance is saved first so that finally can put it back even if body throws.
        Object real = HttpDns.getService();
        field.set(null, new HttpDns() {
            @Override
            public DnsResult getHttpDnsResultForHostSyncBlock(String host) {
                try {
                    // A checked exception from answer is wrapped in a RuntimeException, so it
                    // leaves the overridden method as an unchecked exception.
                    return answer.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        try {
            body.call();
        } finally {
            field.set(null, real);
        }
    }

    @Test
    public void downloadClientResolvesReportsAndTagsTheRoute() throws Exception {
        fresh(1, "");
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("pack"));
            // Port 0 lets the OS pick a free port on the loopback address.
            server.start(InetAddress.getByName(LOCAL), 0);
            DownloadComponentManager.createDownloadClient(5000, 5000);
            Request request = new Request.Builder().url("http://" + LOCAL + ":" + server.getPort() + "/res.pak").build();
            try (Response response = DownloadComponentManager.getDownloadClient().newCall(request).execute()) {
                assertEquals("pack", response.body().string());
                // The response is expected to carry the connected remote address as "ip:port" in
                // this header.
                assertEquals(LOCAL + ":" + server.getPort(), response.header("x-net-info.remoteaddr"));
            }
        }
        JSONObject event = event();
        assertEquals(LOCAL, event.getString("host_name"));
        // Each address in ip_list is followed by a semicolon, so a single address still ends in
        // ";".
        assertEquals(LOCAL + ";", event.getString("ip_list"));
        assertEquals(Source.LOCALDNS_REQUEST.ordinal(), event.getInt("source"));
        assertEquals(0, event.getInt("err_code"));
        // task_info is a JSON array stored as a string, with one entry for the one request.
        assertEquals(1, new JSONArray(event.getString("task_info")).length());
    }

    @Test
    public void workerPoolsTakeTheThreadCountAndNames() throws Exception {
        Field io = DownloadComponentManager.class.getDeclaredField("ioThreadExecutor");
        io.setAccessible(true);
        // Clearing the cached IO executor makes the next getIOThreadExecutor build a new pool from
        // the config set by fresh.
        io.set(null, null);
        fresh(0, "{\"max_download_thread_count\":3}");

        ThreadPoolExecutor ioPool = (ThreadPoolExecutor) DownloadComponentManager.getIOThreadExecutor();
        // The max_download_thread_count value of 3 becomes the pool's maximum size.
        assertEquals(3, ioPool.getMaximumPoolSize());
        assertTrue(ioPool.submit(() -> Thread.currentThread().getName()).get().startsWith("Hades-IO-J"));
        ThreadPoolExecutor cpuPool = (ThreadPoolExecutor) DownloadComponentManager.getCPUThreadExecutor();
        // The CPU pool is cached and returned as the same instance, with one daemon thread whose
        // name starts with "HADES-CPU-J".
        assertSame(cpuPool, DownloadComponentManager.getCPUThreadExecutor());
        assertEquals(1, cpuPool.getMaximumPoolSize());
        assertTrue(cpuPool.submit(() -> Thread.currentThread().isDaemon()
                && Thread.currentThread().getName().startsWith("HADES-CPU-J")).get());
    }

    @Test
    public void strategiesOrderTheHttpDnsAddresses() throws Exception {
        // Three IPv4 and two IPv6 answers with a ttl of 60, so the order of each strategy can be
        // seen.
        Callable<DnsResult> answer = () -> new DnsResult(Arrays.asList("10.0.0.1", "10.0.0.2", "10.0.0.3"),
                Arrays.asList("fd00::1", "fd00::2"), Source.LOCALDNS_REQUEST, 3, 60, null);
        withHttpDns(answer, () -> {
            fresh(1, "");
            // With no strategy set, all IPv4 addresses come first, then IPv6. InetAddress prints
            // IPv6 in full form, so "fd00::1" reads "fd00:0:0:0:0:0:0:1".
            assertEquals("10.0.0.1 10.0.0.2 10.0.0.3 fd00:0:0:0:0:0:0:1 fd00:0:0:0:0:0:0:2", lookup(LOCAL));
            fresh(1, "{\"httpdns_strategy\":2}");
            // Strategy 2 puts all IPv6 addresses first.
            assertEquals("fd00:0:0:0:0:0:0:1 fd00:0:0:0:0:0:0:2 10.0.0.1 10.0.0.2 10.0.0.3", lookup(LOCAL));
            fresh(1, "{\"httpdns_strategy\":3}");
            assertEquals("fd00:0:0:0:0:0:0:1 10.0.0.1 fd00:0:0:0:0:0:0:2 10.0.0.2 10.0.0.3", lookup(LOCAL));
            // The event reports the ttl from the HttpDns answer.
            assertEquals(60, event().getLong("ttl"));

            fresh(0, "");
            // After fresh(0, ""), the lookup returns only the system address, and the event
            // reports -1 for both err_code and source.
            assertEquals(LOCAL, lookup(LOCAL));
            JSONObject event = event();
            assertEquals(-1, event.getInt("err_code"));
            assertEquals(-1, event.getInt("source"));
            return null;
        });
    }

    @Test
    public void failedHttpDnsFallsBackToTheSystemResolver() throws Exception {
        withHttpDns(() -> {
            // Every query to the replaced service throws, so the lookup must fall back to the
            // system resolver.
            throw new IllegalStateException("httpdns down");
        }, () -> {
            fresh(1, "");
            assertEquals(LOCAL, lookup(LOCAL));
            JSONObject event = event();
            // This failure is reported as err_code -3, with the exception's message inside
            // err_msg.
            assertEquals(-3, event.getInt("err_code"));
            assertTrue(event.getString("err_msg").contains("httpdns down"));
            return null;
        });

        fresh(1, "");
        // The real service is back in place here; "[bad" cannot be resolved, so the lookup throws
        // UnknownHostException, and the event reports err_code -2 with an empty ip_list.
        assertThrows(UnknownHostException.class, () -> lookup("[bad"));
        JSONObject event = event();
        assertEquals(-2, event.getInt("err_code"));
        assertEquals("", event.getString("ip_list"));
    }
}
