/*
 * Holds the string keys that XLogger calls in this package use to label in-app purchase log
 * entries, such as product queries and consumption.
 */
package com.cynorix.msdk.iap;

public class InAppPurchaseConst {
    public static final String XLOG_INIT_IAP = "init_IAP";
    public static final String XLOG_IAP_BUY = "iap_buy";
    public static final String XLOG_IAP_QUERY_PRODUCTS = "iap_query_products";
    public static final String XLOG_IAP_UPDATE_RECEIPT = "iap_update_receipt";
    public static final String XLOG_IAP_CONSUME_PRODUCTS = "iap_consume_products";
    public static final String XLOG_IAP_REQUEST_BUY = "iap_request_buy";
}
