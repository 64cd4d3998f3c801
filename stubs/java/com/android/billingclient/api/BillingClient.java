// Stands in for Google Play Billing's BillingClient (no registry here serves it): a store that connects at once, holds only the products and purchases a test's own call puts in it, and answers a billing flow unpaid (USER_CANCELED) unless a test set the result.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    // The store, shared by every client of the process; only a test's own call fills it.
    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static BillingResult nextFlow;
    private static int nextFlowState;

    /** Test call: the store sells this product. */
    public static synchronized void putProduct(String productId, String name, String formattedPrice, String currencyCode) {
        products.put(productId, new ProductDetails(productId, name, formattedPrice, currencyCode));
    }

    /** Test call: the user owns this purchase, not yet consumed (as left by an earlier session). */
    public static synchronized Purchase putPurchase(String productId, String accountId, String profileId, int purchaseState) {
        Purchase purchase = new Purchase(productId, accountId, profileId, purchaseState);
        owned.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    /** Test call: how the next billing flow ends; OK makes a purchase in purchaseState. */
    public static synchronized void setPurchaseResult(int responseCode, String debugMessage, int purchaseState) {
        nextFlow = new BillingResult(responseCode, debugMessage);
        nextFlowState = purchaseState;
    }

    /** Test call: the purchases owned and not consumed. */
    public static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<>(owned.values());
    }

    /** Test call: an empty store. */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        nextFlow = null;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // Builds with a null listener and with pending purchases not enabled, where the Play
            // Billing library's build() throws. newBuilder also ignores its context.
            return new BillingClient(listener);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // The client is ready before the call returns, and setup always reports OK. The library
        // instead binds to the Play service asynchronously and can fail.
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public BillingResult isFeatureSupported(String feature) {
        // The feature argument is ignored: every feature reports OK once connected, while the
        // library reports whether that feature is supported.
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final BillingResult result = answer();
        final List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.products) {
                if (ready && products.containsKey(product.productId)) {
                    found.add(products.get(product.productId));
                }
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(result, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final BillingResult result = answer();
        final List<Purchase> list = ready && ProductType.INAPP.equals(params.productType) ? ownedPurchases() : new ArrayList<Purchase>();
        main.post(() -> responseListener.onQueryPurchasesResponse(result, list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = answer();
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            if (ready) {
                result = nextFlow != null ? nextFlow : new BillingResult(BillingResponseCode.USER_CANCELED, "");
                nextFlow = null;
            }
            if (result.getResponseCode() == BillingResponseCode.OK) {
                ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
                purchases = Collections.singletonList(
                        putPurchase(product.getProductId(), params.accountId, params.profileId, nextFlowState));
            }
        }
        final BillingResult flowResult = result;
        final List<Purchase> flowPurchases = purchases;
        main.post(() -> listener.onPurchasesUpdated(flowResult, flowPurchases));
        return answer();
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        BillingResult result = answer();
        synchronized (BillingClient.class) {
            if (ready && owned.remove(params.purchaseToken) == null) {
                result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "");
            }
        }
        final BillingResult consumeResult = result;
        main.post(() -> responseListener.onConsumeResponse(consumeResult, params.purchaseToken));
    }

    private BillingResult answer() {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, "");
    }
}
