/*
 * Callbacks through which GoogleBillingManager reports billing results; InAppPurchaseManager
 * implements them. Successes have their own methods, while failures come through onFail with a
 * stage tag and code, or onError with only a message.
 */
package com.cynorix.msdk.iap;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * iap的回调事件: 查询商品成功, 购买商品成功, 初始化成功/失败, 断开连接, 消耗商品成功, 以及失败和错误回调
 */
public interface MSDKGoogleBillingListener {
    void onQuerySuccess(List<ProductDetails> productDetailsList);

    void onPurchaseSuccess( Purchase purchase, ProductDetails details);

    void onSetupSuccess();

    void onSetupFailed(String error);

    void onBillingServiceDisconnected();

    void onConsumeSuccess(String purchaseData);

    void onFail(GoogleBillingManager.GoogleBillingTag tag, int responseCode, String error);

    void onError(GoogleBillingManager.GoogleBillingTag tag, String error);
}
