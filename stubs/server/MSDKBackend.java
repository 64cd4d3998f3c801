// Stand-in for the SDK's backend: answers every path the SDK calls, from what it is sent, in memory.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * java -cp GSON_JAR stubs/server/MSDKBackend.java PORT [path/to/MSDKApp-Info.json]: listens on 127.0.0.1:PORT with
 * the keys of that settings file and serves the MSDKApp-Config.json beside it. Every answer is
 * {"code","msg","data","req_id","time"}; code != 0 is a refusal. One thread serves all requests.
 */
public class MSDKBackend {

    /**
     * The only config_name that config() accepts; the file is read from the folder that holds the
     * settings file.
     */
    static final String CONFIG = "MSDKApp-Config.json";
    /**
     * LONG_OR_DOUBLE makes whole numbers arrive as Long, so str gives "5" for a sent 5 rather than
     * "5.0"; serializeNulls keeps null fields such as a missing app_id in answers.
     */
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls().disableHtmlEscaping().create();
    /**
     * 7 * 24 * 3600 = 604800 seconds, added to the submit time to give the end of the cooling
     * period.
     */
    static final long COOLING_SECONDS = 7 * 24 * 3600;
    // The keys InAppPurchaseNetwork leaves out of the payment signature.
    static final List<String> UNSIGNED = List.of("android_id", "app_id", "brand", "build_serial", "carrier",
            "drm_id", "gps_adid", "gps_asid", "idfa", "idfv", "imei", "is_emulator", "mac", "manufacturer", "model",
            "network_type", "oaid", "os", "os_version", "region_id", "store_id");

    /**
     * Read once in main from msdk_key; decrypt uses it as the AES key, so it must be 16, 24 or 32
     * UTF-8 bytes, or every POST fails with code 1000.
     */
    static String msdkKey;
    static String signKey;
    static Path assets;
    /**
     * One counter for every kind of id, so dids, accounts, pay ids and flow ids never repeat a
     * number; the first id handed out is 100001.
     */
    static int lastId = 100000;
    /**
     * Set at the start of serve and read by str and the handlers, so they take the current request
     * without it being passed to them.
     */
    static Map<String, Object> req; // the request being served: decrypted body or query

    static final Map<String, String> dids = new HashMap<>();                   // device -> did
    static final Map<String, String> accountOfDid = new HashMap<>();          // did -> last account
    static final Map<String, Map<String, Object>> accounts = new HashMap<>(); // account_id -> detail
    static final Map<String, String> bindings = new HashMap<>();              // "google:openid" -> account_id
    static final Map<String, Long> coolingEnds = new HashMap<>();             // account_id -> end (s)
    /**
     * Insertion order is creation order, which recentList relies on to put the newest orders
     * first.
     */
    static final Map<String, Map<String, Object>> orders = new LinkedHashMap<>(); // pay_id -> order

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -cp GSON_JAR stubs/server/MSDKBackend.java PORT [path/to/MSDKApp-Info.json]");
            System.exit(2);
        }
        // Without a second argument the settings file is looked up relative to the working
        // directory.
        Path info = Path.of(args.length > 1 ? args[1] : "src/main/assets/MSDKApp-Info.json").toAbsolutePath();
        Map<String, Object> settings = object(Files.readString(info));
        msdkKey = (String) settings.get("msdk_key");
        signKey = (String) settings.get("payment_sign_key");
        assets = info.getParent();
        // No executor is set, so HttpServer runs every exchange on its one dispatcher thread,
        // which is what keeps the static maps and req from being used by two requests at once.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", MSDKBackend::serve);
        server.start();
        System.out.println("MSDKBackend on http://127.0.0.1:" + args[0] + " with the keys of " + info);
    }

    static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 0;
        String msg = "ok";
        Object data = null;
        try {
            // A GET carries its fields in the query string; any other method must send an
            // encrypted JSON object as the body.
            req = ex.getRequestMethod().equals("GET")
                    ? query(ex.getRequestURI().getRawQuery()) : decrypt(ex.getRequestBody().readAllBytes());
            if (path.startsWith("/payment/v1/")) {
                // Checked before answer runs, so a request with a bad signature changes no order.
                checkSignature();
            }
            data = answer(path, ex.getRequestHeaders().getFirst("moa-token"));
        } catch (Refused r) {
            code = r.code;
            msg = r.getMessage();
        } catch (Exception e) {
            code = 1000;
            msg = "bad request: " + e;
        }
        String summary = code != 0 ? msg : GSON.toJson(data);
        // A summary longer than 150 characters is cut to its first 147 plus "...", 150 in all.
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + code + " "
                + (summary.length() > 150 ? summary.substring(0, 147) + "..." : summary));
        // A null result is sent as {}; config's "" is not null, so an up-to-date client gets
        // "data": "".
        byte[] body = GSON.toJson(map("code", code, "msg", msg, "data", data == null ? map() : data,
                "req_id", UUID.randomUUID().toString(), "time", now())).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Only an unknown path gives HTTP 404; every other refusal is HTTP 200 with its code in
        // the body.
        ex.sendResponseHeaders(code == 404 ? 404 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Object answer(String path, String moaToken) throws Exception {
        // The last path segment names the provider for switch-to, bind and unbind, e.g.
        // "/account/v1/bind/google" gives "google".
        String last = path.substring(path.lastIndexOf('/') + 1);
        return switch (path) {
            case "/config/v1/download" -> config();
            // device() is called before the mapping function, so a request with no device id is
            // refused with 1102 before any id is used up; a known device gets its did again.
            case "/api/v1/getDid" -> map("did", dids.computeIfAbsent(device(), k -> nextId("did-")));
            case "/api/v1/upDeviceInfo" -> deviceInfo();
            case "/api/v1/report" -> report();
            case "/account/v1/account-id" -> accountId();
            case "/account/v1/switch-to/facebook", "/account/v1/switch-to/google" -> switchTo(last);
            case "/account/v1/bind/facebook", "/account/v1/bind/google" -> bind(last, true);
            case "/account/v1/unbind/facebook", "/account/v1/unbind/google" -> bind(last, false);
            case "/account/v1/detail" -> account();
            case "/account/v1/cooling-status" -> cooling(account());
            case "/account/v1/submit-cancelation" -> cancelation(account(), true);
            case "/account/v1/revoke-cancelation" -> cancelation(account(), false);
            case "/payment/v1/request-buy" -> requestBuy();
            case "/payment/v1/upload-receipt" -> uploadReceipt();
            case "/payment/order/recent-list" -> recentList(moaToken);
            default -> throw new Refused(404, "unknown path " + path);
        };
    }

    // The config file when the client holds another version of it, else "" (nothing new).
    static Object config() throws IOException {
        require(CONFIG.equals(str("config_name")), 1101, "unknown config '" + str("config_name") + "'");
        Map<String, Object> config = object(Files.readString(assets.resolve(CONFIG)));
        // String.valueOf lets a numeric version in the file match the string the client sends:
        // version 3 and config_version "3" give "".
        String version = String.valueOf(config.get("version"));
        return version.equals(str("config_version")) ? "" : config;
    }

    // A device is known by the first of these ids that it sends.
    static String device() {
        // Only the first non-empty id counts, in this order, and it is prefixed with its key, so
        // android_id "a1" becomes "android_id:a1".
        for (String key : List.of("android_id", "drm_id", "gps_adid", "firebase_instance_id")) {
            if (!str(key).isEmpty()) {
                return key + ":" + str(key);
            }
        }
        throw new Refused(1102, "no device id sent");
    }

    static Object deviceInfo() {
        // The ids a device sends grow as it reads them, so the did is matched, then filed under the newest.
        require(dids.containsValue(str("did")), 1103, "did '" + str("did") + "' was not handed out");
        // The older device keys keep pointing at the same did, so the device is still found by an
        // id it no longer sends first.
        dids.put(device(), str("did"));
        return map("did", str("did"));
    }

    static Object report() {
        require(req.get("events") instanceof List && req.get("common") instanceof Map, 1104, "no common or events");
        List<?> events = (List<?>) req.get("events");
        List<Object> names = new ArrayList<>();
        // Each event must be a JSON object or the cast fails with code 1000; an event without an
        // "event" field adds null to the names.
        events.forEach(event -> names.add(((Map<?, ?>) event).get("event")));
        return map("count", events.size(), "events", names);
    }

    // The account this device last used, else a new one.
    static Object accountId() {
        // The did is only checked for being non-empty, not for having been handed out by getDid.
        require(!str("did").isEmpty(), 1201, "did is empty");
        String id = accountOfDid.get(str("did"));
        // login records the did, so the next call from the same did returns the same account.
        return login(id != null ? accounts.get(id) : newAccount());
    }

    // The account bound to the third-party id, else a new account bound to it.
    static Object switchTo(String provider) {
        String key = provider + ":" + thirdPartyId(provider);
        // An unknown third-party id gets a fresh account bound to it; thirdPartyId has already
        // refused empty ids or tokens with 1202.
        if (!bindings.containsKey(key)) {
            link(newAccount(), provider);
        }
        return login(accounts.get(bindings.get(key)));
    }

    static Object bind(String provider, boolean bind) {
        Map<String, Object> account = account();
        String id = (String) account.get("account_id");
        String key = provider + ":" + thirdPartyId(provider);
        String owner = bindings.get(key);
        // Refused when the third-party id belongs to another account; binding or unbinding it on
        // its own account passes.
        require(owner == null || owner.equals(id), 1203, key + " is bound to account " + owner);
        if (bind) {
            // Rebinding the id this account already owns is allowed; otherwise the account must
            // have no id of this provider yet, so each account holds at most one per provider.
            boolean free = owner != null || !account.containsKey("info_" + provider);
            require(free, 1204, "another " + provider + " id is bound to " + id);
            // On a rebind this overwrites the binding and info entry, renewing its create_time.
            link(account, provider);
        } else {
            // After the owner check, owner != null means the id is bound to this very account.
            require(owner != null, 1205, key + " is not bound");
            bindings.remove(key);
            account.remove("info_" + provider);
        }
        return map("account_id", id);
    }

    static String thirdPartyId(String provider) {
        // Google sends google_account_id and identity_token, Facebook open_id and token; the token
        // is only checked for being non-empty.
        boolean google = provider.equals("google");
        String openId = str(google ? "google_account_id" : "open_id");
        String token = str(google ? "identity_token" : "token");
        require(!openId.isEmpty() && !token.isEmpty(), 1202, provider + " id or token is empty");
        return openId;
    }

    static Map<String, Object> account() {
        Map<String, Object> account = accounts.get(str("account_id"));
        require(account != null, 1206, "unknown account '" + str("account_id") + "'");
        return account;
    }

    static Map<String, Object> newAccount() {
        // nextId with an empty prefix gives a bare number such as "100002"; app_id, region_id and
        // store_id are copied from the request and may be null.
        Map<String, Object> account = map("account_id", nextId(""), "app_id", req.get("app_id"), "region_id",
                req.get("region_id"), "store_id", req.get("store_id"), "create_time", now(), "cancelation_state", 0);
        accounts.put((String) account.get("account_id"), account);
        return account;
    }

    static void link(Map<String, Object> account, String provider) {
        bindings.put(provider + ":" + thirdPartyId(provider), (String) account.get("account_id"));
        account.put("info_" + provider, map("app_id", account.get("app_id"), "openid", thirdPartyId(provider),
                "create_time", now()));
    }

    static Object login(Map<String, Object> account) {
        // switch-to may come without a did; then no device is remembered for the account.
        if (!str("did").isEmpty()) {
            accountOfDid.put(str("did"), (String) account.get("account_id"));
        }
        // A new id_token is made on each login and is not stored, so no later request checks it.
        return map("account_id", account.get("account_id"), "id_token", UUID.randomUUID().toString());
    }

    // state 1 while a cancelation waits out its cooling period, else 0; period_left in seconds.
    static Object cooling(Map<String, Object> account) {
        Long end = coolingEnds.get(account.get("account_id"));
        // end is in epoch seconds; right after a submit period_left is 604800.
        return map("state", end == null ? 0 : 1, "period_left", end == null ? 0 : end - now());
    }

    static Object cancelation(Map<String, Object> account, boolean submit) {
        String id = (String) account.get("account_id");
        // submit needs no pending cancelation and revoke needs one: submit true with none pending
        // passes, submit false with none pending is refused with 1207.
        require(submit != coolingEnds.containsKey(id), 1207, submit ? "cancelation already pending" : "no cancelation");
        if (submit) {
            coolingEnds.put(id, now() + COOLING_SECONDS);
        } else {
            coolingEnds.remove(id);
        }
        account.put("cancelation_state", submit ? 1 : 0);
        return cooling(account);
    }

    static Object requestBuy() {
        require(!str("product_id").isEmpty(), 1301, "product_id is empty");
        // account_id and role_id are taken as sent, "" when missing; two nextId calls make pay and
        // flow ids consecutive, e.g. pay-100005 and flow-100006.
        Map<String, Object> order = map("pay_id", nextId("pay-"), "flow_id", nextId("flow-"),
                "product_id", str("product_id"), "account_id", str("account_id"), "role_id", str("role_id"),
                "deliver_status", 0, "refund_status", 0, "create_time", now(),
                "create_time_str", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        orders.put((String) order.get("pay_id"), order);
        return map("pay_id", order.get("pay_id"), "product_id", order.get("product_id"));
    }

    static Object uploadReceipt() {
        Map<String, Object> order = orders.get(str("pay_id"));
        require(order != null, 1302, "unknown pay_id '" + str("pay_id") + "'");
        // The receipt must name the product the pay_id was made for; only the presence of
        // receipt_data is checked.
        require(order.get("product_id").equals(str("product_id")), 1303, "pay_id was for " + order.get("product_id"));
        require(!str("receipt_data").isEmpty(), 1304, "receipt_data is empty");
        // Uploading again for the same pay_id passes, keeps deliver_status 1 and replaces
        // third_pay_id.
        order.put("deliver_status", 1);
        order.put("third_pay_id", str("third_pay_id"));
        return map("pay_id", str("pay_id"), "product_id", str("product_id"), "flow_id", order.get("flow_id"));
    }

    // The account's last 20 orders, newest first.
    static Object recentList(String moaToken) {
        // Only the presence of the header is checked; the orders are selected by the account_id
        // field of the request.
        require(moaToken != null && !moaToken.isEmpty(), 1305, "moa-token header missing");
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> order : orders.values()) {
            if (order.get("account_id").equals(str("account_id"))) {
                // orders is oldest first, so inserting at 0 reverses it; with 25 matching orders
                // the list holds the newest 20.
                list.add(0, order);
            }
        }
        return map("list", list.subList(0, Math.min(20, list.size())));
    }

    // AES/ECB/PKCS5Padding keyed with the UTF-8 bytes of msdk_key, as EncryptUtils.
    static Map<String, Object> decrypt(byte[] body) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // A null msdk_key throws here, outside the try, and is answered with code 1000 instead of
        // 1001.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(msdkKey.getBytes(UTF_8), "AES"));
        try {
            // Wrong key, bad padding, text that is not JSON, or JSON that is not an object all end
            // as code 1001.
            return object(new String(cipher.doFinal(body), UTF_8));
        } catch (Exception e) {
            throw new Refused(1001, "body does not decrypt to a JSON object: " + e.getClass().getSimpleName());
        }
    }

    // As HttpUtils.generateRequestBody: HMAC-SHA256 of the sorted k=v& of the URL-encoded string values.
    static void checkSignature() throws Exception {
        TreeMap<String, String> signed = new TreeMap<>();
        req.forEach((k, v) -> {
            // Only string values are signed; numbers, booleans, lists and objects are left out, as
            // are signature and the UNSIGNED keys.
            if (v instanceof String s && !k.equals("signature") && !UNSIGNED.contains(k)) {
                signed.put(k, URLEncoder.encode(s, UTF_8));
            }
        });
        StringJoiner content = new StringJoiner("&");
        // TreeMap sorts by key, so {"b":"x y","a":"1"} gives "a=1&b=x+y", URLEncoder turning the
        // space into "+".
        signed.forEach((k, v) -> content.add(k + "=" + v));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signKey.getBytes(UTF_8), "HmacSHA256"));
        // HexFormat.of() writes lowercase hex, and equals is case-sensitive, so an uppercase
        // signature is refused.
        String signature = HexFormat.of().formatHex(mac.doFinal(content.toString().getBytes(UTF_8)));
        // A missing signature is null, which never equals, so the request is refused with 1002.
        require(signature.equals(req.get("signature")), 1002, "bad signature");
    }

    static Map<String, Object> query(String raw) {
        Map<String, Object> query = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without "=" or with an empty name are skipped; a repeated name keeps its last
            // value, and names are not URL-decoded.
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return query;
    }

    static void require(boolean ok, int code, String msg) {
        if (!ok) {
            throw new Refused(code, msg);
        }
    }

    static String str(String key) {
        // Absent keys and JSON nulls both read as "", so handlers test emptiness instead of null.
        return req.get(key) == null ? "" : String.valueOf(req.get(key));
    }

    static long now() {
        return Instant.now().getEpochSecond();
    }

    static String nextId(String prefix) {
        // Pre-increment, so the counter's starting value itself is never handed out.
        return prefix + ++lastId;
    }

    /**
     * Arguments alternate key and value; keys must be Strings and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static class Refused extends RuntimeException {
        /**
         * Carried into the "code" of the answer by serve; 404 also sets the HTTP status.
         */
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    // A JSON object, its keys in order, numbers as Long or Double.
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(String json) {
        // Gson gives null for an empty or "null" text, which requireNonNull turns into an
        // exception; in decrypt that is code 1001, in main it stops startup.
        return Objects.requireNonNull(GSON.fromJson(json, LinkedHashMap.class), "not a JSON object");
    }
}
