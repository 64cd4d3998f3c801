// Stands in for Google Play Billing (no registry here serves it): receives the purchases owned and not consumed.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
