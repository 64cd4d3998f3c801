/*
 * Drives InAppPurchaseManager with BillingClient as the store and TestBackend as the payment
 * server, and checks each step of a purchase. A buy asks request-buy for a pay_id, makes the store
 * purchase with it as payload, uploads the receipt, reports the purchase to the listener and
 * consumes it. A failure at any step arrives at onError with a code and a JSON message. Every
 * listener call is kept as a text line in events, which next searches, and signedBody checks the
 * signature and user fields of each payment request.
 */
package com.cynorix.msdk.iap;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.TestBackend;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Purchases as a game drives InAppPurchaseManager, with the billing stand-in as the store and
 * TestBackend as the payment server.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    private static final String BUY = "/payment/v1/request-buy";
    private static final String RECEIPT = "/payment/v1/upload-receipt";
    // The device fields InAppPurchaseNetwork leaves out of the signature.
    private static final List<String> UNSIGNED = Arrays.asList("android_id", "app_id", "brand", "build_serial",
            "carrier", "drm_id", "gps_adid", "gps_asid", "idfa", "idfv", "imei", "is_emulator", "mac", "manufacturer",
            "model", "network_type", "oaid", "os", "os_version", "region_id", "store_id");

    /**
     * Synchronized because listener calls arrive off the test thread; next also holds its lock
     * while it iterates and removes.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Activity activity;

    @Before
    public void setUp() {
        TestBackend.setUp();
        // BillingClient keeps products, purchases and the next purchase result in static state,
        // cleared here.
        BillingClient.reset();
        MSDKManager.getInstance().init();
        HashMap<String, String> user = new HashMap<>();
        user.put("accountId", "acc-1");
        user.put("roleId", "role-1");
        user.put("zoneId", "zone-1");
        // These IDs are what signedBody expects as account_id, role_id and zone_id in every signed
        // body.
        MSDKManager.getInstance().setUserInfo(user);
        // A billing start as on a new app launch, whatever ran before.
        ReflectionHelpers.setField(GoogleBillingManager.getInstance(), "mBillingClient", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        InAppPurchaseManager.setPurchaseListener(new InAppPurchaseListener() {
            public void onInitSuccess() {
                events.add("init");
            }

            public void onError(int ret, String message) {
                events.add("error " + ret + " " + message);
            }

            public void onQuerySuccess(List<SkuDetail> list) {
                StringBuilder sb = new StringBuilder("query");
                for (SkuDetail d : list) {
                    sb.append(' ').append(d.getProductName()).append('=').append(d.getProductPrice());
                }
                events.add(sb.toString());
            }

            public void onPurchaseSuccess(String purchaseJson) {
                events.add("paid " + purchaseJson);
            }
        });
    }

    /** The first listener event starting with prefix, less the prefix; fails after 10 s. */
    private String next(String prefix) throws Exception {
        String[] found = new String[1];
        assertTrue("no " + prefix + " in " + events, TestBackend.await(() -> {
            // Iterating a synchronized list needs its lock held by hand, or a listener adding at
            // the same moment could break the iteration.
            synchronized (events) {
                for (Iterator<String> it = events.iterator(); it.hasNext(); ) {
                    String e = it.next();
                    if (e.startsWith(prefix)) {
                        // The matched line is removed so it cannot match twice, and all other
                        // lines stay for later calls.
                        it.remove();
                        found[0] = e.substring(prefix.length());
                        return true;
                    }
                }
                return false;
            }
        }));
        return found[0];
    }

    private void start() throws Exception {
        // Tests that query or buy wait for the init event first, so initIAP has reported success
        // before their call.
        InAppPurchaseManager.initIAP(activity);
        next("init");
    }

    private static JSONObject signedBody(RecordedRequest request) throws Exception {
        assertNotNull(request);
        JSONObject body = TestBackend.body(request);
        TreeMap<String, String> signed = new TreeMap<>();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Leaves out non-strings, the UNSIGNED device fields and the signature itself.
            if (body.get(key) instanceof String && !UNSIGNED.contains(key) && !key.equals("signature")) {
                signed.put(key, URLEncoder.encode(body.getString(key), "UTF-8"));
            }
        }
        // TreeMap.toString gives {a=1, b=2}; replacing ", " with & and dropping the braces gives
        // a=1&b=2. This is exact because URL-encoded values cannot contain ", ".
        String content = signed.toString().replace(", ", "&").replaceAll("^\\{|\\}$", "");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(TestBackend.SIGN_KEY.getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(content.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        // The expected value is the lower-case hex HMAC-SHA256 of that text under SIGN_KEY.
        assertEquals(hex.toString(), body.getString("signature"));
        assertEquals("acc-1", body.getString("account_id"));
        assertEquals("role-1", body.getString("role_id"));
        assertEquals("zone-1", body.getString("zone_id"));
        return body;
    }

    @Test
    public void initIapReportsInitSuccess() throws Exception {
        InAppPurchaseManager.initIAP(activity);
        // The init event carries no text, so the remainder after the prefix is empty.
        assertEquals("", next("init"));
        assertFalse(events.toString(), events.toString().contains("error"));
    }

    @Test
    public void queryListsTheStoreProductsWithNameAndPrice() throws Exception {
        start();
        BillingClient.putProduct("gem_small", "Small gems", "US$0.99", "USD");
        BillingClient.putProduct("gem_big", "Big gems", "US$4.99", "USD");
        // gem_unknown was never put, so it is missing from the result rather than failing the
        // query; the other two come in request order.
        InAppPurchaseManager.queryProductsDetail(Arrays.asList("gem_small", "gem_big", "gem_unknown"));
        assertEquals(" Small gems=US$0.99 Big gems=US$4.99", next("query"));
    }

    @Test
    public void buyRequestsPaysUploadsTellsAndConsumes() throws Exception {
        start();
        BillingClient.putProduct("gem_small", "Small gems", "US$1,299.00", "USD");
        BillingClient.setPurchaseResult(BillingResponseCode.OK, "", Purchase.PurchaseState.PURCHASED);
        TestBackend.answer(BUY, TestBackend.ok("{\"pay_id\":\"pay-1\"}"));
        TestBackend.answer(RECEIPT, TestBackend.ok("{\"product_id\":\"gem_small\"}"));
        // The client version set here is sent as app_version in request-buy.
        MSDKManager.getInstance().updateClientVersion("1.2.1");
        InAppPurchaseManager.buy("gem_small", "sub-1");

        // request-buy comes first. Its pay_id, pay-1, becomes the developerPayload of the store
        // purchase and the pay_id of the receipt upload.
        JSONObject buy = signedBody(TestBackend.take(BUY));
        assertEquals("gem_small", buy.getString("product_id"));
        assertEquals("1.2.1", buy.getString("app_version"));
        assertEquals("GP", buy.getString("pay_channel"));
        JSONObject receipt = signedBody(TestBackend.take(RECEIPT));
        // The paid event text is the purchase JSON; its orderId, originalJson and signature must
        // match what the receipt upload carried.
        JSONObject paid = new JSONObject(next("paid "));
        assertEquals("gem_small", paid.getString("sku"));
        assertEquals("pay-1", paid.getString("developerPayload"));
        assertEquals("gem_small", receipt.getString("product_id"));
        assertEquals("sub-1", receipt.getString("sub_product_id"));
        assertEquals("pay-1", receipt.getString("pay_id"));
        assertEquals(paid.getString("orderId"), receipt.getString("third_pay_id"));
        // US$1,299.00 is sent as local_price 1299.00, with the currency symbol and the grouping
        // comma dropped.
        assertEquals("1299.00", receipt.getString("local_price"));
        assertEquals("USD", receipt.getString("local_currency"));
        assertEquals(paid.getString("originalJson"), receipt.getString("receipt_data"));
        assertEquals(paid.getString("signature"), receipt.getString("receipt_signature"));
        // Consumption follows the receipt reply, so the owned list is polled until it is empty.
        assertTrue(TestBackend.await(() -> BillingClient.ownedPurchases().isEmpty()));
    }

    @Test
    public void consumeProductConsumesLeftoverPurchases() throws Exception {
        start();
        Purchase left = BillingClient.putPurchase("gem_small", "pay-9", "", Purchase.PurchaseState.PURCHASED);
        // IAB_consumeProduct gets only the purchase's original JSON, and the left-over purchase is
        // consumed without any buy.
        InAppPurchaseManager.IAB_consumeProduct(left.getOriginalJson());
        assertTrue(TestBackend.await(() -> BillingClient.ownedPurchases().isEmpty()));
    }

    @Test
    public void failuresReachOnError() throws Exception {
        start();
        BillingClient.putProduct("gem_small", "Small gems", "US$0.99", "USD");
        TestBackend.answer(BUY, TestBackend.ok("{\"pay_id\":\"pay-2\"}"));
        // No purchase result is set after reset, and the flow ends cancelled: -300 with Code 3003,
        // and nothing stays owned.
        InAppPurchaseManager.buy("gem_small", "");
        assertEquals("{\"Code\":3003,\"errorMsg\":\"1USER_CANCELED\"}", next("error -300 "));
        assertTrue(BillingClient.ownedPurchases().isEmpty());

        // A refused request-buy has its own code, -301, with the server's code and message in the
        // JSON.
        TestBackend.answer(BUY, TestBackend.fail(1002, "sold out"));
        InAppPurchaseManager.buy("gem_small", "");
        JSONObject refused = new JSONObject(next("error -301 "));
        assertEquals(1002, refused.getInt("Code"));
        assertTrue(refused.getString("errorMsg").contains("sold out"));

        TestBackend.answer(BUY, TestBackend.ok("{\"pay_id\":\"pay-3\"}"));
        TestBackend.answer(RECEIPT, TestBackend.fail(2004, "bad receipt"));
        BillingClient.setPurchaseResult(BillingResponseCode.OK, "", Purchase.PurchaseState.PURCHASED);
        // The store purchase succeeds but the receipt upload is refused. The error is -300 with
        // the server's 2004, and the purchase stays owned, unconsumed.
        InAppPurchaseManager.buy("gem_small", "");
        assertEquals(2004, new JSONObject(next("error -300 ")).getInt("Code"));
        assertEquals(1, BillingClient.ownedPurchases().size());
    }

    @Test
    public void subscriptionSupportFollowsTheBillingClient() throws Exception {
        // Before initIAP there is no billing client, so the answer is false.
        assertFalse(GoogleBillingManager.getInstance().isSubscriptionSupport());
        start();
        assertTrue(GoogleBillingManager.getInstance().isSubscriptionSupport());
    }

    @Test
    public void payloadIsSplitIntoAccountAndProfileIds() throws Exception {
        start();
        // 120 characters of digits, so each case's substrings are easy to compare.
        String payload = "0123456789012345678901234567890123456789012345678901234567890123456789"
                + "012345678901234567890123456789012345678901234567890123456789";
        // Each row is {payload length, account ID length, profile ID length}. 63 fits as the
        // account ID alone; 64 splits into characters 0 to 59 and 60 to 63; 120 yields neither.
        int[][] cases = {{63, 63, 0}, {64, 60, 4}, {120, 0, 0}};
        for (int[] c : cases) {
            // Reset in every round, so ownedPurchases holds only this round's purchase at index 0.
            BillingClient.reset();
            BillingClient.putProduct("gem_small", "Small gems", "US$0.99", "USD");
            BillingClient.setPurchaseResult(BillingResponseCode.OK, "", Purchase.PurchaseState.PURCHASED);
            InAppPurchaseManager.IAB_purchaseProduct("gem_small", payload.substring(0, c[0]));
            next("error -300 ");  // the receipt upload gets no product_id back
            Purchase.AccountIdentifiers ids = BillingClient.ownedPurchases().get(0).getAccountIdentifiers();
            assertEquals(payload.substring(0, c[1]), ids.getObfuscatedAccountId());
            assertEquals(payload.substring(c[1], c[1] + c[2]), ids.getObfuscatedProfileId());
        }
    }

    @Test
    public void billingResponsesMapToErrorCodes() throws Exception {
        start();
        BillingClient.putProduct("gem_small", "Small gems", "US$0.99", "USD");
        // Each row is the billing response code, the debug message, the expected Code and the
        // expected errorMsg. errorMsg starts with the response code, followed by the debug
        // message, or by a name when the message is empty; for ERROR there is no name. The same
        // ITEM_UNAVAILABLE gives 3001 with an empty message but 5001 with "region".
        Object[][] cases = {{BillingResponseCode.SERVICE_TIMEOUT, "", 3003, "-3SERVICE_TIMEOUT"},
                {BillingResponseCode.BILLING_UNAVAILABLE, "", 1001, "3BILLING_UNAVAILABLE"},
                {BillingResponseCode.ITEM_UNAVAILABLE, "", 3001, "4ITEM_UNAVAILABLE"},
                {BillingResponseCode.ERROR, "", 5001, "6"},
                {BillingResponseCode.ITEM_UNAVAILABLE, "region", 5001, "4region"}};
        for (Object[] c : cases) {
            BillingClient.setPurchaseResult((Integer) c[0], (String) c[1], 0);
            InAppPurchaseManager.IAB_purchaseProduct("gem_small", "pay-4");
            JSONObject error = new JSONObject(next("error -300 "));
            assertEquals(c[3], error.getString("errorMsg"));
            assertEquals(c[2], error.getInt("Code"));
        }
    }

    @Test
    public void pendingPurchaseIsMarked355AndNotUploaded() throws Exception {
        start();
        BillingClient.putProduct("gem_small", "Small gems", "US$0.99", "USD");
        BillingClient.setPurchaseResult(BillingResponseCode.OK, "", Purchase.PurchaseState.PENDING);
        InAppPurchaseManager.IAB_purchaseProduct("gem_small", "pay-5");
        // A pending purchase is reported as -355 with the purchase JSON, whose developerPayload is
        // pay-5, and no receipt upload follows within 500 ms.
        assertEquals("pay-5", new JSONObject(next("error -355 ")).getString("developerPayload"));
        assertNull(TestBackend.take(RECEIPT, 500));
    }

    @Test
    public void itemNotOwnedOnConsumeCountsAsConsumed() throws Exception {
        start();
        Purchase left = BillingClient.putPurchase("gem_small", "pay-6", "", Purchase.PurchaseState.PURCHASED);
        // Both consumes find the purchase; the second one's token is gone by the time it arrives.
        InAppPurchaseManager.IAB_consumeProduct(left.getOriginalJson());
        // The second consume finds the token already gone. That outcome counts as consumed, so no
        // error reaches the listener.
        InAppPurchaseManager.IAB_consumeProduct(left.getOriginalJson());
        assertTrue(TestBackend.await(() -> BillingClient.ownedPurchases().isEmpty()));
        // Draining the main looper lets any listener call posted there run before events is
        // checked.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("[]", events.toString());
    }

    @Test
    public void receiptAnswerForAProductNotUploadedReportsNothing() throws Exception {
        start();
        BillingClient.putProduct("gem_small", "Small gems", "US$0.99", "USD");
        BillingClient.setPurchaseResult(BillingResponseCode.OK, "", Purchase.PurchaseState.PURCHASED);
        TestBackend.answer(BUY, TestBackend.ok("{\"pay_id\":\"pay-8\"}"));
        // The reply names a product that was never uploaded, so it matches no purchase: no event
        // follows and nothing is consumed.
        TestBackend.answer(RECEIPT, TestBackend.ok("{\"product_id\":\"gem_never_uploaded\"}"));
        InAppPurchaseManager.buy("gem_small", "");
        assertNotNull(TestBackend.take(RECEIPT));
        // The sleep and the idle give any late listener call time to land before the empty check.
        Thread.sleep(500);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("[]", events.toString());
        assertEquals(1, BillingClient.ownedPurchases().size());
    }

    @Test
    public void unknownProductIsRefused() throws Exception {
        start();
        TestBackend.answer(BUY, TestBackend.ok("{\"pay_id\":\"pay-7\"}"));
        // gem_none has no store product, so the buy fails with 5001 and the product-query failure
        // message.
        InAppPurchaseManager.buy("gem_none", "");
        JSONObject error = new JSONObject(next("error -300 "));
        assertEquals(5001, error.getInt("Code"));
        assertEquals("BillingClient query product failed", error.getString("errorMsg"));
    }
}
