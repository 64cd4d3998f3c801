// Stands in for Google Play Billing (no registry here serves it): receives the details of the queried products the store sells.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
