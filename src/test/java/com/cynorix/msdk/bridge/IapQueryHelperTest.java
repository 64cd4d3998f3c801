/*
 * Checks IapQueryHelper's recent-order query end to end. The account ID from
 * MSDKManager.setUserInfo and the app ID go out as query parameters of a GET carrying the
 * moa-token header. The JSON list in the reply becomes PurchaseOrder objects. A second request,
 * answered with a refusal, shows the server's code and message reaching onQueryFailed.
 */
package com.cynorix.msdk.bridge;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.TestBackend;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Recent orders as a game asks for them, from the admin host that admin_domain names.
 */
@RunWith(RobolectricTestRunner.class)
public class IapQueryHelperTest {

    @Test
    public void recentOrdersOfTheAccountComeFromAdminDomain() throws Exception {
        TestBackend.setUp();
        MSDKManager.getInstance().init();
        HashMap<String, String> user = new HashMap<>();
        user.put("accountId", "acc-24");
        MSDKManager.getInstance().setUserInfo(user);
        TestBackend.answer("/payment/order/recent-list", TestBackend.ok("{\"list\":[{\"flow_id\":\"F-1\","
                + "\"deliver_status\":1,\"refund_status\":0,\"create_time\":1700000000,"
                + "\"create_time_str\":\"2023-11-14 22:13:20\"}]}"));
        AtomicReference<List<PurchaseOrder>> orders = new AtomicReference<>();

        // The query reads acc-24, which setUserInfo stored after MSDKManager.init.
        IapQueryHelper.init();
        IapQueryHelper.requestRecentList(orders::set);

        RecordedRequest request = TestBackend.take("/payment/order/recent-list");
        assertNotNull(request);
        assertEquals("GET", request.getMethod());
        assertEquals("sdk-payment-token", request.getHeader("moa-token"));
        assertEquals("acc-24", request.getRequestUrl().queryParameter("account_id"));
        assertEquals("7", request.getRequestUrl().queryParameter("app_id"));
        // The callback arrives asynchronously, so the reference is polled until it is set.
        assertTrue(TestBackend.await(() -> orders.get() != null));
        PurchaseOrder order = orders.get().get(0);
        assertEquals("F-1", order.getFlow_id());
        assertEquals(1, order.getDeliver_status());
        assertEquals(0, order.getRefund_status());
        // create_time is read as the long 1700000000, and create_time_str passes through
        // unchanged.
        assertEquals(1700000000L, order.getCreate_time());
        assertEquals("2023-11-14 22:13:20", order.getCreate_time_str());

        TestBackend.answer("/payment/order/recent-list", TestBackend.fail(4004, "no orders"));
        AtomicReference<String> failure = new AtomicReference<>();
        IapQueryHelper.requestRecentList(new RecentListCallback() {
            @Override
            public void onQuerySuccess(List<PurchaseOrder> list) {
                failure.set("success");
            }

            @Override
            public void onQueryFailed(int resCode, String resMsg) {
                failure.set(resCode + " " + resMsg);
            }
        });
        assertTrue(TestBackend.await(() -> failure.get() != null));
        // Only the code prefix and the server's text are checked, so resMsg may carry more around
        // "no orders".
        assertTrue(failure.get(), failure.get().startsWith("4004 ") && failure.get().contains("no orders"));
    }
}
