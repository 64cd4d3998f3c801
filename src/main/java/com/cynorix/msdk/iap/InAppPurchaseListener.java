/*
 * Declares callbacks for setup, coded errors, product listings and completed purchases delivered
 * as strings.
 */
package com.cynorix.msdk.iap;

import java.util.List;

public interface InAppPurchaseListener {
    void onInitSuccess();

    void onError(int ret, String message);

    void onQuerySuccess(List<SkuDetail> skuDetailList);

    void onPurchaseSuccess(String purchaseJson);
}
