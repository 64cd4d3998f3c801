/*
 * Receives the outcome of a product-details query: the list on success, or a failure with no
 * details.
 */
package com.cynorix.msdk.iap;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * Result of GoogleBillingManager's single-product query.
 */
public interface MQueryProductDetailListener {
    void onQuerySuccess(List<ProductDetails> skuDetailsList);

    void onQueryFailed();
}
