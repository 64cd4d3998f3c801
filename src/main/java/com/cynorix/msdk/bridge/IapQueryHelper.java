/*
 * Fetches the current account's recent payment orders from a remote service and returns them to a
 * RecentListCallback as PurchaseOrder objects. init picks the host from the "environment" app
 * config value, which a non-empty admin_domain overrides. requestRecentList sends a GET to that
 * shared host on a fixed path, with the app id and account id as parameters and a fixed token
 * header. On success it parses the response's "list" array into orders.
 */
package com.cynorix.msdk.bridge;

import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.MSDKUserInfoManager;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.HttpClientUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapQueryHelper {
    /**
     * Set only by init and shared by every request.
     */
    private static String host;
    private static String path = "/payment/order/recent-list";
    private static final String TAG = "IapQueryHelper";

    /**
     * Must run before requestRecentList. An environment other than the four listed leaves host
     * unchanged, which is null if it was never set; a set admin_domain replaces either.
     */
    public static void init () {
        // Read through AppConfigManager.getAppConfig, which loads the app info JSON the first time
        // it is needed.
        String env = (String) AppConfigManager.getAppConfig("environment");
        if ("dev".equals(env)) {
            host = "https://api-admin-dev.example";
        } else if ("test".equals(env)) {
            host = "https://api-admin-test.example";
        } else if ("pre".equals(env)) {
            host = "https://api-admin-pre.example";
        } else if ("prod".equals(env)) {
            host = "https://api-admin.example";
        }
        // The admin_domain setting, when the config has one, points the request at that host.
        String adminDomain = (String) AppConfigManager.getAppConfig("admin_domain");
        if (!TextUtils.isEmpty(adminDomain)) {
            host = adminDomain;
        }
    }

    public static void requestRecentList (final RecentListCallback callback) {
        HashMap<String, Object> params = new HashMap<>();
        // Both values are looked up on each call, so a change of account shows up in the next
        // request.
        params.put("app_id", AppConfigManager.getAppConfig("app_id"));
        params.put("account_id", MSDKUserInfoManager.getInstance().getAccountId());
        HttpClientUtils.
                getInstance()
                .doGet(host)
                .setRequestPath(path)
                .setHeaders("moa-token", "sdk-payment-token")
                .setParams(params)
                .execute(new Callback() {
                    @Override
                    public void onSuccess(int code, String msg, String data, String reqId, int time) {
                        Log.i(TAG, "onSuccess: " + data);
                        try {
                            // The body must be a JSON object with a "list" array; a missing array
                            // throws JSONException and the query fails with -2.
                            JSONObject response_obj = new JSONObject(data);
                            JSONArray response_list = response_obj.getJSONArray("list");
                            List<PurchaseOrder> list = new ArrayList<>();
                            for (int j = 0; j < response_list.length(); j++) {
                                Log.i(TAG, "onSuccess: " + response_list.get(j));
                                // Each element is rebuilt from its string form. Every field is
                                // read with getString, getInt or getLong, so one missing or
                                // mistyped field fails the whole query.
                                JSONObject item = new JSONObject(String.valueOf(response_list.get(j)));
                                PurchaseOrder order = new PurchaseOrder();
                                order.setFlow_id(item.getString("flow_id"));
                                order.setDeliver_status(item.getInt("deliver_status"));
                                order.setRefund_status(item.getInt("refund_status"));
                                order.setCreate_time(item.getLong("create_time"));
                                order.setCreate_time_str(item.getString("create_time_str"));
                                list.add(order);
                            }
                            // Success is reported only when every item parsed; a JSONException, or
                            // onFailed, is reported as a failure.
                            callback.onQuerySuccess(list);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // -2 marks a response that could not be parsed. Transport failures
                            // pass their own code through unchanged in onFailed.
                            callback.onQueryFailed(-2, e.toString());
                        }

                    }

                    @Override
                    public void onFailed(int code, String msg, String reqId) {
                        Log.i(TAG, "onFailed: " + msg);
                        callback.onQueryFailed(code, msg);
                    }
                });
    }
}
