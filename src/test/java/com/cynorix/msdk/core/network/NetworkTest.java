/*
 * Drives NetworkManager against TestBackend and against raw sockets to check how requests are
 * built and how outcomes reach the Callback. A signed POST is checked by rebuilding its
 * HMAC-SHA256 signature from the body, and a GET is checked by its path. A refused request, an
 * unreachable port and an https endpoint that speaks only plain HTTP show the failure and retry
 * paths. Each test reads the outcome from the one-element result array that the shared callback
 * writes.
 */
package com.cynorix.msdk.core.network;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.TestBackend;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The network layer as NetworkManager drives it: signed and encrypted POST, GET with query,
 * failures and the https retry.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * The callback runs on another thread, so tests poll this slot through TestBackend.await
     * rather than reading it at once.
     */
    private final String[] result = new String[1];
    private final Callback callback = new Callback() {
        @Override
        public void onSuccess(int code, String message, String data, String reqId, int time) {
            // data is the server's data field as text, e.g. {"id":3}.
            result[0] = "ok " + data;
        }

        @Override
        public void onFailed(int code, String message, String reqId) {
            // message is the JSON error text that refusalIsReportedAsUrlErrorMsgAndCode takes
            // apart.
            result[0] = "failed " + code + " " + message;
        }
    };

    @Before
    public void setUp() {
        TestBackend.setUp();
        MSDKManager.getInstance().init();
    }

    @Test
    public void signedPostIsEncryptedAndSignsSortedEncodedStringsLeavingOutUnsigned() throws Exception {
        Map<String, Object> params = new HashMap<>();
        // Each value tests one signing rule: a space and an ampersand need URL encoding, count is
        // an Integer and so takes no part, and token is named as unsigned.
        params.put("zeta", "x y");
        params.put("alpha", "1&2");
        params.put("count", 5);
        params.put("token", "not-signed");
        TestBackend.answer("/signed", TestBackend.ok("{\"id\":3}"));
        NetworkManager.getInstance().requestPost(params, TestBackend.url(), "/signed", Arrays.asList("token"), true, callback);

        RecordedRequest request = TestBackend.take("/signed");
        assertEquals("testgame", request.getHeader("App-Name"));
        assertEquals("application/octet-stream", request.getHeader("Content-Type"));
        JSONObject body = TestBackend.body(request);
        assertEquals("x y", body.getString("zeta"));
        // The manager adds fields such as os next to the caller's parameters, and they are signed
        // too when they are strings.
        assertEquals("Android", body.getString("os"));
        // Rebuilds the signed text: string fields only, without token and signature, URL-encoded,
        // sorted by key and joined as key=value with &.
        TreeMap<String, String> signed = new TreeMap<>();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (body.get(key) instanceof String && !key.equals("token") && !key.equals("signature")) {
                signed.put(key, URLEncoder.encode(body.getString(key), "UTF-8"));
            }
        }
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            content.append(content.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        // alpha=1%262 is "1&2" encoded, and android_id, added by the manager, sorts right after
        // it. count=5 is absent because 5 is not a String.
        assertTrue(content.toString().startsWith("alpha=1%262&android_id="));
        assertFalse(content.toString().contains("count="));
        // The signature is the lower-case hex HMAC-SHA256 of that text under TestBackend.SIGN_KEY.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(TestBackend.SIGN_KEY.getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(content.toString().getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        assertEquals(hex.toString(), body.getString("signature"));
        assertTrue(TestBackend.await(() -> "ok {\"id\":3}".equals(result[0])));

        // signed without URL encoding, no value takes part, and the body is still built
        NetworkManager.getInstance().requestPost(params, TestBackend.url(), "/signed-plain", true, callback);
        assertTrue(TestBackend.body(TestBackend.take("/signed-plain")).has("signature"));
    }

    @Test
    public void getSendsParamsAsQuery() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("page", 2);
        NetworkManager.getInstance().requestGet(params, TestBackend.url(), "/list", callback);
        RecordedRequest request = TestBackend.take("/list");
        assertEquals("GET", request.getMethod());
        // Every pair is followed by "&", so page=2 gives the path /list?page=2& with a trailing
        // ampersand.
        assertEquals("/list?page=2&", request.getPath());
        assertTrue(TestBackend.await(() -> "ok {}".equals(result[0])));
    }

    @Test
    public void refusalIsReportedAsUrlErrorMsgAndCode() throws Exception {
        TestBackend.answer("/refused", TestBackend.fail(4003, "bad sign"));
        NetworkManager.getInstance().requestGet(new HashMap<>(), TestBackend.url(), "/refused", callback);
        assertTrue(TestBackend.await(() -> result[0] != null));
        assertTrue(result[0].startsWith("failed 4003 "));
        // The failure message is JSON: url is the base URL plus the path plus "?" (no parameters
        // here), errorMsg is the server's msg and Code is its code.
        JSONObject error = new JSONObject(result[0].substring("failed 4003 ".length()));
        assertEquals(TestBackend.url() + "/refused?", error.getString("url"));
        assertEquals("bad sign", error.getString("errorMsg"));
        assertEquals(4003, error.getInt("Code"));
    }

    @Test
    public void connectionFailureIsReportedWithItsCause() throws Exception {
        // Port 0 picks a free port, and closing the socket leaves nothing listening, so the POST
        // meets a refused connection.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        Map<String, Object> params = new HashMap<>();
        params.put("page", 2);
        NetworkManager.getInstance().requestPost(params, "http://127.0.0.1:" + closed.getLocalPort(), "/down", false, callback);
        assertTrue(TestBackend.await(() -> result[0] != null));
        // onFailed gets code 401 here, while the JSON's Code is -1 and errorMsg begins with the
        // exception's class name. The substring relies on that 401 prefix.
        JSONObject error = new JSONObject(result[0].substring("failed 401 ".length()));
        assertEquals(-1, error.getInt("Code"));
        assertTrue(error.getString("errorMsg"), error.getString("errorMsg").startsWith("java.net.ConnectException"));
    }

    @Test
    public void httpsFailureIsRetriedOnceOverHttp() throws Exception {
        // A server that drops TLS handshakes and answers plain HTTP on the same port.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Records what each accepted connection opened with, in order.
        final StringBuilder seen = new StringBuilder();
        Thread thread = new Thread(() -> {
            // Two connections are served, the https attempt and the retry; any exception ends the
            // thread quietly.
            for (int i = 0; i < 2; i++) {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    int first = in.read();
                    // 0x16 is the first byte of a TLS handshake record. Such a connection is
                    // closed unanswered, which fails the client's handshake.
                    seen.append(first == 0x16 ? "tls " : "http ");
                    if (first != 0x16) {
                        // last holds the four most recent bytes, so the loop stops at the CR LF CR
                        // LF that ends the request headers, or at end of stream.
                        for (int last = 0, c; last != 0x0d0a0d0a && (c = in.read()) != -1; ) {
                            last = last << 8 | c;
                        }
                        // A full reply envelope with code 0 and empty data, which the callback
                        // reports as "ok {}".
                        String body = "{\"code\":0,\"msg\":\"ok\",\"data\":{},\"time\":1}";
                        OutputStream out = socket.getOutputStream();
                        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                                + "\r\nConnection: close\r\n\r\n" + body).getBytes("UTF-8"));
                        out.flush();
                    }
                } catch (Exception ignored) {
                    return;
                }
            }
        });
        thread.start();
        NetworkManager.getInstance().requestGet(new HashMap<>(), "https://127.0.0.1:" + server.getLocalPort(), "/retry", callback);
        assertTrue(TestBackend.await(() -> "ok {}".equals(result[0])));
        // One TLS attempt and then one plain attempt on the same port: the https failure was
        // retried once over http.
        assertEquals("tls http ", seen.toString());
        server.close();
    }
}
