/*
 * Wraps the Play Billing client in one process-wide instance that registers product ids, queries
 * their details, launches purchases, re-reports unconsumed purchases and consumes them, passing
 * every outcome to a single MSDKGoogleBillingListener. Callers set the listener, call
 * build(activity) to create and connect the client, add skus, and then call purchase or
 * consumeProduct; build must come first because the query and consume methods use the client it
 * creates. Connection, queries and consumption run asynchronously, and their library callbacks
 * turn response codes into onPurchaseSuccess, onQuerySuccess, onConsumeSuccess, onFail or onError
 * calls. The flows share one piece of state, the product-details map: the single-product query
 * fills it, and every purchase report reads it.
 */
package com.cynorix.msdk.iap;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cynorix.msdk.core.xlog.XLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds one BillingClient for the life of the process. The client is created at most once, in
 * build, and the singleton holder guards against a second instance.
 */
public class GoogleBillingManager {
    private static final String TAG = "GoogleBillingManager";
    private BillingClient mBillingClient;
    /**
     * Product ids registered through addSku, kept in insertion order without duplicates; the
     * no-argument queryProducts sends all of them in one request. The list is never null after
     * construction.
     */
    private List<String> mSkuList;
    /**
     * Maps a product id to its details. Only the single-product queryProducts overload writes to
     * it, caching the first result under the requested id. Purchase reports look entries up by the
     * purchase's first product id and pass null when that product was never queried that way.
     */
    private HashMap<String, ProductDetails> productDetailsHashMap = new HashMap<>();
    /**
     * Receiver of every result from this class. It may be null, so each callback checks it first
     * and drops the result when no listener is set.
     */
    private MSDKGoogleBillingListener msdkGoogleBillingListener;

    /**
     * Labels used in purchase failure messages when the library gives no debug message, one for
     * each response code handled in onPurchasesUpdated.
     */
    private static final String SERVICE_TIMEOUT = "SERVICE_TIMEOUT";
    private static final String FEATURE_NOT_SUPPORTED = "FEATURE_NOT_SUPPORTED";
    private static final String SERVICE_DISCONNECTED = "SERVICE_DISCONNECTED";
    private static final String USER_CANCELED = "USER_CANCELED";
    private static final String SERVICE_UNAVAILABLE = "SERVICE_UNAVAILABLE";
    private static final String BILLING_UNAVAILABLE = "BILLING_UNAVAILABLE";
    private static final String ITEM_ALREADY_OWNED = "ITEM_ALREADY_OWNED";
    private static final String ITEM_NOT_OWNED = "ITEM_NOT_OWNED";
    private static final String ITEM_UNAVAILABLE = "ITEM_UNAVAILABLE";

    /**
     * Identifies the operation that failed when a result is passed to onFail or onError; TAG
     * carries the lower-case label of each constant.
     */
    public enum GoogleBillingTag {
        QUERY("query"),
        PURCHASE("purchase"),
        SETUP("setup"),
        COMSUME("comsume");

        public String TAG;

        GoogleBillingTag(String tag) {
            this.TAG = tag;
        }
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and the JVM
     * runs class initialization once, so every caller shares the same object without explicit
     * locking.
     */
    private static class InstanceHolder {
        private static GoogleBillingManager INSTANCE = new GoogleBillingManager();
    }

    /**
     * Starts with an empty sku list and tries to load the native MSDK library. Any load failure,
     * including a linkage error, is caught and logged, so construction always completes.
     */
    private GoogleBillingManager() {
        mSkuList = new ArrayList<>();
        try {
            System.loadLibrary("MSDK");
        } catch (Throwable e) {
            Log.e(TAG, "loadLibrary, MSDK, Throwable: " + e.toString());
        }
    }

    public static GoogleBillingManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the singleton so calls can be chained, e.g.
     * getInstance().setMsdkGoogleBillingListener(listener).build(activity). Replacing the listener
     * affects every callback that runs afterwards, including ones for requests already in flight.
     */
    public GoogleBillingManager setMsdkGoogleBillingListener(MSDKGoogleBillingListener
                                                                     msdkGoogleBillingListener) {
        this.msdkGoogleBillingListener = msdkGoogleBillingListener;
        return InstanceHolder.INSTANCE;
    }

    /**
     * init google billing
     */
    public GoogleBillingManager build(Activity activity) {
        // Double-checked creation: the outer check avoids locking once the client exists, and the
        // inner check stops two threads from each building a client. The connection step below
        // sits inside the outer check too, so later build calls neither create nor reconnect
        // anything.
        if (this.mBillingClient == null) {
            synchronized (this) {
                if (this.mBillingClient == null) {
                    this.mBillingClient = BillingClient.newBuilder(activity).setListener(new
                                                                                                 PurchasesUpdatedListener() {
                                                                                                     @Override
                                                                                                     public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                                                                                                         // Runs for every purchase flow outcome. On OK, each
                                                                                                         // purchase in the list is reported as a success
                                                                                                         // together with its cached details, which may be
                                                                                                         // null. On any other code, one failure is reported.
                                                                                                         if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                                                                             if (GoogleBillingManager.this.msdkGoogleBillingListener != null) {
                                                                                                                 for (Purchase purchase : purchases) {
                                                                                                                     // Details are found by the purchase's first product
                                                                                                                     // id only, so a purchase holding several products is
                                                                                                                     // paired with the details of the first one.
                                                                                                                     ProductDetails productDetails = productDetailsHashMap.get(purchase.getProducts().get(0));
                                                                                                                     GoogleBillingManager.this.msdkGoogleBillingListener.onPurchaseSuccess(purchase,
                                                                                                                             productDetails);

                                                                                                                     Log.i(TAG, "onPurchasesUpdated: purchase product token:" + purchase.getPurchaseToken() + "\n" +
                                                                                                                             " orderId: " + purchase.getOrderId() + "\n" +
                                                                                                                             " productId" + purchase.getProducts().get(0));
                                                                                                                 }
                                                                                                             }
                                                                                                         } else {
                                                                                                             if (GoogleBillingManager.this.msdkGoogleBillingListener != null) {
                                                                                                                 String msg = "";
                                                                                                                 int errorCode = 0;
                                                                                                                 // An error code and label are picked only when the
                                                                                                                 // library gave no debug message; a non-empty debug
                                                                                                                 // message always yields code 5001 with that message.
                                                                                                                 // The message handed to onFail is the numeric
                                                                                                                 // response code followed by the label, e.g. a
                                                                                                                 // cancelled flow gives code 3003 and
                                                                                                                 // "1USER_CANCELED".
                                                                                                                 if (TextUtils.isEmpty(billingResult.getDebugMessage())) {
                                                                                                                     switch (billingResult.getResponseCode()) {
                                                                                                                       case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                                                                                                                           errorCode = 3003;
                                                                                                                           msg = SERVICE_TIMEOUT;
                                                                                                                           break;
                                                                                                                       case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                                                                                                                           errorCode = 3003;
                                                                                                                           msg = FEATURE_NOT_SUPPORTED;
                                                                                                                           break;
                                                                                                                       case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                                                                                                           errorCode = 3003;
                                                                                                                           msg = SERVICE_DISCONNECTED;
                                                                                                                           break;
                                                                                                                       case BillingClient.BillingResponseCode.USER_CANCELED:
                                                                                                                           errorCode = 3003;
                                                                                                                           msg = USER_CANCELED;
                                                                                                                           break;
                                                                                                                       case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                                                                                                           errorCode = 3003;
                                                                                                                           msg = SERVICE_UNAVAILABLE;
                                                                                                                           break;
                                                                                                                       case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                                                                                                           errorCode = 1001;
                                                                                                                           msg = BILLING_UNAVAILABLE;
                                                                                                                           break;
                                                                                                                       case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                                                                                                                           errorCode = 3001;
                                                                                                                           msg = ITEM_UNAVAILABLE;
                                                                                                                           break;
                                                                                                                       case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                                                                                                                           errorCode = 3001;
                                                                                                                           msg = ITEM_ALREADY_OWNED;
                                                                                                                           break;
                                                                                                                       case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                                                                                                                           errorCode = 3001;
                                                                                                                           msg = ITEM_NOT_OWNED;
                                                                                                                           break;
                                                                                                                       // Unlisted codes fall back to 5001. Because this
                                                                                                                       // branch runs only when the debug message is empty,
                                                                                                                       // msg ends up empty and the failure text is just the
                                                                                                                       // response code.
                                                                                                                       default:
                                                                                                                           msg = billingResult.getDebugMessage();
                                                                                                                           errorCode = 5001;
                                                                                                                           break;
                                                                                                                     }
                                                                                                                 } else {
                                                                                                                     msg = billingResult.getDebugMessage();
                                                                                                                     errorCode = 5001;
                                                                                                                 }

                                                                                                                 GoogleBillingManager.this.msdkGoogleBillingListener.onFail(GoogleBillingManager.GoogleBillingTag.PURCHASE,
                                                                                                                         errorCode,
                                                                                                                         billingResult.getResponseCode() + msg);
                                                                                                             }
                                                                                                         }
                                                                                                     }
                                                                                                 }
                    ).enablePendingPurchases().build();
                }
            }

            // startConnection returns true only when the client is already ready. A freshly built
            // client normally is not, so this block usually skips both queries, and the setup
            // callback in startConnection queries purchases once the connection is up.
            synchronized (this) {
                if (this.startConnection()) {
                    this.queryProducts();
                    this.queryPurchase(BillingClient.ProductType.INAPP);//query last purchase status
                }
            }
        }
        return this;
    }

    /**
     * Linear scan that ignores a sku already present, so repeated calls register it once. sku must
     * not be null, because sku.equals would throw.
     */
    public void addSku(String sku) {
        for (String skuTmp : this.mSkuList) {
            if (sku.equals(skuTmp)) {
                return;
            }
        }
        Log.i(TAG, "addSku: " + sku);
        this.mSkuList.add(sku);
    }

    /**
     * Reports whether the client can be used right now. When it is not ready, the method starts an
     * asynchronous connection and returns false at once; the outcome arrives later through the
     * state listener. Callers such as purchase and consumeProduct treat false as "not connected"
     * and report an error rather than waiting.
     */
    private boolean startConnection() {
        if (this.mBillingClient == null) {
            Log.e(TAG, "startConnection, BillingClient is null");
        }
        Log.i(TAG, "startConnection...");
        if (!this.mBillingClient.isReady()) {
            this.mBillingClient.startConnection(new BillingClientStateListener() {
                // Only reported to the listener; nothing here reconnects, so the next caller that
                // needs the client starts a new connection through startConnection.
                public void onBillingServiceDisconnected() {
                    Log.w(TAG, "startConnection, onBillingServiceDisconnected");
                    if (GoogleBillingManager.this.msdkGoogleBillingListener != null) {
                        GoogleBillingManager.this.msdkGoogleBillingListener.onBillingServiceDisconnected();
                    }
                }

                public void onBillingSetupFinished(BillingResult billingResult) {
                    // A zero response code is BillingResponseCode.OK. On success the listener is
                    // told, and INAPP purchases are queried so that unconsumed purchases are
                    // reported again as purchase successes.
                    if (billingResult.getResponseCode() == 0) {
                        Log.i(GoogleBillingManager.TAG, "onBillingSetupFinished: ");
                        if (GoogleBillingManager.this.msdkGoogleBillingListener != null) {
                            GoogleBillingManager.this.msdkGoogleBillingListener.onSetupSuccess();
                        }

                        GoogleBillingManager.this.queryPurchase(BillingClient.ProductType.INAPP);//query last purchase status
                    } else {
                        Log.w(GoogleBillingManager.TAG, "startConnection, BillingClient setup failed");
                        if (GoogleBillingManager.this.msdkGoogleBillingListener != null) {
                            // The failure text is the numeric response code followed by the
                            // library's debug message.
                            GoogleBillingManager.this.msdkGoogleBillingListener.onSetupFailed(billingResult.getResponseCode() + billingResult.getDebugMessage());
                        }
                    }

                }
            });
            return false;
        } else {
            return true;
        }
    }

    /**
     * query product details
     * add all added skus to a list, then query them in one request.
     * @see QueryProductDetailsParams
     */
    public void queryProducts() {
        // With no registered skus, the method returns without any request or callback to the
        // listener.
        if (this.mSkuList == null || this.mSkuList.size() <= 0) {
            return;
        }
        XLogger.d(InAppPurchaseConst.XLOG_IAP_QUERY_PRODUCTS,
            "start query");

        List<QueryProductDetailsParams.Product> queryList = new ArrayList<>();
        // Every registered sku is requested as an INAPP product, so subscription ids in the list
        // are not queried as subscriptions.
        for (String sku : this.mSkuList) {
            queryList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(queryList).build();

        this.mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> detailsList) {
                Log.i(TAG, "onProductDetailsResponse: " + result.getResponseCode());
                // A result counts as success only when the code is OK and the list is non-null.
                // The full list goes to onQuerySuccess, but this overload does not write to
                // productDetailsHashMap.
                if (result.getResponseCode() == 0 && detailsList != null) {
                    if (GoogleBillingManager.this.msdkGoogleBillingListener != null) {
                        GoogleBillingManager.this.msdkGoogleBillingListener.onQuerySuccess(detailsList);
                        XLogger.d(InAppPurchaseConst.XLOG_IAP_QUERY_PRODUCTS,
                            "query success");
                    }
                } else if (GoogleBillingManager.this.msdkGoogleBillingListener != null) {
                    // Failures are tagged QUERY with code 2001; the message is the response code
                    // followed by the debug message.
                    GoogleBillingManager.this.msdkGoogleBillingListener.onFail(GoogleBillingManager.GoogleBillingTag.QUERY,
                            2001, result.getResponseCode() + result.getDebugMessage());

                    XLogger.d(InAppPurchaseConst.XLOG_IAP_QUERY_PRODUCTS,
                        "query failed, result code: " + result.getResponseCode() + "result msg: " + result.getDebugMessage());
                }
            }
        });
    }

    /**
     * query one product detail
     */
    public void queryProducts(String sku, MQueryProductDetailListener msdkQueryProductDetailListener) {
        // Queries one INAPP product and returns the result to the per-call listener instead of the
        // shared one; purchase() relies on this to get the details it launches with. There is no
        // check for an empty sku list here.
        XLogger.d(InAppPurchaseConst.XLOG_IAP_QUERY_PRODUCTS,
            "start query");

        List<QueryProductDetailsParams.Product> queryList = new ArrayList<>();
        queryList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());


        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(queryList).build();

        this.mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> detailsList) {
                Log.i(TAG, "onProductDetailsResponse: " + result.getResponseCode());
                if (result.getResponseCode() == 0 && detailsList != null) {
                    if (msdkQueryProductDetailListener != null) {
                        msdkQueryProductDetailListener.onQuerySuccess(detailsList);
                        XLogger.d(InAppPurchaseConst.XLOG_IAP_QUERY_PRODUCTS,
                            "query success");
                    }
                    // Caches the first detail under the requested sku, which is what lets
                    // onPurchasesUpdated and queryPurchase pair a later purchase with its details.
                    // An empty result list leaves the cache unchanged.
                    if (!detailsList.isEmpty()) {
                        productDetailsHashMap.put(sku, detailsList.get(0));
                    }
                } else {
                    // Failures go to the shared listener tagged PURCHASE with code 2001, and the
                    // message is the response code followed by the debug message.
                    if (GoogleBillingManager.this.msdkGoogleBillingListener != null) {
                        Log.i(TAG, "onProductDetailsResponse: " + result.getResponseCode() + result.getDebugMessage());
                        GoogleBillingManager.this.msdkGoogleBillingListener.onFail(GoogleBillingTag.PURCHASE,
                                2001, result.getResponseCode() + result.getDebugMessage());
                        XLogger.d(InAppPurchaseConst.XLOG_IAP_QUERY_PRODUCTS,
                            "query failed, result code: " + result.getResponseCode() + "result msg: " + result.getDebugMessage());
                    }
                }
            }
        });
    }

    /**
     * query purchases of the given type which have been purchased but not consumed.
     */
    public void queryPurchase(@BillingClient.ProductType String productType) {
        // Asks the library for purchases of the given type that it still reports as owned. Each
        // one comes back through onPurchaseSuccess, the same callback used for new purchases, so
        // the listener cannot tell a restored purchase from a fresh one by callback alone.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(productType).build();

        this.mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                // Results with a code other than OK are dropped without telling the listener.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : list) {
                        Log.i(GoogleBillingManager.TAG, "onQueryPurchasesResponse: " + purchase.getOrderId());
                        ProductDetails productDetails = productDetailsHashMap.get(purchase.getProducts().get(0));
                        if (GoogleBillingManager.this.msdkGoogleBillingListener != null) {
                            GoogleBillingManager.this.msdkGoogleBillingListener.onPurchaseSuccess(purchase, productDetails);
                        }
                    }
                }

            }
        });
    }

    /**
     * query the product, then launch the billing flow for it
     */
    public void purchase(Activity cad, String sku, String payload) {
        // A null client means build has not run yet; the caller gets onError and no query is
        // started.
        if (this.mBillingClient == null) {
            Log.e(TAG, "purchase, BillingClient is null");
            if (this.msdkGoogleBillingListener != null) {
                this.msdkGoogleBillingListener.onError(GoogleBillingTag.PURCHASE, "BillingClient is null");
            }
        } else {
            // Re-reports owned but unconsumed INAPP purchases before the new flow starts. This
            // runs asynchronously and is independent of the product query below, so its callbacks
            // may arrive before or after the purchase flow launches.
            this.queryPurchase(BillingClient.ProductType.INAPP);

            // The product is queried first because the billing flow needs its ProductDetails. The
            // flow launches only from the success callback, and only if at least one detail came
            // back.
            this.queryProducts(sku, new MQueryProductDetailListener() {
                @Override
                public void onQuerySuccess(List<ProductDetails> skuDetailsList) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        ProductDetails skuDetails = skuDetailsList.get(0);
                        Log.i(TAG, "onQuerySuccess: " + skuDetails.getProductId());
                        // The client must be ready at this exact moment; if it is not,
                        // startConnection begins a connection in the background and the purchase
                        // fails with onError instead of waiting for it.
                        if (GoogleBillingManager.this.startConnection()) {
                            /**
                             * account id must be less than 64 chars.
                             */
                            String accountId = "";
                            /**
                             * profile id must be less than 64 chars.
                             * A long payload is split: the first 60 chars go into
                             * the account id, the next (up to 60) into the profile id.
                             */
                            String profileId = "";
                            // Traced cases: a 10-char payload goes into the account id whole, with
                            // the profile id left empty. A 100-char payload puts chars 0 to 59 in
                            // the account id and, since leftLen is 40, chars 60 to 99 in the
                            // profile id. A payload of 120 chars or more leaves both ids empty.
                            // payload must not be null.
                            if (payload.length() >= 120) {
                                accountId = "";
                                profileId = "" ;
                            } else if(payload.length() >= 64) {
                                accountId = payload.substring(0, 60);
                                int leftLen = payload.length() - 60;
                                leftLen = leftLen >= 60 ?  60 : leftLen;
                                profileId = payload.substring(60, 60 + leftLen);
                            } else {
                                accountId = payload;
                            }
                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                 .setProductDetails(skuDetails)
                                                                 .build()
                            );
                            // The two payload pieces are sent as the account and profile id fields
                            // of the billing flow. Empty strings are passed unchanged when the
                            // payload was too long.
                            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                                                       .setProductDetailsParamsList(productDetailsParamsList)
                                                                       .setObfuscatedAccountId(accountId)
                                                                       .setObfuscatedProfileId(profileId)
                                                                       .build();
                            // The return value of launchBillingFlow is not read here; the purchase
                            // outcome arrives through the PurchasesUpdatedListener set up in
                            // build.
                            GoogleBillingManager.this.mBillingClient.launchBillingFlow(cad, purchaseParams);
                        } else {
                            Log.e(GoogleBillingManager.TAG, "purchase, startConnection failed");
                            if (GoogleBillingManager.this.msdkGoogleBillingListener != null) {
                                GoogleBillingManager.this.msdkGoogleBillingListener.onError(GoogleBillingTag.PURCHASE, "BillingClient is not connected");
                            }
                        }

                    } else {
                        if (GoogleBillingManager.this.msdkGoogleBillingListener != null) {
                            GoogleBillingManager.this.msdkGoogleBillingListener.onError(GoogleBillingTag.PURCHASE, "BillingClient query product failed");
                        }
                    }
                }

                // Reports a query failure as code 2001, tagged PURCHASE, to the shared listener.
                @Override
                public void onQueryFailed() {
                    if (GoogleBillingManager.this.msdkGoogleBillingListener != null) {
                        GoogleBillingManager.this.msdkGoogleBillingListener.onFail(GoogleBillingTag.PURCHASE, 2001,
                                "BillingClient query product failed");
                    }
                }
            });
        }

    }

    /**
     * consume all unconsumed inapp purchases
     * @see ConsumeParams
     */
    public void consumeProduct() {
        // Looks up every INAPP purchase the library still reports as owned and consumes each one
        // by its purchase token. Each purchase gets its own consume request and its own success or
        // failure callback, so one call can produce several results.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        this.mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : list) {
                        Log.i(GoogleBillingManager.TAG, "onQueryPurchasesResponse: " + purchase.getOrderId());
                        // Checked for every purchase in the loop. When the client is null, return
                        // ends the whole loop, so no remaining purchase is consumed.
                        if (GoogleBillingManager.this.mBillingClient == null) {
                            Log.e(GoogleBillingManager.TAG, "consumeProduct, BillingClient is null");
                            if (GoogleBillingManager.this.msdkGoogleBillingListener != null) {
                                GoogleBillingManager.this.msdkGoogleBillingListener.onError(GoogleBillingTag.COMSUME, "BillingClient is null");
                                XLogger.d(InAppPurchaseConst.XLOG_IAP_CONSUME_PRODUCTS,
                                    "consume failed, error msg: " + "BillingClient is null");
                            }
                            return;
                        } else if (GoogleBillingManager.this.startConnection()) {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                            GoogleBillingManager.this.mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                public void onConsumeResponse(BillingResult result, String purchaseToken) {
                                    // Codes 0 and 8 are BillingResponseCode.OK and ITEM_NOT_OWNED.
                                    // Both count as success, so a token that is no longer owned,
                                    // for example one already consumed, is still reported through
                                    // onConsumeSuccess.
                                    if (result.getResponseCode() == 0 || result.getResponseCode() == 8) {
                                        if (GoogleBillingManager.this.msdkGoogleBillingListener != null) {
                                            GoogleBillingManager.this.msdkGoogleBillingListener.onConsumeSuccess(purchaseToken);
                                            XLogger.d(InAppPurchaseConst.XLOG_IAP_CONSUME_PRODUCTS,
                                                "consume success");
                                        }
                                    } else if (GoogleBillingManager.this.msdkGoogleBillingListener != null) {
                                        // Any other code is reported as consume failure 4001, with
                                        // the response code followed by the debug message.
                                        GoogleBillingManager.this.msdkGoogleBillingListener.onFail(GoogleBillingTag.COMSUME, 4001,
                                                result.getResponseCode() + result.getDebugMessage());
                                        XLogger.d(InAppPurchaseConst.XLOG_IAP_CONSUME_PRODUCTS,
                                            "consume failed, error code: " + result.getResponseCode() + "error msg: " + result.getDebugMessage());
                                    }

                                }
                            });
                        } else {
                            Log.e(GoogleBillingManager.TAG, "consumeProduct, startConnection failed");
                            if (GoogleBillingManager.this.msdkGoogleBillingListener != null) {
                                GoogleBillingManager.this.msdkGoogleBillingListener.onError(GoogleBillingTag.COMSUME, "BillingClient is not connected");
                                XLogger.d(InAppPurchaseConst.XLOG_IAP_CONSUME_PRODUCTS,
                                    "consume failed, BillingClient is not connected");
                            }

                        }
                    }
                }

            }
        });
    }

    public void queryPurchaseAsync() {

    }

    /**
     * is subscription Supported By Google Store
     * @return true:supported
     *         false:not supported
     */
    public boolean isSubscriptionSupport() {
        // Returns false when build has not created the client yet; otherwise it returns true only
        // when the library reports the SUBSCRIPTIONS feature check as OK.
        boolean ret = false; //subscription is not support
        if (mBillingClient != null) {
            BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                ret = true;
            }
            Log.d("PaymentManager","isSubscriptionSupport() =" + ret +" code =" +mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode());
        }

        return ret;
    }

}
