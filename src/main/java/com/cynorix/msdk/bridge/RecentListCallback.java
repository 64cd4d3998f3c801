/*
 * Callback for a recent-orders query: success hands over the order list, and failure, which
 * implementers may leave unoverridden, carries a result code and message.
 */
package com.cynorix.msdk.bridge;

import java.util.List;

/**
 * Receives the recent orders that IapQueryHelper.requestRecentList fetched, or why they could not
 * be fetched (an empty default).
 */
public interface RecentListCallback {
    void onQuerySuccess(List<PurchaseOrder> orders);

    default void onQueryFailed(int resCode, String resMsg){}
}
