package com.cynorix.msdk.bridge;

import java.util.List;

/**
 * Receives the recent orders that IapQueryHelper.requestRecentList fetched.
 */
public interface RecentListCallback {
    void onQuerySuccess(List<PurchaseOrder> orders);
}
